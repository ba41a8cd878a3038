package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

/**
 * Implementation of {@link LDAPGroupManager} which is able to add or remove a user to a group, just by changing the group object in LDAP.
 */
public class GenericGroupManager implements LDAPGroupManager {

    @Override
    public void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        // Add user to group
        try {
            LDAPModification mod = new LDAPModification(LDAPModification.ADD, new LDAPAttribute("member", userDN));
            // Only an existing value is tolerated, so adding twice succeeds; ENTRY_ALREADY_EXISTS
            // is still thrown.
            conn.modify(groupDN, mod);
        } catch(LDAPException e){
            // Attribute value is already set
            if (e.getResultCode()!=LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) throw e;
        }
    }

    @Override
    public void removeUserFromGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        // Remove from group if present
        if(conn.compare(groupDN, new LDAPAttribute("member", userDN))){
            // Runs only when the compare found the user, so removing a non-member is a no-op.
            LDAPModification mod = new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("member", userDN));
            conn.modify(groupDN, mod);
        }

    }
}
