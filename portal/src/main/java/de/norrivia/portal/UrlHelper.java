package de.norrivia.portal;

import de.norrivia.authenticator.util.ThrowingFunction;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class UrlHelper
{
    /**
     * Dispatches the URL processing to a local function, or a remote function,
     * based on the protocol of the given URL
     * @param <E> dispatch return type
     * @param <Ex> dispatch exception type
     * @param url to dispatch
     * @param remoteFunction to use if the given URL is not a file-URL
     * @param localFunction to use if the given URL is a file-URL
     * @return E
     */
    public static <E, Ex extends Exception> E handleUrl( URL url,
                                                ThrowingFunction<URL, E, Ex> remoteFunction,
                                                ThrowingFunction<File, E, Ex> localFunction) throws Ex
    {
        // The protocol check ignores case, so "FILE:" also takes the local branch; every other
        // protocol goes to remoteFunction.
        if ("file".equalsIgnoreCase( url.getProtocol() ))
        {
            try
            {
                // toURI rejects URLs that are not valid URIs, such as ones with unescaped spaces;
                // that checked exception is rethrown unchecked below.
                File file = new File( url.toURI() );
                // A missing local target fails here with a RuntimeException, so localFunction only
                // sees existing files.
                if ( !file.exists() )
                {
                    throw new RuntimeException( "Das Ziel der URL existiert nicht: " + file.getAbsolutePath() );
                }
                return localFunction.apply( file );
            }
            catch (URISyntaxException e)
            {
                throw new RuntimeException( "Die URL ist ungültig", e );
            }
        }
        else
        {
            return remoteFunction.apply( url );
        }
    }
}
