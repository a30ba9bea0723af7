/*
 * Implements the portal client: each operation builds a JSON request with the request builder,
 * posts it through httpPostExpectJSON and httpPost, checks the reply's returnCode in
 * checkPortalResponse, and then decodes the payload, often Base64, through PortalResponse. Every
 * HTTP call builds a fresh client whose proxy route and proxy credentials come from Config, while
 * one cookie store lives for the whole instance. Two further operations fetch the version text and
 * the updater, either from a remote URL or from a local file, through UrlHelper. The updater
 * download reports its state and progress to a DownloadInfo. JSON errors become
 * AuthenticatorInternalErrorException, I/O errors PortalConnectionException, non-200 replies
 * UnexpectedServerResponseException, and a bad return code PortalException.
 */
package de.norrivia.portal;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.exceptions.AuthenticatorInternalErrorException;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.securityconfig.SecurityConfiguration;
import de.norrivia.authenticator.utils.IOUtils;
import de.norrivia.portal.exceptions.LocalFileInUseException;
import de.norrivia.portal.exceptions.PortalConnectionException;
import de.norrivia.portal.exceptions.PortalException;
import de.norrivia.portal.exceptions.UnexpectedServerResponseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthState;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, so instances are created only inside this package. The fields are set once in
 * the constructor, and each request method is independent of the others apart from the shared
 * cookies.
 */
final class PortalImpl implements Portal {

    private static final Logger log = LoggerFactory.getLogger(PortalImpl.class);

    /**
     * Supplies the proxy host for a URL, the proxy credentials and the directory into which
     * updater files are written.
     */
    private final Config config;
    /**
     * Builds every JSON request body, and is also returned as-is through the get...Request methods
     * near the end.
     */
    private final PortalRequestBuilder requestBuilder;
    /**
     * Created once per instance and attached to each context built in buildHttpClient, so cookies
     * set by one call's response can reach later calls.
     */
    private final CookieStore cookieStore;

    PortalImpl(Config config) {
        this.config = config;
        this.requestBuilder = new PortalRequestBuilder(config);
        this.cookieStore = new BasicCookieStore();
    }

    /**
     * Validates an already parsed reply. An absent or empty returnCode passes, because optString
     * yields "" for a missing key. Any non-empty code other than exactly "0" throws
     * PortalException carrying errorMessage, returnCode and sessionTicket. For example "0" passes,
     * while "17" or "00" throw.
     */
    private void checkPortalResponse(final JSONObject j) {
        String returnCode = j.optString("returnCode");
        if (!StringUtils.isEmpty(returnCode) && !returnCodeOK(returnCode)) {
            log.info("Mein NORRIVIA ReturnCode nicht OK! " + returnCode);
            log.debug(j.toString());
            // optString returns "" rather than null for a missing key, so these Optionals hold a
            // value and the get() calls below return "" when the fields are absent.
            Optional<String> errorMsg = Optional.ofNullable(j.optString("errorMessage"));
            Optional<String> sessionTicket = Optional.ofNullable(j.optString("sessionTicket"));
            log.info("Session-Ticket: " + sessionTicket.orElse("leer"));
            throw new PortalException(errorMsg.get(), returnCode, sessionTicket.get());
        }
    }
    
