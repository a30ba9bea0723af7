/*
 * Validates TLS certificate chains in two stages: a PKIX check by delegate trust managers (the
 * Windows root store when enabled, then the JVM default store), followed by public-key pinning of
 * the leaf certificate. The leaf key's checksum is first matched against the pins given to the
 * constructor. On a miss, an encrypted fingerprint file in the user directory is used, downloaded
 * first if absent, then decrypted with the private key, parsed as JSON and matched again. A
 * mismatch gets one delete-and-redownload retry before a CertificateException. The same logic
 * serves JSSE as an X509TrustManager and Apache HttpClient as a TrustStrategy through isTrusted.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.securityconfig.Checksum;
import de.norrivia.authenticator.securityconfig.EncryptHelper;
import de.norrivia.authenticator.securityconfig.KeystoreHandler;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.ssl.TrustStrategy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinningTrustManager implements X509TrustManager, TrustStrategy {

    private static Logger LOGGER = LoggerFactory.getLogger(PinningTrustManager.class);
    /**
     * Filled once in the constructor, in the order they are tried: the Windows root manager first
     * if added, then the default one.
     */
    private final List<X509ExtendedTrustManager> x509TrustManagers = new ArrayList<>();
    /**
     * A copy of the constructor's list, never changed afterwards; matched before any fingerprint
     * file is touched.
     */
    private final LinkedList<String> pinnedKeys = new LinkedList<>();
    private final Config config;
    /**
     * While null, getAcceptedIssuers derives the issuers from the delegates instead of returning
     * this array.
     */
    private X509Certificate[] acceptedIssuers = null;
    private String DownloadURL = "";
    private String FingerprintFilename = "";
    /**
     * Used only to decrypt the fingerprint file.
     */
    private final PrivateKey private_key;

    public PinningTrustManager(final List<String> pinnedKeys, final String DownloadURL,
                               final String FingerprintFilename, InputStream private_key, Config config) {
        // The Windows root store is included exactly when the JVM runs on Windows.
        this(pinnedKeys, SystemUtils.IS_OS_WINDOWS, DownloadURL, FingerprintFilename, private_key, config);
    }

    public PinningTrustManager(final List<String> pinnedKeys, final boolean initWithWindowsTrustStore, final String downloadURL,
                               final String fingerprintFilename, InputStream privateKeyInputStream, Config config) {
        this(pinnedKeys, initWithWindowsTrustStore, downloadURL, fingerprintFilename,
                getPrivateKeyFromInputStream(privateKeyInputStream), config);
    }

    /**
     * Checked keystore errors are logged and rethrown unchecked, so an unreadable key stream makes
     * construction fail.
     */
    private static PrivateKey getPrivateKeyFromInputStream(InputStream private_key) {
        try {
            return new KeystoreHandler(("")).getPrivateKeyFromInputStream(private_key);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            LOGGER.warn("Could not create private key: " + e);
            throw new RuntimeException(e);
        }
    }

    public PinningTrustManager(final List<String> pinnedKeys, final boolean initWithWindowsTrustStore,
                               final String DownloadURL, final String FingerprintFilename, final PrivateKey private_key, Config config) {
        this.config = config;
        this.pinnedKeys.addAll(pinnedKeys);
        // A null key fails here with a NullPointerException, before any trust store is loaded.
        this.private_key = Objects.requireNonNull(private_key);
        this.setDownloadURL(DownloadURL);
        this.setFingerprintFilename(FingerprintFilename);

        // Adding the Windows manager first makes checkTrusted consult it before the default store.
        if (initWithWindowsTrustStore) {
            try {
                KeyStore windowsTrustKeyStore = KeyStore.getInstance("Windows-ROOT");
                // For the Windows-ROOT type, loading with a null stream reads the certificates
                // from the operating system rather than from a file.
                windowsTrustKeyStore.load(null, null);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(windowsTrustKeyStore);
                // Only the first manager the factory returns is used.
                X509ExtendedTrustManager windowsX509TrustManager = Stream.of(tmf.getTrustManagers())
                        .findFirst()
                        .filter(tm -> tm instanceof X509ExtendedTrustManager)
                        .map(X509ExtendedTrustManager.class::cast)
                        .get();
                x509TrustManagers.add(windowsX509TrustManager);

                analyzeTruststore(windowsTrustKeyStore);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                LOGGER.error("Windows-Truststore konnte nicht geladen werden: " + e.getMessage(), e);
            }
        }

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init((KeyStore) null); // init with default truststore
            X509ExtendedTrustManager defaultX509ExtendedTrustManager = Stream.of(tmf.getTrustManagers())
                    .findFirst()
                    .filter(tm -> tm instanceof X509ExtendedTrustManager)
                    .map(X509ExtendedTrustManager.class::cast)
                    .get();
            x509TrustManagers.add(defaultX509ExtendedTrustManager);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            LOGGER.error("Default-Truststore konnte nicht geladen werden: " + e.getMessage(), e);
        }
    }

    public String getFingerprintFilename() {
        return FingerprintFilename;
    }

    public void setFingerprintFilename(String FingerprintFilename) {
        this.FingerprintFilename = FingerprintFilename;
    }

    public String getDownloadURL() {
        return DownloadURL;
    }

    public void setDownloadURL(String DownloadURL) {
        this.DownloadURL = DownloadURL;

        // Logged on every change because this value is read on each pinning miss to build the
        // download address.
        LOGGER.debug("Download URL = [" + DownloadURL + "]");
    }

    /**
     * Does work only when debug logging is on: it walks every alias and logs whether it is a
     * certificate entry, a key entry with its subject name if it has an X.509 certificate, or
     * neither.
     */
    private void analyzeTruststore(KeyStore keyStore) throws KeyStoreException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reading Windows Root TrustStore");
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    LOGGER.debug("Found certificate: " + alias);
                } else if (keyStore.isKeyEntry(alias)) {
                    String logMessage = "Found key: " + alias;
                    Certificate cert = keyStore.getCertificate(alias);
                    if (null != cert && cert instanceof X509Certificate) {
                        logMessage += ", related to certificate for subject: "
                                + ((X509Certificate) cert).getSubjectX500Principal().getName();
                    }
                    LOGGER.debug(logMessage);
                } else {
                    LOGGER.debug("No certificate: " + alias);
                }
            }
        }
    }

    /**
     * Overrides the derived issuer list; passing null restores the derived behaviour.
     */
    public void setAcceptedIssuers(X509Certificate[] acceptedIssuers) {
        this.acceptedIssuers = acceptedIssuers;
    }

    /**
     * Only the leaf certificate at index 0 is pinned. A null or empty chain throws
     * IllegalArgumentException, which checkTrusted does not catch because it only catches
     * CertificateException.
     */
    public void checkPinning(X509Certificate[] chain) throws CertificateException {
        // check if null or empty
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // get PublicKey from first certificate from certificate chain
        PublicKey pubkey = chain[0].getPublicKey();

        // get checksum of received certificate
        Checksum checksum = getHashCalculator().apply(pubkey);

        // log the hash of the Subject Public Key Info
        LOGGER.debug("Hash of SubjectPublicKeyInfo: " + checksum);

        // check, whether the received certificate checksum is inside of the internal pinnedKeys List
        if (verifyPinnedCertificatesWithCurrentCertificate(checksum, pinnedKeys)) {
            // A match against the constructor pins returns without touching the file system or
            // network.
            LOGGER.debug("Key verified!");
            return;
        }

        File fingerprint = getLocalFingerprintFile();

        // An existing file is reused even if stale; a mismatch is handled below by redownloading.
        if (!fingerprint.exists()) {
            downloadFingerprint(checksum);
        } else {
            LOGGER.debug("Use already downloaded fingerprint file...");
        }

        // One remaining attempt lets decryptFingerprintFile redownload once if the content
        // decrypts to empty.
        String fingerprints = decryptFingerprintFile(fingerprint, checksum, private_key, 1);
        LOGGER.debug("Content of already downloaded fingerprint file:\n\t" + fingerprints);
        LinkedList<String> new_pinnedKeys = getPinnedKeysFromJson(fingerprints, checksum);
        //check if the (updated) new_pinnedKeys matches the received {@code Checksum}
        boolean verifyFingerprints = verifyPinnedCertificatesWithCurrentCertificate(checksum, new_pinnedKeys);
        if (!verifyFingerprints) { //try to get new Fingerprint
            LOGGER.warn("The fingerprints in the already downloaded fingerprint file didn't match!");
            // The stale file is deleted before downloading; cleanUpFingerprint throws if the
            // deletion fails.
            cleanUpFingerprint();
            downloadFingerprint(checksum);
            // The path is rebuilt from the current file name, so it points to the same location as
            // before the download.
            File new_fingerprint = getLocalFingerprintFile();
            //decrypt new_fingerprint data and get Fingerprint json String
            fingerprints = decryptFingerprintFile(new_fingerprint, checksum, private_key, 1);
            LOGGER.debug("Content of new downloaded fingerprint file:\n\t" + fingerprints);
            new_pinnedKeys = getPinnedKeysFromJson(fingerprints, checksum);
            // check if the (updated) new_pinnedKeys matches the received {@code Checksum}
            boolean verification = verifyPinnedCertificatesWithCurrentCertificate(checksum, new_pinnedKeys);
            if (!verification) {
                LOGGER.error("Second attempt to verify fingerprints has resulted in false");
                // Two mismatching files in a row end the handshake check.
                throw new CertificateException(
                        "Key pinning: Got unexpected public key:" + checksum);
            } else {
                LOGGER.debug("Key verified!");
            }
        } else {
            LOGGER.debug("Key verified!");
        }
    }

    /**
     * Overridable so another download mechanism can be used. Checked exceptions are wrapped
     * unchecked, and downloadFingerprint's catch of Exception turns them into a
     * CertificateException.
     */
    protected BiConsumer<String, String> getDownloadStrategy() {
        return (url, filename) -> {
            try {
                DownloadNewFingerprints.downloadFileFromUrlIgnoreSsl(url, filename, config);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Overridable hook that turns a public key into the Checksum compared with the pins.
     */
    Function<Key, Checksum> getHashCalculator() {
        return Checksum::fromKey;
    }

    /**
     * Rebuilt on each call, so a later setFingerprintFilename takes effect on the next pinning
     * miss.
     */
    File getLocalFingerprintFile() {
        return new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), this.getFingerprintFilename());
    }

    /**
     * A missing file is a no-op. A failed delete throws, so a stale file is never read again as if
     * it were new.
     */
    private void cleanUpFingerprint() throws CertificateException {
        File fingerprint = getLocalFingerprintFile();
        if (fingerprint.exists()) {
            if (!FileHelper.delete(fingerprint)) {
                throw new CertificateException("Can't delete fingerprint file: " + fingerprint.getAbsolutePath());
            }
            LOGGER.debug("Fingerprint file " + fingerprint.getAbsolutePath() + " deleted!");
        }
    }

    /**
     * For example, when called with 1 and the content is empty, the file is deleted, downloaded
     * again and read with 0. If it is empty again, the method throws. A missing or unreadable file
     * throws at once, without a download attempt.
     */
    private String decryptFingerprintFile(File fingerprint, Checksum checksum, PrivateKey private_key, int remainingAttempts) throws CertificateException {
        String fingerprints = "";
        if (fingerprint.exists() && fingerprint.canRead()) {
            fingerprints = decrypt(fingerprint, private_key);
            if (fingerprints.isEmpty()) {
                LOGGER.error("Fingerprints is empty but should be filled");
                if (remainingAttempts > 0) {
                    cleanUpFingerprint();
                    downloadFingerprint(checksum);
                    return decryptFingerprintFile(fingerprint, checksum, private_key, remainingAttempts - 1);
                }
                throw new CertificateException(
                        "Key pinning: Got unexpected public key:" + checksum);
            }
        } else {
            LOGGER.error("Could not find ningun Fingerprint File");
            throw new CertificateException(
                    "Key pinning: Got unexpected public key:" + checksum);
        }
        // Surrounding whitespace is trimmed before the content is parsed as JSON.
        return fingerprints.trim();
    }

    /**
     * Expects an object with a "date" string and a "fingerprints" array of objects, each holding
     * "url" and "key" strings. Blank keys are skipped, and the keys keep the file's order.
     */
    private static LinkedList<String> getPinnedKeysFromJson(String fingerprints, Checksum checksum) throws CertificateException {
        LinkedList<String> new_expectedUrls = new LinkedList<>();
        LinkedList<String> new_pinnedKeys = new LinkedList<>();

        try {
            JSONObject jo = new JSONObject(fingerprints);

            // Logged only, but still required: getString throws if it is missing.
            String dateOfFingerprints = jo.getString("date");
            LOGGER.info("Using Fingerprints from date: " + dateOfFingerprints);

            JSONArray arr = jo.getJSONArray("fingerprints");
            for (int i = 0; i < arr.length(); i++) {
                String url = arr.getJSONObject(i).getString("url");
                String key = arr.getJSONObject(i).getString("key");
                if (StringUtils.isNotBlank(key)) {
                    //update list of pinnedKeys
                    new_pinnedKeys.add(key);
                }
                if (StringUtils.isNotBlank(url)) {
                    //collect expected URLs
                    new_expectedUrls.add(url);
                }
            }
        } catch (JSONException ex) {
            // A parse error is reported with the same message as a key mismatch.
            LOGGER.error("Fingerprints could not be parsed " + ex);
            throw new CertificateException(
                    "Key pinning: Got unexpected public key:" + checksum);
        }
        return new_pinnedKeys;
    }

    private String decrypt(File fingerprint, PrivateKey privateKey) {
        return EncryptHelper.decrypt(privateKey, fingerprint.getAbsolutePath());
    }

    /**
     * Overwrites an existing destination and returns false instead of throwing on an IOException.
     */
    private static boolean copy(InputStream source, String destination) {
        boolean success = true;

        LOGGER.debug("Copying ->" + source + "\n\tto ->" + destination);
        try {
            Files.copy(source, Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.debug("Error extracting [" + destination + "]");
            success = false;
        }

        return success;
    }

    private void downloadFingerprint(Checksum checksum) throws CertificateException {
        try {
            String fullURL = this.getDownloadURL();

            // Joins with exactly one slash: a base "pins" or "pins/" with file name "f" gives
            // "pins/f". An empty base makes substring throw, which the catch below reports as a
            // CertificateException.
            if ((fullURL.substring(fullURL.length() - 1)).equals("/")) {
                fullURL += this.getFingerprintFilename();

            } else {
                fullURL += "/" + this.getFingerprintFilename();
            }

            LOGGER.debug("Downloading -> [" + fullURL + "]");
            // The second argument is the bare file name, not the path from
            // getLocalFingerprintFile.
            this.getDownloadStrategy().accept(fullURL, getFingerprintFilename());
        } catch (Exception ex) {
            LOGGER.warn("Could not download fingerprint file [" + this.getFingerprintFilename()
                    + "]! Connection to norrivia-server will fail!\n\nKey pinning: Got unexpected public key:" + checksum, ex);

            throw new CertificateException(
                    "Key pinning: Got unexpected public key:" + checksum);
        }
    }

    /**
     * Linear scan that returns true on the first pin that checksum.isValid accepts; an empty list
     * gives false.
     */
    private boolean verifyPinnedCertificatesWithCurrentCertificate(Checksum checksum, List<String> pinnedKeys) {
        for (String key : pinnedKeys) {
            if (checksum.isValid(key)) {
                LOGGER.debug("Hash of SubjectPublicKeyInfo was found in pinned keys list.");
                return true;
            }
        }
        return false;
    }

    /**
     * contains the Logic to check for allowed or disallowed
     * Server to send client an certificate chain.
     *
     * @param chain [Array of certificates], which have been sent from server to client
     * @param authType [Type of communication, e.g. RSA]
     * @throws CertificateException [Exception in case certification fails]
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType);
    }

    /**
     * Uses the same checks as {@link #checkServerTrusted(X509Certificate[], String)}.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType);
    }

    /**
     * Checks the certification chain with every configured {@code X509TrustManager}.
     */
    private void checkTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the last delegate's failure is kept and rethrown.
        CertificateException latestException = null;
        for (X509ExtendedTrustManager tm : x509TrustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                // Pinning runs after each delegate that accepts the chain. A pinning failure moves
                // on to the next delegate, so pinning, and any download in it, can run twice.
                checkPinning(chain);
                return; // one truststore is enough, if both use the same certification chain
            } catch (final CertificateException e) {
                latestException = e;
            }
        }
        if (latestException != null) {
            throw latestException;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers of all delegates are concatenated in delegate order.
        if (null == acceptedIssuers) {
            return x509TrustManagers.stream()
                    .flatMap(l -> Stream.of(l.getAcceptedIssuers()))
                    .toArray(X509Certificate[]::new);
        } else {
            return acceptedIssuers;
        }
    }

    /**
     * Implements the TrustStrategy contract: returns true or rethrows after logging, and never
     * returns false.
     */
    public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        try {
            checkServerTrusted(chain, authType);
            return true;
        } catch (final CertificateException e) {
            LOGGER.error("Zertifikate nicht vertrauenswürdig: " + e.getMessage(), e);
            throw e;
        }
    }
}
