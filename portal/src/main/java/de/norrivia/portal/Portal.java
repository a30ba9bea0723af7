/*
 * Declares the operations a client needs for exchanges with the portal. Three methods build
 * JSONObject requests (login, XML signature upload, content-encryption-key upload) and are the
 * only ones declaring JSONException. Most of the others take an action URL and a RequestToken and
 * return raw bytes, strings, lists or nothing. PortalFactory supplies the implementation.
 */
package de.norrivia.portal;

import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface Portal
{
    /**
     * Builds the login request from a trusted random, its signed form, the token, a common name
     * and a token serial number; a JSON failure surfaces as JSONException.
     */
    JSONObject getLoginRequest(String trustedRandom,
            String signedTrustedRandom,
            RequestToken requestToken,
            PortalRequestBuilder.CommonName commonName,
            String tokenSerialNumber) throws JSONException;

    JSONObject getNorriviaXmlSignatureUploadRequest(NorriviaXmlSignature norriviaXmlSignature,
        RequestToken requestToken) throws JSONException;
    
    JSONObject getUploadContentEncryptionKeyRequest(List<ContentEncryptionKey> contentEncryptionKeys,
        RequestToken requestToken) throws JSONException;

    /**
     * Takes the same URL and RequestToken pair as most remote calls.
     */
    String getRandom(URL aktionenUrl, RequestToken requestToken);

    /**
     * Sends several certificate requests as byte arrays in one call and returns a single byte
     * array.
     */
    byte[] requestCertificate_tokenBinding(List<byte[]> certificateRequests,
                                           URL aktionenUrl,
                                           RequestToken requestToken,
                                           String tokenSerialNumber);

    List<Document> downloadDocuments(URL aktionenUrl, RequestToken requestToken);

    byte[] importiereZertifikate(URL aktionenUrl, RequestToken requestToken);

    byte[] requestCertificate(String aktivierungsID, byte[] certificateSigningRequest, URL aktionenUrl, RequestToken requestToken, String tokenSerialNumber);

    void registerCertificates(String aktivierungsID, byte[] certificates, URL aktionenUrl, RequestToken requestToken);

    /**
     * Counterpart of requestCertificate_tokenBinding: takes a verifier string and a list of
     * certificate byte arrays instead of an activation ID and one array.
     */
    void registerCertificates_tokenBinding(String tokenBindingVerifier,
                                           List<byte[]> certificates,
                                           URL aktionenUrl,
                                           RequestToken requestToken);

    byte[] renewCertificates(byte[] authenticatedCertificateRequests, URL aktionenUrl, RequestToken requestToken);

    List<RecipientInfos> downloadRecipientInfos(URL aktionenUrl, RequestToken requestToken);

    /**
     * The only method without parameters.
     */
    List<String> getExpectedUrls();

    void norriviaFitNorriviaXmlTest(byte[] signedNorriviaXml, URL aktionenUrl, RequestToken requestToken);

    void pruefeAktivierungsdaten(String aktivierungsID,
            String trustedRandom,
            byte[] mac,
            URL aktionenUrl,
	        RequestToken requestToken);
    
    String downloadNorriviaAuthenticator(URL downloadUrl, DownloadInfo downloadInfo);

    String getVersionTxt(URL url);

}
