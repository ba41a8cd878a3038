package cz.drabevex.libs.app;

/**
 * Removes duplicate administrator messages by key. A key counts as sent until
 * clearAdminNotification or clearAdminNotifications removes it. While it is marked,
 * sendAdminNotification stores the new body but does not deliver it. sendAdminMessage always
 * delivers.
 */
public interface AdminNotificationService {
	
	/**
	 * Clears the admin notification storage.
	 */
	public void clearAdminNotifications();
	
	/**
	 * Checks the admin notification storage for the notification with the specified key.
	 * @param key is the unique key of the notification. No text needed!
	 */
	public boolean sentAdminNotification(String key);
	
	/**
	 * Removes the specified notification on the basis of the specified key from the admin notification storage.
	 * @param key is the unique key of the notification. No text needed!
	 */
	public void clearAdminNotification(String key);
	
	/**
	 * Sends a specified information message for an administrator
	 * - if no message with the specified key has been sent before (admin notifications).
	 * @param key is the unique key of the notification. No text needed!
	 * @param subjectText is the subject of the notification.
	 * @param bodyText is robust text to distinguish the content of the notification. Here is the body message.
	 */
	public void sendAdminNotification(String key, String subjectText, String bodyText);

	/**
	 * Sends the information message for an administrator
	 * @param subjectText is the subject of the notification.
	 * @param bodyText is robust text to distinguish the content of the notification. Here is the body message.
	 */
	public void sendAdminMessage(String subjectText, String bodyText);
}
