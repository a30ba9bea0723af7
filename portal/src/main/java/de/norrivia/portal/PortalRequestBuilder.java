package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.PortalConstants.Action;
import de.norrivia.portal.PortalConstants.Key;

import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder-Klasse, um JSON-Requests zum NORRIVIA-Portal zu bauen.
 */
public final class PortalRequestBuilder {

	private static final Logger log = LoggerFactory.getLogger(PortalRequestBuilder.class);
	private final Config config;

	public PortalRequestBuilder(Config config) {
		this.config = config;
	}

	/**
	 * Erstellt die Basis für weitere JSON-Requests, die zum NORRIVIA-Webservice gesendet werden.
	 * Diese sogenannten "Base-Requests" enthalten die Client-Versionsnummer, Angaben zum Betriebssystem,
	 * das Request-Token (falls vorhanden) sowie evtl. weitere Daten, wie die aktuelle Token-ID.
	 *
	 * @param initialObject initialer Request (falls vorhanden), in den das Request und Konfigurationsspezifische Daten
	 *                             kopiert werden
	 */
	private JSONObject getBaseRequest(Object initialObject, RequestToken requestToken) throws JSONException {

		// When an object is given, org.json's bean constructor copies its public getter values in
		// as keys. The fixed keys put below then overwrite any getter key with the same name.
		JSONObject j = null != initialObject ? new JSONObject(initialObject) : new JSONObject();
		// zu jeder Portal-Request gehören diese Parameter
		j.put(Key.authenticatorVersion.name(), config.getAppVersion());
		// Betriebssystem sowie Bitness von OS und EA, um Bitness-Diskrepanzen erkennen zu können
		OS<?> os = OS.detect();
		j.put(Key.os.name(), os.getDisplayName());
		j.put(Key.osVersion.name(), os.getID());
		// Both bitnesses go into one text, for example "OS=64-bit, EA=32-bit", so a mismatch
		// between system and client can be seen on the server side.
		j.put(Key.additionalInfo.name(), "OS=" + os.getBitness().getValue() + "-bit, EA=" + Constants.EA_BITNESS.getValue() + "-bit");
		// tokenTyp und tokenSubTyp nur, wenn ein Token gesetzt ist
		Token token = getToken();
		// tokenSubTyp, tokenTyp and appletVersion appear only when config holds a current token.
		// Without one, the request carries only the version and OS data.
		if (token != null) {
			j.put(Key.tokenSubTyp.name(), token.getSubType());
			j.put(Key.tokenTyp.name(), token.getType());
			j.put(Key.appletVersion.name(), config.getAppletVersion());
		}
		// ApplicationID needs both a current token and a non-empty configured ID.
		if(token != null) {
			// ApplicationID wird nur übergeben, wenn sie gesetzt ist
			if(!config.getApplicationID().isEmpty()) {
				j.put(Key.ApplicationID.name(), config.getApplicationID());
			}
		}
		// optional Parameter
		if(null != requestToken) {
			j.put(Key.requestToken.name(), requestToken.toString());
		}

		// tokenID is the current token's name and is sent under the same condition as the token
		// fields above.
		if (config.getCurrentToken() != null)
			j.put(Key.tokenID.name(), config.getCurrentToken().getName());

		// requestToken nicht ins Log schreiben
		JSONObject logged = new JSONObject(j.toString());
		logged.remove(Key.requestToken.name());
		log.debug("Build base JSON request: " + logged.toString());

		return j;
	}
	
