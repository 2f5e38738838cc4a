package com.hotel.client.util;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Socket factory for the wss:// connection to the POS server. It trusts the certificates in the
 * truststore shipped beside config.properties (ssl.truststore, ssl.truststore.password) and,
 * where there is none, the JVM's default trusted authorities.
 */
public class SSLUtil {

    public static SSLSocketFactory createSSLSocketFactory() {
        try (InputStream config = SSLUtil.class.getResourceAsStream("/config.properties")) {
            java.util.Properties props = new java.util.Properties();
            if (config != null) props.load(config);
            String path = props.getProperty("ssl.truststore");
            InputStream store = path == null ? null : SSLUtil.class.getResourceAsStream(path);
            if (store == null) return (SSLSocketFactory) SSLSocketFactory.getDefault();
            try (store) {
                KeyStore trustStore = KeyStore.getInstance("PKCS12");
                trustStore.load(store, props.getProperty("ssl.truststore.password", "").toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                return context.getSocketFactory();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
