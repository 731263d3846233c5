package nss.translator.common;

import java.util.HashMap;

/**
 * Observer of a named notification (NotificationManager.AddNotification).
 */
public interface PMNotification
{
	void OnNotified(String notificationName, HashMap<String, Object> params);
}
