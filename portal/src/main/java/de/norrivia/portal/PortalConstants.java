/*
 * Holds two enums of fixed names for data exchanged with the portal: Action lists the operations,
 * and Key lists the parameter names used in requests and replies. The grouping comments mark which
 * keys belong to common parameters, token binding, actions, signature and test data. Renaming or
 * reordering a constant changes its name() and ordinal(), which any code that stores or sends
 * these values depends on.
 */
package de.norrivia.portal;

/**
 * Konstanten für den Datenaustausch mit dem NorriviaPortal
 */
public interface PortalConstants
{

    // Aktionen
    enum Action {
        DownloadRecipientInfos,
        UploadContentEncryptionKeys,
        DownloadDokumente,
        VerlaengereZertifikate,
        RegistriereZertifikate,
        BeantrageZertifikate,
        BeantrageZertifikatePersonalausweis,
        Login,
        TrustedRandom,
        NorriviaFitNorriviaXmlTest,
        ImportiereZertifikate,
        PruefeAktivierungsdaten,
        VersionCheck,
        // TerminalServer Unterstützung
        TerminalServerSupport,
        VerknuepfeHandelndePerson
    }

    // Keys
    enum Key {
        /**
         * Constants keep their exact mixed case, for example ApplicationID next to aktivierungsID.
         */
        aktion,
        // Gemeinsame Parameter
        authenticatorVersion,
        tokenSubTyp,
        tokenTyp,
        os,
        osVersion,
        // Tokenbindung
        requestToken,
        tokenID,
        appletVersion,
        ApplicationID,
        aktivierungsID,
        // Aktionen
        authenticatedCertificateRequests,
        certificateReply,
        authenticatedCertificates,
        documentID,
        document,
        filename,
        contentType,
        contentEncoding,
        recipientInfos,
        trustedRandom,
        // Norrivia-ID Signatur
        signedTrustedRandom,
        digestMethodAlgorithms,
        digestValues,
        // Norrivia Fit
        contentEncryptionKey,
        contentEncryptionKeys,
        contentEncrypted,
        signedNorriviaXml,
        cnAuthCertificate,
        certificateRequests,
        mac,
        errorcode,
        tokenSerialnumbers,
        contentEncryptionAlgorithmIdentifier,
        additionalInfo,
        certificates,
        tokenBindingVerifier
    }

}
