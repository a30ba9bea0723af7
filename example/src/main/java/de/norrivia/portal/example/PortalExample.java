/*
 * Runs the portal client calls one after another against one portal URL, configured from a
 * properties file named by the first argument. It fetches a random value, requests a certificate
 * from a PEM certificate request, then downloads, decrypts, unpacks and saves documents. Finally
 * it reads the version text and downloads the installer script. Every call shares one Portal built
 * from the Config and one RequestToken.
 */
package de.norrivia.portal.example;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.updater.VersionCheckResult;
import de.norrivia.portal.Document;
import de.norrivia.portal.DownloadInfo;
import de.norrivia.portal.Portal;
import de.norrivia.portal.PortalFactory;
import de.norrivia.portal.RequestToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

/**
 * Beispiel: tut mit dem Portal-Client, was der Authenticator tut. Aufruf mit der Einstellungsdatei als Argument.
 */
public final class PortalExample {

    /**
     * The keys token, pin, portalUrl, certificateRequest and documentFolder must be set, or the
     * run stops with an exception before or during the calls.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(in);
        }
        Config config = new Config(settings);
        Token token = new Token(new File(settings.getProperty("token")));
        // The token is set on the Config before PortalFactory builds the portal from that Config.
        config.setCurrentToken(token);
        char[] pin = settings.getProperty("pin").toCharArray();
        URL portalUrl = new URL(settings.getProperty("portalUrl"));

        Portal portal = PortalFactory.buildPortal(config);
        // One random UUID serves as the request token for every portal call below.
        RequestToken requestToken = new RequestToken(UUID.randomUUID().toString());

        System.out.println("getRandom: " + portal.getRandom(portalUrl, requestToken));

        String pem = Files.readString(Path.of(settings.getProperty("certificateRequest")));
        // The regex strips the BEGIN and END armour lines, and the MIME decoder skips the line
        // breaks left in the Base64 body.
        byte[] csr = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
        byte[] certificateReply = portal.requestCertificate(settings.getProperty("aktivierungsID"), csr, portalUrl, requestToken, "");
        // The reply may hold several certificates, and the subject of each one is printed.
        CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(certificateReply))
                .forEach(c -> System.out.println("requestCertificate: " + ((X509Certificate) c).getSubjectX500Principal()));

        File documentFolder = new File(settings.getProperty("documentFolder"));
        // The return value of mkdirs is ignored, so an existing folder is fine.
        documentFolder.mkdirs();
        for (Document document : portal.downloadDocuments(portalUrl, requestToken)) {
            // The flag is read before decryptContent runs, so the output shows the state as
            // downloaded.
            boolean encrypted = document.isContentEncrypted();
            document.decryptContent(token, pin);
            document.unzipContent();
            document.saveContentToPersistentFile(documentFolder);
            System.out.println("downloadDocuments: " + document.getFilename() + " (verschlüsselt: " + encrypted + ") -> " + document.getFile());
        }

        String version = portal.getVersionTxt(new URL(portalUrl, "version.txt")).trim();
        System.out.println("getVersionTxt: " + version);

        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setVersionCheckResult(new VersionCheckResult(version));
        String updater = portal.downloadNorriviaAuthenticator(new URL(portalUrl, "NorriviaAuthenticatorInstaller.sh"), downloadInfo);
        // State and progress are read after the download call has returned.
        System.out.println("downloadNorriviaAuthenticator: " + updater + " (" + downloadInfo.getState() + ", Fortschritt " + downloadInfo.progressProperty().get() + ")");
    }
}
