/*
 * Sends each administrator notification at most once per id by remembering sent ids in a map until
 * they are cleared; subclasses supply the actual delivery in sendAdminMessage.
 */
package cz.drabevex.libs.app;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAdminNotificationService implements AdminNotificationService {
	
	protected Map<String,String> adminNotifications = new HashMap<String,String>(11);
	
	@Override
	public void clearAdminNotifications(){
		adminNotifications.clear();
	}

	@Override
	public boolean sentAdminNotification(String id) {
		return adminNotifications.containsKey(id);
	}

	@Override
	public void clearAdminNotification(String id) {
		adminNotifications.remove(id);
	}

	@Override
	public void sendAdminNotification(String id, String subjectText, String bodyText) {
		if (! adminNotifications.containsKey(id)) {
			sendAdminMessage(subjectText, bodyText);
		}
		// Stores the body even when the id was already sent, so the map keeps the latest body for
		// each id.
		adminNotifications.put(id,  bodyText);
	}

	@Override
	public abstract void sendAdminMessage(String subjectText, String bodyText);

}
