/*
 * Checks how the portal client, the updater download, document decryption and the document file
 * name rules fail: which exception, error code, state or message each bad input leads to. Server
 * faults are staged with a short-lived JDK HttpServer on the loopback address and with a port that
 * was bound and released again. The portal, settings and key fixtures come from PortalTestSupport.
 */
package de.norrivia.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.exceptions.PortalConnectionException;
import de.norrivia.portal.exceptions.PortalException;
import de.norrivia.portal.exceptions.UnexpectedServerResponseException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.zip.ZipException;

import org.json.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Die Fehlerpfade, auf denen die Aufgaben der Bibliothek beruhen.
 */
class PortalErrorPathsTest extends PortalTestSupport {

    @Nested
    class Responses {

        @Test
        void returnCodeOtherThanZeroGivesPortalExceptionWithCodeAndMessage() {
            // The test portal answers malformed XML with a non-zero return code, which surfaces as
            // a PortalException carrying that code and the refusal text.
            PortalException e = assertThrows(PortalException.class, () -> portal.norriviaFitNorriviaXmlTest(
                    "<nicht wohlgeformt".getBytes(StandardCharsets.UTF_8), url, requestToken));
            assertEquals("1", e.getErrorCode());
            assertTrue(e.getMessage().startsWith("Anfrage abgelehnt"), e.getMessage());
            assertThrows(PortalException.class, () -> portal.importiereZertifikate(url, requestToken));
        }

        @Test
        void httpStatusOtherThan200AndBodyNotJsonAreUnexpected() throws Exception {
            // Port 0 lets the operating system choose a free port, which is read back later
            // through getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/status", exchange -> {
                // A length of -1 sends the headers with no body, so the client receives only the
                // 503 status.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            server.createContext("/text", exchange -> {
                // The declared length 9 equals the nine UTF-8 bytes of "kein JSON", so the
                // response is complete HTTP with status 200 but is not JSON.
                exchange.sendResponseHeaders(200, 9);
                exchange.getResponseBody().write("kein JSON".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            server.start();
            try {
                String base = "http://localhost:" + server.getAddress().getPort();
                assertThrows(UnexpectedServerResponseException.class,
                        () -> portal.downloadDocuments(new URL(base + "/status"), requestToken));
                assertThrows(UnexpectedServerResponseException.class,
                        () -> portal.downloadDocuments(new URL(base + "/text"), requestToken));
            } finally {
                // Stopping in finally frees the port even when an assertion fails.
                server.stop(0);
            }
        }

        @Test
        void noServerGivesPortalConnectionException() throws Exception {
            int port;
            // Binding port 0 and closing the socket at once gives a port that was free a moment
            // ago, so the calls below expect the connection to fail.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            URL closed = new URL("http://localhost:" + port + "/");
            assertThrows(PortalConnectionException.class, () -> portal.downloadRecipientInfos(closed, requestToken));
            assertThrows(PortalConnectionException.class, () -> portal.getVersionTxt(new URL(closed, "version.txt")));
            // getRandom reports the same failure differently: it throws a RuntimeException whose
            // cause is the PortalConnectionException.
            RuntimeException wrapped = assertThrows(RuntimeException.class, () -> portal.getRandom(closed, requestToken));
            assertInstanceOf(PortalConnectionException.class, wrapped.getCause());
        }

        @Test
        void fileUrlToMissingFile() throws Exception {
            // getVersionTxt also accepts file URLs; a missing target is reported through the
            // message text rather than as a PortalConnectionException.
            URL missing = home.resolve("fehlt.txt").toUri().toURL();
            RuntimeException e = assertThrows(RuntimeException.class, () -> portal.getVersionTxt(missing));
            assertTrue(e.getMessage().startsWith("Das Ziel der URL existiert nicht"), e.getMessage());
        }
    }

    @Nested
    class FailedUpdaterDownloads {

        @Test
        void httpNotFoundReturnsNullAndEndsInError() throws Exception {
            DownloadInfo downloadInfo = downloadInfo();
            // A missing download returns null instead of throwing, and the failure is recorded in
            // the state of downloadInfo.
            assertNull(portal.downloadNorriviaAuthenticator(new URL(url, "NorriviaAuthenticatorFehlt.exe"), downloadInfo));
            assertEquals(DownloadInfo.State.ERROR, downloadInfo.getState());
            assertTrue(downloadInfo.resetValues());
        }

