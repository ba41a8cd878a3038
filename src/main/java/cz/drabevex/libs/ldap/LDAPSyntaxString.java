/*
 * Splits a schema syntax string such as "X{64}" into the type before the first brace and an
 * optional length bound after it. The bound defaults to 32767 when there is no brace.
 */
package cz.drabevex.libs.ldap;

import java.text.NumberFormat;

public class LDAPSyntaxString {
        private final int MAX_LDAP_STRING_LEN = 32767;
        private String type = null;
        private int maxLen = MAX_LDAP_STRING_LEN;

        public LDAPSyntaxString(String syntaxString) {
            String vals[] = syntaxString.split("\\{");
            type = vals[0];
            if (vals.length > 1) {
                try {
                    // NumberFormat.parse reads the leading number of "64}" and stops at the
                    // closing brace, giving 64. Any parse failure keeps the default.
                    maxLen  = NumberFormat.getInstance().parse(vals[1]).intValue(); 
                } catch (Exception e) {
                   
                }
            } 
            
        }

        public int getMaxLen() {
            return maxLen;
        }

        public void setMaxLen(int maxLen) {
            this.maxLen = maxLen;
        }

        public String getType() {
            return type;
        }

}
