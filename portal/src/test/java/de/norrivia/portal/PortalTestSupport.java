package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.updater.VersionCheckResult;
import de.norrivia.portal.standin.PortalStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Umgebung der Tests: der Stand-in des Portals auf einem freien Port, seine Dateien und user.home in einem
 * temporären Ordner, eine Config und das Portal, wie ein Aufrufer es baut.
 */
abstract class PortalTestSupport {

    /**
     * Content of Bescheid.txt, compared after download, decryption and unzipping.
     */
    static final String BESCHEID = "Ihr Bescheid liegt vor.\n";
    static final String INSTALLER = "#!/bin/sh\necho installiert\n";
    /**
     * PIN used both for the PKCS#12 files and for decrypting documents.
     */
    static final char[] PIN = "123456".toCharArray();

    /**
     * Static, so one temporary folder serves the whole test class; it also becomes user.home.
     */
    @TempDir
    static Path home;
    static Path portalFiles;
    static PortalStandIn standIn;
    static URL url;

    final Properties settings = new Properties();
    final Config config = new Config(settings);
    /**
     * Built per test instance, which JUnit creates only after the static setup has run, so
     * user.home already points at the temporary folder.
     */
    final Portal portal = PortalFactory.buildPortal(config);
    RequestToken requestToken;

    @BeforeAll
    static void startStandIn() throws Exception {
        System.setProperty("user.home", home.toString());
        // createDirectories returns the documents folder, and getParent gives the portal folder
        // above it, where version.txt and the installer sit.
        portalFiles = Files.createDirectories(home.resolve("portal/documents")).getParent();
        Files.writeString(portalFiles.resolve("version.txt"), "1.2.0\n");
        Files.writeString(portalFiles.resolve("NorriviaAuthenticatorInstaller.sh"), INSTALLER);
        Files.writeString(portalFiles.resolve("documents/Bescheid.txt"), BESCHEID);
        Files.writeString(portalFiles.resolve("documents/Eingang.xml"), "<Nachricht/>");
        standIn = PortalStandIn.start(0, portalFiles);
        url = new URL(standIn.getUrl());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void newRequestToken() {
        requestToken = new RequestToken(UUID.randomUUID().toString());
    }

    /** Ein Token, dessen Zertifikat beim Portal für das Request-Token registriert ist */
    Token registeredToken() throws Exception {
        KeyPair keys = rsaKeys();
        X509Certificate certificate = selfSigned(keys);
        portal.registerCertificates("AKT-1", certificate.getEncoded(), url, requestToken);
        return new Token(pkcs12(keys, certificate, PIN));
    }

    static DownloadInfo downloadInfo() {
        DownloadInfo downloadInfo = new DownloadInfo();
        // The version matches the 1.2.0 written to version.txt.
        downloadInfo.setVersionCheckResult(new VersionCheckResult("1.2.0"));
        return downloadInfo;
    }

    /**
     * Beantwortet auf dem Server-Socket eine Anfrage mit der gegebenen HTTP-Antwort und hält die Verbindung offen;
     * das Ergebnis sagt, ob der Client sie danach binnen fünf Sekunden schließt.
     */
    static CompletableFuture<Boolean> answerOnce(ServerSocket server, String response) {
        return CompletableFuture.supplyAsync(() -> {
            // The server socket is also a resource here, so it closes after this one connection
            // and can never answer a second request.
            try (server; Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // A blank line ends the request headers; no request body is expected.
                while (!in.readLine().isEmpty()) {
                    // Kopfzeilen der Anfrage überlesen
                }
                // The response is written without closing the socket, so only the client can end
                // the connection.
                socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                // End of stream (-1) means the client closed its side; any byte it sends instead
                // counts as not closed.
                return in.read() == -1;
            } catch (SocketTimeoutException e) {
                // The client kept the connection open for the full five-second read timeout.
                return false;
            } catch (SocketException e) {
                // A reset or abort by the client also counts as closing the connection.
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key is generated on every call, so each caller gets a distinct pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static byte[] csr(KeyPair keys, String subject) throws Exception {
        // A PKCS#10 request signed with its own private key, returned as DER bytes.
        return new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    }

    static X509Certificate selfSigned(KeyPair keys) throws Exception {
        // A random CN makes each certificate distinct, and issuer and subject are the same name,
        // so the certificate is self-signed.
        X500Name name = new X500Name("CN=Test " + UUID.randomUUID());
        Date now = new Date();
        // Serial 1; valid from now for 86,400,000 ms, which is one day.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                now, new Date(now.getTime() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** Eine PKCS#12-Datei mit dem Schlüssel und seinem Zertifikat */
    static File pkcs12(KeyPair keys, X509Certificate certificate, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null turns the keystore into an empty, usable store.
        keyStore.load(null, null);
        // The same password protects both the key entry and the file stored below.
        keyStore.setKeyEntry("token", keys.getPrivate(), password, new Certificate[] {certificate});
        // The file goes into the shared temporary folder, so every call gets a new unique file.
        File file = Files.createTempFile(home, "token", ".p12").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
        return file;
    }

    static List<X509Certificate> certificates(byte[] certificateReply) throws Exception {
        List<X509Certificate> result = new ArrayList<>();
        // The X.509 factory reads every certificate in the input, including a PKCS#7 bundle, so a
        // reply with several certificates gives a list in the same order.
        CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(certificateReply))
                .forEach(c -> result.add((X509Certificate) c));
        return result;
    }
}