        @Test
        void unwritableUpdaterDirectoryEndsInError() throws Exception {
            // An empty regular file named blockiert sits where the parent of the updater directory
            // would be, so mkdirs in Config.getUpdaterDirectory cannot create blockiert/updater.
            File blocked = Files.writeString(home.resolve("blockiert"), "").toFile();
            settings.setProperty(Config.UPDATER_DIRECTORY, new File(blocked, "updater").getPath());
            DownloadInfo downloadInfo = downloadInfo();
            assertNull(portal.downloadNorriviaAuthenticator(portalFiles.resolve("NorriviaAuthenticatorInstaller.sh").toUri().toURL(),
                    downloadInfo));
            assertEquals(DownloadInfo.State.ERROR, downloadInfo.getState());
            assertEquals(MessageType.ERROR, downloadInfo.messageProperty().get().getMessageType());
            assertEquals(Messages.get().updateDownloadError(), downloadInfo.messageProperty().get().getTitle());
        }
    }

    @Nested
    class Decryption {

        @Test
        void wrongPinOrOtherKeyFailsAndEncryptedContentIsNotUnpacked() throws Exception {
            Token token = registeredToken();
            Document document = portal.downloadDocuments(url, requestToken).get(0);

            // A wrong PIN fails inside KeystoreHandler while the PKCS#12 file is opened, and
            // Token.decrypt wraps the resulting KeyStoreException in a DecryptFailedException.
            assertThrows(DecryptFailedException.class, () -> document.decryptContent(token, "000000".toCharArray()));
            KeyPair other = rsaKeys();
            // otherToken opens with the right PIN, but its key fits no recipient of the document,
            // so EncryptHelper.decrypt throws a CMSException, which Token.decrypt also wraps.
            Token otherToken = new Token(pkcs12(other, selfSigned(other), PIN));
            assertThrows(DecryptFailedException.class, () -> document.decryptContent(otherToken, PIN));
            // Neither failed attempt replaced the content, so it is still encrypted bytes and
            // unzipping it fails.
            assertTrue(document.isContentEncrypted());
            assertThrows(ZipException.class, document::unzipContent);
        }
    }

    @Nested
    class DocumentRules {

        private JSONObject json(String filename, String contentType, String contentEncoding) {
            // The document payload is empty because these tests exercise only the constructor
            // checks and the file name rules.
            return new JSONObject().put("documentID", "DOK-1").put("filename", filename).put("document", "")
                    .put("contentType", contentType).put("contentEncoding", contentEncoding);
        }

        @Test
        void unknownContentTypeOrEncodingIsRefused() {
            new Document(json("a.pdf", "application/pdf", "gzip"));
            // image/gif matches no ContentType, and "br" is refused as an encoding; both cases end
            // in IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> new Document(json("a.gif", "image/gif", "gzip")));
            assertThrows(IllegalArgumentException.class, () -> new Document(json("a.pdf", "application/pdf", "br")));
        }

        @Test
        void persistentFilenameDropsOrReplacesForbiddenCharactersAndShortens() {
            File folder = home.toFile();
            // Dropping ":", "*", "<", ">" and "?" from "Be:sch*eid <2026>?.pdf" leaves "Bescheid
            // 2026.pdf".
            assertEquals(new File(folder, "Bescheid 2026.pdf").getPath(),
                    new Document(json("Be:sch*eid <2026>?.pdf", "application/pdf", "")).getPersistentFilename(folder));
            // A name made only of forbidden characters still ends up as the three-character name
            // "___", not as an empty name.
            assertEquals(new File(folder, "___").getPath(),
                    new Document(json("?*|", "application/pdf", "")).getPersistentFilename(folder));
            String shortened = new File(new Document(json("x".repeat(300) + ".pdf", "application/pdf", ""))
                    .getPersistentFilename(folder)).getName();
            // 300 x's plus ".pdf" make 304 characters; the limit of 255 keeps the suffix, giving
            // 251 x's followed by ".pdf".
            assertEquals(255, shortened.length());
            assertTrue(shortened.endsWith("x.pdf"));
        }

        @Test
        void filenameMatcherKeepsRenamesAndRefuses() {
            // A name the matcher accepts is returned unchanged, other .dmg and .sh names map to
            // fixed installer names, and a .zip name is refused.
            assertEquals("ElsterAuthenticator_64_1_2.exe", FilenameMatcher.getNewFilenameIfNoRegexMatch("ElsterAuthenticator_64_1_2.exe"));
            assertEquals("NorriviaAuthenticatorInstaller.dmg", FilenameMatcher.getNewFilenameIfNoRegexMatch("Setup 1.2.dmg"));
            assertEquals("NorriviaAuthenticatorInstaller.sh", FilenameMatcher.getNewFilenameIfNoRegexMatch("install.sh"));
            assertThrows(IllegalArgumentException.class, () -> FilenameMatcher.getNewFilenameIfNoRegexMatch("setup.zip"));
        }
    }
}
