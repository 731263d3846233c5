/*
 * Drives the native player: it loads the native libraries, sets the host name and version, creates
 * the native player, and exposes its belongings and command managers. Connecting a belongings
 * record yields a playback controller. Media playback, service start and stop, and domain login
 * all forward the player handle to native calls. The device name, its CRC32 hash and the player
 * handle are static, so every instance uses the handle set by the latest Init.
 */
package nss.translator.PMPlayer;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.zip.CRC32;

import nss.translator.InformWall.AudioRenderHelper;
import nss.utils.IntPtr;
import nss.utils.ParameterHelper;

public class PMPlayerAndroid
{

    /**
     * Static, so it is shared across instances; Init overwrites it, and finalize frees whatever it
     * holds at that moment.
     */
    private static long                m_PlayerAN = 0;
    /**
     * Guards finalize so the native player is freed at most once per instance.
     */
    private boolean                    m_Freed = false;
    static String                      m_DeviceName = null;
    /**
     * CRC32 of the device name's bytes, so it lies between 0 and 4294967295. It stays 0 until a
     * name is set through SetDeviceName, or through Init with a non-null host name.
     */
    static long                        m_DeviceNameHash = 0;

    private native static long CreatePMPlayerAN();

    private native void FreePMPlayerAN(long playerAN);
    private native int playMedia(long playerAN, long beltHandle);
    private native int playMedia2(long playerAN, long beltHandle, String deliveryType);
    private native void suspendMedia(long playerAN);
    private native void resumeMedia(long playerAN);
    private native void stopMedia(long playerAN);

    private native long[] getPlaybackControllers(long playerAN);

    //Belonging
    private native long GetBelongingsManagerAN(long playerAN);
    private native long GetCommandManagerAN(long playerAN);

    private native int  ConnectAN(long playerAN, long beltRecordAN, String option, IntPtr error);
    private native void DisconnectAN(long playerAN, long playbackControllerAN);

    //Service
    private native void startService(long playerAN);
    private native void stopService(long playerAN);
    private native boolean IsMediaPlaying(long playerAN);

    //GUI
    public static native void setScreenResolution(int w, int h);
    public static native void setDisplayVersionNumber(String number);
    public static native void setHostName(String name, String serial);
    public static native void updateHostName(String name);
    public static native void ChangePMProtocolVersionMinor(int minor);

    //Key
    public static native boolean  checkKey(String sKey);

    //Domain
    private native void loginDomain(long playerAN, String domainName, String domainPassword, String userExtra, String userName);
    private native void logoutDomain(long playerAN, String domainName);

    BelongingsManager m_BelongingsManager = null;
    PMCommandManager  m_CommandManager = null;

    public AudioRenderHelper audioRender = null;

