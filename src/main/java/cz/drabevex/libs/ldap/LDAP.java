package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPDN;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.LDAPSocketFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for making dealing with the Novell Java LDAP API easier.
 */
public class LDAP {
    private static final Logger log = LoggerFactory.getLogger(LDAP.class);

    public static enum ServerType { EDIR, AD, OTHER };

    /** Standard charset of output data. */
    private static final Charset utf8 = StandardCharsets.UTF_8;

    /** LDAP version. */
    private static final int ldapVersion = LDAPConnection.LDAP_V3;

    /** Method for connecting and authenticating to LDAP server. */
    public static LDAPConnectionExt connect (String ldapHost, int ldapPort, boolean ssl, String user, String password) throws LDAPException {
        LDAPConnectionExt lc;
        if ( ! ssl ) {
            lc = new LDAPConnectionExt();
        } else {
            // Secure version of connector object
            try
            {
                // Install custom trust manager
                TrustManager[] tms = { new LDAPTrustManager() };
                SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
                context.init(null, tms, null);

                LDAPSocketFactory ssf = new LDAPJSSESecureSocketFactory(context.getSocketFactory());
                lc = new LDAPConnectionExt(ssf);
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException | KeyManagementException e)
            {
                log.debug("Cannot create SSL socket factory", e);
                throw new LDAPException("Cannot create SSL socket factory", -1, "Fatal error!");
            }

        }
        try {
            lc.connect(ldapHost, ldapPort);
        } catch (IllegalArgumentException e){
            log.debug("Cannot connect to server", e);
            throw new LDAPException("Invalid LDAP server address", LDAPException.CONNECT_ERROR, "Invalid LDAP server address");
        }
        try {
            bind(lc, user, password);
        } catch (LDAPException e) {
            // a refused bind must not leave the opened connection behind
            LDAPUtils.disconnect(lc);
            throw e;
        }
        return lc;
    }

    /** Method for authentication to LDAP server. */
    public static void bind (LDAPConnection lc, String user, String password) throws LDAPException {
        lc.bind(ldapVersion, user, password.getBytes(utf8) );
    }

    /** Find one object based on where clause and attribute/value pair. Currently always returns null. */
    public static LDAPEntry findFirst(LDAPConnection lc, String where, String attribute, String value){
        return null;
    }

    public static LDAPSearchResults search(LDAPConnection lc, String baseDn, String searchFilter, String []attrs) throws LDAPException{
        return lc.search(baseDn, LDAPConnection.SCOPE_SUB, searchFilter, attrs, false);
    }

