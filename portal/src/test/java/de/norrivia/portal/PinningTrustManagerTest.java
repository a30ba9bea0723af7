/*
 * Tests PinningTrustManager.checkPinning against a freshly generated self-signed server
 * certificate. Its key hash is either pinned directly or listed only in a fingerprint file
 * published on the test portal, as JSON encrypted for a second certificate whose PKCS#12 keystore
 * the trust manager gets for decryption. Each test uses its own file name, so the existence checks
 * see only that test's download.
 */
package de.norrivia.portal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Key-Pinning: ein hinterlegter Schlüssel, oder einer aus der heruntergeladenen, verschlüsselten Fingerprint-Datei.
 */
class PinningTrustManagerTest extends PortalTestSupport {

    private X509Certificate fingerprintCertificate;
    private File fingerprintKeyStore;
    private X509Certificate[] serverChain;
    private String serverKey;

    @BeforeEach
    void keys() throws Exception {
        KeyPair fingerprintKeys = rsaKeys();
        fingerprintCertificate = selfSigned(fingerprintKeys);
        fingerprintKeyStore = pkcs12(fingerprintKeys, fingerprintCertificate, new char[0]);
        serverChain = new X509Certificate[] {selfSigned(rsaKeys())};
        // The pin is the Base64 SHA-256 digest of the encoded public key, the same form
        // Checksum.fromKey produces, so it can be compared as a plain string.
        serverKey = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(serverChain[0].getPublicKey().getEncoded()));
    }

    private PinningTrustManager trustManager(List<String> pinnedKeys, String fingerprintFilename) throws Exception {
        try (InputStream privateKey = new FileInputStream(fingerprintKeyStore)) {
            // The keystore stream is closed as soon as this helper returns, so the constructor has
            // to read the private key from it right away.
            return new PinningTrustManager(pinnedKeys, false, url.toString(), fingerprintFilename, privateKey, config);
        }
    }

    /** Legt die verschlüsselte Fingerprint-Datei mit diesem Schlüssel beim Portal ab */
    private void publishFingerprints(String filename, String key) throws Exception {
        JSONObject fingerprints = new JSONObject().put("date", "2026-12-01").put("fingerprints",
                new JSONArray().put(new JSONObject().put("url", "https://mein.norrivia.de/").put("key", key)));
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // fingerprintCertificate is the only recipient, so only the key in fingerprintKeyStore can
        // decrypt the file.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(fingerprintCertificate));
        byte[] encrypted = generator.generate(new CMSProcessableByteArray(fingerprints.toString().getBytes(StandardCharsets.UTF_8)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        Files.write(portalFiles.resolve(filename), encrypted);
    }

    @Test
    void pinnedKeyPassesWithoutDownload() throws Exception {
        // serverKey is second in the list, so the check must look past the first entry. Because it
        // matches, nothing is downloaded, and the assertion confirms that no file of this name
        // reached the user directory.
        trustManager(List.of("anderer", serverKey), "pinned.p7m").checkPinning(serverChain);
        assertFalse(new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), "pinned.p7m").exists());
    }

    @Test
    void unknownKeyPassesWhenTheDownloadedFingerprintsListIt() throws Exception {
        publishFingerprints("listed.p7m", serverKey);
        // Only "anderer" is pinned, so the check has to download listed.p7m, decrypt it and find
        // serverKey among its fingerprints. The file then stays in the user directory.
        trustManager(List.of("anderer"), "listed.p7m").checkPinning(serverChain);
        assertTrue(new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), "listed.p7m").exists());
    }

    @Test
    void unknownKeyFailsWhenTheFingerprintsDoNotListIt() throws Exception {
        publishFingerprints("unlisted.p7m", "anderer");
        // With nothing pinned and a file that lists only "anderer", the chain is rejected.
        PinningTrustManager trustManager = trustManager(List.of(), "unlisted.p7m");
        assertThrows(CertificateException.class, () -> trustManager.checkPinning(serverChain));
    }
}