    /**
     * Returns the version text as a UTF-8 string. UrlHelper receives two handlers, one for a
     * remote URL and one for a local File. Failures in the remote handler surface as
     * PortalConnectionException. The local handler throws LocalFileInUseException when the file
     * cannot be opened.
     */
    @Override
    public String getVersionTxt(URL url) {
    	return UrlHelper.handleUrl(url, (
    		(URL remoteUrl) -> {
                // The client is created before the try blocks, so it must be closed on every exit:
                // explicitly in the URISyntaxException branch, and in the finally block for the
                // download.
                HttpClientContext context = HttpClientContext.create();
                CloseableHttpClient client = buildHttpClient(context, url);
    			URI uri = null;
    			var baos = new ByteArrayOutputStream();
    			// URI conversion sits outside the download's try/finally, which is why its catch
    			// closes the client itself before throwing.
    			try {
    				uri = url.toURI();
    			} catch (URISyntaxException e) {
    				log.error("Es konnte keine URI gebildet werden: " + e.getMessage(), e);
    				HttpClientUtils.closeQuietly(client);
    				throw new PortalConnectionException(e);
    			}
    			try (CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
    				int statusCode = response.getStatusLine().getStatusCode();
    				log.info("HTTP Post Response Code: " + statusCode);
    				HttpEntity entity = response.getEntity();

                    // Any status other than 200 is rejected. The body is logged first for
                    // diagnosis, and no content is returned.
                    if (statusCode != HttpStatus.SC_OK) {
                        log.error("Download der Version.txt war nicht erfolgreich. HTTP-Response-Code: [" + statusCode + "]");
                        String body = EntityUtils.toString(entity);
                        log.error(body);
                        throw new PortalConnectionException();
                    }
                    // A 200 reply without an entity is treated as a connection failure rather than
                    // as an empty version text.
                    if (entity == null) {
                        log.warn("Keinen Content erhalten.");
                        throw new PortalConnectionException();
                    }

                    // The whole body is buffered in memory and then decoded as UTF-8.
                    entity.writeTo(baos);
                    return baos.toString(StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("Es ist etwas schief gelaufen beim Herunterladen der Datei Version.txt: " + e.getMessage(), e);
                    throw new PortalConnectionException(e);
                } finally {
                    // Runs on success and on every exception, so the client opened above is always
                    // closed. The response itself is closed first by try-with-resources.
                    HttpClientUtils.closeQuietly(client);
                }
            }), (
        	(File file) -> {
                // Local variant: the file is read fully into memory and decoded as UTF-8.
                // FileNotFoundException is caught before the general Exception so that an
                // unopenable file is reported as LocalFileInUseException and not as a connection
                // problem.
                try (var fileInputStream = new FileInputStream(file)) {
                    var baos = new ByteArrayOutputStream();
                    IOUtils.copy(fileInputStream, baos);
                    baos.flush();
                    baos.close();
                    return baos.toString(StandardCharsets.UTF_8);
                } catch (FileNotFoundException e1) {
                    throw new LocalFileInUseException(file, e1);
                } catch (Exception e1) {
                    throw new PortalConnectionException(e1);
                }
        	})
        );
    }

    private boolean returnCodeOK(String returnCode) {
        // "0" is the only accepted return code
        return returnCode.equals("0");
    }

    /**
     * Fetches a random value from the service and returns its "trustedRandom" field. A missing
     * field raises JSONException, which becomes AuthenticatorInternalErrorException.
     * PortalException and UnexpectedServerResponseException from the request propagate unchanged.
     */
    @Override
    public String getRandom(URL randomNumberServiceUrl, RequestToken requestToken) {
        log.info("Zufallszahl wird von Mein NORRIVIA angefordert. " + randomNumberServiceUrl);
        try {
            JSONObject requestJson = requestBuilder.getRandomNumberRequest(requestToken);
            JSONObject response = httpPostExpectJSON(requestJson, randomNumberServiceUrl);
            checkPortalResponse(response);
            return response.getString("trustedRandom");
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        } catch (PortalConnectionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a single certificate signing request and returns the decoded certificate bytes. A null
     * request is rejected before any request body is built or sent. Invalid Base64 in the reply
     * raises IllegalArgumentException from the decoder, which is not caught here.
     */
    @Override
    public byte[] requestCertificate(String aktivierungsID, byte[] certificateSigningRequest, URL url, RequestToken requestToken, String tokenSerialnumbers) {
        try {
            log.info("Certificate Signing Request wird an Mein NORRIVIA geschickt.");
    
            if(certificateSigningRequest == null)
                throw new IllegalArgumentException("certificateSigningRequest is null");
    
            JSONObject j = requestBuilder.buildCSRRequest(aktivierungsID, certificateSigningRequest, requestToken, tokenSerialnumbers);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
    
            checkPortalResponse(rsp);
        
            // PortalResponse extracts the Base64 string only after checkPortalResponse has
            // accepted the return code.
            String b64 = PortalResponse.parseCSRResponse(rsp);
            return Base64.getDecoder().decode(b64);
        }catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        } 
        
    }

    /**
     * Same flow as requestCertificate, but several signing requests go in one body and there is no
     * activation id. Only a null list is rejected; an empty list is passed to the request builder
     * as it is.
     */
    @Override
    public byte[] requestCertificate_tokenBinding(List<byte[]> certificateSigningRequests, URL url, RequestToken requestToken, String tokenSerialnumbers) {
        try {
            log.info("Certificate Signing Requests werden an Mein NORRIVIA geschickt.");
    
            if(certificateSigningRequests == null)
                throw new IllegalArgumentException("certificateSigningRequest is null");
    
            JSONObject j = requestBuilder.buildCSRRequest(certificateSigningRequests, requestToken, tokenSerialnumbers);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
    
            checkPortalResponse(rsp);
        
            String b64 = PortalResponse.parseCSRResponse(rsp);
            return Base64.getDecoder().decode(b64);
        }catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        } 
        
    }

    /**
     * Downloads the documents for the request token. The reply is checked, then turned back into a
     * string for PortalResponse to parse.
     */
    @Override
    public List<Document> downloadDocuments(URL url, RequestToken requestToken) {
        try {
            log.info("Dokumente werden heruntergeladen f\u00fcr Request-Token " + requestToken);
            JSONObject j = requestBuilder.buildDownloadDocumentsRequest(requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
            return PortalResponse.parseDownloadDocResponse(rsp.toString());
        }catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
    }

    /**
     * Requests the certificate reply for the token and returns the decoded bytes of its
     * "certificateReply" field. A missing field becomes AuthenticatorInternalErrorException.
     */
    @Override
    public byte[] importiereZertifikate(URL url, RequestToken requestToken) {
        try {
            log.info("CertificateReply wird heruntergeladen f\u00fcr Request-Token " + requestToken);
            JSONObject j = requestBuilder.buildImportiereZertifiateRequest(requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
            String certificateReplyB64 = rsp.getString("certificateReply");
            return Base64.getDecoder().decode(certificateReplyB64);
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
    }

    /**
     * Posts the serialized JSON and parses the reply. By this point httpPost has already confirmed
     * status 200, so a body that is not a JSON object is reported as
     * UnexpectedServerResponseException with status 200.
     */
    private JSONObject httpPostExpectJSON(JSONObject jsonObject, URL url) {
        try {
            String rsp = httpPost(jsonObject.toString(), url);
            JSONObject json = new JSONObject(rsp);
            return json;
        } catch (JSONException e) {
            throw new UnexpectedServerResponseException(HttpStatus.SC_OK, e);
        }
    }

    /**
     * Sends one JSON POST on a new client that try-with-resources closes, and returns the body
     * only for status 200. The body is read in full and the response closed before the status
     * check, so the error path can log the body and attach it to the exception.
     */
    private String httpPost(String toPost, URL url){
              
        HttpClientContext context = HttpClientContext.create();
        try(CloseableHttpClient client = buildHttpClient(context, url)) {

            log.info("HTTP Post an URL: " + url);
            log.debug("HTTP Post Payload: " + toPost);
            StringEntity entity = new StringEntity(toPost);
            HttpPost httpPost = new HttpPost(url.toString());
            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // The context is passed so the credentials provider, auth cache and cookie store set
            // in buildHttpClient apply, and so the proxy auth state can be read afterwards.
            CloseableHttpResponse response = client.execute(httpPost, context);
            AuthState proxyAuthState = context.getProxyAuthState();

            if(log.isDebugEnabled()) {
                log.debug("Proxy auth state: " + proxyAuthState.getState());
                log.debug("Proxy auth scheme: " + proxyAuthState.getAuthScheme());
                log.debug("Proxy auth credentials: " + proxyAuthState.getCredentials());
            }
            
            int statusCode = response.getStatusLine().getStatusCode();

            log.info("HTTP Post Response Code: " + statusCode);
            HttpEntity he = response.getEntity();

            String body = EntityUtils.toString(he);
            response.close();

            // Any status other than 200, including other 2xx codes, throws
            // UnexpectedServerResponseException with the status and the body attached.
            if (statusCode != HttpStatus.SC_OK) {
                String msg = "Unerwarteter Response Code vom Server: " + statusCode + " Proxy-Einstellungen pruefen!";
                log.error(msg);
                log.error(body);
                var e = new UnexpectedServerResponseException(statusCode);
                e.setBody(body);
                throw e;
            }
            return body;
        } catch (IOException e) {
            throw new PortalConnectionException(e);
        } 
    }

    /**
     * Prepares the context and creates the client for a URL. Proxy credentials and a fresh auth
     * cache are put on the context only when Config returns a credentials provider; otherwise the
     * context carries just the cookie store. The route planner is null when no proxy is
     * configured. Both values, null or not, are handed to HttpClientFactory.
     */
    public CloseableHttpClient buildHttpClient(HttpClientContext context, URL url) {
        // Config.getProxyHost is called here and again in getProxyRoutePlanner, so both lookups
        // use the same URL.
        CredentialsProvider credentialsProvider = getCredentialsProvider(url);
        if(credentialsProvider != null) {
            log.debug("Proxy-Credentials are configured for HttpClient.");
            AuthCache authCache = new BasicAuthCache();
            context.setCredentialsProvider(credentialsProvider);
            context.setAuthCache(authCache);
        }
        // share one CookieStore across all requests of this instance
        context.setCookieStore(cookieStore);


        DefaultProxyRoutePlanner prp = getProxyRoutePlanner(url);
        CloseableHttpClient httpClient = HttpClientFactory.createHttpClient(prp, credentialsProvider);
        return httpClient;
    }

    /**
     * Wraps the configured proxy host for this URL in a route planner, or returns null when Config
     * gives no proxy host.
     */
    private DefaultProxyRoutePlanner getProxyRoutePlanner(URL url) {
        HttpHost proxyHost = config.getProxyHost(url);
        if(proxyHost != null) {
            log.debug("Verwende Proxy " + proxyHost);
            return new DefaultProxyRoutePlanner(proxyHost);
        }
        log.debug("Kein HTTP Proxy konfiguriert.");
        return null;
    }

    /**
     * Passes the proxy host, which may be null, straight to Config, so whether credentials exist
     * is decided there.
     */
    private CredentialsProvider getCredentialsProvider(URL url) {
        HttpHost proxyHost = config.getProxyHost(url);
        return config.getCredentialsProvider(proxyHost);
    }

    /**
     * Registers certificate requests under an activation id. The raw bytes are Base64-encoded into
     * the request body, and success means only that checkPortalResponse did not throw.
     */
    @Override
    public void registerCertificates(String aktivierungsID, byte[] authenticatedCertificateRequests, URL url, RequestToken requestToken) {
        try {
            String authenticatedCertificateRequestsB64 = Base64.getEncoder().encodeToString(authenticatedCertificateRequests);
            JSONObject j = requestBuilder.buildRegisterCertRequest(aktivierungsID, authenticatedCertificateRequestsB64, requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
            return;
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
        
    }

    /**
     * Token-binding variant: each request is encoded to Base64 separately, keeping list order, and
     * sent together with the verifier. As with the single variant, nothing is returned on success.
     */
    @Override
    public void registerCertificates_tokenBinding(String tokenBindingVerifier, List<byte[]> authenticatedCertificateRequests, URL url, RequestToken requestToken) {
        try {
            List<String> authenticatedCertificateRequestsB64List = authenticatedCertificateRequests
                .stream()
                .map(Base64.getEncoder()::encodeToString)
                .toList();
            JSONObject j = requestBuilder.buildRegisterCertRequest_tokenBinding(tokenBindingVerifier, authenticatedCertificateRequestsB64List, requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
            return;
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
        
    }

    /**
     * Sends the encoded requests for renewal and returns the decoded bytes of the renewal reply
     * once PortalResponse has parsed the checked response.
     */
    @Override
    public byte[] renewCertificates(byte[] authenticatedCertificateRequests, URL url, RequestToken requestToken) {
        try {
            
            String authenticatedCertificateRequestsB64 = Base64.getEncoder().encodeToString(authenticatedCertificateRequests);
            JSONObject j = requestBuilder.buildCertRenewalRequest(authenticatedCertificateRequestsB64, requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
    
            String parsed = PortalResponse.parseCertRenewalResponse(rsp.toString());
            return Base64.getDecoder().decode(parsed);
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
        
    }

    /**
     * Fetches recipient information for the token and returns PortalResponse's parse of the
     * checked reply.
     */
    @Override
    public List<RecipientInfos> downloadRecipientInfos(URL url, RequestToken requestToken) {
        try {
            JSONObject j = requestBuilder.buildDownloadRecipientInfoRequest(requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
    
            return PortalResponse.parseRecipientInfoResponse(rsp.toString());
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
        
    }

    /**
     * Only builds the JSON login body and sends nothing. The caller is responsible for posting it.
     */
    @Override
    public JSONObject getLoginRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken, PortalRequestBuilder.CommonName commonName, String tokenSerialnumbers) throws JSONException {
        return requestBuilder.buildLoginRequest(trustedRandom, signedTrustedRandom, requestToken, commonName, tokenSerialnumbers);
    }
    
    @Override
    public JSONObject getNorriviaXmlSignatureUploadRequest(NorriviaXmlSignature signature, RequestToken requestToken) throws JSONException{
        return requestBuilder.buildUploadNorriviaXmlSignatureRequest(signature, requestToken);
    }
    
    @Override
    public JSONObject getUploadContentEncryptionKeyRequest(List<ContentEncryptionKey> contentEncryptionKeys, RequestToken requestToken) throws JSONException {
        return requestBuilder.buildUploadContentEncryptionKeyRequest(contentEncryptionKeys, requestToken);
    }
    
    /**
     * Reads the list from the SecurityConfiguration singleton, not from the Config given to this
     * instance.
     */
    @Override
    public List<String> getExpectedUrls() {
        SecurityConfiguration sc = SecurityConfiguration.getInstance();
        return sc.getExpectedUrls();
    }
    
    /**
     * Posts a signed document for a test run and returns normally only when the reply's return
     * code passes.
     */
    @Override
    public void norriviaFitNorriviaXmlTest(byte[] signedNorriviaXml, URL url, RequestToken requestToken) {
        try {
            JSONObject j = requestBuilder.buildNorriviaFitNorriviaXmlTestRequest(signedNorriviaXml, requestToken);
    
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
            return;
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
        
    }

    /**
     * Submits the activation id, the trusted random value and the MAC for checking. A rejection
     * arrives as PortalException from checkPortalResponse.
     */
    @Override
    public void pruefeAktivierungsdaten(String aktivierungsId, String trustedRandom, byte[] mac, URL url, RequestToken requestToken) {
        try {
            JSONObject j = requestBuilder.buildPruefeAktivierungsdatenRequest(aktivierungsId, trustedRandom, mac, requestToken);
            
            JSONObject rsp = httpPostExpectJSON(j, url);
            checkPortalResponse(rsp);
            return;
        } catch (JSONException e) {
            throw new AuthenticatorInternalErrorException(e.getMessage(), e);
        }
        
    }

    /**
     * Downloads or copies the updater into the updater directory. The state is set to DOWNLOADING
     * before any I/O starts. Failures never throw out of the handlers: each one sets ERROR on the
     * DownloadInfo and returns null. On success the state becomes DOWNLOAD_COMPLETE and the target
     * file's path is returned.
     */
    @Override
    public String downloadNorriviaAuthenticator(
        URL downloadUrl,
        DownloadInfo downloadInfo
    ) {
        downloadInfo.setStateWithMessage(
                DownloadInfo.State.DOWNLOADING,
                DownloadInfo.State.DOWNLOADING.createDefaultMessage()
                    .withText(String.format("Update vorhanden: Neue Version %s\nDownload im Hintergrund gestartet...", downloadInfo.getVersionCheckResult().getVersion()))
                    .withDetailsAction(() -> DownloadInfo.dirtyAction)
            );

        // Returns the path of the locally stored updater, or null on failure
        return UrlHelper.handleUrl(downloadUrl, (
            (URL remoteUrl) -> {
                // The file name is the part of the URL path after the last "/". For
                // "/dl/setup.exe", lastIndexOf gives 3, so the substring starts at 4 and yields
                // "setup.exe". A path without "/" gives -1 + 1 = 0, which keeps the whole path.
                var fileNameWithPath = downloadUrl.getPath();
                var index = fileNameWithPath.lastIndexOf("/") + 1;
                String fileName = fileNameWithPath.substring(index);

                // The name is replaced by whatever FilenameMatcher returns before the target file
                // is created in the updater directory.
                fileName = FilenameMatcher.getNewFilenameIfNoRegexMatch(fileName);
                File myFile = new File(config.getUpdaterDirectory(), fileName);
                HttpClientContext context = HttpClientContext.create();
                CloseableHttpClient client = buildHttpClient(context, downloadUrl);
                // As in getVersionTxt, a URI failure happens before the try/finally, so this
                // branch closes the client itself.
                URI uri = null;
                try {
                    uri = downloadUrl.toURI();
                } catch (URISyntaxException e) {
                    log.error("Es konnte keine URI gebildet werden: " + e.getMessage(), e);
                    HttpClientUtils.closeQuietly(client);
                    downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.ERROR);
                    return null;
                }
                try (CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    log.info("HTTP Post Response Code: " + statusCode);
                    HttpEntity entity = response.getEntity();

                    // Rejected statuses and a missing entity both return null only after ERROR has
                    // been set, so callers can rely on DownloadInfo for the reason.
                    if (statusCode != HttpStatus.SC_OK) {
                        log.error("Download war nicht erfolgreich. HTTP-Response-Code: {}", statusCode);
                        String body = EntityUtils.toString(entity);
                        log.error(body);
                        downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.ERROR);
                        return null;
                    }
                    if (entity == null) {
                        log.warn("Keinen Content erhalten.");
                        downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.ERROR);
                        return null;
                    }
                    // HttpEntity reports a negative length when the size is unknown, and that
                    // value is handed to the progress stream as it is.
                    long fileSize = entity.getContentLength();
                    downloadInfo.filenameProperty().set(fileName);
                    // Progress values are written straight into DownloadInfo's progress property
                    // while the entity is streamed to the file.
                    try (FileOutputStream outstream = new FileOutputStreamWithProgress(myFile, fileSize, downloadInfo.progressProperty()::set)) {
                        entity.writeTo(outstream);
                    }
                    downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.DOWNLOAD_COMPLETE);
                } catch (FileNotFoundException e) {
                    log.error("Es ist etwas schief gelaufen beim Herunterladen oder Speichern der Datei: " + e.getMessage(), e);
                    downloadInfo.setStateWithMessage(
                            DownloadInfo.State.ERROR,
                            Message.fromThrowable(new LocalFileInUseException(myFile, e))
                                    .withTitle(Messages.get().updateDownloadError())
                    );
                    return null;
                } catch (IOException e) {
                    log.error("Es ist etwas schief gelaufen beim Herunterladen oder Speichern der Datei: " + downloadInfo.filenameProperty().get(), e);

                    downloadInfo.setStateWithMessage(
                            DownloadInfo.State.ERROR,
                            Message.fromThrowable(new PortalException("", "", ""))
                                    .withTitle(Messages.get().updateDownloadError())
                    );
                    return null;
                } finally {
                    HttpClientUtils.closeQuietly(client);
                }
                // Reached only when the download completed, so a non-null result always names the
                // written file.
                return myFile.getPath();
            }), (
            (File file) -> {
                // Local variant: the name is taken after the last platform separator of the
                // absolute path. For example "/opt/x/setup.jar" becomes "setup.jar". It then goes
                // through the same FilenameMatcher step and the same target directory.
                var fileNameWithPath = file.getAbsolutePath();
                var index = fileNameWithPath.lastIndexOf(File.separator) + 1;
                String fileName = fileNameWithPath.substring(index);

                fileName = FilenameMatcher.getNewFilenameIfNoRegexMatch(fileName);
                File myFile = new File(config.getUpdaterDirectory(), fileName);
                try {
                    // File.length() gives 0 for a missing file. Opening the input stream then
                    // fails with FileNotFoundException, which is reported with the target file
                    // rather than the source.
                    long fileSize =  file.length();
                    downloadInfo.filenameProperty().set(fileName);
                    // Both streams close before DOWNLOAD_COMPLETE is set, so the copied file is
                    // complete when the state changes.
                    try (var fileInputStream = new FileInputStream(file);
                            FileOutputStream outstream = new FileOutputStreamWithProgress(myFile, fileSize, downloadInfo.progressProperty()::set)) {
                        IOUtils.copy(fileInputStream, outstream);
                    }
                    downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.DOWNLOAD_COMPLETE);
                } catch (FileNotFoundException e1) {
                    log.error("Es ist etwas schief gelaufen beim Herunterladen oder Speichern der Datei: " + e1.getMessage(), e1);
                    downloadInfo.setStateWithMessage(
                            DownloadInfo.State.ERROR,
                            Message.fromThrowable(new LocalFileInUseException(myFile, e1))
                                    .withTitle(Messages.get().updateDownloadError())
                    );
                    return null;
                } catch (IOException e1) {
                    log.error("Es ist etwas schief gelaufen beim Herunterladen oder Speichern der Datei: " + e1.getMessage(), e1);
                    downloadInfo.setStateWithMessage(
                            DownloadInfo.State.ERROR,
                            Message.fromThrowable(new PortalException("", "", ""))
                                    .withTitle(Messages.get().updateDownloadError())
                    );
                    return null;
                }
                return myFile.getPath();
            }
        ));
    }
}
