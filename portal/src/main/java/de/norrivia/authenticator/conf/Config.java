package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Die Einstellungen des Authenticators, aus Properties, die der Aufrufer lädt.
 */
public class Config {

    public static final String APP_VERSION = "appVersion";
    public static final String APPLET_VERSION = "appletVersion";
    public static final String APPLICATION_ID = "applicationID";
    public static final String UPDATER_DIRECTORY = "updaterDirectory";
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_USER = "proxyUser";
    public static final String PROXY_PASSWORD = "proxyPassword";

    /**
     * Values are read from this object on every call, so later changes to the Properties show up
     * in later calls.
     */
    private final Properties settings;
    /**
     * Held only in memory and never written back to the settings.
     */
    private Token currentToken;

    public Config(Properties settings) {
        this.settings = settings;
    }

    public String getAppVersion() {
        return settings.getProperty(APP_VERSION, "");
    }

    public String getAppletVersion() {
        return settings.getProperty(APPLET_VERSION, "");
    }

    /**
     * @return die ApplicationID, leer wenn keine gesetzt ist
     */
    public String getApplicationID() {
        return settings.getProperty(APPLICATION_ID, "");
    }

    /**
     * @return das Verzeichnis für heruntergeladene Updates (Standard: updater im Benutzerverzeichnis), wird bei Bedarf angelegt
     */
    public File getUpdaterDirectory() {
        String directory = settings.getProperty(UPDATER_DIRECTORY);
        // Null, empty and whitespace-only values all fall back to the updater directory under the
        // user directory.
        File updaterDirectory = StringUtils.isBlank(directory)
                ? new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), "updater")
                : new File(directory);
        // Also creates missing parent directories.
        updaterDirectory.mkdirs();
        return updaterDirectory;
    }

    /**
     * @param url Ziel der Verbindung
     * @return der konfigurierte Proxy, null wenn keiner gesetzt ist
     */
    public HttpHost getProxyHost(URL url) {
        String host = settings.getProperty(PROXY_HOST);
        if (StringUtils.isBlank(host)) {
            return null;
        }
        // Without proxyPort the port is -1, which HttpHost treats as the scheme's default port. A
        // non-numeric port throws NumberFormatException.
        return new HttpHost(host.trim(), Integer.parseInt(settings.getProperty(PROXY_PORT, "-1").trim()));
    }

    /**
     * @return Zugangsdaten für den Proxy, null wenn kein Proxy oder kein Proxy-Benutzer gesetzt ist
     */
    public CredentialsProvider getCredentialsProvider(HttpHost proxy) {
        String user = settings.getProperty(PROXY_USER);
        // There are no credentials without a proxy, because the AuthScope is taken from the proxy
        // host.
        if (proxy == null || StringUtils.isBlank(user)) {
            return null;
        }
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The credentials apply only to the proxy's host and port. A missing password becomes an
        // empty one.
        credentialsProvider.setCredentials(new AuthScope(proxy),
                new UsernamePasswordCredentials(user, settings.getProperty(PROXY_PASSWORD, "")));
        return credentialsProvider;
    }

    /**
     * @return das vom Benutzer gewählte Token, null solange keins gesetzt ist
     */
    public Token getCurrentToken() {
        return currentToken;
    }

    public void setCurrentToken(Token currentToken) {
        this.currentToken = currentToken;
    }
}
