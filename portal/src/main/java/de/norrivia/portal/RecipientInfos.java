/*
 * Holds one recipient entry from a portal response, with every field read once in the constructor
 * and exposed through getters. Only documentID is required; the other fields fall back to
 * defaults.
 */
package de.norrivia.portal;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipientInfos
{
    private final String documentID;
    private final byte[] recipientInfos;
    private final String filename;
    private final String contentEncryptionAlgorithmIdentifier;

    public RecipientInfos(JSONObject json) throws JSONException
    {
        this.documentID = json.getString(PortalConstants.Key.documentID.name());
        // optString gives an empty string for a missing key, which decodes to a zero-length array;
        // invalid Base64 makes the decoder throw IllegalArgumentException.
        final String jsonRecipientInfos = json.optString(PortalConstants.Key.recipientInfos.name());
        if ( jsonRecipientInfos != null )
        {
            this.recipientInfos = Base64.getDecoder().decode(jsonRecipientInfos) ;
        }
        else
        {
            this.recipientInfos = null;
        }
        // A missing key leaves these fields as empty strings.
        this.filename = json.optString( PortalConstants.Key.filename.name());
        this.contentEncryptionAlgorithmIdentifier = json.optString( PortalConstants.Key.contentEncryptionAlgorithmIdentifier.name() );
    }

    public String getDocumentID()
    {
        return documentID;
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this object.
     */
    public byte[] getRecipientInfos()
    {
        return recipientInfos;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getContentEncryptionAlgorithmIdentifier()
    {
        return contentEncryptionAlgorithmIdentifier;
    }
}
