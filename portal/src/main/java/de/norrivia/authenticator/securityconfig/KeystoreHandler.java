package de.norrivia.authenticator.securityconfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Collections;

/**
 * Liest den privaten Schlüssel aus einem PKCS#12-Keystore.
 */
public class KeystoreHandler {

    /**
     * The same password opens the store and each key entry.
     */
    private final char[] password;

    public KeystoreHandler(String password) {
        // A null password throws NullPointerException here.
        this.password = password.toCharArray();
    }

    /**
     * @return der (erste) private Schlüssel des PKCS#12-Keystores
     * @throws KeyStoreException wenn der Keystore nicht gelesen werden kann, das Passwort falsch ist
     *                           oder er keinen privaten Schlüssel enthält
     */
    public PrivateKey getPrivateKeyFromInputStream(InputStream inputStream)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(inputStream, password);
            // Aliases are visited in the store's enumeration order, and the first key entry is
            // returned.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    return (PrivateKey) keyStore.getKey(alias, password);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // A wrong password surfaces from load as an IOException and is wrapped like any other
            // read failure.
            throw new KeyStoreException("Keystore konnte nicht geöffnet werden: " + e.getMessage(), e);
        }
        throw new KeyStoreException("Keystore enthält keinen privaten Schlüssel");
    }
}
