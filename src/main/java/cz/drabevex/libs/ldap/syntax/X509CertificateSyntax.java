/*
 * Renders a certificate attribute as an HTML fragment. CertificateFactory parses the bytes as an
 * X.509 certificate, and selected fields go on separate HTML lines. A PEM-style block of the
 * Base64 bytes follows, with its newlines turned into HTML line breaks. Bytes that do not parse
 * fall back to plain Base64, and isBinary is false because the result is display text.
 */
package cz.drabevex.libs.ldap.syntax;

import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import freemarker.template.utility.StringUtil;

public class X509CertificateSyntax implements LDAPValueSyntax {
    private static final int INITIAL_BUFFER_CAPACITY = 2000;

    @Override
    public String toString(byte[] value) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(value);
            X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(in);
            StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);
            append(sb, "X509 certificate version: ", x509.getVersion(), "<br/>");
            // Subject and issuer DNs go through FreeMarker's XHTMLEnc because a DN can contain
            // characters such as < or &. The other fields are numbers, dates or algorithm names
            // and are appended as they are.
            append(sb, " Subject: ", StringUtil.XHTMLEnc(x509.getSubjectDN().toString()), "<br/>");
            append(sb, " Issuer: ", StringUtil.XHTMLEnc(x509.getIssuerDN().toString()), "<br/>");
            append(sb, " Serial Number: ", x509.getSerialNumber(), "<br/>");
            append(sb, " Signature Algorithm: ", x509.getSigAlgName(), "<br/>");
            append(sb, " Not Valid Before: ", x509.getNotBefore(), "<br/>");
            append(sb, " Not Valid After: ", x509.getNotAfter(), "<br/>");
            sb.append("<br/>");
            sb.append("-----BEGIN CERTIFICATE-----<br/>");
            sb.append(Base64.encodeBytes(value).replace("\n", "<br/>"));
            sb.append("<br/>");
            sb.append("-----END CERTIFICATE-----");
            return sb.toString();
        } catch (CertificateException e) {
            return Base64.encodeBytes(value);
        }
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    /**
     * Appends each value's toString in order, so no argument may be null.
     */
    private void append(StringBuilder sb, Object... vals) {
        for (Object val : vals) {
            sb.append(val.toString());
        }
    }
}
