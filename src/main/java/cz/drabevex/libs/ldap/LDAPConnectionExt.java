/*
 * An LDAP connection that records its creation time and can be used in try-with-resources, where
 * close disconnects through LDAPUtils.
 */
package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPSocketFactory;

import java.io.Closeable;

/**
 * Extensible LDAP connection
 */
public class LDAPConnectionExt extends LDAPConnection implements Closeable {
	final long created = System.nanoTime();

	public LDAPConnectionExt(LDAPSocketFactory ssf){
		super(ssf);
	}

	public LDAPConnectionExt(){
	    super();
	}

	@Override
	public String toString(){
		return "LDAP("+(isTLS() ? "ldaps://" : "ldap://")+getAuthenticationDN()+"@"+getHost()+":"+getPort()+")";
	}

	public long getConnectionTimeMS(){
	    // Integer division of nanoseconds by 1,000,000 gives whole milliseconds; for example,
	    // 2,500,000 ns elapsed yields 2.
	    return (System.nanoTime() - created)/1000000L;
	}

    @Override
    public void close() {
        LDAPUtils.disconnect(this);
    }
}
