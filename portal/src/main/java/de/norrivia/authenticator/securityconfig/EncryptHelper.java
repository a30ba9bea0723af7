package de.norrivia.authenticator.securityconfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entschlüsselt CMS EnvelopedData mit einem privaten Schlüssel.
 */
public final class EncryptHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptHelper.class);

    private EncryptHelper() {
    }

    /**
     * Liest die Datei (CMS EnvelopedData) und entschlüsselt sie.
     *
     * @return der entschlüsselte Text (UTF-8), leer wenn das nicht gelingt
     */
    public static String decrypt(PrivateKey privateKey, String path) {
        try {
            // The bytes are decoded as UTF-8; invalid sequences become replacement characters
            // rather than an error.
            return new String(decrypt(privateKey, Files.readAllBytes(Paths.get(path))), StandardCharsets.UTF_8);
        } catch (IOException | CMSException e) {
            // Every failure is logged and turned into an empty string, so callers must treat an
            // empty result as a failure.
            LOGGER.error("Datei konnte nicht entschlüsselt werden: " + path, e);
            return "";
        }
    }

    /**
     * Entschlüsselt CMS EnvelopedData für den Empfänger, zu dem der private Schlüssel passt.
     *
     * @throws CMSException wenn die Daten kein EnvelopedData sind oder für keinen Empfänger entschlüsselt werden können
     */
    public static byte[] decrypt(PrivateKey privateKey, byte[] envelopedData) throws CMSException {
        // This exception is thrown only when there are no recipients. Otherwise it is replaced by
        // the last recipient's failure.
        CMSException latest = new CMSException("Kein Empfänger in den verschlüsselten Daten");
        // Recipients are tried in order, and the first that decrypts with this key ends the loop.
        // Data that is not EnvelopedData throws here, before the loop.
        for (RecipientInformation recipient : new CMSEnvelopedData(envelopedData).getRecipientInfos()) {
            try {
                return recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey));
            } catch (CMSException e) {
                latest = e;
            }
        }
        throw latest;
    }
}
