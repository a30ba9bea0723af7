package de.norrivia.portal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.portal.exceptions.PortalException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Je Aufgabe der Bibliothek ein Test, über PortalFactory.buildPortal(config) gegen den Stand-in des Portals.
 */
class PortalJobsTest extends PortalTestSupport {

    @Test
    void trustedRandomIsFreshPerCall() {
        String random = portal.getRandom(url, requestToken);
        assertEquals(32, Base64.getDecoder().decode(random).length);
        // Each call draws new random bytes, so a second call on the same token gives a different
        // value.
        assertNotEquals(random, portal.getRandom(url, requestToken));
    }

    @Test
    void activationDataIsCheckedAgainstTheTrustedRandom() {
        String random = portal.getRandom(url, requestToken);
        portal.pruefeAktivierungsdaten("AKT-1", random, new byte[] {7, 7}, url, requestToken);
        assertThrows(PortalException.class,
                () -> portal.pruefeAktivierungsdaten("AKT-1", "nicht vergeben", new byte[] {7}, url, requestToken));
    }

    @Test
    void norriviaFitXmlTestSendsTheSignedXml() {
        portal.norriviaFitNorriviaXmlTest("<Norrivia/>".getBytes(StandardCharsets.UTF_8), url, requestToken);
    }

    @Nested
    class Certificates {

        @Test
        void singleRequestWithActivationId() throws Exception {
            KeyPair keys = rsaKeys();
            List<X509Certificate> issued = certificates(
                    portal.requestCertificate("AKT-1", csr(keys, "CN=Erika Mustermann"), url, requestToken, "SN-1"));
            assertEquals(1, issued.size());
            assertEquals(keys.getPublic(), issued.get(0).getPublicKey());
            // The RFC 2253 name of a single CN comes back unchanged, so the plain string compares
            // equal.
            assertEquals("CN=Erika Mustermann", issued.get(0).getSubjectX500Principal().getName());
        }

        @Test
        void tokenBoundListThenImport() throws Exception {
            // Two CSRs go out in one request, and the reply is a single bundle holding both issued
            // certificates.
            byte[] reply = portal.requestCertificate_tokenBinding(
                    List.of(csr(rsaKeys(), "CN=Auth"), csr(rsaKeys(), "CN=Enc")), url, requestToken, "SN-1");
            assertEquals(2, certificates(reply).size());
            assertArrayEquals(reply, portal.importiereZertifikate(url, requestToken));
        }

        @Test
        void renewal() throws Exception {
            KeyPair keys = rsaKeys();
            // Renewal goes through the same issuing path as a new request, so the first
            // certificate carries the key from the CSR.
            X509Certificate renewed = certificates(portal.renewCertificates(csr(keys, "CN=Erika"), url, requestToken)).get(0);
            assertEquals(keys.getPublic(), renewed.getPublicKey());
        }
    }

    @Nested
    class Documents {

        @Test
        void registeredCertificateThenDecryptUnzipAndSave() throws Exception {
            Token token = registeredToken();
            Document document = portal.downloadDocuments(url, requestToken).get(0);
            assertEquals("Bescheid.txt", document.getFilename());
            assertTrue(document.isContentEncrypted());
            // The content was gzipped and then enveloped, so it is decrypted first and unzipped
            // second; the reverse order cannot work.
            document.decryptContent(token, PIN);
            document.unzipContent();

            File folder = Files.createDirectories(home.resolve("gespeichert")).toFile();
            document.saveContentToPersistentFile(folder);
            assertEquals(BESCHEID, Files.readString(new File(folder, "Bescheid.txt").toPath()));
            // Unlike the save above, the temporary copy goes to the download directory under a
            // generated name that keeps the .txt ending.
            document.saveContentToTempFile();
            assertEquals(FileHelper.getDownloadDirectory(), document.getFile().getParentFile());
            assertTrue(document.getFile().getName().endsWith(".txt"));
            assertEquals(BESCHEID, Files.readString(document.getFile().toPath()));
        }

