/*
 * Fetches one file with Apache HttpClient and writes it under the given name into the
 * authenticator's user directory, using the proxy and proxy credentials from Config. A status
 * other than 200 aborts before the target file is opened, so an existing file of that name stays
 * untouched.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt die (verschlüsselte) Fingerprint-Datei für das Key-Pinning herunter.
 */
final class DownloadNewFingerprints {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadNewFingerprints.class);

    private DownloadNewFingerprints() {
    }

    /**
     * Lädt die Datei von url über den konfigurierten Proxy in das Benutzerverzeichnis.
     * Das Server-Zertifikat wird dabei nicht geprüft: diese Prüfung ist es, die gerade fehlschlägt,
     * die Datei selbst ist verschlüsselt.
     *
     * @throws IOException wenn der Server nicht mit HTTP 200 antwortet
     */
    static void downloadFileFromUrlIgnoreSsl(String url, String filename, Config config) throws Exception {
        // The URL is parsed first, so a malformed address fails before any connection.
        // getProxyHost returns null when no proxy host is configured, and the builder then gets no
        // proxy.
        HttpHost proxy = config.getProxyHost(new URL(url));
        // Credentials are attached only when getCredentialsProvider finds both a proxy and a proxy
        // user; otherwise null is passed.
        HttpClientBuilder builder = HttpClients.custom()
                .setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .setProxy(proxy)
                .setDefaultCredentialsProvider(config.getCredentialsProvider(proxy));
        // The user directory is created if needed, and an existing file with this name is
        // overwritten.
        File target = new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), filename);
        // Try-with-resources closes the response and then the client, also when the status check
        // throws.
        try (CloseableHttpClient client = builder.build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException("Download von " + url + " fehlgeschlagen, HTTP-Response-Code: " + statusCode);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                response.getEntity().writeTo(out);
            }
        }
        LOGGER.debug("Fingerprint-Datei gespeichert: {}", target.getAbsolutePath());
    }
}
