package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

/**
 * Implementation of {@link LDAPGroupManager} which is able to add or remove a user to a group in Novell eDirectory.
 */
public class EDirGroupManager implements LDAPGroupManager {

    @Override
    public void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        // Add user to group
        try {
            LDAPModification mod = new LDAPModification(LDAPModification.ADD, new LDAPAttribute("member", userDN));
            // If this fails with another error, the user entry is left untouched.
            conn.modify(groupDN, mod);
        } catch(LDAPException e){
            if (e.getResultCode()!=LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) throw e;
        }

        // Update user's groups - ignore 20 error (attribute already exists)
        try {
            // The user's groupMembership is also written, so both entries name each other.
            LDAPModification mod = new LDAPModification(LDAPModification.ADD, new LDAPAttribute("groupMembership", groupDN));
            // Runs after the group was changed; an error here leaves the group already holding the
            // user.
            conn.modify(userDN, mod);
        } catch(LDAPException e){
            if (e.getResultCode()!=LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) throw e;
        }
    }

    @Override
    public void removeUserFromGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        // Remove from group if present
        if(conn.compare(groupDN, new LDAPAttribute("member", userDN))){
            LDAPModification mod = new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("member", userDN));
            conn.modify(groupDN, mod);

            // Remove from user's groupMembership as well
            mod = new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("groupMembership", groupDN));
            // No error code is ignored here, and the group entry has already been changed when
            // this runs.
            conn.modify(userDN, mod);
        }
    }
}
