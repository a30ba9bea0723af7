package de.norrivia.portal;

import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.domain.valueobjects.FileNamePolicy;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.util.ContentType;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model für den Deserialisierer
 */
public class Document {
    /**
     * Steps run in a fixed order: decryptContent, then unzipContent, then a save method;
     * unzipContent refuses content that is still encrypted.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Document.class);

    private String documentID;
    /**
     * Inhalt, evtl. verschlüsselt und gzip komprimiert
     */
    private byte[] content;
    private String filename;
    private ContentType contentType;
    /**
     * gzip oder null, wenn nicht komprimiert
     */
    private ContentEncoding contentEncoding;
    private boolean contentEncrypted;
    private File file;

    /** base64recipientinfos */
    private String recipientInfo;
    /**
     * content-encryption-key
     */
    private String contentEncryptionKey;

    /**
     * Dokument-Konstruktor
     *
     * @param json JSON-Objekt mit dem base64-kodierten Inhalt und den Metadaten
     * @throws JSONException falls einer der Json-Keys document oder contentType fehlt.
     */
    public Document(JSONObject json) throws JSONException {
        // optString yields "" for a missing key, so documentID, filename, recipientInfo and
        // contentEncryptionKey are never null after construction.
        setDocumentID(json.optString(PortalConstants.Key.documentID.name()));
        // getString throws JSONException if document is missing, and the Base64 decoder throws
        // IllegalArgumentException on invalid input.
        setContent(Base64.getDecoder().decode(json.getString(PortalConstants.Key.document.name())));

        setFilename(json.optString(PortalConstants.Key.filename.name()));

        // An unknown MIME type throws with the whole JSON text as message, base64 content
        // included.
        setContentType(ContentType.getByMimeType(json.getString(PortalConstants.Key.contentType.name()))
                .orElseThrow(() -> new IllegalArgumentException(json.toString())));
        // A missing contentEncoding arrives as "" and becomes null (uncompressed); any value other
        // than gzip throws.
        setContentEncoding(ContentEncoding.getByValue(json.optString(PortalConstants.Key.contentEncoding.name())));
        setRecipientInfo(json.optString(PortalConstants.Key.recipientInfos.name()));
        setContentEncryptionKey(json.optString(PortalConstants.Key.contentEncryptionKey.name()));
        // A missing contentEncrypted flag counts as false, so decryptContent then leaves the
        // content alone.
        setContentEncrypted(json.optBoolean(PortalConstants.Key.contentEncrypted.name()));
    }

    /**
     * Speichert einen byte[] in einer temporären Datei. <br>
     * <b>Wichtig</b>: Die Datei wird beim Beenden des Programms gelöscht!
     */
    public void saveContentToTempFile() throws IOException {
        // Prefix and suffix both come from the character-checked name, so the temp file keeps the
        // extension or falls back to ".tmp".
        String checkedFilename = FileNamePolicy.checkFileNameCharacter(LOGGER, getFilename());

        String filenamePrefix = FileHelper.getFilenamePrefix(checkedFilename);
        File localTempFile = File.createTempFile(filenamePrefix,
                "." + getFilenameSuffix(),
                FileHelper.getDownloadDirectory());

        // Registered before writing, so the file is also wiped at shutdown if the write below
        // fails.
        FileHelper.wipeFileOnShutDown(localTempFile);
        LOGGER.info("Speichere Inhalt in Temporäre Datei für {}", getFilename());
        // This also records the temp file as this document's file.
        writeContentToFile(localTempFile);
    }


    /**
     * Speichert einen byte[] in einer persisteten Datei
     *
     * @param targetFolder Ziel-Ordner
     */
    public void saveContentToPersistentFile(File targetFolder) throws IOException {
        File persistentOutputFile = new File(getPersistentFilename(targetFolder));
        // createNewFile returns false for an existing file; the write below then overwrites it.
        if (!persistentOutputFile.createNewFile()) {
            LOGGER.warn("Die Datei [{}] existiert bereits, sie wird jetzt überschrieben",
                    persistentOutputFile.getAbsolutePath());
        }
        writeContentToFile(persistentOutputFile);
    }

