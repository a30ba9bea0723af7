package de.norrivia.authenticator.token;

import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.securityconfig.EncryptHelper;
import de.norrivia.authenticator.securityconfig.KeystoreHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.cms.CMSException;

/**
 * Das Software-Zertifikat des Benutzers: eine PKCS#12-Datei.
 */
public class Token {

    private final File file;

    public Token(File file) {
        this.file = file;
    }

    /**
     * @return der Dateiname des Tokens
     */
    public String getName() {
        return file.getName();
    }

    public String getType() {
        return "Softwarezertifikat";
    }

    public String getSubType() {
        return "PKCS12";
    }

    /**
     * Öffnet die PKCS#12-Datei mit der PIN und entschlüsselt den Inhalt (CMS EnvelopedData) mit ihrem privaten Schlüssel.
     *
     * @throws DecryptFailedException bei falscher PIN oder wenn der Inhalt nicht für diesen Schlüssel verschlüsselt ist
     */
    public byte[] decrypt(byte[] content, char[] pin) throws DecryptFailedException {
        // The file is opened and closed on each call; nothing is cached between calls.
        try (InputStream in = new FileInputStream(file)) {
            // The PIN is both the keystore password and the key password, so a wrong PIN already
            // fails when the keystore loads.
            return EncryptHelper.decrypt(new KeystoreHandler(new String(pin)).getPrivateKeyFromInputStream(in), content);
        } catch (IOException | GeneralSecurityException | CMSException e) {
            // All failure kinds become one checked exception, and only the cause tells them apart.
            throw new DecryptFailedException("Entschlüsselung mit dem Token " + getName() + " fehlgeschlagen", e);
        }
    }
}
