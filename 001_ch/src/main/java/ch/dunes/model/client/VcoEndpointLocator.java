/*
 * Probes a server's HTTPS "/vco" address to decide whether an endpoint path must carry the "/vco"
 * prefix. tryHardAndLocateEndpoint builds a one-off client through newHttpClient, sends a single
 * GET and chooses the path from the status code. The client does not follow redirects, so a 301
 * reply stays visible. Any probe failure falls back to the prefixed path, so callers always get a
 * string.
 */
package ch.dunes.model.client;

import ch.dunes.log.IgnoredException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcoEndpointLocator {
    protected static final Logger log = LoggerFactory.getLogger(VcoEndpointLocator.class);

    /**
     * A 301 returns the endpoint unchanged, and anything else returns it under "/vco"; e.g.
     * endpoint "/api" gives "/api" after a 301 and "/vco/api" after a 200 or 404.
     */
    public static String tryHardAndLocateEndpoint(String host, int port, String endpoint) {
        String url = "https://" + host + ":" + port + "/vco";
        HttpClient httpclient = newHttpClient(port);
        HttpGet httpget = new HttpGet(url);
        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            // Reading the body to its end frees the single connection held by
            // BasicClientConnectionManager.
            EntityUtils.consume(response.getEntity());
        } catch (ClientProtocolException e) {
            IgnoredException.ignore(e);
            // When the probe fails, the path under /vco is assumed, as for any status but a 301.
            return "/vco" + endpoint;
        } catch (IOException e) {
            IgnoredException.ignore(e);
            return "/vco" + endpoint;
        }
        // The code treats only status 301 as the sign that paths live outside "/vco"; other
        // redirect codes such as 302 still take the prefix.
        if (response.getStatusLine().getStatusCode() == 301) {
            return endpoint;
        } else {
            return "/vco" + endpoint;
        }
    }


    private static HttpClient newHttpClient(int port) {
        try {
            // With a null key store and a null strategy, trust comes from the JVM's default trust
            // managers.
            SSLContext ctx = SSLContexts.custom().loadTrustMaterial((KeyStore) null, (TrustStrategy) null).build();

            // Only TLS 1.1 and 1.2 are enabled; a server offering neither fails the handshake and
            // so takes the fallback path.
            SSLSocketFactory ss = new SSLSocketFactory(ctx,
                    new String[]{"TLSv1.1", "TLSv1.2"},
                    null,
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();

            Scheme httpScheme = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
            schemeRegistry.register(httpScheme);

            // The https scheme is registered on the caller's port, the same port the probe URL
            // uses.
            Scheme httpsScheme = new Scheme("https", port, ss);
            schemeRegistry.register(httpsScheme);

            BasicClientConnectionManager mgr = new BasicClientConnectionManager(schemeRegistry);

            HttpClient client = new DefaultHttpClient(mgr);

            HttpParams params = client.getParams();
            // Redirects are turned off so the 301 reaches tryHardAndLocateEndpoint and is not
            // followed.
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
            return client;
        } catch (KeyManagementException e) {
            // Setup errors are rethrown unchecked, so they escape the probe and are not turned
            // into a fallback path.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

}
