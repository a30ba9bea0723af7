package de.norrivia.portal;

public interface PortalConstants {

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
		TerminalServerSupport, 
		VerknuepfeHandelndePerson
	}

	enum Key {
		aktion,
		authenticatorVersion,
		tokenSubTyp,
		tokenTyp,
		os,
		osVersion,
		requestToken,
		tokenID,
		appletVersion,
		ApplicationID,
		aktivierungsID,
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
		signedTrustedRandom,
		digestMethodAlgorithms,
		digestValues,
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