        @Test
        void tokenBoundRegistrationEncryptsToTheCertificate() throws Exception {
            KeyPair keys = rsaKeys();
            X509Certificate certificate = selfSigned(keys);
            // This registration creates a new delivery cache for this token, so the download below
            // is encrypted to this certificate.
            portal.registerCertificates_tokenBinding("verifier", List.of(certificate.getEncoded()), url, requestToken);

            // Index 1 is Eingang.xml, whose content is "<Nachricht/>".
            Document document = portal.downloadDocuments(url, requestToken).get(1);
            // The Token is rebuilt from a PKCS#12 file with the same key pair, so it holds the
            // private key that matches the registered certificate.
            document.decryptContent(new Token(pkcs12(keys, certificate, PIN)), PIN);
            document.unzipContent();
            assertEquals("<Nachricht/>", new String(document.getContent(), StandardCharsets.UTF_8));
        }

        @Test
        void recipientInfosOfTheEncryptedDocuments() throws Exception {
            registeredToken();
            List<RecipientInfos> infos = portal.downloadRecipientInfos(url, requestToken);
            // Document IDs are numbered in delivery order, starting at 1.
            assertEquals(List.of("DOK-1", "DOK-2"), infos.stream().map(RecipientInfos::getDocumentID).toList());
            assertEquals("Eingang.xml", infos.get(1).getFilename());
            assertTrue(infos.get(0).getRecipientInfos().length > 0);
            assertEquals("2.16.840.1.101.3.4.1.42", infos.get(0).getContentEncryptionAlgorithmIdentifier());
        }
    }

    @Test
    void requestBuildersOfThePortal() {
        // The tokenID and tokenSubTyp assertions below show that the login request takes both from
        // the current token in the config, as the file name and as PKCS12.
        config.setCurrentToken(new Token(new File("erika.p12")));
        JSONObject login = portal.getLoginRequest("zufall", "signiert", requestToken,
                new PortalRequestBuilder.CommonName("Erika"), "SN-1");
        assertEquals("Login", login.getString("aktion"));
        assertEquals("signiert", login.getString("signedTrustedRandom"));
        assertEquals("Erika", login.getString("cnAuthCertificate"));
        assertEquals(requestToken.toString(), login.getString("requestToken"));
        assertEquals("erika.p12", login.getString("tokenID"));
        assertEquals("PKCS12", login.getString("tokenSubTyp"));
        // The builder is made on the same config directly, without going through the portal.
        JSONObject verknuepfe = new PortalRequestBuilder(config)
                .buildVerknuepfeHandelndePersonRequest("zufall", "signiert", requestToken);
        assertEquals("VerknuepfeHandelndePerson", verknuepfe.getString("aktion"));
        assertEquals("signiert", verknuepfe.getString("signedTrustedRandom"));

        NorriviaXmlSignature signature = PortalFactory.buildNorriviaXmlSignature();
        signature.setSignatureID("SIG-1");
        signature.setDigestValues(List.of("d1", "d2"));
        signature.setDigestMethodAlgorithms(List.of("sha256"));
        JSONObject upload = portal.getNorriviaXmlSignatureUploadRequest(signature, requestToken);
        assertEquals("SIG-1", upload.getString("signatureID"));
        assertEquals(List.of("d1", "d2"), upload.getJSONArray("digestValues").toList());

        JSONArray keys = portal.getUploadContentEncryptionKeyRequest(List.of(
                new ContentEncryptionKey("DOK-1", new byte[] {1, 2}, null),
                new ContentEncryptionKey("DOK-2", null, NorriviaReturnCode.NETWORK_ERROR)), requestToken)
                .getJSONArray("contentEncryptionKeys");
        assertEquals("AQI=", keys.getJSONObject(0).getString("contentEncryptionKey"));
        // A key whose bytes are null is sent as an empty string, together with the name of its
        // error code.
        assertEquals("", keys.getJSONObject(1).getString("contentEncryptionKey"));
        assertEquals("NETWORK_ERROR", keys.getJSONObject(1).getString("errorcode"));
    }