    /** Create replace modification for String attribute. */
    public static LDAPModification replaceAttr(String attrName, String value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.REPLACE, attribute);
    }
    /** Create replace modification for String array attribute. */
    public static LDAPModification replaceAttr(String attrName, String []value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.REPLACE, attribute);
    }
    /** Create add modification for String attribute. */
    public static LDAPModification addAttr(String attrName, String value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.ADD, attribute);
    }
    /** Create add modification for array of String attribute. */
    public static LDAPModification addAttr(String attrName, String []value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.ADD, attribute);
    }
    /** Create delete modification for String attribute. */
    public static LDAPModification deleteAttr(String attrName, String value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.DELETE, attribute);
    }
    /** Create delete modification for String array attribute. */
    public static LDAPModification deleteAttr(String attrName, String []value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.DELETE, attribute);
    }

    /** Batch of modifications to be executed at once */
    public static LDAPModification[] modifyBatch(List<LDAPModification> modList){
        LDAPModification []mods = new LDAPModification[modList.size()];
        return modList.toArray(mods);
    }

    /** Add mandatory attribute */
    public static void addMandatory(LDAPAttributeSet attrs, String name, String value){
        attrs.add(new LDAPAttribute(name, value));
    }

    /** Add mandatory attribute array */
    public static void addMandatory(LDAPAttributeSet attrs, String name, String[] value){
        attrs.add(new LDAPAttribute(name, value));
    }

    /** Add optional attribute - skip if null or empty. */
    public static void addOptional(LDAPAttributeSet attrs, String name, String value){
        if (value != null && !value.isEmpty()){
            attrs.add(new LDAPAttribute(name, value));
        }
    }

    /** Add optional attribute array - skip if null or empty. */
    public static void addOptional(LDAPAttributeSet attrs, String name, String[] value){
        if (value != null && value.length > 0){
            attrs.add(new LDAPAttribute(name, value));
        }
    }

    /** Get the attribute value. If no attribute or value found return empty string */
    public static String get(LDAPEntry e, String attributeName){
        String ret = null;
        if(e != null){
            LDAPAttribute attr = e.getAttribute(attributeName);
            if (attr != null){
                ret = attr.getStringValue();
            }
        }
        return ret != null ? ret : "";
    }

    /** Get the attribute value or null if no attribute is present */
    public static String getOptional(LDAPEntry e, String attributeName){
        String ret = null;
        if(e != null){
            LDAPAttribute attr = e.getAttribute(attributeName);
            if (attr != null){
                ret = attr.getStringValue();
            }
        }
        return ret;
    }

    /**
     * Read the binary attribute from the LDAP server.
     * @param conn connection to the LDAP server.
     * @param dn distinguished name of the entry.
     * @param attributeName name of the attribute to be read.
     * @return contents of the binary attribute.
     * @throws LDAPException if something goes wrong.
     */
    public static byte[] readBinaryAttribute(LDAPConnection conn, String dn, String attributeName) throws LDAPException {
        byte[] ret = null;
        String []attrs = {attributeName};
        LDAPEntry entry = conn.read(dn, attrs);
        LDAPAttribute idAttr = entry.getAttribute(attributeName);
        if(idAttr != null ){
            ret = idAttr.getByteValue();
        }
        return ret;
    }

    /** Check whether given value is present in attribute */
    public static boolean hasValue(LDAPEntry e, String attrName, String value){
        LDAPAttribute attr = e.getAttribute(attrName);
        if(attr != null){
            Enumeration<?> values = attr.getStringValues();
            while(values.hasMoreElements()){
                String cv = (String) values.nextElement();
                if(cv.equals(value)) return true;
            }

        }
        return false;
    }

    /**
     * Check whether given value is present in attribute (case insensitive check)
     */
    public static boolean hasValueIgnoreCase(LDAPEntry e, String attrName, String value){
        LDAPAttribute attr = e.getAttribute(attrName);
        if(attr != null){
            Enumeration<?> values = attr.getStringValues();
            while(values.hasMoreElements()){
                String cv = (String) values.nextElement();
                if(cv.equalsIgnoreCase(value)) return true;
            }

        }
        return false;
    }

    /** Create delete modification for binary attribute. */
    public static LDAPModification deleteAttr(String attrName, byte[] value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.DELETE, attribute);
    }

    /** Create add modification for binary attribute. */
    public static LDAPModification addAttr(String attrName, byte[] value){
        LDAPAttribute attribute = new LDAPAttribute(attrName, value);
        return new LDAPModification(LDAPModification.ADD, attribute);
    }

    /** Build the message for LDAP exception. */
    public static String errorMessage(LDAPException e){
        String msg = e.getMessage();
        String serverMsg = e.getLDAPErrorMessage();
        if(serverMsg!=null) msg = msg + " - " + serverMsg;
        return msg;
    }

    /** Build string with DNs from an iterator */
    public static String buildDNList(LDAPSearchResults results, String sep){
        StringBuilder ret = new StringBuilder(500);
        String prepend = "";
        while(results.hasMore()){
            ret.append(prepend);
            try {
                ret.append(results.next().getDN());
            } catch (LDAPException e) {
                ret.append(e.getLDAPErrorMessage());
            }
            prepend = sep;
        }
        return ret.toString();
    }

    /**
     * Search the user in LDAP.
     */
    public static LDAPSearchResults searchUser(LDAPConnection conn, String searchBase, String uidAttribute, String uid) throws LDAPException {
        String searchFilter = "(&(objectClass=person)("+uidAttribute+"="+escapeSearchFilterValue(uid)+"))";
        return conn.search(searchBase, LDAPConnection.SCOPE_SUB, searchFilter, null, false);
    }

    /**
     * Create distinguished name with given parameters.
     * @param uidAttr Attribute name that contains the user name.
     * @param searchBase Search base for the user - location within the directory where the user should be created/ found.
     * @param uid Username.
     * @return Distinguished name created.
     */
    public static String makeDN(String uidAttr, String searchBase, String uid) {
        return LDAPDN.escapeRDN(uidAttr+"="+uid)+","+searchBase;
    }

    /**
     * Parse out username from distinguished name string. Return it or fully distinguished name itself
     * if it is not in expected format.
     */
    public static String parseUsernameFromDN(String dn) {
        int from = dn.indexOf('=');
        int to = findNonEscapedComa(dn, from);
        String result;
        if(from != -1 && to != -1 && from+1 < to){
            result = dn.substring(from+1, to);
        } else {
            result = dn;
        }

        // Unescape special characters
        return result.replace("\\", "");
    }

    public static String getParent(String fdn){
        int from = findNonEscapedComa(fdn, 0);
        if(from > 0){
            return fdn.substring(from+1);
        } else {
            return null;
        }
    }

    /** Find first unescaped comma in the full distinguished name after some index */
    public static int findNonEscapedComa(String fdn, int from) {
        do {
            if(from > 0) from++;
            from = fdn.indexOf(",", from);
        } while(from > 0 && fdn.charAt(from - 1) == '\\' && fdn.charAt(from - 2) != '\\');
        return from;
    }

    /**
     * Read some attributes of rootDSE (like vendor version) to detect LDAP server type.
     * @param conn LDAP connection.
     * @return ServerType type (AD or EDIR) or ServerType.OTHER.
     * @throws LDAPException Error trying to read root attributes of the server.
     */
	public static ServerType detectServerType(LDAPConnection conn) throws LDAPException{
		ServerType ret = ServerType.OTHER;

		// Prepare list of requested attributes
		final String []attrs = {"vendorVersion", "forestFunctionality"};

		// Read root DSE object
		LDAPEntry rootDSE = conn.read("", attrs);

		// Read the attributes
		String vendorVersion = LDAP.getOptional(rootDSE, "vendorVersion");
		if(vendorVersion != null && vendorVersion.toLowerCase().contains("novell")){
			ret = ServerType.EDIR;
		} else {
			// Read the attributes
			String forestFunctionality = LDAP.getOptional(rootDSE, "forestFunctionality");
			if(forestFunctionality != null){
				ret = ServerType.AD;
			}
		}

		return ret;
	}

    /**
     * Escape given value for use in the LDAP search filter.
     * See RFC 4515.
     * @param input Input value that should be escaped.
     * @return Value with escaped search filter metadata.
     */
    public static String escapeSearchFilterValue(String input) {
        StringBuilder str = new StringBuilder(200);
        escapeSearchFilterValue(input, str);
        return str.toString();
    }
    public static void escapeSearchFilterValue(String input, StringBuilder str) {

        for (int i = 0; i < input.length(); i++) {

            char c = input.charAt(i);

            if (c == '*') {
                str.append("\\2a");
            } else if (c == '(') {
                str.append("\\28");
            } else if (c == ')') {
                str.append("\\29");
            } else if (c == '\\') {
                str.append("\\5c");
            } else if (c == '\u0000') {
                str.append("\\00");
            } else if (c <= 0x7f) {
                str.append(c);
            } else {
                // Multi octets values
                byte []utf8bytes = String.valueOf(c).getBytes(LDAP.utf8);
                for(byte b : utf8bytes) {
                    str.append(String.format("\\%02x", b));
                }
            }
        }
    }
}
