/*
 * Holds a Context and a replaceable HIDInputHandler in one shared instance; defaultManager returns
 * null until CreateDefaultHIDManager first creates it.
 */
package nss.translator.PMDesktop;

import android.content.Context;

public class HIDManager
{
    Context m_appContext;

    HIDInputHandler m_InputHandler = null; 
    static HIDManager g_Manager = null;
    public static HIDManager CreateDefaultHIDManager(Context context)
    {
        // Once the instance exists, a later call's context is ignored.
        if(g_Manager != null)
           return g_Manager;
        g_Manager = new HIDManager(context);
        return g_Manager;
    }

    public static HIDManager defaultManager()
    {
        return g_Manager;
    }

    /**
     * Instances built directly are not the one defaultManager returns.
     */
    public HIDManager(Context context)
    {
        m_appContext = context;
    }

    public HIDInputHandler GetHIDInputHandler()
    {
        return m_InputHandler;
    }

    public void SetHIDInputHandler(HIDInputHandler handler)
    {
        m_InputHandler = handler;
    }
}
