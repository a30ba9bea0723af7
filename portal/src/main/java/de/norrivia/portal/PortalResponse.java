/*
 * Turns JSON text returned by the portal into lists of Document and RecipientInfos objects or into
 * the certificateReply string. Each method parses its input afresh and reads fixed keys, and a
 * missing key or malformed text surfaces as JSONException to the caller. The class holds no state.
 */
package de.norrivia.portal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Antwort des NorriviaPortal
 */
final class PortalResponse
{

    /**
     * The private constructor leaves only the static parse methods usable.
     */
    private PortalResponse()
    {
    }

    static List<Document> parseDownloadDocResponse(String jsonResponse) throws JSONException
    {
        List<Document> result = new ArrayList<>();
        JSONObject rsp = new JSONObject( jsonResponse );

        // getJSONArray throws if "documents" is absent or not an array, so such a response fails
        // instead of giving an empty list.
        JSONArray documentsArray = rsp.getJSONArray( "documents" );
        for (int i=0; i < documentsArray.length(); i++)
        {
            JSONObject doc = documentsArray.getJSONObject( i );
            // Each element must be a JSON object; list order follows array order.
            result.add( new Document( doc ) );
        }
        return result;
    }

    static List<RecipientInfos> parseRecipientInfoResponse( String jsonResponse ) throws JSONException
    {
        List<RecipientInfos> result = new ArrayList<>();

        JSONObject rsp = new JSONObject( jsonResponse );

        // An empty "recipientInfos" array yields an empty list, while a missing key throws.
        JSONArray recipientInfosArray = rsp.getJSONArray( "recipientInfos" );
        for (int i=0; i < recipientInfosArray.length(); i++)
        {
            JSONObject jsonObject = recipientInfosArray.getJSONObject( i );
            result.add( new RecipientInfos( jsonObject ) );
        }

        return result;
    }

    static String parseCertRenewalResponse( String jsonResponse ) throws JSONException
    {
        // Unlike parseCSRResponse, this takes the raw response text and parses it first.
        JSONObject resp = new JSONObject( jsonResponse );
        return resp.getString( PortalConstants.Key.certificateReply.name() );
    }

    /**
     * @return den Wert von certificateReply
     * @throws JSONException wenn certificateReply fehlt
     */
    public static String parseCSRResponse( JSONObject rsp ) throws JSONException
    {
        return rsp.getString( PortalConstants.Key.certificateReply.name() );
    }

}
