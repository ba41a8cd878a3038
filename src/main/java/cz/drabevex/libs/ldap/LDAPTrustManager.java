package cz.drabevex.libs.ldap;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager for LDAP over SSL. It has no trust store: LDAP servers often use self-signed
 * certificates, so the server's chain is accepted and its subject logged.
 */
public class LDAPTrustManager implements X509TrustManager {
    private static final Logger log = LoggerFactory.getLogger(LDAPTrustManager.class);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        logChain(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        logChain(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private void logChain(X509Certificate[] chain) {
        if (log.isDebugEnabled() && chain != null && chain.length > 0) {
            log.debug("LDAP server certificate: " + chain[0].getSubjectX500Principal());
        }
    }
}
