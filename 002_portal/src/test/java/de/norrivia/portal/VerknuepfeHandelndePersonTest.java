package de.norrivia.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.portal.standin.PortalStandIn;

import java.net.URL;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 002_portal: der vollständigere PortalRequestBuilder steht vor dem von 001_portal, auch für PortalImpl.
 */
class VerknuepfeHandelndePersonTest {

    @Test
    void requestOfTheFullerBuilderAndAPortalCallRunningOnIt(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Config config = new Config(new Properties());
        RequestToken requestToken = new RequestToken("RT-1");

        JSONObject request = new PortalRequestBuilder(config)
                .buildVerknuepfeHandelndePersonRequest("zufall", "signiert", requestToken);
        assertEquals("VerknuepfeHandelndePerson", request.getString("aktion"));
        assertEquals("zufall", request.getString("trustedRandom"));
        assertEquals("signiert", request.getString("signedTrustedRandom"));
        assertEquals("RT-1", request.getString("requestToken"));

        PortalStandIn standIn = PortalStandIn.start(0, home);
        try {
            String random = PortalFactory.buildPortal(config).getRandom(new URL(standIn.getUrl()), requestToken);
            assertEquals(32, Base64.getDecoder().decode(random).length);
        } finally {
            standIn.stop();
        }
    }
}