    /**
     * Schreibt den Inhalt in das File, vorhandener Inhalt wird überschrieben
     *
     * @param file Ziel-File
     * @throws IOException falls das Schreiben fehlschlägt
     */
    public void writeContentToFile(File file) throws IOException {
        try {
        	// With default options the file is created or truncated first.
        	Files.write(file.toPath(), getContent());
            // Runs only after a successful write, so getFile keeps the previous file when writing
            // fails.
            this.setFile(file);
            LOGGER.debug("Unverschlüsselte Datei={}   DokumentID={}   File={}",
                    getFilename(), getDocumentID(), getFile().getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Entschlüsselt den Content
     *
     * @param token ZertifikatsToken
     * @param pin   PIN
     */
    public void decryptContent(Token token, char[] pin) throws DecryptFailedException {
        // Does nothing once decrypted, so a second call is harmless.
        if (isContentEncrypted()) {
            LOGGER.debug("Entschlüssele: {}", getFilename());
            try {
                setContent(token.decrypt(getContent(), pin));
                // The flag is cleared only after decrypt returns; on failure content and flag stay
                // unchanged.
                setContentEncrypted(false);
            } catch (DecryptFailedException dfe) {
                LOGGER.error("Entschlüsselung fehlgeschlagen", dfe);
                throw dfe;
            }
        }
    }

    /**
     * Entpackt den Inhalt
     *
     */
    public final void unzipContent() throws IOException {
        // Decompressing ciphertext cannot work, so encrypted content throws ZipException instead.
        if (!isContentEncrypted()) {
            if (isZipped()) {
                LOGGER.debug("Entschlüssele: {}", getFilename());
                try (InputStream bais = new ByteArrayInputStream(getContent());
                     InputStream gzis = new GZIPInputStream(bais);) {

                    setContent(gzis.readAllBytes());
                    // Clearing the encoding makes a second call a no-op instead of decompressing
                    // twice.
                    setContentEncoding(null);
                }
            }
        } else {
            throw new ZipException("Decrypt first!");
        }
    }

    /**
     * Prüft, ob der Content gezipped ist
     *
     * @return true, wenn gezipped
     */
    public boolean isZipped() {
        return getContentEncoding() != null && ContentEncoding.gzip.equals(getContentEncoding());
    }

    /**
     * Liest die FilenameExtension ein
     *
     */
    private String getFilenameSuffix() {
        final String checkedFilename = FileNamePolicy.checkFileNameCharacter(LOGGER, getFilename());
        // A name without extension gets "tmp", giving a ".tmp" file.
        return FileHelper.getFilenameSuffix(checkedFilename).orElse("tmp");
    }

    /**
     * liefert einen kompletten Filename inkl. Pfad
     * @param targetFolder Ziel-Pfad
     */
    public String getPersistentFilename(File targetFolder) {
        String tmp_filename = FileNamePolicy.checkFileNameLength(LOGGER,
                FileNamePolicy.checkFileNameCharacter(LOGGER, getFilename()));
        // If the checks leave an empty name, the character check is repeated with "_" as extra
        // argument.
        if (tmp_filename.isEmpty()) {
            tmp_filename = FileNamePolicy.checkFileNameLength(LOGGER,
                    FileNamePolicy.checkFileNameCharacter(LOGGER, getFilename(), "_"));
        }
        // The returned path is used directly as the target file by saveContentToPersistentFile.
        return FileNamePolicy.getFileNameInTmpFolder(LOGGER, tmp_filename, targetFolder.getAbsolutePath());
    }

    /**
     * Der Content kann gezipped sein
     */
    public enum ContentEncoding {
        gzip("gzip");
        private final String value;

        ContentEncoding(String value) {
            this.value = value;
        }

        /**
         * liefert das ContentEncoding passend zum String
         * @return null wenn der String null oder leer ist
         * @throws IllegalArgumentException wenn das Encoding nicht unterstützt wird
         */
        public static ContentEncoding getByValue(String value) {
            // Null, empty or blank input means uncompressed; matching is case-insensitive, so
            // "GZIP" is accepted.
            if (value == null || StringUtils.isBlank(value)) {
                return null;
            }
            for (ContentEncoding v : values()) {
                if (v.value.equalsIgnoreCase(value)) {
                    return v;
                }
            }
            throw new IllegalArgumentException("Nicht unterstütztes ContentEncoding: " + value);
        }
    }

    /**
     * Getter für die DocumentID
     *
     * @return DocumentID
     */
    public String getDocumentID() {
        return documentID;
    }

    /**
     * Setter für die DocumentID
     *
     * @param documentID DocumentID
     */
    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    /**
     * Getter für den Content
     *
     * @return Content
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Setter für den Content
     *
     * @param data Content
     */
    public void setContent(byte[] data) {
        // The array is stored as given, not copied; getContent returns the same instance.
        this.content = data;
    }

    /**
     * Getter für den Dateinamen
     *
     * @return Dateiname
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Setter für den Dateinamen
     *
     * @param filename Dateinamen
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Getter für den Inhaltstyp
     *
     * @return Inhaltstyp
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Setter für den Inhaltstyp
     *
     * @param contentType Inhaltstyp
     */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Getter für das ContentEncoding
     *
     * @return ContentEncoding
     */
    public ContentEncoding getContentEncoding() {
        return contentEncoding;
    }

    /**
     * Setter für das ContentEncoding
     *
     * @param contentEncoding ContentEncoding
     */
    public void setContentEncoding(ContentEncoding contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Getter für die RecipientInfo
     *
     * @return RecipientInfo
     */
    public String getRecipientInfo() {
        return recipientInfo;
    }

    /**
     * Setter für die RecipientInfo
     *
     * @param recipientInfo RecipientInfo
     */
    public void setRecipientInfo(String recipientInfo) {
        this.recipientInfo = recipientInfo;
    }

    /**
     * Getter für den ContentEncryptionKey
     *
     * @return ContentEncryptionKey
     */
    public String getContentEncryptionKey() {
        return contentEncryptionKey;
    }

    /**
     * Setter für den ContentEncryptionKey
     *
     * @param contentEncryptionKey ContentEncryptionKey
     */
    public void setContentEncryptionKey(String contentEncryptionKey) {
        this.contentEncryptionKey = contentEncryptionKey;
    }

    /**
     * Getter für die ContentEncryption
     *
     * @return ContentEncryption
     */
    public boolean isContentEncrypted() {
        return contentEncrypted;
    }

    /**
     * Setter für die ContentEncryption
     *
     * @param contentEncrypted ContentEncryption
     */
    public void setContentEncrypted(boolean contentEncrypted) {
        this.contentEncrypted = contentEncrypted;
    }

    /**
     * Getter für das verwendete File
     *
     * @return File
     */
    public File getFile() {
        return file;
    }

    /**
     * Setter für das zu verwendende File
     *
     * @param file File
     */
    public void setFile(File file) {
        this.file = file;
    }

}
