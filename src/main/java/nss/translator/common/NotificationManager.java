/*
 * Wraps a native notification manager so Java code can register notification handlers, post named
 * notifications with a map of values, and remove registrations. The native handle is obtained in
 * the constructor and passed to each native call.
 */
package nss.translator.common;

import java.util.HashMap;

public class NotificationManager
{
    private long m_ManagerHandleAN = 0;
    private static NotificationManager g_Manager = null;
    
    private native void PostNotification(long managerHandle, String notificationName, HashMap<String, Object> notificationInfo);
    private native long AddNotification(long managerHandle, String notificationName, PMNotification notification);
    private native void RemoveNotification(long managerHandle, String NotificationName, long notificationHandle);
    private native static long GetNotificationManagerHandleAN();

    public NotificationManager()
    {
        m_ManagerHandleAN = GetNotificationManagerHandleAN();
    }
    
    /**
     * Creates an instance on the first call and returns that same instance afterwards. The public
     * constructor still lets callers build others, each fetching a handle of its own.
     */
    public static NotificationManager defaultNotificationManager()
    {
        if (null != g_Manager)
        {
            return g_Manager;
        }
        
        g_Manager = new NotificationManager();
        return g_Manager;
    }
    
    /**
     * Returns a long handle, which RemoveNotification takes back together with the same
     * notification name.
     */
    public long AddNotification(String notificationName, PMNotification notification)
    {
        return AddNotification(m_ManagerHandleAN, notificationName, notification);
    }
    
    public void PostNotification(String notificationName, HashMap<String, Object> notificationInfo)
    {
        PostNotification(m_ManagerHandleAN, notificationName, notificationInfo);
    }
    
    public void RemoveNotification(String NotificationName, long notificationHandle)
    {
        RemoveNotification(m_ManagerHandleAN, NotificationName, notificationHandle);
    }
}
