/*
 * Builds Apache HttpClient instances with fixed connect and connection-request timeouts and an
 * optional proxy route planner with credentials. If a static modifier has been registered, it gets
 * the builder last, just before the client is built.
 */
package de.norrivia.portal;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;

/**
 * Factory für HTTPClients.
 */
public final class HttpClientFactory {

    private static HttpClientBuilderModifier httpClientBuilderModifier = null;

    public static CloseableHttpClient createHttpClient(
            DefaultProxyRoutePlanner prp, CredentialsProvider credentialsProvider) {
        // Both values are in milliseconds, i.e. 10 seconds; the socket timeout is not set and
        // stays at its default.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(10000)
                .setConnectionRequestTimeout(10000)
                .build();
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
        if (prp != null) {
            httpClientBuilder.setRoutePlanner(prp);
            // Credentials are applied only together with a proxy planner; a provider passed
            // without one is ignored.
            if (credentialsProvider != null) {
                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        // Runs after all settings above, so it can override them; being static, it affects every
        // client built later.
        if (httpClientBuilderModifier != null) {
            httpClientBuilderModifier.modify(httpClientBuilder);
        }
        return httpClientBuilder.build();
    }


    public static void setHttpClientBuilderModifier(HttpClientBuilderModifier httpClientBuilderModifier) {
        HttpClientFactory.httpClientBuilderModifier = httpClientBuilderModifier;
    }

    public interface HttpClientBuilderModifier {
        void modify(HttpClientBuilder httpClientBuilder);
    }

}
