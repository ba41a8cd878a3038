package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

/**
 * Provides functionality to manage groups (adding and removing members).
 * MS Active Directory version, only the member attribute of the group entry is changed.
 */
public class ADGroupManager implements LDAPGroupManager {
    
    @Override
    public void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        // Add user to group
        try {
            // Only the group entry is written here.
            LDAPModification mod = new LDAPModification(LDAPModification.ADD, new LDAPAttribute("member", userDN));
            conn.modify(groupDN, mod);
        } catch(LDAPException e){
            // Attribute value or entry already exists
            int err = e.getResultCode();
            // Either result code means the user is already a member, so a repeated add succeeds;
            // any other error is rethrown.
            if (err!=LDAPException.ATTRIBUTE_OR_VALUE_EXISTS && err != LDAPException.ENTRY_ALREADY_EXISTS) throw e;
        }
    }
    
    @Override
    public void removeUserFromGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        // Remove from group if present
        if(conn.compare(groupDN, new LDAPAttribute("member", userDN))){
            // Guarded by the compare, so removing a non-member changes nothing and throws nothing.
            LDAPModification mod = new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("member", userDN));
            conn.modify(groupDN, mod);
        }
    }
    
}