    @Test
    void expectedUrls() {
        List<String> urls = portal.getExpectedUrls();
        assertFalse(urls.isEmpty());
        assertTrue(urls.stream().allMatch(u -> u.startsWith("https://")));
    }

    @Nested
    class Updates {

        @Test
        void versionTxtOverHttpAndFromFile() throws Exception {
            assertEquals("1.2.0\n", portal.getVersionTxt(new URL(url, "version.txt")));
            assertEquals("1.2.0\n", portal.getVersionTxt(portalFiles.resolve("version.txt").toUri().toURL()));
        }

        @Test
        void updaterOverHttp() throws Exception {
            DownloadInfo downloadInfo = downloadInfo();
            String path = portal.downloadNorriviaAuthenticator(new URL(url, "NorriviaAuthenticatorInstaller.sh"), downloadInfo);
            assertDownloaded(path, "NorriviaAuthenticatorInstaller.sh", downloadInfo);
        }

        @Test
        void versionTxtClosesItsConnection() throws Exception {
            // Port 0 picks a free port, and a backlog of 1 is enough for a server that accepts a
            // single connection.
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // The Content-Length of 6 matches "1.2.0\n" (five characters plus the newline).
            CompletableFuture<Boolean> closed = answerOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n1.2.0\n");
            assertEquals("1.2.0\n", portal.getVersionTxt(new URL("http://localhost:" + server.getLocalPort() + "/version.txt")));
            assertTrue(closed.get());
        }

        @Test
        void updaterInChunksWithoutLengthClosesItsConnection() throws Exception {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // The installer text is sent as a single chunk with no Content-Length; its 27
            // characters give the chunk size "1b". The zero-length chunk that follows ends the
            // body.
            CompletableFuture<Boolean> closed = answerOnce(server, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + Integer.toHexString(INSTALLER.length()) + "\r\n" + INSTALLER + "\r\n0\r\n\r\n");
            DownloadInfo downloadInfo = downloadInfo();
            String path = portal.downloadNorriviaAuthenticator(
                    new URL("http://localhost:" + server.getLocalPort() + "/NorriviaAuthenticatorInstaller.sh"), downloadInfo);
            assertDownloaded(path, "NorriviaAuthenticatorInstaller.sh", downloadInfo);
            assertTrue(closed.get());
        }

        @Test
        void updaterUrlWithQueryIsNamedByItsPath() throws Exception {
            DownloadInfo downloadInfo = downloadInfo();
            // The query is ignored when naming the file, so the last path segment decides the
            // name.
            String path = portal.downloadNorriviaAuthenticator(new URL(url, "NorriviaAuthenticatorInstaller.sh?version=1.2.0"), downloadInfo);
            assertDownloaded(path, "NorriviaAuthenticatorInstaller.sh", downloadInfo);
        }

        @Test
        void updaterFromFileIsRenamedByItsEnding() throws Exception {
            Path setup = Files.writeString(home.resolve("setup-neu.exe"), INSTALLER);
            DownloadInfo downloadInfo = downloadInfo();
            // A file: URL whose name ends in .exe is saved under the installer name with the same
            // .exe ending.
            String path = portal.downloadNorriviaAuthenticator(setup.toUri().toURL(), downloadInfo);
            assertDownloaded(path, "NorriviaAuthenticatorInstaller.exe", downloadInfo);
        }

        /**
         * Checks shared by the download tests: the file lies in the configured updater directory,
         * its content is the installer text, and the DownloadInfo shows completion with progress
         * 1.0 and the saved file name.
         */
        private void assertDownloaded(String path, String filename, DownloadInfo downloadInfo) throws Exception {
            assertEquals(new File(config.getUpdaterDirectory(), filename).getPath(), path);
            assertEquals(INSTALLER, Files.readString(Path.of(path)));
            assertEquals(DownloadInfo.State.DOWNLOAD_COMPLETE, downloadInfo.getState());
            assertEquals(1.0, downloadInfo.progressProperty().get());
            assertEquals(filename, downloadInfo.filenameProperty().get());
        }
    }
}