	/**
	 * This is the base request plus aktion only. With a null requestToken, that key is simply
	 * absent.
	 */
	public JSONObject getRandomNumberRequest(RequestToken requestToken) throws JSONException {
		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.TrustedRandom.name());
		return j;
	}

	/**
	 * @return JSONObject representing what to report back to the server.
	 */
	public JSONObject buildUploadNorriviaXmlSignatureRequest(NorriviaXmlSignature sig, RequestToken requestToken) throws JSONException {

		// sig is used twice: as the bean source for the base request and as the source of the
		// digest arrays.
		JSONObject j = getBaseRequest(sig, requestToken);
		// put replaces any value the bean copy wrote under the same key with a JSON array built
		// from what the getter returns.
		JSONArray ja = new JSONArray(sig.getDigestMethodAlgorithms());
		j.put(Key.digestMethodAlgorithms.name(), ja);
		JSONArray jv = new JSONArray(sig.getDigestValues());
		j.put(Key.digestValues.name(), jv);
		return j;
	}

	/**
	 * Argumente als String
	 *
	 * @param trustedRandom        TrustedRandom-Nonce, ausgetauscht mit dem NORRIVIA-WebService
	 * @param signedTrustedRandom  signierter TrustedRandom-Wert
	 * @param requestToken         Request-Token
	 * @param commonName           CommonName des Authentifizierungszertifikats (optional)
	 * @param tokenSerialnumbers Seriennummern der Token als String
	 */
	public JSONObject buildLoginRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken, CommonName commonName, String tokenSerialnumbers) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.Login.name());
		j.put(Key.trustedRandom.name(), trustedRandom);
		j.put(Key.signedTrustedRandom.name(), signedTrustedRandom);
		// org.json's put removes the key when given null, so a null tokenSerialnumbers leaves it
		// out instead of failing.
		j.put(Key.tokenSerialnumbers.name(), tokenSerialnumbers);

		// cnAuthCertificate is sent only when a CommonName is given.
		if (commonName != null) {
			j.put(Key.cnAuthCertificate.name(), commonName.toString());
		}
		return j;
	}
	
	public JSONObject buildVerknuepfeHandelndePersonRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken) {
		
		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.VerknuepfeHandelndePerson.name());
		j.put(Key.trustedRandom.name(), trustedRandom);
		j.put(Key.signedTrustedRandom.name(), signedTrustedRandom);
		return j;
	}

	/**
	 * Eine Validierung und Authentifizierung anhand des CN findet <b>nicht</b> statt!
	 */
	public static class CommonName {

		private final String value;

		/**
		 * Kein Parsing, keine Validierung des Inhalts.
		 *
		 * @param value der CN, darf nicht null sein
		 */
		public CommonName(String value) {
			if (value == null) {
				throw new IllegalArgumentException("darf nicht null sein");
			}
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Both arrays are Base64-encoded with the standard alphabet and padding. For example, the
	 * bytes {1, 2, 3} become "AQID".
	 */
	public JSONObject buildLoginRequest(byte[] trustedRandom, byte[] signedTrustedRandom, RequestToken requestToken,
                                        CommonName commonName, String tokenSerialnumbers) throws JSONException {

		return buildLoginRequest(
				Base64.getEncoder().encodeToString(trustedRandom),
				Base64.getEncoder().encodeToString(signedTrustedRandom),
				requestToken,
				commonName,
				tokenSerialnumbers);
	}


	/**
	 * Erzeugt ein JSONObject zum Anfordern neuer Nutzerzertifikate.
	 *
	 * @param aktion         Name der Aktion
	 * @param aktivierungsId optional, Aktivierungs-ID
	 * @param authenticatedCertificateRequests    PKCS10-Request
	 * @param requestToken   Request-Token
	 * @param tokenSerialnumbers Seriennummern der Token als String
	 * @return JSONObject zum Erstellen einer neuen Zertifikats-Anfrage
	 */
	private JSONObject buildCSRRequest(String aktion, String aktivierungsId, byte[] authenticatedCertificateRequests, RequestToken requestToken, String tokenSerialnumbers) throws JSONException {

		// Only the CSR bytes are checked. aktivierungsID is left out when null.
		if (authenticatedCertificateRequests == null) {
			throw new IllegalArgumentException("CSR is null!");
		}

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), aktion);
		String b64CertReqs = Base64.getEncoder().encodeToString(authenticatedCertificateRequests);
		j.put(Key.authenticatedCertificateRequests.name(), b64CertReqs);
		if (aktivierungsId != null) {
			j.put(Key.aktivierungsID.name(), aktivierungsId);
		}
		j.put(Key.tokenSerialnumbers.name(), tokenSerialnumbers);

		return j;
	}

	/**
	 * Erzeugt ein JSONObject zum Anfordern neuer Nutzerzertifikate.
	 *
	 * @param aktion              Name der Aktion
	 * @param certificateRequests Liste von PKCS10-Requests
	 * @param requestToken Request-Token
	 * @param tokenSerialnumbers Seriennummern der Token als String
	 * @return JSONObject zum Erstellen einer neuen Zertifikats-Anfrage
	 */
	private JSONObject buildCSRRequest(String aktion, List<byte[]> certificateRequests, RequestToken requestToken, String tokenSerialnumbers) throws JSONException {
		// Only the list itself is checked, not its elements. Each CSR is encoded on its own in
		// list order, and an empty list gives an empty array.
		if (certificateRequests == null) {
			throw new IllegalArgumentException("CSR is null!");
		}

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), aktion);
		JSONArray b64CertReqs = new JSONArray(certificateRequests.stream()
				.map(Base64.getEncoder()::encodeToString)
				.toList());
		j.put(Key.certificateRequests.name(), b64CertReqs);
		j.put(Key.tokenSerialnumbers.name(), tokenSerialnumbers);

		return j;
	}

    /**
     * Erzeugt ein JSONObject zum Anfordern neuer Nutzerzertifikate.
     *
     * @param authenticatedCertificateRequests Liste von PKCS10-Requests
     * @param requestToken   Request-Token
     * @param tokenSerialnumbers Seriennummern der Token als String
     * @return JSONObject zum Erstellen einer neuen Zertifikats-Anfrage
     */
    public JSONObject buildCSRRequest(List<byte[]> authenticatedCertificateRequests, RequestToken requestToken, String tokenSerialnumbers) throws JSONException {
        // Same action as the single-CSR variant, but the CSRs go under certificateRequests as an
        // array instead of one string under authenticatedCertificateRequests.
        return buildCSRRequest(Action.BeantrageZertifikate.name(), authenticatedCertificateRequests, requestToken, tokenSerialnumbers);
    }

    /**
	 * Erzeugt ein JSONObject zum Anfordern neuer Nutzerzertifikate.
	 *
	 * @param aktivierungsID                   optional, Aktivierungs-ID
	 * @param authenticatedCertificateRequests    PKCS10-Request
	 * @param requestToken   Request-Token
	 * @param tokenSerialnumbers Seriennummern der Token als String
	 * @return JSONObject zum Erstellen einer neuen Zertifikats-Anfrage
	 */
	public JSONObject buildCSRRequest(String aktivierungsID, byte[] authenticatedCertificateRequests, RequestToken requestToken, String tokenSerialnumbers) throws JSONException {
		return buildCSRRequest(Action.BeantrageZertifikate.name(), aktivierungsID, authenticatedCertificateRequests, requestToken, tokenSerialnumbers);
	}

	/**
	 * Erstellt einen Request, um eine NORRIVIA-XML gegen das NORRIVIA-WS prüfen zu können.
	 *
	 * @param signedXml signierte NORRIVIA-XML
	 * @return JSONObject mit der Base64-kodierten signierten NORRIVIA-XML
	 */
	public JSONObject buildNorriviaFitNorriviaXmlTestRequest(byte[] signedXml, RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.NorriviaFitNorriviaXmlTest.name());
		j.put(Key.signedNorriviaXml.name(), Base64.getEncoder().encodeToString(signedXml));
		return j;
	}

	/**
	 * Erzeugt ein JSONObject zum Validieren von Aktivierungsdaten.<br>
	 *
	 * @param aktivierungsId ID der Aktivierung<br>
	 * @param trustedRandom  Zufallszahl, ausgetauscht mit dem NORRIVIA-WebService<br>
	 * @param mac            Message Authentication Code<br>
	 * @param requestToken   Request-Token<br>
	 * @return JSONObject zum Prüfen der Aktivierungsdaten
	 */
	public JSONObject buildPruefeAktivierungsdatenRequest(String aktivierungsId, String trustedRandom, byte[] mac, RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.PruefeAktivierungsdaten.name());
		j.put(Key.aktivierungsID.name(), aktivierungsId);
		j.put(Key.trustedRandom.name(), trustedRandom);
		// mac is Base64-encoded, while trustedRandom is sent as the string given.
		j.put(Key.mac.name(), Base64.getEncoder().encodeToString(mac));
		return j;
	}

	public JSONObject buildVersionCheckRequest(RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.VersionCheck.name());
		return j;
	}

	/**
	 *  Shortcut to config.getCurrentToken.
	 */
	private Token getToken() {
		return config.getCurrentToken();
	}

	public JSONObject buildDownloadDocumentsRequest(RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.DownloadDokumente.name());
		return j;
	}

	public JSONObject buildRegisterCertRequest(String aktivierungsID, String certificatesBase64, RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.RegistriereZertifikate.name());
		j.put(Key.aktivierungsID.name(), aktivierungsID);
		j.put(Key.authenticatedCertificates.name(), certificatesBase64);
		return j;

	}

	/**
	 * Same action as buildRegisterCertRequest, which sends aktivierungsID and one string under
	 * authenticatedCertificates. This variant sends tokenBindingVerifier and an array under
	 * certificates.
	 */
	public JSONObject buildRegisterCertRequest_tokenBinding(String tokenBindingVerifier, List<String> certificatesBase64, RequestToken requestToken) throws JSONException {
		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.RegistriereZertifikate.name());
		j.put(Key.tokenBindingVerifier.name(), tokenBindingVerifier);
		j.put(Key.certificates.name(), new JSONArray(certificatesBase64));
		return j;
	}

	public JSONObject buildCertRenewalRequest(String authenticatedCertificateRequests, RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.VerlaengereZertifikate.name());
		// The CSR text is put as given; unlike buildCSRRequest, nothing is encoded here.
		j.put(Key.authenticatedCertificateRequests.name(), authenticatedCertificateRequests);
		return j;
	}

	public JSONObject buildDownloadRecipientInfoRequest(RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.DownloadRecipientInfos.name());
		return j;
	}

	public JSONObject buildUploadContentEncryptionKeyRequest(List<ContentEncryptionKey> contentEncryptionKeys, RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.UploadContentEncryptionKeys.name());
		JSONArray ja = new JSONArray();
		// Each key contributes its own toJson object in list order. An empty list gives an empty
		// array.
		for (ContentEncryptionKey cek : contentEncryptionKeys) {
			ja.put(cek.toJson());
		}
		j.put(Key.contentEncryptionKeys.name(), ja);
		return j;
	}

	public JSONObject buildBeantrageZertifikatePersonalausweisRequest(byte[] certificateRequests, RequestToken requestToken) throws JSONException {

		if (certificateRequests == null) {
			throw new IllegalArgumentException("CSR is null!");
		}

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.BeantrageZertifikatePersonalausweis.name());
		// One encoded string goes under certificateRequests, the same key under which the list
		// variant of buildCSRRequest puts an array.
		String b64CertReqs = Base64.getEncoder().encodeToString(certificateRequests);
		j.put(Key.certificateRequests.name(), b64CertReqs);

		return j;

	}

	public JSONObject buildImportiereZertifiateRequest(RequestToken requestToken) throws JSONException {

		JSONObject j = getBaseRequest(null, requestToken);
		j.put(Key.aktion.name(), Action.ImportiereZertifikate.name());
		return j;
	}

}