    /**
     * Loads the C++ runtime named by cpp_module, then ffmpeg, then pmplayer. A failure is printed
     * and swallowed, and the remaining loads in the try are skipped; the first native call
     * afterwards then throws UnsatisfiedLinkError.
     */
    static public void LoadModule()
    {
        try {
            System.loadLibrary(cpp_module.Name);
            System.loadLibrary("ffmpeg");
            System.loadLibrary("pmplayer");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
    /**
     * Same loads as LoadModule, with a log line first.
     */
    static public void LoadModule2()
    {
        Log.i("PMSystem", "Load 3 natvie library");
        try {
            System.loadLibrary(cpp_module.Name);
            System.loadLibrary("ffmpeg");
            System.loadLibrary("pmplayer");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
    public static void SetDeviceName(String deviceName)
    {
        // A null name throws a NullPointerException at getBytes, after the field is already set
        // and before the host name reaches native code.
        m_DeviceName = deviceName;


        CRC32 crc = new CRC32();
        // getBytes uses the platform default charset, so the hash of a non-ASCII name depends on
        // that charset.
        crc.update(m_DeviceName.getBytes());
        m_DeviceNameHash = crc.getValue();

        updateHostName(deviceName);
    }
    public static String getDeviceRepresentName()
    {
        // A name set explicitly wins; otherwise the model name is used, or the device name when
        // the model reads "unknown".
        if (m_DeviceName != null)
            return m_DeviceName;

        String modelName = Build.MODEL;
        if (modelName.equals("unknown"))
            modelName = Build.DEVICE;
        return modelName;
    }
    public static long getDeviceRepresentNameHash()
    {
        return m_DeviceNameHash;
    }


    public PMPlayerAndroid()
    {

    }

    public int Connect(BelongingsRecord beltRecord, String option, ParameterHelper.Out<PMPlaybackController> controller)
    {
        IntPtr error = new IntPtr();
        // A nonzero code is returned at once and controller is not set; on 0, the controller
        // handle is read from the IntPtr passed as error.
        int errorCode = ConnectAN(m_PlayerAN, beltRecord.GetBelongingsRecordAN(), option, error);
        if (errorCode != 0)
        {
            return errorCode;
        }
        Log.d("PMPlayerAndroid", "[TEST]-JAVA: " + error.Get());

        PMPlaybackController pbc = new PMPlaybackController(error.Get());
        controller.set(pbc);

        return errorCode;
    }
    public void Disconnect(PMPlaybackController PBC)
    {
        DisconnectAN(m_PlayerAN, PBC.GetPlaybackControllerAN());

    }
    public void StartService()
    {
        startService(m_PlayerAN);
    }
    public void StopService()
    {
        stopService(m_PlayerAN);
    }
    public boolean IsMediaPlaying()
    {
        return IsMediaPlaying(m_PlayerAN);
    }
    public BelongingsManager GetBelongingsManager()
    {
        return m_BelongingsManager;
    }
    public PMCommandManager GetCommandManager()
    {
        return m_CommandManager;
    }

    public int PlayMedia(BelongingsRecord belongingsRecord)
    {
        return this.playMedia(m_PlayerAN, belongingsRecord.GetBelongingsRecordAN());
    }

    public int PlayMedia(BelongingsRecord belongingsRecord, String url)
    {
        return this.playMedia2(m_PlayerAN, belongingsRecord.GetBelongingsRecordAN(), url);
    }

    public void StopMedia()
    {
        this.stopMedia(m_PlayerAN);
    }
    public void suspendMedia()
    {
        this.suspendMedia(m_PlayerAN);
    }
    public void resumeMedia()
    {
        this.resumeMedia(m_PlayerAN);
    }


    public void LoginDomain(String domainName, String domainPassword, String userExtra, String userName)
    {
        loginDomain(m_PlayerAN, domainName, domainPassword, userExtra, userName);
    }
    public void LogoutDomain(String domainName)
    {
        logoutDomain(m_PlayerAN, domainName);
    }

    public boolean Init(String hostName, String version)
    {
        Log.i("PMPlayerAndroid", "20190715 - PMPlayerAndroid - Init is called - HostName = " + hostName);

        // Host name and version go to native code before the player is created. A null host name
        // falls back to getDeviceRepresentName and leaves the stored name and hash unchanged.
        if (hostName != null)
        {
            setHostName(hostName, Build.SERIAL);

            m_DeviceName = hostName;
            CRC32 crc = new CRC32();
            crc.update(m_DeviceName.getBytes());
            m_DeviceNameHash = crc.getValue();
        }
        else
        {
            setHostName(getDeviceRepresentName(), Build.SERIAL);
        }

        setDisplayVersionNumber(version);

        m_PlayerAN = CreatePMPlayerAN();
        // On failure the managers stay null, so GetBelongingsManager and GetCommandManager return
        // null.
        if (m_PlayerAN == 0)
            return false;

        m_BelongingsManager = new BelongingsManager(GetBelongingsManagerAN(m_PlayerAN));
        m_CommandManager = new PMCommandManager(GetCommandManagerAN(m_PlayerAN));

        Log.i("Java", "PMPlayerAndroid.init done.");

        return true;
    }

    @Override
    public void finalize() throws Throwable
    {
        // Once per instance: releasePMPlayerAndroid and the garbage collector both run this.
        if (!m_Freed)
        {
            m_Freed = true;
            FreePMPlayerAN(m_PlayerAN);
        }
        super.finalize();
    }

    /**
     * Any Throwable thrown by finalize is ignored.
     */
    public void releasePMPlayerAndroid() {
        try {
            this.finalize();
        } catch (Throwable throwable) {

        }
    }

    public ArrayList<PMPlaybackController> GetPlaybackControllers()
    {

        // Builds new wrappers on each call, so GUI delegate handles held by earlier wrappers are
        // not carried over.
        ArrayList<PMPlaybackController> controllerList = new ArrayList<PMPlaybackController>();
        long [] pbcAN = getPlaybackControllers(m_PlayerAN);
        for (int i = 0; i < pbcAN.length; i++)
        {
            controllerList.add(new PMPlaybackController(pbcAN[i]));
        }
        return controllerList;
    }

}
