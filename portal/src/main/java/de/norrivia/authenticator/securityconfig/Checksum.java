package de.norrivia.authenticator.securityconfig;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA-256-Prüfsumme eines Schlüssels (seiner SubjectPublicKeyInfo), Base64-kodiert, wie sie
 * für das Key-Pinning hinterlegt wird.
 */
public final class Checksum {

    private final String value;

    private Checksum(String value) {
        this.value = value;
    }

    public static Checksum fromKey(Key key) {
        try {
            // For a public key, getEncoded gives its DER SubjectPublicKeyInfo. So this hash
            // matches pins computed over the SPKI.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
            return new Checksum(Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 nicht verfügbar", e);
        }
    }

    /**
     * @return true, wenn der hinterlegte Schlüssel dieser Prüfsumme entspricht
     */
    public boolean isValid(String pinnedKey) {
        // Exact string comparison: a pin must use standard Base64 with padding.
        return value.equals(pinnedKey);
    }

    @Override
    public String toString() {
        return value;
    }
}
