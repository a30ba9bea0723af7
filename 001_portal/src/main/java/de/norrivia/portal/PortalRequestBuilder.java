package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.Token;

import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortalRequestBuilder
{

    private static final Logger log = LoggerFactory.getLogger( PortalRequestBuilder.class );

    private final Config config;

    public PortalRequestBuilder( Config config )
    {
        this.config = config;
    }

    private JSONObject getBaseRequest( Object initialObject, RequestToken requestToken )
        throws JSONException
    {
        JSONObject j;
        if ( null != initialObject )
        {
            j = new JSONObject( initialObject );
        }
        else
        {
            j = new JSONObject();
        }

        // zu jeder Portal-Request gehören diese Parameter
        j.put(PortalConstants.Key.authenticatorVersion.name(), config.getAppVersion() );
        OS<?> os = OS.detect();
        j.put( PortalConstants.Key.os.name(), os.getDisplayName() );
        j.put( PortalConstants.Key.osVersion.name(), os.getID() );
        j.put( PortalConstants.Key.additionalInfo.name(),
               "OS=" + os.getBitness().getValue() + "-bit, EA=" + Constants.EA_BITNESS.getValue() + "-bit" );

        // tokenTyp und tokenSubTyp nur, wenn ein Token gesetzt ist
        Token token = getToken();
        if ( token != null )
        {
            j.put( PortalConstants.Key.tokenSubTyp.name(), token.getSubType() );
            j.put( PortalConstants.Key.tokenTyp.name(), token.getType() );
            j.put( PortalConstants.Key.appletVersion.name(), config.getAppletVersion() );
            // ApplicationID wird nur übergeben, wenn sie gesetzt ist
            if ( !config.getApplicationID().isEmpty() )
            {
                j.put( PortalConstants.Key.ApplicationID.name(), config.getApplicationID() );
            }
        }
        // optional Parameter
        if ( requestToken != null )
        {
            j.put( PortalConstants.Key.requestToken.name(), requestToken.toString() );
        }
        if ( config.getCurrentToken() != null )
        {
            j.put( PortalConstants.Key.tokenID.name(), config.getCurrentToken().getName() );
        }

        // requestToken nicht ins Log schreiben
        JSONObject logged = new JSONObject( j.toString() );
        logged.remove( PortalConstants.Key.requestToken.name() );
        log.debug( "Build base JSON request: " + logged.toString() );

        return j;
    }

    public JSONObject getRandomNumberRequest( RequestToken requestToken )
        throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.TrustedRandom.name() );
        return j;
    }

    /**
     * @return JSONObject representing what to report back to the server.
     */
    public JSONObject buildUploadNorriviaXmlSignatureRequest( NorriviaXmlSignature sig, RequestToken requestToken )
        throws JSONException
    {
        JSONObject j = getBaseRequest( sig, requestToken );
        JSONArray ja = new JSONArray( sig.getDigestMethodAlgorithms() );
        j.put( PortalConstants.Key.digestMethodAlgorithms.name(), ja );
        JSONArray jv = new JSONArray( sig.getDigestValues() );
        j.put( PortalConstants.Key.digestValues.name(), jv );
        return j;
    }

    /*
     * Argumente als String
     */
    public JSONObject buildLoginRequest( String trustedRandom,
                                          String signedTrustedRandom,
                                          RequestToken requestToken,
                                          CommonName commonName,
                                          String tokenSerialnumbers )
        throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.Login.name() );
        j.put( PortalConstants.Key.trustedRandom.name(), trustedRandom );
        j.put( PortalConstants.Key.signedTrustedRandom.name(), signedTrustedRandom );
        j.put( PortalConstants.Key.tokenSerialnumbers.name(), tokenSerialnumbers );
        if ( commonName != null )
        {
            j.put( PortalConstants.Key.cnAuthCertificate.name(), commonName.toString() );
        }
        return j;
    }

    /**
     * Eine Validierung und Authentifizierung anhand des CN findet <b>nicht</b> statt!
     */
    public static class CommonName
    {
        private final String value;

        /**
         * Kein Parsing, keine Validierung des Inhalts.
         *
         * @param value der CN, darf nicht null sein
         */
        public CommonName( String value )
        {
            if ( value == null )
            {
                throw new IllegalArgumentException( "darf nicht null sein" );
            }
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }

    public JSONObject buildLoginRequest( byte[] trustedRandom,
                                          byte[] signedTrustedRandom,
                                          RequestToken requestToken,
                                          CommonName commonName,
                                          String tokenSerialnumbers )

        throws JSONException
    {
        return this.buildLoginRequest(
                                      Base64.getEncoder().encodeToString( trustedRandom ),
                                      Base64.getEncoder().encodeToString( signedTrustedRandom ),
                                      requestToken,
                                      commonName,
                                      tokenSerialnumbers );
    }

    private JSONObject buildCSRRequest( String aktion,
                                        String aktivierungsId,
                                        byte[] authenticatedCertificateRequests,
                                        RequestToken requestToken,
                                        String tokenSerialnumbers )
        throws JSONException
    {
        if ( authenticatedCertificateRequests == null )
        {
            throw new IllegalArgumentException( "CSR is null!" );
        }

        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), aktion );
        final String b64CertReqs = Base64.getEncoder().encodeToString( authenticatedCertificateRequests );
        j.put( PortalConstants.Key.authenticatedCertificateRequests.name(), b64CertReqs );
        if ( aktivierungsId != null )
        {
            j.put( PortalConstants.Key.aktivierungsID.name(), aktivierungsId );
        }
        j.put( PortalConstants.Key.tokenSerialnumbers.name(), tokenSerialnumbers );
        return j;
    }

    private JSONObject buildCSRRequest( String aktion,
                                        List<byte[]> certificateRequests,
                                        RequestToken requestToken,
                                        String tokenSerialnumbers )
        throws JSONException
    {
        if ( certificateRequests == null )
        {
            throw new IllegalArgumentException( "CSR is null!" );
        }

        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), aktion );
        final JSONArray b64CertReqs = new JSONArray( certificateRequests.stream()
                                                                        .map( Base64.getEncoder()::encodeToString )
                                                                        .toList() );
        j.put( PortalConstants.Key.certificateRequests.name(), b64CertReqs );
        j.put( PortalConstants.Key.tokenSerialnumbers.name(), tokenSerialnumbers );
        return j;
    }

    public JSONObject buildCSRRequest( List<byte[]> authenticatedCertificateRequests,
                                        RequestToken requestToken,
                                        String tokenSerialnumbers )
        throws JSONException
    {
        return this.buildCSRRequest( PortalConstants.Action.BeantrageZertifikate.name(),
                                     authenticatedCertificateRequests,
                                     requestToken,
                                     tokenSerialnumbers );
    }

    public JSONObject buildCSRRequest( String aktivierungsID,
                                        byte[] authenticatedCertificateRequests,
                                        RequestToken requestToken,
                                        String tokenSerialnumbers )
        throws JSONException
    {
        return this.buildCSRRequest( PortalConstants.Action.BeantrageZertifikate.name(),
                                     aktivierungsID,
                                     authenticatedCertificateRequests,
                                     requestToken,
                                     tokenSerialnumbers );
    }

    public JSONObject buildNorriviaFitNorriviaXmlTestRequest( byte[] signedXml, RequestToken requestToken )
        throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.NorriviaFitNorriviaXmlTest.name() );
        j.put( PortalConstants.Key.signedNorriviaXml.name(), Base64.getEncoder().encodeToString( signedXml ) );
        return j;
    }

    
    /**
     * @param aktivierungsId id der Aktivierung
     * @param trustedRandom base64 String des trustedRandom
     */
    public JSONObject buildPruefeAktivierungsdatenRequest(String aktivierungsId, String trustedRandom, byte[] mac, RequestToken requestToken) throws JSONException {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.PruefeAktivierungsdaten.name() );
        j.put( PortalConstants.Key.aktivierungsID.name(), aktivierungsId );
        j.put( PortalConstants.Key.trustedRandom.name(), trustedRandom);
        
        j.put(PortalConstants.Key.mac.name(), Base64.getEncoder().encodeToString( mac ));
    return j;
    }

    public JSONObject buildVersionCheckRequest( RequestToken requestToken ) throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.VersionCheck.name() );
        return j;
    }

    /**
     *  Shortcut to config.getCurrentToken.
     */
    private Token getToken(  )
    {
        return this.config.getCurrentToken();
    }

    public JSONObject buildDownloadDocumentsRequest(RequestToken requestToken) throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.DownloadDokumente.name() );
        return j;
    }

    public JSONObject buildRegisterCertRequest( String aktivierungsID,
                                                String certificatesBase64,
                                                RequestToken requestToken )
        throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.RegistriereZertifikate.name() );
        j.put( PortalConstants.Key.aktivierungsID.name(), aktivierungsID );
        j.put( PortalConstants.Key.authenticatedCertificates.name(), certificatesBase64 );
        return j;
    }

    public JSONObject buildRegisterCertRequest_tokenBinding( String tokenBindingVerifier,
                                                                       List<String> certificatesBase64,
                                                                       RequestToken requestToken )
        throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.RegistriereZertifikate.name() );
        j.put( PortalConstants.Key.tokenBindingVerifier.name(), tokenBindingVerifier );
        j.put( PortalConstants.Key.certificates.name(), new JSONArray( certificatesBase64 ) );
        return j;
    }

    public JSONObject buildCertRenewalRequest( String authenticatedCertificateRequests, RequestToken requestToken )
        throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.VerlaengereZertifikate.name() );
        j.put( PortalConstants.Key.authenticatedCertificateRequests.name(), authenticatedCertificateRequests );
        return j;
    }

    public JSONObject buildDownloadRecipientInfoRequest(RequestToken requestToken) throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.DownloadRecipientInfos.name() );
        return j;
    }

    public JSONObject buildUploadContentEncryptionKeyRequest( List<ContentEncryptionKey> contentEncryptionKeys, RequestToken requestToken ) throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.UploadContentEncryptionKeys.name() );

        JSONArray ja = new JSONArray();
        for ( ContentEncryptionKey cek : contentEncryptionKeys )
        {
            ja.put( cek.toJson() );
        }
        j.put( PortalConstants.Key.contentEncryptionKeys.name(), ja );
        return j;
    }

    public JSONObject buildBeantrageZertifikatePersonalausweisRequest( byte[] certificateRequests, RequestToken requestToken )
                throws JSONException
    {
        if ( certificateRequests == null )
        {
            throw new IllegalArgumentException( "CSR is null!" );
        }
        
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.BeantrageZertifikatePersonalausweis.name() );
        
        final String b64CertReqs = Base64.getEncoder().encodeToString( certificateRequests );
        j.put( PortalConstants.Key.certificateRequests.name(), b64CertReqs );
        
        return j;
    }

    public JSONObject buildImportiereZertifiateRequest( RequestToken requestToken )
                throws JSONException
    {
        JSONObject j = this.getBaseRequest( null, requestToken );
        j.put( PortalConstants.Key.aktion.name(), PortalConstants.Action.ImportiereZertifikate.name() );
        return j;
    }
    
}
