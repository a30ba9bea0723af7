/*
 * Reads the bundled resource securityconfig.json on the first getInstance call. It keeps the
 * parsed list of expected portal URLs in one shared instance, which every later call returns.
 */
package de.norrivia.authenticator.securityconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Die Sicherheitskonfiguration des Authenticators aus der Ressource securityconfig.json.
 */
public final class SecurityConfiguration {

    private static final String RESOURCE = "/securityconfig.json";

    private static SecurityConfiguration instance;

    private final List<String> expectedUrls;

    private SecurityConfiguration(JSONObject json) {
        // Each array element becomes a string via String.valueOf, so a number such as 443 turns
        // into "443". Stream.toList yields an unmodifiable list.
        this.expectedUrls = json.getJSONArray("expectedUrls").toList().stream().map(String::valueOf).toList();
    }

    public static synchronized SecurityConfiguration getInstance() {
        // Because the method is synchronized, concurrent first calls parse the resource only once.
        if (instance == null) {
            try (InputStream in = SecurityConfiguration.class.getResourceAsStream(RESOURCE)) {
                instance = new SecurityConfiguration(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException("Sicherheitskonfiguration konnte nicht gelesen werden", e);
            }
        }
        return instance;
    }

    /**
     * @return die URLs, unter denen das Portal erwartet wird
     */
    public List<String> getExpectedUrls() {
        return expectedUrls;
    }
}
