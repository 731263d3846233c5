/*
 * Manages one native pairing service whose handle is static, so every instance shares it.
 * CreateService creates the service only if none exists, and FreeService releases it and resets
 * the handle to 0. When no service exists, the start, stop and firmware calls do nothing and
 * return false or an empty string.
 */
package nss.translator.PMPlayer;

public class PMRtspPairingService
{
    private static native long CreateServiceAN();
    private static native void FreeServiceAN(long serviceAN);
    private static native boolean StartServiceAN(long serviceAN, String appBundle, String devName, String pinCode, String name);
    private static native void StopServiceAN(long serviceAN);
    private static native String StartWaitFWFileInfoAN(long serviceAN);
    private static native boolean StartFwUpdateAN(long serviceAN, String filePath);

    private static long m_ServiceAN = 0;

    public boolean CreateService()
    {
        if (m_ServiceAN == 0)
            m_ServiceAN = CreateServiceAN();
        return (m_ServiceAN != 0);
    }
    public void FreeService()
    {
        if (m_ServiceAN == 0)
            return;
        FreeServiceAN(m_ServiceAN);
        m_ServiceAN = 0;
    }
    public boolean StartService(String appBundle, String devName, String pinCode, String name)
    {
        if (m_ServiceAN == 0)
            return false;
        return StartServiceAN(m_ServiceAN, appBundle, devName, pinCode, name);
    }
    public void StopService()
    {
        if (m_ServiceAN == 0)
            return;
        StopServiceAN(m_ServiceAN);
    }
    public String StartWaitFWFileInfo()
    {
        if (m_ServiceAN == 0)
            return "";
        return StartWaitFWFileInfoAN(m_ServiceAN);
    }
    public boolean StartFwUpdate(String fileName)
    {
        if (m_ServiceAN == 0)
            return false;
        return StartFwUpdateAN(m_ServiceAN, fileName);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
