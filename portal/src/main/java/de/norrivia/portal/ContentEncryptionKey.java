package de.norrivia.portal;

import de.norrivia.authenticator.conf.NorriviaReturnCode;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repräsentiert den Content-Encryption-Key zur Verwendung
 */
public class ContentEncryptionKey {
	
	private final String documentID;
	private final byte[] contentEncryptionKey;
	private final NorriviaReturnCode errorcode;
	
	/**
	 * Konstruktor. 
	 * 
	 * @param documentID Die DokumentenID des geparsten Eintrags
	 * @param key        Der reale Content-Encryption-Key
	 * @param errorcode  Optionaler Fehler-Code
	 */
	public ContentEncryptionKey(String documentID, byte[] key, NorriviaReturnCode errorcode) {
		this.documentID = documentID;
		// The array is stored as passed, not copied, so later changes by the caller show up in
		// toJson.
		contentEncryptionKey = key; 
		this.errorcode = errorcode; 
	}

	/**
	 * Liefert eine Json-Repräsentation.
	 * 
	 * @return das JsonObject
	 * @throws JSONException falls es Probleme bei der JSON-Generierung gibt.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject j = new JSONObject(this);
		j.put(PortalConstants.Key.documentID.name(), documentID);

		// Without a key the field is written as "" instead of being left out; a null errorcode
		// also becomes "", so all three keys are always present.
		if (contentEncryptionKey != null) {
			String b64ContentEncryptionKey = Base64.getEncoder().encodeToString(contentEncryptionKey);
			j.put(PortalConstants.Key.contentEncryptionKey.name(), b64ContentEncryptionKey);
			j.put(PortalConstants.Key.errorcode.name(), (errorcode == null ? "" : errorcode.getValue()));
		} else {
			j.put(PortalConstants.Key.contentEncryptionKey.name(), "");
			j.put(PortalConstants.Key.errorcode.name(), (errorcode == null ? "" : errorcode.getValue()));
		}
		return j;
	}

}
