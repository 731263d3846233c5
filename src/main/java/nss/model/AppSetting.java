/*
 * Keeps the application's configuration in one mutable object, with one field and a getter and
 * setter per option, plus static routines that fill it and persist it. LoadSetting layers several
 * sources in turn: XML sections from ConfigXMLParser, package meta-data, optional
 * persist.garvodex.* system properties, and a SharedPreferences file. SaveSetting, SaveSettingX
 * and saveSettingByName write selected options back to that file, and SaveSetting can also mirror
 * some of them to the properties. A stored AutoSave flag decides whether the preference layer is
 * read and written in full. GetDefaultSetting hands out one shared instance, and the static
 * PREFERENCE_KEY and m_RemoteCursorMode are shared by every instance and are changed by loading.
 */
package nss.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;

import java.util.HashMap;

import nss.controller.SettingSnapShotController;
import nss.utils.DeviceNameUtil;
import nss.utils.SystemInspector;
import nss.utils.SystemProperties;

/**
 * The constructor runs Reset2Default, which overwrites several of the field initializers below. A
 * new instance therefore starts with MaxConcurrentPresenter 4 and FPSConstraint 30 rather than the
 * 10 and 35 written on those fields.
 */
public class AppSetting {
    public static String LanDomainUserName = "lan.user@mail.example";
    public static String LanDomainUserPassword = "<LAN_DOMAIN_PASSWORD>";
    /**
     * Fallback for the RecordLocation preference. When the stored AutoSave is true, LoadSetting
     * reads that key with this value as its default, so a preferences file without RecordLocation
     * ends up here even if CustomerPreSet named another location.
     */
    public static final String defaultRecordLocation = "content://com.android.externalstorage.documents/tree/primary%3AMovies";

    /**
     * Created lazily by GetDefaultSetting and set back to null by ReleaseDefaultSetting, so the
     * next GetDefaultSetting call constructs a fresh instance that has not been loaded.
     */
    static AppSetting g_DefaultSetting    = null;
    /**
     * Name of the SharedPreferences file that every load, save and getSharedPreference call opens.
     * It is static, and LoadSetting replaces it with the Product value of the Information section
     * when present. From then on, all instances, including ones created later, use the
     * product-named file.
     */
    static String     PREFERENCE_KEY      = "nScreenShare-Rx";
    private Context   m_AppContext        = null;
    /**
     * The parser from the most recent LoadSetting, returned unchanged by getConfigXMLParser; it is
     * null on an instance that was never loaded.
     */
    private ConfigXMLParser m_xmlParser   = null;
    /**
     * Values for m_airplayexclusivemode. On a full preferences load, exclusive mode (0) forces
     * AirplayVideoResolution to 1080, and any other mode forces it to 720.
     */
    public static final int AIRPLAY_EXECLUSIVE_MODE = 0;
    public static final int AIRPLAY_NORMAL_MODE     = 1;
    private boolean ForceMultiView          = false;
    private boolean AllowAirplay            = false;
    private boolean AllowAirplayPasscode    = false;
    private boolean AllowAirplayYoutube     = false;
    private boolean m_bEnableAirplay         = true;
    private boolean AllowChromecastReceiver = false;
    private boolean m_bEnableChromecastReceiver = true;

    /**
     * Holds the ExcludingIPS section map itself, exactly as the parser returned it; it stays null
     * until a load finds that section.
     */
    private HashMap<String, String> m_ExcludingIPs = null;
    private int     m_BottomHotZoneTime     = 0;
    private int     m_LeftHotZoneTime       = 0;
    private int     m_RightHotZoneTime      = 0;
    private int     m_SliderShowCount       = 0;
    private int     m_SliderShowTime        = 0;
    private boolean m_EnableSliderShow      = false;

    private boolean isHardwareDecode        = true;
    private int     m_AirplayHardwareDecoderNum =1;

    private boolean AllowRTSP               = false;
    private boolean RTSPResizeSupport       = true;
    private boolean m_PairingAuto           = false;
    private String  m_PairingRouterName     = null;
    private String  m_PairingRouterPwd      = null;

    private int     m_MaxSplitView          = 0;

    private int     m_AirplayVideoResolution    = 0;
    private int     m_HdmiTxFrameRate    = 0;
    private int     m_HardwareDecoder       = 0;
    private int     m_FirstLaunch           = 1;
    private int     m_ScreenWidth           = 0;
    private int     m_ScreenHeight          = 0;
    private float   m_ScreenDensity         = 0;
    private int     m_ScreenDensityDpi      = 0;
    private int     m_IsI3                  = 0;
    private int     m_isNarvi               = 0;
    private int m_actionshortcut_mode       = 0;
    private String  m_FirstedActivity       = null;
    int m_DirectRenderViewCount     = 0;
    private int m_PrecachedViewRenderNumber = 0;
    private int     m_InformViewJointRenderingFlow = 0;
    /**
     * Always the same Point object: sethdmiResolution copies coordinates into it, and
     * hdmiResolution hands out this reference. A caller that modifies the returned Point therefore
     * changes the stored resolution.
     */
    private Point   m_hdmiResolution        = new Point();
    private boolean m_PureSoftware          = false;
    private boolean m_i3v4Software          = false;
    private String m_DisplayVersionNumber   = "";
    /**
     * LoadSetting assigns only kNPM_WiFi (NetworkPairing PairingMode "1") or kNPM_UVC (any other
     * value, or an absent key). kNPM_HID can be reached only through a direct setPairingMode call.
     */
    public enum NetworkPairingMode
    {
        kNPM_UVC,
        kNPM_WiFi,
        kNPM_HID,
    }

    private boolean m_bUsePalette           = true;
    private boolean m_AnnotatorOver         = false;
    private boolean m_EnableTrial           = false;
    private boolean m_isUdpSupport          = false;
    private String  m_Company               = "";
    private String  m_Product               = "";
    boolean m_EnableProtectedView   = false;
    private boolean m_EnableSlideshowTheme  = false;
    private boolean m_EnableTheme           = false;
    private String m_ServerName             = "";

    private int m_attendeePreview = 3;
    private int m_codeSwitch = 2;
    private int m_standBySwitch = 1;
    private int m_howtoconnectHdmi = 1;
    private int m_howtoconnectApple = 1;
    private int m_howtoconnectAndroid = 1;
    private int m_howtoconnectWindows = 1;
    private int     m_logininforibbonmode   = 0;
    private int m_googlecastmode      = 0;
    /**
     * Backs getMiracastMode and setMiracastMode and the MiraCastMode/MiracastMode keys. It is a
     * separate field from mEnableMiracast, which backs EnableMiracast and its own keys, so the two
     * can hold different values.
     */
    private boolean m_isEnableMiracast      = false;
    private int m_airplayexclusivemode    = AIRPLAY_NORMAL_MODE;
    private int     m_test_iperf            = 0;
    private int     m_test_fps              = 0;
    private int     m_test_record_video     = 0;
    private int     m_test_log_level        = 2;
    private int     m_test_log_airplay      = 0;
    private boolean m_test_system_monitor   = false;
    private int     m_test_airplay_only     = 1;
    private boolean m_AllowBackchannelWhenMultiView = false;
    private int     m_netPrioritySwitch     = 1;
    /**
     * In practice this starts at 4, because the constructor's Reset2Default overwrites the
     * initializer. LoadSetting then sets it from CustomerPreSet, or to 1 when that key is absent,
     * before properties and preferences get a chance to replace it.
     */
    private int     MaxConcurrentPresenter  = 10;
    private boolean m_bAutoSave             = false;
    private String    m_loginCode           = "";
    private boolean OverwriteEnable         = true;
    private boolean m_SoftAP_isenable      = false;
    private String m_SoftAP_SSID           = "";
    private String m_SoftAP_PWD            = "";
    private boolean m_bUSBBackChannelEnable = false;
    private boolean m_bRemoteCursorEnable   = false;
    /**
     * Static, so one value serves every instance. LoadSetting assigns it from CustomerPreSet
     * RemoteCursorMode, or 1 when absent, and none of the save methods here writes it.
     */
    public static int m_RemoteCursorMode    = 1;
    private boolean m_bAutoAdj              = false;
    private boolean m_bAutoRatio            = true;
    private int m_AspectRation              = 0;
    private boolean m_bDisableAero          = false;
    private boolean m_bEnableHWEncoder      = false;
    private boolean m_bEnableUFHD          = false;
    private int     m_iHWEncIdx             = 0;
    /**
     * Reset2Default overwrites this initializer with 30. On a full preferences load, FPSConstraint
     * is then read with a default of 0, so a file lacking that key leaves 0 here.
     */
    private int     m_iFPSConstraint        = 35;
    private int     m_iEO_BitRate           = -1;
    private int     m_iEO_ProfileIdx        = 0;
    private boolean m_bDisableOverlayBlending = false;
    private boolean m_bAutoScaleDown        = false;

    private int     m_iProfileIdx           = 0;
    private int     m_iPresetIdx            = 0;
    private int     m_iTuneIdx              = 0;
    private int     m_iModeIdx              = 0;
    private int     m_iBitRate              =-1;
    private int     m_iQP                   =-1;
    private float   m_fIpratio              =-1;
    private float   m_fPbratio              =-1;
    private int     m_iVBVMaxRate           =-1;
    private int     m_iVBVBufferSize        =-1;
    private float   m_fCRF                  =-1;
    private int     m_iIntraRefresh         =-1;
    private int     m_iDeblocking           =-1;
    private int     m_iThreadNum            =-1;
    private int     m_iUseSlicedThreadIdx   =0;
    private String strAdmPwd                = "";
    private String m_AnnotatorName = "Default";
    private int m_HardwareVideoDecoderInputFrameThreshold = 5;
    private boolean m_EnableFloatingControlBar          = true;

    private int     m_RecordTargetSwitch                = 0;
    private String m_RecordLocation                     = null;
    private int     m_RecordResolutionSwitch            = 0;
    private int     m_RecordFrameRateSwitch             = 0;
    private int     m_RecordBitRateSwitch               = 0;
    private String  m_HostName                          = null;
    private boolean m_CropRegionByRender  = false;
    private int     m_RTMPPlatformSwitch                = 0;
    private int     m_RTMPPrivacySwitch                 = 0;
    private int     m_RTMPResolutionSwitch              = 0;
    private int     m_RTMPFrameRateSwitch               = 0;
    private int     m_RTMPBitRateSwitch                 = 1;
    private int     m_CustomRTMPResolutionSwitch        = 0;
    private int     m_CustomRTMPBitRateSwitch           = 1;
    private int     m_YouTubeRTMPResolutionSwitch       = 0;
    private int     m_YouTubeRTMPBitRateSwitch          = 1;
    private String  m_RTMPURL                           = "";
    private String  m_RTMPStreamKey                     = "";

    private int     m_ConnectingNameSwitch              = 1;
    private String  m_ConnectingName                    = "";

    private boolean m_CheckingFlipTx     = false;
    private int     m_HID_VID            = 0xeb1a;
    private int     m_HID_PID            = 0x1002;
    private int     m_SupportedAllOS     = 63;
    private String  m_SOC_SDK            = "generic";
    private boolean m_AllowTxPairing     = false;
    /**
     * Both LoadSetting and Reset2Default fall back to this same 180 when PairingConfig supplies no
     * PassCodeTime.
     */
    private int     m_PassCodeTime       = 180;
    private boolean m_AllowOSD           = false;
    private boolean m_SettingPasswordEnable    = false;
    private boolean m_SettingPasswordSwitch    = false;
    private String  m_SettingPassword    = null;
    private boolean m_HdmiPlugSwitchEnalbe  = false ;
    private boolean m_OSDEnable        = false ;
    private boolean m_HideStandbyOption   = false;
    private boolean m_HideStandby   = false;
    private int     m_License        = 0;
    private boolean m_isNativeLayerDecode = false;
    private boolean m_LaunchFirstActivityWhenStart = false;

    /**
     * Filled from the AdminPassword preference. LoadSetting and Reset2Default both fall back to
     * the same fixed default string when nothing is stored.
     */
    private String               mAdminPWD = "";
    /**
     * Backed by the EnableAirView preference and system property, and read through IsAllowAirView.
     * This is separate from m_bEnableAirView below, which only the AirView section's Enable key
     * sets.
     */
    private boolean m_isAllowAirView = true;
    private String m_AirVIewIPAddress = null;
    private boolean m_bEnableAirView = true;
    private boolean m_bShowAirViewAddress = true;
    private boolean m_bShowWebConfigAddress = true;
    private NetworkPairingMode m_NetworkPairingMode = NetworkPairingMode.kNPM_UVC;
    private int m_AirViewWidth;
    private int m_AirViewHeight;
    private int m_AirViewQuality;

    private int m_ActionShortCutX = 0;
    private int m_ActionShortCutY = 0;
    private String m_ActionShortCutHorizontal = null;
    private String m_ActionShortCutVertical = null;

    private boolean m_isHomeApp = false;
    private boolean m_AllowRunWithoutLicense = false;
    private String m_LicenseAccount = null;
    private String m_LicenseGroup = null;
    private String m_LicensePassword = null;

    private int m_DiscoveryQueryPort             = 0;
    private int m_DiscoveryAnsPort               = 0;
    private int m_ReceiptionPort                 = 0;
    private int m_VideoPort                      = 0;
    private int m_AudioPort                      = 0;
    private boolean m_isAllowConferenceControl     = false;
    private boolean m_isAllowAnnotatorControl     = false;

    private boolean m_isActionShortcutShow = false;


    /**
     * Obtained from SettingSnapShotController.getInstance() in the constructor. A full preferences
     * load builds it from this object, and isShowRestartUI then asks it whether a change needs a
     * restart.
     */
    private SettingSnapShotController mSnapShotController = null;

    private boolean mIsShowRestartActivity = false;

    private boolean mIsTxDevInfoVisible = true;
    private boolean mEnableCMS = false;
    private boolean mEnableTxReverseCtrl = false;
    private boolean mEnableRxMulticast = false;
    private boolean mEnableMulticast = false;
    private boolean mEnableModeratorMode = false;
    private boolean mEnableAndroidAudioApi = false;
    private boolean mEnableAudioSwMixer = false;
    private boolean mEnableCollabSpot = false;
    private boolean mEnableFitToScreen = false;
    private boolean mSupportAutostart = false;
    private boolean mEnableAutostart = false;
    private boolean mEnableChromecast = false;
    /**
     * Backs EnableMiracast. The CustomerPreSet key, the system property and the preference named
     * EnableMiracast all write here, not into m_isEnableMiracast.
     */
    private boolean mEnableMiracast = true;
    private boolean mEnableMiracast4K = false;
    private boolean mEnableMiracastUIBC = false;
    private boolean mEnableMiracastInfraMode = false;
    private boolean mEnableCustomSinkRender = false;
    private boolean mEnableDailyReboot = false;
    private int mDailyRebootHour = 0;
    private boolean mEnableAutoupdate = true;
    private boolean m_HDMIAutoDetect = true;
    private boolean m_EnableMTR = false;
    private boolean m_EnableIllumiNet = false;
    private boolean m_bHDMIIn_UseRkCamera2App = false;
    private boolean m_bHDMIIn_V4L2DirectCapture = false;

    private boolean m_bAndroidScreenSizeUserSetting = false;
    private boolean m_bCamera_UseCamera2Backend = false;
    private boolean m_bCamera_ShowPreviewOnWall = false;
    private boolean m_bUseMatrixRelayOnCollab = false;
    private boolean m_bKeepMediaProjectionAlive = false;

    /**
     * Gate set from CustomerPreSet Setting_UseSystemProp. When it is true, LoadSetting reads the
     * persist.garvodex.* properties and SaveSetting writes them.
     */
    private boolean m_bSetting_UseSystemProp = false;

    private boolean m_EnableGesture = false;
    private boolean m_MulticastAll = false;

    /**
     * Returns the shared instance, constructing it on the first call. The new object carries only
     * constructor defaults until LoadSetting runs on it, and the same object keeps being returned
     * until ReleaseDefaultSetting clears it.
     */
    public static AppSetting GetDefaultSetting()
    {
        if(g_DefaultSetting != null)
            return g_DefaultSetting;
        else
        {
            g_DefaultSetting = new AppSetting();

            return g_DefaultSetting;
        }
    }

    /**
     * Fills inputSetting in fixed layers, each later layer overriding the earlier ones. The order
     * is: the XML "functions" sections, then the application meta-data, then the
     * "persist.garvodex.*" system properties when Setting_UseSystemProp is on, then
     * SharedPreferences when the stored AutoSave flag is true. Always returns true. A non-numeric
     * value in any key parsed with Integer.valueOf throws NumberFormatException out of this
     * method; only DailyRebootHour is caught. The context stored here is what SaveSetting,
     * SaveSettingX, saveSettingByName, getSharedPreference and IPerfServerPath use, so this must
     * run before any of them.
     */
    public static boolean LoadSetting(AppSetting inputSetting, Context appcontext, ConfigXMLParser xmlParser) {
        // Both references are stored on the instance. The context serves every later preferences
        // and files-directory access, and the parser is what getConfigXMLParser returns.
        inputSetting.m_AppContext = appcontext;
        inputSetting.m_xmlParser = xmlParser;
        HashMap<String,String> value2 = null;
        // Several sections are dereferenced without a null check: Functions here, and later
        // Information, CustomerPreSet, PairingConfig, NetworkPairing, AirView, HotZoneTime and
        // SliderShow. GetSection must return a map for each, even an empty one; a missing key then
        // simply yields null from get.
        HashMap<String,String> value = xmlParser.GetSection("functions", "Functions");
        String tmpStr = null;
        // Keys follow three patterns. Some take a parsed value when present and a fixed default
        // when absent. Some take the value only when present and otherwise keep the current field.
        // Some apply "1".equals with no null check, so an absent key means false.
        tmpStr = value.get("ActionShortcutMode");
        if (tmpStr != null) {
            inputSetting.setActionShortcutMode(Integer.valueOf(tmpStr));
        }
        else
        {
            inputSetting.setActionShortcutMode(0);
        }

        tmpStr = value.get("I3allsync");
        if (tmpStr != null)
        {
            inputSetting.setIsI3(Integer.valueOf(tmpStr));
        }
        else
        {
            inputSetting.setIsI3(0);
        }

        tmpStr = value.get("NarviCast");
        if (tmpStr != null)
        {
            inputSetting.setIsNarvi(Integer.valueOf(tmpStr));
        }
        else
        {
            inputSetting.setIsNarvi(0);
        }

        tmpStr = value.get("MultiViewBorderTime");
        if (tmpStr != null) {
            inputSetting.setMultiViewBorderTime(Integer.valueOf(tmpStr));

        } else {
            inputSetting.setMultiViewBorderTime(3);
        }

        tmpStr = value.get("IsUdpSupport");
        // An absent key short-circuits to false without parsing. "0" gives false, and any other
        // integer, for example "2", gives true.
        inputSetting.setUdpSupport(tmpStr != null && Integer.valueOf(tmpStr) != 0);

        // This Functions License is only the first writer. A HideStandbyOption of "1" later forces
        // 0, and a License key in CustomerPreSet is read after that and overrides both.
        tmpStr = value.get("License");
        if (tmpStr != null) {
            inputSetting.setLicenseModel(Integer.valueOf(tmpStr));
        }

        // Boolean.valueOf is true only for the text "true" in any letter case. So "1" here sets
        // false, unlike the "1".equals keys around it; the same applies to AllowRunWithoutLicense
        // and AutoPairing.
        tmpStr = value.get("HomeApp");
        if(tmpStr != null) {
            inputSetting.setIsHomeApp(Boolean.valueOf(tmpStr));
        }

        tmpStr = value.get("AllowRunWithoutLicense");
        if(tmpStr != null) {
            inputSetting.setAllowRunWithoutLicense(Boolean.valueOf(tmpStr));
        }

        tmpStr = value.get("AllowConferenceControl");
        if(tmpStr != null) {
            // Only the exact string "1" enables this flag; "0", "true" or "yes" all disable it,
            // while an absent key enables it. AllowAnnotatorControl below follows the same rule.
            inputSetting.setIsAllowConferenceControl("1".equals(tmpStr)?true:false);
        }
        else {
            inputSetting.setIsAllowConferenceControl(true);
        }

        tmpStr = value.get("AllowAnnotatorControl");
        if(tmpStr != null) {
            inputSetting.setIsAllowAnnotatorControl("1".equals(tmpStr)?true:false);
        }
        else {
            inputSetting.setIsAllowAnnotatorControl(true);
        }

        // The Information section's Product renames the static PREFERENCE_KEY before this method
        // opens the preferences file, so the file read at the end is the product-named one.
        value2 = xmlParser.GetSection("functions", "Information");
        tmpStr = value2.get("Product");
        if (tmpStr != null) {
            PREFERENCE_KEY = tmpStr;
        }

        // EnableTrial and LaunchFirstActivityWhenStart default to true when the key is absent,
        // unlike most flags in this method, which default to false.
        tmpStr = value.get("EnableTrial");
        if (tmpStr!= null) {
            inputSetting.setEnableTrial("1".equals(tmpStr));
        } else {
            inputSetting.setEnableTrial(true);
        }

        tmpStr = value.get("LaunchFirstActivityWhenStart");
        if (tmpStr!= null) {
            inputSetting.setLaunchFirstActivityWhenStart("1".equals(tmpStr));
        } else {
            inputSetting.setLaunchFirstActivityWhenStart(true);
        }

        tmpStr = value.get("PureSoftware");
        if (tmpStr!= null) {
            inputSetting.setPureSoftware("1".equals(tmpStr));
        } else {
            inputSetting.setPureSoftware(false);
        }

        tmpStr = value.get("I3V4Software");
        if (tmpStr!= null) {
            inputSetting.seti3v4Software("1".equals(tmpStr));
        } else {
            inputSetting.seti3v4Software(false);
        }

        //for custmer preset
        inputSetting.setDisplayVersionNumber(getVersionName(inputSetting.m_AppContext));
        // From here on, value points at CustomerPreSet, so every value.get below reads that
        // section and Functions is no longer consulted. That includes the second License read. The
        // display version has just been taken from the package's versionName.
        value = xmlParser.GetSection("functions", "CustomerPreSet");

        // Defaults to 2 when absent, the same as the field initializer, so an absent LogLevel key
        // still overwrites any value set earlier on this instance.
        tmpStr = value.get("LogLevel");
        if (tmpStr != null) {
            inputSetting.setTestloglevel(Integer.valueOf(tmpStr));
        } else {
            inputSetting.setTestloglevel(2);
        }

        tmpStr = value.get("AirPlayLog");
        if (tmpStr != null) {
            inputSetting.setTestlogairplay(Integer.valueOf(tmpStr));
        } else {
            inputSetting.setTestlogairplay(1);
        }

        // CustomerPreSet sets the starting presenter limit, or 1 when absent. The system property
        // and a stored preference greater than zero can replace it later in this method.
        tmpStr = value.get("MaxConcurrentPresenter");
        if (tmpStr != null) {
            inputSetting.setMaxConcurrentPresenter(Integer.valueOf(tmpStr));
        } else {
            inputSetting.setMaxConcurrentPresenter(1);
        }

        tmpStr = value.get("ForceMultiView");
        if (tmpStr!= null) {
            inputSetting.setForceMultiView("1".equals(tmpStr));
        } else {
            inputSetting.setForceMultiView(false);
        }

        // Writes the static field directly, so loading any AppSetting changes the remote cursor
        // mode seen through every instance.
        tmpStr = value.get("RemoteCursorMode");
        if (tmpStr!= null) {
            m_RemoteCursorMode = Integer.valueOf(tmpStr);
        } else {
            m_RemoteCursorMode = 1;
        }

        tmpStr = value.get("USBBackChannelEnable");
        if (tmpStr!= null) {
            inputSetting.setUSBBackChannelEnable("1".equals(tmpStr));
        } else {
            inputSetting.setUSBBackChannelEnable(false);
        }

        tmpStr = value.get("RemoteCursorEnable");
        if (tmpStr!= null) {
            inputSetting.setRemoteCursorEnable("1".equals(tmpStr));
        } else {
            inputSetting.setRemoteCursorEnable(false);
        }

        // AutoSaveEnable only seeds the flag. On the first load, this XML value is what gets
        // stored. Once the preferences file holds an AutoSave entry, the stored value replaces
        // this one.
        tmpStr = value.get("AutoSaveEnable");
        if (tmpStr!= null) {
            inputSetting.setAutoSave("1".equals(tmpStr));
        } else {
            inputSetting.setAutoSave(false);
        }

        tmpStr = value.get("AutoAdjEnable");
        if (tmpStr!= null) {
            inputSetting.setAutoAdj("1".equals(tmpStr));
        } else {
            inputSetting.setAutoAdj(false);
        }

        tmpStr = value.get("AutoScaleDownEnable");
        if (tmpStr!= null) {
            inputSetting.setAutoScaleDown("1".equals(tmpStr));
        } else {
            inputSetting.setAutoScaleDown(false);
        }

        // Defaults to false when absent, although Reset2Default sets true, so a loaded instance
        // whose CustomerPreSet lacks the key ends up false unless a stored preference says
        // otherwise.
        tmpStr = value.get("OverwriteEnable");
        if (tmpStr != null) {
            inputSetting.setOverwriteEnable("1".equals(tmpStr));
        } else {
            inputSetting.setOverwriteEnable(false);
        }

        tmpStr = value.get("AllowBackchannelWhenMultiView");
        if (tmpStr != null) {
            inputSetting.setAllowBackchannelWhenMultiView("1".equals(tmpStr));
        } else {
            inputSetting.setAllowBackchannelWhenMultiView(false);
        }

        tmpStr = value.get("AllowAirplay");
        if (tmpStr != null) {
            inputSetting.setAllowAirplay("1".equals(tmpStr));
        } else {
            inputSetting.setAllowAirplay(false);
        }

        tmpStr = value.get("AllowAirplayPasscode");
        if (tmpStr != null) {
            inputSetting.setAllowAirplayPasscode("1".equals(tmpStr));
        } else {
            inputSetting.setAllowAirplayPasscode(false);
        }

        tmpStr = value.get("AllowAirplayYoutube");
        if (tmpStr != null) {
            inputSetting.setAllowAirplayYoutube("1".equals(tmpStr));
        } else {
            inputSetting.setAllowAirplayYoutube(false);
        }

        tmpStr = value.get("AllowChromecastReceiver");
        if (tmpStr != null) {
            inputSetting.setAllowChromecastReceiver("1".equals(tmpStr));
        } else {
            inputSetting.setAllowChromecastReceiver(false);
        }

        // EnableAirplay and EnableChromecastReceiver default to true when absent, while the
        // matching AllowAirplay and AllowChromecastReceiver flags above default to false.
        tmpStr = value.get("EnableAirplay");
        if (tmpStr != null) {
            inputSetting.setEnableAirplay("1".equals(tmpStr));
        } else {
            inputSetting.setEnableAirplay(true);
        }

        tmpStr = value.get("EnableChromecastReceiver");
        if (tmpStr != null) {
            inputSetting.setEnableChromecastReceiver("1".equals(tmpStr));
        } else {
            inputSetting.setEnableChromecastReceiver(true);
        }

        // The default of 63 matches the field initializer, so an absent key leaves the value as a
        // new instance had it.
        tmpStr = value.get("SupportedAllOS");
        if (tmpStr!= null) {
            inputSetting.setSupportedAllOS(Integer.valueOf(tmpStr));
        } else {
            inputSetting.setSupportedAllOS(63);
        }

        // No else branch, like the later keys written the same way: an absent FirstedActivity
        // leaves the field as it was, which is null on a fresh instance.
        tmpStr = value.get("FirstedActivity");
        if (tmpStr != null) {
            inputSetting.setFirstedActivity(tmpStr);
        }

        tmpStr = value.get("HardwareVideoDecoderInputFrameThreshold");
        if (tmpStr != null) {
            inputSetting.setHardwareVideoDecoderInputFrameThreshold(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("AllowRTSP");
        if (tmpStr != null) {
            inputSetting.setAllowRTSP("1".equals(tmpStr));
        } else {
            inputSetting.setAllowRTSP(false);
        }

        tmpStr = value.get("RTSPResizeSupport");
        if (tmpStr != null) {
            inputSetting.setRTSPResizeSupport("1".equals(tmpStr));
        } else {
            inputSetting.setRTSPResizeSupport(true);
        }

        tmpStr = value.get("CheckingFlipTx");
        if (tmpStr != null) {
            inputSetting.setCheckingFlipTx("1".equals(tmpStr));
        } else {
            inputSetting.setCheckingFlipTx(false);
        }

        tmpStr = value.get("ShowAirViewAddress");
        if (tmpStr != null) {
            inputSetting.setShowAirViewAddress("1".equals(tmpStr));
        } else {
            inputSetting.setShowAirViewAddress(false);
        }

        tmpStr = value.get("ShowWebConfigAddress");
        if (tmpStr != null) {
            inputSetting.setShowWebConfigAddress("1".equals(tmpStr));
        } else {
            inputSetting.setShowWebConfigAddress(false);
        }

        tmpStr = value.get("AllowTxPairing");
        if (tmpStr != null) {
            inputSetting.setAllowTxPairing("1".equals(tmpStr));
        } else {
            inputSetting.setAllowTxPairing(false);
        }

        tmpStr = value.get("AllowOSD");
        if (tmpStr != null) {
            inputSetting.setAllowOSD("1".equals(tmpStr));
        } else {
            inputSetting.setAllowOSD(false);
        }

        tmpStr = value.get("SettingPasswordEnable");
        if (tmpStr != null) {
            inputSetting.setSettingPasswordEnable("1".equals(tmpStr));
        } else {
            inputSetting.setSettingPasswordEnable(false);
        }

        tmpStr = value.get("HdmiPlugSwitchEnable");
        if (tmpStr != null) {
            inputSetting.setHdmiPlugSwitchEnable("1".equals(tmpStr));
        } else {
            inputSetting.setHdmiPlugSwitchEnable(false);
        }

        tmpStr = value.get("OSDEnable");
        if (tmpStr != null) {
            inputSetting.setOSDEnable("1".equals(tmpStr));
        } else {
            inputSetting.setOSDEnable(false);
        }

        tmpStr = value.get("EnableFloatingControlBar");
        if (tmpStr != null) {
            inputSetting.setEnableFloatingControlBar("1".equals(tmpStr));
        } else {
            inputSetting.setEnableFloatingControlBar(true);
        }

        // No else branch, so an absent ShowTxDevInfo leaves the field at its initializer value
        // true. Properties and preferences can still change it later.
        tmpStr = value.get("ShowTxDevInfo");
        if (tmpStr != null) {
            inputSetting.setTxDevInfoVisibility("1".equals(tmpStr));
        }

        // A "1" here also zeroes the license model. For example, Functions License=3 with
        // HideStandbyOption=1 gives 0 at this point. However, a CustomerPreSet License=2 read
        // further down then makes the final value 2.
        tmpStr = value.get("HideStandbyOption");
        if (tmpStr != null) {
            inputSetting.setHideStandbyOption("1".equals(tmpStr));
            if ("1".equals(tmpStr)) {
                inputSetting.setLicenseModel(0);
            }
        } else {
            inputSetting.setHideStandbyOption(false);
        }

        tmpStr = value.get("HideStandby");
        if (tmpStr != null) {
            inputSetting.setHideStandby("1".equals(tmpStr));
        } else {
            inputSetting.setHideStandby(false);
        }

        // Overrides only when present; otherwise the current code switch stays, which is 2 on a
        // freshly constructed instance because of Reset2Default.
        tmpStr = value.get("LoginSwitch");
        if (tmpStr != null) {
            inputSetting.setCodeSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("NetPrioritySwitch");
        if (tmpStr != null) {
            inputSetting.setNetPrioritySwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("AnnotatorName");
        if (tmpStr != null) {
            inputSetting.setAnnotatorName(tmpStr);
        } else {
            inputSetting.setAnnotatorName("Default");
        }

        tmpStr = value.get("EnableUFHD");
        if (tmpStr != null) {
            inputSetting.setEnableUFHD("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableProtectedView");
        if (tmpStr != null) {
            inputSetting.setEnableProtectedView("1".equals(tmpStr));
        }

        tmpStr = value.get("DirectRenderViewCount");
        if (tmpStr != null) {
            inputSetting.setDirectRenderViewCount(Integer.valueOf(tmpStr));
        }

        // Second License read, now from CustomerPreSet. When present, it overrides both the
        // Functions value and the 0 forced by HideStandbyOption.
        tmpStr = value.get("License");
        if (tmpStr != null) {
            inputSetting.setLicenseModel(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RecordTargetSwitch");
        if (tmpStr != null) {
            inputSetting.setRecordTargetSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RecordLocation");
        if (tmpStr != null) {
            inputSetting.setRecordLocation(tmpStr);
        }

        tmpStr = value.get("RecordResolutionSwitch");
        if (tmpStr != null) {
            inputSetting.setRecordResolutionSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RecordFrameRateSwitch");
        if (tmpStr != null) {
            inputSetting.setRecordFrameRateSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RecordBitRateSwitch");
        if (tmpStr != null) {
            inputSetting.setRecordBitRateSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RTMPPlatformSwitch");
        if (tmpStr != null) {
            inputSetting.setRTMPPlatformSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RTMPPrivacySwitch");
        if (tmpStr != null) {
            inputSetting.setRTMPPrivacySwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RTMPResolutionSwitch");
        if (tmpStr != null) {
            inputSetting.setRTMPResolutionSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RTMPFrameRateSwitch");
        if (tmpStr != null) {
            inputSetting.setRTMPFrameRateSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RTMPBitRateSwitch");
        if (tmpStr != null) {
            inputSetting.setRTMPBitRateSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("CustomRTMPResolutionSwitch");
        if (tmpStr != null) {
            inputSetting.setCustomRTMPResolutionSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("CustomRTMPBitRateSwitch");
        if (tmpStr != null) {
            inputSetting.setCustomRTMPBitRateSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("YouTubeRTMPResolutionSwitch");
        if (tmpStr != null) {
            inputSetting.setYouTubeRTMPResolutionSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("YouTubeRTMPBitRateSwitch");
        if (tmpStr != null) {
            inputSetting.setYouTubeRTMPBitRateSwitch(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("RTMPURL");
        if (tmpStr != null) {
            inputSetting.setRTMPURL(tmpStr);
        }

        tmpStr = value.get("RTMPStreamKey");
        if (tmpStr != null) {
            inputSetting.setRTMPStreamKey(tmpStr);
        }

        tmpStr = value.get("AirplayHardwareDecoderNum");
        if (tmpStr != null) {
            inputSetting.setAirplayHardwareDecoderNum(Integer.valueOf(tmpStr));
        }

        tmpStr = value.get("EnableCMS");
        if (tmpStr != null) {
            inputSetting.setEnableCMS("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableTxReverseCtrl");
        if (tmpStr != null) {
            inputSetting.setEnableTxReverseCtrl("1".equals(tmpStr));
        }

        tmpStr = value.get("RxMulticastSupport");
        if (tmpStr != null) {
            inputSetting.setRxMulticastSupport("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableModeratorMode");
        if (tmpStr != null) {
            inputSetting.setEnableModeratorMode("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableAndroidAudioApi");
        if (tmpStr != null) {
            inputSetting.setEnableAndroidAudioApi("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableAudioSwMixer");
        if (tmpStr != null) {
            inputSetting.setEnableAudioSwMixer("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableCollabSpot");
        if (tmpStr != null) {
            inputSetting.setEnableCollabSpot("1".equals(tmpStr));
        }

        // SupportAutostart later gates the stored EnableAutostart preference. When it is false,
        // the mere presence of that preference forces autostart off.
        tmpStr = value.get("SupportAutostart");
        if (tmpStr != null) {
            inputSetting.setSupportAutostart("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableAutostart");
        if (tmpStr != null) {
            inputSetting.setEnableAutostart("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableChromecast");
        if (tmpStr != null) {
            inputSetting.setEnableChromecast("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableMiracast");
        if (tmpStr != null) {
            inputSetting.setEnableMiracast("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableMiracast4K");
        if (tmpStr != null) {
            inputSetting.setEnableMiracast4K("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableMiracastUIBC");
        if (tmpStr != null) {
            inputSetting.setEnableMiracastUIBC("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableMiracastInfraMode");
        if (tmpStr != null) {
            inputSetting.setEnableMiracastInfraMode("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableCustomSinkRender");
        if (tmpStr != null) {
            inputSetting.setEnableCustomSinkRender("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableDailyReboot");
        if (tmpStr != null) {
            inputSetting.setEnableDailyReboot("1".equals(tmpStr));
        }

        // The only key that is trimmed and guarded here. " 7 " gives 7. "24" parses, but
        // setDailyRebootHour rejects it and keeps the previous hour. "seven" prints a stack trace
        // and also keeps the previous hour.
        tmpStr = value.get("DailyRebootHour");
        if (tmpStr != null) {
            try {
                inputSetting.setDailyRebootHour(Integer.parseInt(tmpStr.trim()));
            } catch (NumberFormatException exception) {

                exception.printStackTrace();
            }
        }

        tmpStr = value.get("HDMIAutoDetect");
        if (tmpStr != null) {
            inputSetting.setHDMIAutoDetect("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableMTR");
        if (tmpStr != null) {
            inputSetting.setEnableMTR("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableIllumiNet");
        if (tmpStr != null) {
            inputSetting.setEnableIllumiNet("1".equals(tmpStr));
        }

        tmpStr = value.get("HDMIIn_UseRkCamera2App");
        if (tmpStr != null) {
            inputSetting.setHDMIIn_UseRkCamera2App("1".equals(tmpStr));
        }
        // No null check: "1".equals(null) is false, so an absent key turns this flag off.
        // AndroidScreenSizeUserSetting and KeepMediaProjectionAlive below behave the same way.
        tmpStr = value.get("HDMIIn_V4L2DirectCapture");
        inputSetting.setHDMIIn_V4L2DirectCapture("1".equals(tmpStr));

        tmpStr = value.get("AndroidScreenSizeUserSetting");
        inputSetting.setAndroidScreenSizeUserSetting("1".equals(tmpStr));

        tmpStr = value.get("Camera_UseCamera2Backend");
        if (tmpStr != null) {
            inputSetting.setCamera_UseCamera2Backend("1".equals(tmpStr));
        }

        tmpStr = value.get("Camera_ShowPreviewOnWall");
        if (tmpStr != null) {
            inputSetting.setCamera_ShowPreviewOnWall("1".equals(tmpStr));
        }

        tmpStr = value.get("UseMatrixRelayOnCollab");
        if (tmpStr != null) {
            inputSetting.setUseMatrixRelayOnCollab("1".equals(tmpStr));
        } else {
            inputSetting.setUseMatrixRelayOnCollab(false);
        }

        tmpStr = value.get("KeepMediaProjectionAlive");
        inputSetting.setKeepMediaProjectionAlive("1".equals(tmpStr));

        tmpStr = value.get("UsePalette");
        if (tmpStr != null) {
            inputSetting.setUsePalette("1".equals(tmpStr));
        }

        // Read before the system-property block below, which is gated on this flag. Moving this
        // read after that block would make the block act on the previous value.
        tmpStr = value.get("Setting_UseSystemProp");
        if (tmpStr != null) {
            inputSetting.setSetting_UseSystemProp("1".equals(tmpStr));
        }

        tmpStr = value.get("EnableGesture");
        if (tmpStr != null) {
            inputSetting.setEnableGesture("1".equals(tmpStr));
        }

        // The license account, password and group are stored as the strings given, and only when
        // present; otherwise they keep their current values, null on a fresh instance.
        tmpStr = value.get("LicenseAccount");
        if (tmpStr != null) {
            inputSetting.setLicenseAccount(tmpStr);
        }

        tmpStr = value.get("LicensePassword");
        if (tmpStr != null) {
            inputSetting.setLicensePassword(tmpStr);
        }

        tmpStr = value.get("LicenseGroup");
        if (tmpStr != null) {
            inputSetting.setLicenseGroup(tmpStr);
        }

        value2 = xmlParser.GetSection("functions", "PairingConfig"); //for PassCodeTime

        // Pair Config
        tmpStr = value2.get("PassCodeTime");
        if (tmpStr != null) {
            inputSetting.setPassCodeTime(Integer.valueOf(tmpStr));
        } else {
            inputSetting.setPassCodeTime(180);
        }

        value2 = xmlParser.GetSection("functions", "NetworkPairing");
        // Only "1" selects kNPM_WiFi; "0", "2" or an absent key all give kNPM_UVC.
        tmpStr = value2.get("PairingMode");
        if (tmpStr != null) {
            if ("1".equals(tmpStr) == true) {
                inputSetting.setPairingMode(NetworkPairingMode.kNPM_WiFi);
            } else {
                inputSetting.setPairingMode(NetworkPairingMode.kNPM_UVC);
            }
        } else {
            inputSetting.setPairingMode(NetworkPairingMode.kNPM_UVC);
        }
        String name = value2.get("RouterName");
        String pwd = value2.get("RouterPwd");
        String m_AutoPairing= value2.get("AutoPairing");
        // The router name and password fall back to fixed strings when the NetworkPairing section
        // lacks them.
        if(name != null)
        {
            inputSetting.setPairingRouterName(name);
        }else {
            inputSetting.setPairingRouterName("CT1000TX");
        }
        if(pwd != null)
        {
            inputSetting.setPairingRouterPwd(pwd);
        }else {
            inputSetting.setPairingRouterPwd("1234567890");
        }
        if(m_AutoPairing!=null)
        {
            // Parsed with Boolean.valueOf, so "true" in any case enables auto pairing and "1" does
            // not.
            inputSetting.setPairingAuto(Boolean.valueOf(m_AutoPairing));
        }
        else
        {
            inputSetting.setPairingAuto(false);
        }



        // The Enable key here writes m_bEnableAirView, not the m_isAllowAirView flag that
        // preferences and properties control. Width, Height and Quality are applied only when
        // present, and the fields otherwise stay at 0.
        value2 = xmlParser.GetSection("functions", "AirView");

        tmpStr = value2.get("Enable");
        if (tmpStr != null) {
            inputSetting.setEnableAirView("1".equals(tmpStr));
        }

        tmpStr = value2.get("Width");
        if (tmpStr!= null) {
            inputSetting.setAirView_Width(Integer.valueOf(tmpStr));
        }

        tmpStr = value2.get("Height");
        if (tmpStr!= null) {
            inputSetting.setAirView_Height(Integer.valueOf(tmpStr));
        }

        tmpStr = value2.get("Quality");
        if (tmpStr!= null) {
            inputSetting.setAirView_Quality(Integer.valueOf(tmpStr));
        }




        // Each of the three hot-zone times falls back to 3 independently when its key is absent.
        value2 = xmlParser.GetSection("functions", "HotZoneTime");

        String m_LeftHotZoneTime = value2.get("Left");
        String m_RightHotZoneTime = value2.get("Right");
        String m_BottomHotZoneTime = value2.get("Bottom");

        if(m_LeftHotZoneTime != null)
        {
            inputSetting.setLeftHotZoneTime(Integer.valueOf(m_LeftHotZoneTime));

        }
        else
        {
            inputSetting.setLeftHotZoneTime(3);
        }

        if(m_RightHotZoneTime != null)
        {
            inputSetting.setRightHotZoneTime(Integer.valueOf(m_RightHotZoneTime));
        }
        else
        {
            inputSetting.setRightHotZoneTime(3);
        }

        if(m_BottomHotZoneTime != null)
        {
            inputSetting.setBottomHotZoneTime(Integer.valueOf(m_BottomHotZoneTime));
        }
        else
        {
            inputSetting.setBottomHotZoneTime(3);
        }


        // The slideshow falls back to a count of 1, a time of 3 and disabled, each independently
        // when its key is missing.
        value2 = xmlParser.GetSection("functions", "SliderShow");

        String m_SliderShowCount = value2.get("Count");
        String m_SliderShowTime = value2.get("Time");
        String m_EnableSliderShow = value2.get("Enable");

        if(m_SliderShowCount != null)
        {
            inputSetting.setSliderShowCount(Integer.valueOf(m_SliderShowCount));
        }
        else
        {
            inputSetting.setSliderShowCount(1);
        }

        if(m_SliderShowTime != null)
        {
            inputSetting.setSliderShowTime(Integer.valueOf(m_SliderShowTime));
        }
        else
        {
            inputSetting.setSliderShowTime(3);
        }

        if(m_EnableSliderShow != null)
        {
            inputSetting.setEnableSliderShow("1".equals(m_EnableSliderShow));
        }
        else
        {
            inputSetting.setEnableSliderShow(false);
        }

        //position
        value2 = xmlParser.GetSection("position", "ActionGroupInfo");

        // Unlike the sections above, this one is null-checked. When the position section is
        // missing, the shortcut coordinates and anchors keep their current values (0, 0, null,
        // null on a fresh instance) rather than the 0, 0, "Right", "Bottom" defaults applied
        // inside.
        if(value2!=null)
        {
            String m_ActionShortCutX = value2.get("X");
            String m_ActionShortCutY = value2.get("Y");
            String m_ActionHorizontal = value2.get("Horizontal");
            String m_ActionShortCutVertical = value2.get("Vertical");

            if (m_ActionShortCutX != null) {
                inputSetting.setActionShortCutX(Integer.valueOf(m_ActionShortCutX));
            } else {
                inputSetting.setActionShortCutX(0);
            }

            if (m_ActionShortCutY != null) {
                inputSetting.setActionShortCutY(Integer.valueOf(m_ActionShortCutY));
            } else {
                inputSetting.setActionShortCutY(0);
            }

            if (m_ActionHorizontal != null) {
                inputSetting.setActionShortCutHorizontal(m_ActionHorizontal);
            } else {
                inputSetting.setActionShortCutHorizontal("Right");
            }

            if (m_ActionShortCutVertical != null) {
                inputSetting.setActionShortCutVertical(m_ActionShortCutVertical);
            } else {
                inputSetting.setActionShortCutVertical("Bottom");
            }
        }

        //excluding
        value2 = xmlParser.GetSection("functions", "ExcludingIPS");
        // When the section is missing, the field keeps its previous map, or null on a fresh
        // instance.
        if(value2 !=null)
        {
            inputSetting.setExcludingIPs(value2);
        }

        //theme
        value2 = xmlParser.GetSection("functions", "Theme");
        // An empty Enable string is treated like an absent one and gives false, and a missing
        // section also gives false. SlideshowTheme below follows the same rule.
        if(value2 !=null)
        {
            String enabletheme = value2.get("Enable");
            if (enabletheme != null && !enabletheme.equals("")) {
                inputSetting.setEnableTheme("1".equals(enabletheme));
            } else {
                inputSetting.setEnableTheme(false);
            }
        }
        else
        {
            inputSetting.setEnableTheme(false);
        }

        value2 = xmlParser.GetSection("functions", "SlideshowTheme");
        if(value2 !=null)
        {
            String enabletheme = value2.get("Enable");
            if (enabletheme != null && !enabletheme.equals("")) {
                inputSetting.setEnableSlideshowTheme("1".equals(enabletheme));
            } else {
                inputSetting.setEnableSlideshowTheme(false);
            }
        }
        else
        {
            inputSetting.setEnableSlideshowTheme(false);
        }

        //AdvanceSetting
        if(SystemInspector.IsMStartChip848SOC()!=true) {
            // The AdvanceSetting848 variant is read when SystemInspector.IsMStartChip848SOC
            // reports true; both branches feed the same checks below.
            value2 = xmlParser.GetSection("functions", "AdvanceSetting");
        }
        else {
            value2 = xmlParser.GetSection("functions", "AdvanceSetting" +
                    "848");
        }
        // An empty map is handled like a missing section, so all five values take their defaults:
        // 4 split views, resolution 1080, frame rate 30, decoder 1 and first launch 1. Inside the
        // section, an empty string also means default.
        if(value2 !=null && value2.size() > 0)
        {
            String MaxSplitView = value2.get("MaxSplitView");
            if (MaxSplitView != null && !MaxSplitView.equals("")) {
                inputSetting.setMaxSplitView(Integer.valueOf(MaxSplitView));
            } else {
                inputSetting.setMaxSplitView(4);
            }
            String AirplayVideoResolution = value2.get("AirplayVideoResolution");
            if(AirplayVideoResolution!=null && !AirplayVideoResolution.equals(""))
            {
                inputSetting.setAirplayVideoResolution(Integer.valueOf(AirplayVideoResolution));
            } else {
                inputSetting.setAirplayVideoResolution(1080);
            }
            String HdmiTxFrameRate = value2.get("HdmiTxFrameRate");

            if(HdmiTxFrameRate!=null && !HdmiTxFrameRate.equals(""))
            {
                inputSetting.setHdmiTxFrameRate(Integer.valueOf(HdmiTxFrameRate));
            }
            else {
                inputSetting.setHdmiTxFrameRate(30);
            }
            String HardwareDecoder = value2.get("HardwareDecoder");
            if(HardwareDecoder!=null && !HardwareDecoder.equals(""))
            {
                inputSetting.setHardwareDecoder(Integer.valueOf(HardwareDecoder));
            } else {
                inputSetting.setHardwareDecoder(1);
            }
            String FirstLaunch = value2.get("FirstLaunch");
            if(FirstLaunch!=null && !FirstLaunch.equals(""))
            {
                inputSetting.setFirstLaunch(Integer.valueOf(FirstLaunch));
            } else {
                inputSetting.setFirstLaunch(1);
            }
        }
        else
        {
            inputSetting.setMaxSplitView(4);
            inputSetting.setAirplayVideoResolution(1080);
            inputSetting.setHdmiTxFrameRate(30);
            inputSetting.setHardwareDecoder(1);
            inputSetting.setFirstLaunch(1);
        }

        //i3V4Config
        value2 =xmlParser.GetSection("functions", "I3V4Config");
        // Without this section, the standby, ribbon and Google Cast modes are set to 0 and
        // Miracast mode to false. The AirPlay exclusive mode is not touched and keeps its prior
        // value.
        if(value2 !=null)
        {
            String  StandbyMode =  value2.get("StandbyMode");
            if(StandbyMode!=null && !StandbyMode.equals(""))
            {
                inputSetting.setStandbySwitch(Integer.valueOf(StandbyMode));
            }
            else
            {
                inputSetting.setStandbySwitch(0);
            }

            String  LoginInfoRibbonMode =  value2.get("LoginInfoRibbonMode");
            if(LoginInfoRibbonMode!=null && !LoginInfoRibbonMode.equals(""))
            {
                inputSetting.setLoginInfoRibbonMode(Integer.valueOf(LoginInfoRibbonMode));
            }
            else
            {
                inputSetting.setLoginInfoRibbonMode(0);
            }

            String  GoogleCastMode =  value2.get("GoogleCastMode");
            if(GoogleCastMode!=null && !GoogleCastMode.equals(""))
            {
                inputSetting.setGoogleCastMode(Integer.valueOf(GoogleCastMode));
            }
            else
            {
                inputSetting.setGoogleCastMode(0);
            }

            String  MiracastMode =  value2.get("MiraCastMode");
            if(MiracastMode!=null && !MiracastMode.equals(""))
            {
                // Any nonzero integer enables Miracast mode; for example, "2" gives true and "0"
                // gives false.
                inputSetting.setMiracastMode(Integer.valueOf(MiracastMode) != 0);
            }
            else
            {
                inputSetting.setMiracastMode(false);
            }

            String  AirplayexclusiveMode =  value2.get("AirPlayExclusiveMode");
            if(AirplayexclusiveMode!=null && !AirplayexclusiveMode.equals(""))
            {
                inputSetting.setAirplayexclusiveModeMode(Integer.valueOf(AirplayexclusiveMode));
            }
            else
            {
                inputSetting.setAirplayexclusiveModeMode(AIRPLAY_NORMAL_MODE);
            }
        }
        else
        {
            inputSetting.setStandbySwitch(0);
            inputSetting.setLoginInfoRibbonMode(0);
            inputSetting.setGoogleCastMode(0);
            inputSetting.setMiracastMode(false);
        }


        try {
            // metaData is null when the manifest declares none. The resulting NullPointerException
            // is caught, and both values keep their previous state. When metaData exists but lacks
            // SOC_SDK, getString returns null, and that null replaces the "generic" default.
            Bundle bundle = appcontext.getPackageManager().getApplicationInfo(appcontext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            inputSetting.setSOC_SDK(bundle.getString("SOC_SDK"));
            inputSetting.setNativeLayerDecode(bundle.getBoolean("NativeDecode", false));
        } catch (PackageManager.NameNotFoundException|NullPointerException e) {
        }

        // read single boolean setting
        if (inputSetting.Setting_UseSystemProp()) {
            // Each property is applied only when non-empty, so an unset property keeps the XML
            // value. Booleans are parsed with Boolean.valueOf, which matches the "true"/"false"
            // text SaveSetting writes; a property set to "1" would read as false.
            String loginSwitch = SystemProperties.get("persist.garvodex.LoginSwitch", "");
            if (!loginSwitch.isEmpty()) {
                inputSetting.setCodeSwitch(Integer.valueOf(loginSwitch));
            }

            String loginCode = SystemProperties.get("persist.garvodex.LoginCode", "");
            if (!loginCode.isEmpty()) {
                inputSetting.setLoginCode(loginCode);
            }

            String maxConcurrentPresenter = SystemProperties.get("persist.garvodex.MaxConcurrentPresenter", "");
            if (!maxConcurrentPresenter.isEmpty()) {
                inputSetting.setMaxConcurrentPresenter(Integer.valueOf(maxConcurrentPresenter));
            }

            String enableAirView = SystemProperties.get("persist.garvodex.EnableAirView", "");
            if (!enableAirView.isEmpty()) {
                // The EnableAirView property lands in m_isAllowAirView, the same field the
                // EnableAirView preference uses, not in the AirView section's flag.
                inputSetting.setIsAllowAirView(Boolean.valueOf(enableAirView));
            }

            String enableFitToScreen = SystemProperties.get("persist.garvodex.EnableFitToScreen", "");
            if (!enableFitToScreen.isEmpty()) {
                inputSetting.setEnableFitToScreen(Boolean.valueOf(enableFitToScreen));
            }

            String enableAutostart = SystemProperties.get("persist.garvodex.EnableAutostart", "");
            if (!enableAutostart.isEmpty()) {
                inputSetting.setEnableAutostart(Boolean.valueOf(enableAutostart));
            }

            String enableChromecast = SystemProperties.get("persist.garvodex.EnableChromecast", "");
            if (!enableChromecast.isEmpty()) {
                inputSetting.setEnableChromecast(Boolean.valueOf(enableChromecast));
            }

            String enableMiracast = SystemProperties.get("persist.garvodex.EnableMiracast", "");
            if (!enableMiracast.isEmpty()) {
                inputSetting.setEnableMiracast(Boolean.valueOf(enableMiracast));
            }

            String hdmiAutoDetect = SystemProperties.get("persist.garvodex.HDMIAutoDetect", "");
            if (!hdmiAutoDetect.isEmpty()) {
                inputSetting.setHDMIAutoDetect(Boolean.valueOf(hdmiAutoDetect));
            }

            String enableMTR = SystemProperties.get("persist.garvodex.EnableMTR", "");
            if (!enableMTR.isEmpty()) {
                inputSetting.setEnableMTR(Boolean.valueOf(enableMTR));
            }

            String showTxDevInfo = SystemProperties.get("persist.garvodex.ShowTxDevInfo", "");
            if (!showTxDevInfo.isEmpty()) {
                inputSetting.setTxDevInfoVisibility(Boolean.valueOf(showTxDevInfo));
            }

            String enableFloatingControlBar = SystemProperties.get("persist.garvodex.EnableFloatingControlBar", "");
            if (!enableFloatingControlBar.isEmpty()) {
                inputSetting.setEnableFloatingControlBar(Boolean.valueOf(enableFloatingControlBar));
            }

            String enableCollabSpot = SystemProperties.get("persist.garvodex.EnableCollabSpot", "");
            if (!enableCollabSpot.isEmpty()) {
                inputSetting.setEnableCollabSpot(Boolean.valueOf(enableCollabSpot));
            }

            String osdEnable = SystemProperties.get("persist.garvodex.OSDEnable", "");
            if (!osdEnable.isEmpty()) {
                inputSetting.setOSDEnable(Boolean.valueOf(osdEnable));
            }

            String enableGesture = SystemProperties.get("persist.garvodex.EnableGesture", "");
            if (!enableGesture.isEmpty()) {
                inputSetting.setEnableGesture(Boolean.valueOf(enableGesture));
            }

            String multicast = SystemProperties.get("persist.garvodex.Multicast", "");
            if (!multicast.isEmpty()) {
                inputSetting.setMulticast(Boolean.valueOf(multicast));
            }

            String multicastAll = SystemProperties.get("persist.garvodex.MulticastAll", "");
            if (!multicastAll.isEmpty()) {
                inputSetting.setMulticastAll(Boolean.valueOf(multicastAll));
            }
        }

        // Opened under the possibly renamed PREFERENCE_KEY. The XML, meta-data and property layers
        // above have already been applied, whatever this file holds.
        SharedPreferences pref = appcontext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor pedit = pref.edit();

        // First run, when no AutoSave entry is stored yet. The XML-derived flag is stored and
        // committed synchronously, and the rest of the preference layer, including the snapshot
        // build, is skipped for this call.
        if (!pref.contains("AutoSave"))
        {
            pedit.putBoolean("AutoSave", inputSetting.m_bAutoSave);
            pedit.commit();
        }
        else {
            // The stored flag wins over the XML AutoSaveEnable. When it is false, the method
            // returns here: no other stored key is read and the snapshot controller is not built.
            // Keys left over from an earlier period with AutoSave on go unused.
            inputSetting.setAutoSave(pref.getBoolean("AutoSave", false));
            if(inputSetting.AutoSave() == false)
                return true;

            // These reads have no contains check, so a missing key yields the getter default (0 or
            // false) instead of keeping the field. For example, a file holding only AutoSave=true
            // sets AutoRatio to false and FPSConstraint to 0, though Reset2Default had set true
            // and 30.
            inputSetting.setAspectRatio(pref.getInt("AspectRatio", 0));
            inputSetting.setAutoRatio(pref.getBoolean("AutoRatio", false));
            inputSetting.setAutoAdj(pref.getBoolean("AutoAdj", false));
            inputSetting.setEnableHWEncoder(pref.getBoolean("EnableHWEncoder", false));
            inputSetting.setHWEncIdx(pref.getInt("HWEncIdx", 0));
            inputSetting.seFPSConstraint(pref.getInt("FPSConstraint", 0));
            inputSetting.setIEOBitRate(pref.getInt("EO_BitRate", 0));
            inputSetting.setIEOProfileIdx(pref.getInt("EO_BitRate", 0));
            inputSetting.setDisableOverlayBlending(pref.getBoolean("DisableOverlayBlending", false));
            // The stored USBBackChannel and RemoteCursor values override the CustomerPreSet flags
            // only when their keys exist.
            if (pref.contains("USBBackChannel"))
                inputSetting.setUSBBackChannelEnable(pref.getBoolean("USBBackChannel", false));
            if (pref.contains("RemoteCursor"))
                inputSetting.setRemoteCursorEnable(pref.getBoolean("RemoteCursor", false));

            pref.contains("LoginCode");
            if(pref.contains("SettingPassword"))
                inputSetting.setSettingPassword(pref.getString("SettingPassword", ""));
            if(pref.contains("SettingPasswordSwitch"))
                inputSetting.setSettingPasswordSwitch(pref.getBoolean("SettingPasswordSwitch", false));

            if(pref.contains("ConnectingName"))
                inputSetting.setConnectingName(pref.getString("ConnectingName",""));

            // LoginCode is restored only when ConnectingNameSwitch is stored, with the current
            // login code as the default. SaveSetting writes both keys together, so a file it wrote
            // has both or neither.
            boolean isConnectingNameSwitch = pref.contains("ConnectingNameSwitch");
            if (isConnectingNameSwitch)
                inputSetting.setConnectingNameSwitch(pref.getInt("ConnectingNameSwitch", 1));
            if (isConnectingNameSwitch)
                inputSetting.setLoginCode(pref.getString("LoginCode",inputSetting.m_loginCode));
            if (pref.contains("LoginSwitch"))
            {
                // getInt throws ClassCastException when the stored LoginSwitch holds a type other
                // than int.
                try {
                    inputSetting.setCodeSwitch(pref.getInt("LoginSwitch", 0));
                }catch (Exception E)
                {
                    int temp = pref.getInt("LoginSwitch", 0);
                    if(temp == 0)
                    {
                        inputSetting.setCodeSwitch(0);
                    }
                    else if(temp == 1)
                    {
                        inputSetting.setCodeSwitch(1);
                    }
                    else if(temp ==2)
                    {
                        inputSetting.setCodeSwitch(2);
                    }
                }
            }


            if(pref.contains("OSDEnable"))
                inputSetting.setOSDEnable(pref.getBoolean("OSDEnable", false));

            if(pref.contains("EnableFloatingControlBar"))
                inputSetting.setEnableFloatingControlBar(pref.getBoolean("EnableFloatingControlBar", false));

            if(pref.contains("HideStandby"))
                inputSetting.setHideStandby(pref.getBoolean("HideStandby", false));

            // A stored value of zero or less is ignored in favour of the value already loaded. For
            // example, CustomerPreSet gives 1 and the stored value is 0, so 1 stays; a stored 6
            // replaces it with 6.
            if(pref.contains("MaxConcurrentPresenter"))
            {
                int temp = pref.getInt("MaxConcurrentPresenter", -1);
                if(temp <=0 )
                {
                    temp = inputSetting.MaxConcurrentPresenter();
                }
                inputSetting.setMaxConcurrentPresenter(temp);
            }
            else
            {
                inputSetting.setMaxConcurrentPresenter(inputSetting.MaxConcurrentPresenter());
            }

            // Applied only when present, and the resolution read here is replaced a few steps
            // later by the exclusive-mode rule.
            if(pref.contains("AirplayVideoResolution"))
                inputSetting.setAirplayVideoResolution(pref.getInt("AirplayVideoResolution",1080));

            if(pref.contains("HdmiTxFrameRate"))
                inputSetting.setHdmiTxFrameRate(pref.getInt("HdmiTxFrameRate", 30));

            if(pref.contains("FirstLaunch"))
                inputSetting.setFirstLaunch(pref.getInt("FirstLaunch",1));

            //v4 i3

            if(pref.contains("StandbyMode"))
                inputSetting.setStandbySwitch(pref.getInt("StandbyMode", 0));

            if(pref.contains("LoginInfoRibbonMode"))
                inputSetting.setLoginInfoRibbonMode(pref.getInt("LoginInfoRibbonMode", 2));

            if(pref.contains("GoogleCastMode"))
                inputSetting.setGoogleCastMode(pref.getInt("GoogleCastMode", 0));

            if(pref.contains("MiracastMode"))
                inputSetting.setMiracastMode(pref.getBoolean("MiracastMode", false));

            if(pref.contains("AirPlayExclusiveMode"))
                inputSetting.setAirplayexclusiveModeMode(pref.getInt("AirPlayExclusiveMode",AIRPLAY_NORMAL_MODE));

            // Runs after both the AdvanceSetting value and the stored AirplayVideoResolution, and
            // replaces them. AIRPLAY_EXECLUSIVE_MODE (0) gives 1080, and any other mode, such as
            // AIRPLAY_NORMAL_MODE (1), gives 720.
            if(inputSetting.AirplayexclusiveMode() == AIRPLAY_EXECLUSIVE_MODE)
                inputSetting.setAirplayVideoResolution(1080);
            else
                inputSetting.setAirplayVideoResolution(720);

            if(pref.contains("HowToConnectHdmi"))
                inputSetting.setHowToConnectHdmi(pref.getInt("HowToConnectHdmi", 1));

            if(pref.contains("HowToConnectApple"))
                inputSetting.setHowToConnectApple(pref.getInt("HowToConnectApple", 1));

            if(pref.contains("HowToConnectAndroid"))
                inputSetting.set_howtoconnectAndroid(pref.getInt("HowToConnectAndroid", 1));

            if(pref.contains("HowToConnectWindows"))
                inputSetting.set_howtoconnectWindows(pref.getInt("HowToConnectWindows", 1));

            // for test
            if(pref.contains("TestIperf"))
                inputSetting.setTestiperf(pref.getInt("TestIperf", 0));

            if(pref.contains("TestFps"))
                inputSetting.setTestfps(pref.getInt("TestFps", 0));

            if(pref.contains("TestRecordVideo"))
                inputSetting.setTestrecordvideo(pref.getInt("TestRecordVideo", 0));

            if(pref.contains("TestLogLevel"))
                inputSetting.setTestloglevel(pref.getInt("TestLogLevel", 0));

            if(pref.contains("TestLogAirPlay"))
                inputSetting.setTestlogairplay(pref.getInt("TestLogAirPlay", 1));

            if(pref.contains("TestAirPlayOnly"))
                inputSetting.setTestairplayonly(pref.getInt("TestAirPlayOnly", 0));

            if(pref.contains("TestSystemMonitor"))
                inputSetting.enableSystemMonitor(pref.getBoolean("TestSystemMonitor", false));

            if(pref.contains("AirplayHardwareDecoderNum"))
                inputSetting.setAirplayHardwareDecoderNum(pref.getInt("AirplayHardwareDecoderNum", 1));

            if(pref.contains("NetPrioritySwitch")) {
                try {
                    inputSetting.setNetPrioritySwitch(pref.getInt("NetPrioritySwitch", 1));
                } catch (Exception E) {
                    int temp = pref.getInt("NetPrioritySwitch", 1);
                    if (temp == 0) {
                        inputSetting.setNetPrioritySwitch(0);
                    } else if (temp == 1) {
                        inputSetting.setNetPrioritySwitch(1);
                    }
                }
            }

            if(pref.contains("AttendeePreview"))
                inputSetting.setAttendeePreview(pref.getInt("AttendeePreview", 3));
            if(pref.contains("OverwriteEnable"))
                inputSetting.setOverwriteEnable(pref.getBoolean("OverwriteEnable", false));
            // The SoftAP values are read without contains checks: a missing key sets the flag to
            // false and the SSID and password to empty strings.
            inputSetting.setSoftAPIsEnable(pref.getBoolean("SoftisEnable", false));
            inputSetting.setSoftAPSSID(pref.getString("SoftAPSSID", ""));
            inputSetting.setSoftAPPWD(pref.getString("SoftAPPWD", ""));

            // Also read without a contains check: with no stored AdminPassword, the password
            // returns to the same fixed default Reset2Default uses.
            inputSetting.setAdminPWD(pref.getString("AdminPassword", "adminpwd"));
            if(pref.contains("EnableAirView"))
                inputSetting.setIsAllowAirView(pref.getBoolean("EnableAirView", true));

            if(pref.contains("EnableAirplay"))
                inputSetting.setEnableAirplay(pref.getBoolean("EnableAirplay", true));

            if(pref.contains("EnableChromecastReceiver"))
                inputSetting.setEnableChromecastReceiver(pref.getBoolean("EnableChromecastReceiver", true));

            // An empty stored host name is skipped, so the name derived by Reset2Default from the
            // device-name property stays in place.
            if(pref.contains("HostName"))
            {
                String tempHostName = pref.getString("HostName","");
                if(tempHostName.equals("")==false)
                {
                    inputSetting.setHostName(tempHostName);
                }
            }

            if(pref.contains("RecordTargetSwitch"))
                inputSetting.setRecordTargetSwitch(pref.getInt("RecordTargetSwitch", 0));

            // Read without a contains check and with defaultRecordLocation as the fallback. It
            // therefore replaces any RecordLocation from CustomerPreSet even when no location was
            // ever stored.
            inputSetting.setRecordLocation(pref.getString("RecordLocation", defaultRecordLocation));

            if(pref.contains("RecordResolutionSwitch"))
                inputSetting.setRecordResolutionSwitch(pref.getInt("RecordResolutionSwitch", 0));

            if(pref.contains("RecordFrameRateSwitch"))
                inputSetting.setRecordFrameRateSwitch(pref.getInt("RecordFrameRateSwitch", 0));

            if(pref.contains("RecordBitRateSwitch"))
                inputSetting.setRecordBitRateSwitch(pref.getInt("RecordBitRateSwitch", 0));

            if(pref.contains("RTMPPlatformSwitch"))
                inputSetting.setRTMPPlatformSwitch(pref.getInt("RTMPPlatformSwitch", 0));

            if(pref.contains("RTMPPrivacySwitch"))
                inputSetting.setRTMPPrivacySwitch(pref.getInt("RTMPPrivacySwitch", 0));

            if(pref.contains("RTMPResolutionSwitch"))
                inputSetting.setRTMPResolutionSwitch(pref.getInt("RTMPResolutionSwitch", 0));

            if(pref.contains("RTMPFrameRateSwitch"))
                inputSetting.setRTMPFrameRateSwitch(pref.getInt("RTMPFrameRateSwitch", 0));

            if(pref.contains("RTMPBitRateSwitch"))
                inputSetting.setRTMPBitRateSwitch(pref.getInt("RTMPBitRateSwitch", 0));

            if(pref.contains("CustomRTMPResolutionSwitch"))
                inputSetting.setCustomRTMPResolutionSwitch(pref.getInt("CustomRTMPResolutionSwitch", 0));

            if(pref.contains("CustomRTMPBitRateSwitch"))
                inputSetting.setCustomRTMPBitRateSwitch(pref.getInt("CustomRTMPBitRateSwitch", 0));

            if(pref.contains("YouTubeRTMPResolutionSwitch"))
                inputSetting.setYouTubeRTMPResolutionSwitch(pref.getInt("YouTubeRTMPResolutionSwitch", 0));

            if(pref.contains("YouTubeRTMPBitRateSwitch"))
                inputSetting.setYouTubeRTMPBitRateSwitch(pref.getInt("YouTubeRTMPBitRateSwitch", 0));

            if(pref.contains("RTMPURL"))
                inputSetting.setRTMPURL(pref.getString("RTMPURL", ""));

            if(pref.contains("RTMPStreamKey"))
                inputSetting.setRTMPStreamKey(pref.getString("RTMPStreamKey", ""));

            // SaveSetting stores this as the text "1" or "0". The contains("1") test treats any
            // string holding a 1 as visible, and a file without the key shows the shortcut.
            if(pref.contains("IsControlSpotVisible"))
            {
                String visibility = pref.getString("IsControlSpotVisible","");
                if(visibility.contains("1"))
                    inputSetting.setIsActionShortcutShow(true);
                else
                    inputSetting.setIsActionShortcutShow(false);
            }
            else
            {
                inputSetting.setIsActionShortcutShow(true);
            }

            if(pref.contains("ShowTxDevInfo"))
                inputSetting.setTxDevInfoVisibility(pref.getBoolean("ShowTxDevInfo", true));

            if(pref.contains("EnableFitToScreen"))
                inputSetting.setEnableFitToScreen(pref.getBoolean("EnableFitToScreen", false));

            if(pref.contains("EnableCollabSpot"))
                inputSetting.setEnableCollabSpot(pref.getBoolean("EnableCollabSpot", false));

            // The stored choice counts only when SupportAutostart came from CustomerPreSet as
            // true. Otherwise, the presence of the key forces autostart off, even if the system
            // property had switched it on.
            if(pref.contains("EnableAutostart")) {
                if (inputSetting.SupportAutostart()) {
                    inputSetting.setEnableAutostart(pref.getBoolean("EnableAutostart", false));
                } else {
                    inputSetting.setEnableAutostart(false);
                }
            }

            if(pref.contains("EnableChromecast"))
                inputSetting.setEnableChromecast(pref.getBoolean("EnableChromecast", false));

            if(pref.contains("EnableMiracast"))
                inputSetting.setEnableMiracast(pref.getBoolean("EnableMiracast", true));

            if(pref.contains("EnableMiracastInfraMode"))
                inputSetting.setEnableMiracastInfraMode(pref.getBoolean("EnableMiracastInfraMode", false));

            if(pref.contains("EnableDailyReboot"))
                inputSetting.setEnableDailyReboot(pref.getBoolean("EnableDailyReboot", false));

            if(pref.contains("DailyRebootHour"))
                inputSetting.setDailyRebootHour(pref.getInt("DailyRebootHour", 0));

            if(pref.contains("EnableAutoupdate"))
                inputSetting.setEnableAutoupdate(pref.getBoolean("EnableAutoupdate", true));

            if(pref.contains("HDMIAutoDetect"))
                inputSetting.setHDMIAutoDetect(pref.getBoolean("HDMIAutoDetect", true));

            if(pref.contains("EnableMTR"))
                inputSetting.setEnableMTR(pref.getBoolean("EnableMTR", false));
            if(pref.contains("EnableIllumiNet"))
                inputSetting.setEnableIllumiNet(pref.getBoolean("EnableIllumiNet", false));
            if(pref.contains("EnableGesture"))
                inputSetting.setEnableGesture(pref.getBoolean("EnableGesture", true));
            if(pref.contains("Multicast"))
                inputSetting.setMulticast(pref.getBoolean("Multicast", false));
            if(pref.contains("MulticastAll"))
                inputSetting.setMulticastAll(pref.getBoolean("MulticastAll", false));

            // Reached only on a full preferences load with the stored AutoSave true. The built
            // snapshot is what isShowRestartUI later compares against.
            inputSetting.mSnapShotController.initialInfo(inputSetting).build();
        }

        return true;
    }

    /**
     * Drops the shared reference so the next GetDefaultSetting creates a new instance, while
     * holders of the old object keep using it. The static PREFERENCE_KEY and m_RemoteCursorMode
     * are not reset.
     */
    public static void ReleaseDefaultSetting()
    {
        if(g_DefaultSetting != null) {
            g_DefaultSetting = null;
        }
    }

    /**
     * Returns the user-editable options to fixed values and writes nothing to preferences. The
     * constructor runs this, so these values, not the field initializers, are where a new instance
     * starts. Options not listed here, such as the XML feature flags, are left unchanged.
     */
    public static void Reset2Default(AppSetting inputSetting) {
        inputSetting.setAutoRatio(true);
        inputSetting.setAspectRatio(0);
        // Here the value is 4, which differs from both the field initializer of 10 and
        // LoadSetting's CustomerPreSet fallback of 1.
        inputSetting.setMaxConcurrentPresenter(4);
        inputSetting.setForceMultiView(false);
        inputSetting.setAutoSave(false);
        inputSetting.setAutoAdj(false);
        inputSetting.setHWEncIdx(0);
        inputSetting.setEnableHWEncoder(false);
        inputSetting.seFPSConstraint(30);
        inputSetting.setIEOProfileIdx(0);
        inputSetting.setIEOBitRate(-1);
        inputSetting.setDisableOverlayBlending(false);
        inputSetting.setUSBBackChannelEnable(false);
        inputSetting.setRemoteCursorEnable(false);
        inputSetting.setAutoScaleDown(false);
        inputSetting.setLoginCode("");
        inputSetting.setCodeSwitch(2);
        inputSetting.setNetPrioritySwitch(1);
        inputSetting.setOverwriteEnable(true);
        inputSetting.setAttendeePreview(3);
        inputSetting.setSettingPassword("");
        inputSetting.setSettingPasswordSwitch(false);
        inputSetting.setHdmiPlugSwitchEnable(false);
        inputSetting.setConnectingName("");
        inputSetting.setConnectingNameSwitch(1);
        inputSetting.setAllowBackchannelWhenMultiView(false);
        inputSetting.setPairingMode(NetworkPairingMode.kNPM_UVC);
        inputSetting.setCheckingFlipTx(false);
        inputSetting.setAllowTxPairing(false);
        inputSetting.setPassCodeTime(180); //for PassCodeTime
        inputSetting.setAdminPWD("adminpwd");
        inputSetting.setIsActionShortcutShow(true);

        // The device-name property seeds the host name, with a trailing space appended before
        // DeviceNameUtil.buildDeviceName receives it. When the property is empty, the host name
        // keeps its current value, which is null on a new instance.
        String tempDevice = SystemProperties.get("ro.product.rxdevicename","");
        if(tempDevice.isEmpty()==false) {
            inputSetting.setHostName(DeviceNameUtil.buildDeviceName(tempDevice + " "));
        }
    }

    /**
     * Writes to the file named by the current PREFERENCE_KEY and commits synchronously. Always
     * returns true, and the commit result is not checked. With AutoSave on, it writes the user
     * settings. When Setting_UseSystemProp is also on, it mirrors a subset of them to
     * persist.garvodex.* properties.
     */
    public static boolean SaveSetting(AppSetting inputSetting)
    {
        // Save settings data to SharedPreference via key=AppName
        SharedPreferences pref = inputSetting.m_AppContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        // All edits are buffered in this editor and take effect together at the single commit at
        // the end, including the AutoSave entry.
        SharedPreferences.Editor editor = pref.edit();

        if (inputSetting.AutoSave())
        {

             editor.putString("LoginCode",inputSetting.LoginCode());

            editor.putString("SettingPassword", inputSetting.SettingPassword());
            editor.putBoolean("SettingPasswordSwitch",inputSetting.SettingPasswordSwitch());

            editor.putString("ConnectingName",inputSetting.ConnectingName());
            editor.putInt("ConnectingNameSwitch",inputSetting.ConnectingNameSwitch());

            editor.putInt("LoginSwitch",inputSetting.CodeSwitch());

            // Written as the text "1" or "0" rather than as a boolean, matching the contains("1")
            // test LoadSetting applies to this key.
            editor.putString("IsControlSpotVisible",inputSetting.getIsActionShortcutShow()?"1":"0");

            editor.putInt("NetPrioritySwitch", inputSetting.NetPrioritySwitch());

            editor.putInt("AttendeePreview", inputSetting.AttendeePreview());

            editor.putBoolean("OverwriteEnable", inputSetting.OverwriteEnable());

            editor.putBoolean("SoftisEnable", inputSetting.SoftAPIsEnable());

            editor.putString("SoftAPSSID", inputSetting.SoftAPSSID());

            editor.putString("SoftAPPWD", inputSetting.SoftAPPWD());

            // A null host name is skipped, leaving any previously stored name in the file.
            // RecordLocation, RTMPURL and RTMPStreamKey are handled the same way below.
            if(inputSetting.HostName()!=null)
                editor.putString("HostName", inputSetting.HostName());

            editor.putBoolean("EnableAirView", inputSetting.IsAllowAirView());

            editor.putBoolean("EnableAirplay", inputSetting.EnableAirplay());

            editor.putBoolean("EnableChromecastReceiver", inputSetting.EnableChromecastReceiver());

            editor.putInt("RecordTargetSwitch", inputSetting.RecordTargetSwitch());

            if(inputSetting.RecordLocation()!=null)
                editor.putString("RecordLocation", inputSetting.RecordLocation());

            editor.putInt("RecordResolutionSwitch", inputSetting.RecordResolutionSwitch());

            editor.putInt("RecordFrameRateSwitch", inputSetting.RecordFrameRateSwitch());

            editor.putInt("RecordBitRateSwitch", inputSetting.RecordBitRateSwitch());

            editor.putInt("RTMPPlatformSwitch", inputSetting.RTMPPlatformSwitch());

            editor.putInt("RTMPPrivacySwitch", inputSetting.RTMPPrivacySwitch());

            editor.putInt("RTMPResolutionSwitch", inputSetting.RTMPResolutionSwitch());

            editor.putInt("RTMPFrameRateSwitch", inputSetting.RTMPFrameRateSwitch());

            editor.putInt("RTMPBitRateSwitch", inputSetting.RTMPBitRateSwitch());

            editor.putInt("CustomRTMPResolutionSwitch", inputSetting.CustomRTMPResolutionSwitch());

            editor.putInt("CustomRTMPBitRateSwitch", inputSetting.CustomRTMPBitRateSwitch());

            editor.putInt("YouTubeRTMPResolutionSwitch", inputSetting.YouTubeRTMPResolutionSwitch());

            editor.putInt("YouTubeRTMPBitRateSwitch", inputSetting.YouTubeRTMPBitRateSwitch());

            if(inputSetting.RTMPURL()!=null)
                editor.putString("RTMPURL", inputSetting.RTMPURL());

            if(inputSetting.RTMPStreamKey()!=null)
                editor.putString("RTMPStreamKey", inputSetting.RTMPStreamKey());

            editor.putBoolean("OSDEnable", inputSetting.OSDEnable());

            editor.putBoolean("EnableFloatingControlBar", inputSetting.EnableFloatingControlBar());

            editor.putBoolean("HideStandby", inputSetting.HideStandby());

            editor.putString("AdminPassword", inputSetting.AdminPWD());

            editor.putInt("MaxConcurrentPresenter", inputSetting.MaxConcurrentPresenter());
            inputSetting.setMaxConcurrentPresenter(inputSetting.MaxConcurrentPresenter());
            // These three are stored only when PureSoftware is set; otherwise stored values from
            // an earlier save remain. On a full load, the exclusive-mode rule replaces
            // AirplayVideoResolution either way.
            if(inputSetting.getPureSoftware()==true)
            {
                editor.putInt("AirplayVideoResolution",inputSetting.AirplayVideoResolution());

                editor.putInt("HdmiTxFrameRate", inputSetting.HdmiTxFrameRate());

                editor.putInt("FirstLaunch", inputSetting.FirstLaunch());
            }
            // The standby, how-to-connect and cast modes and most test values are saved only when
            // i3v4Software is set, yet LoadSetting reads each of them whenever the key exists.
            if(inputSetting.geti3v4Software()==true)
            {
                editor.putInt("StandbyMode", inputSetting.StandbySwitch());

                editor.putInt("HowToConnectHdmi", inputSetting.HowToConnectHDMI());

                editor.putInt("HowToConnectApple", inputSetting.HowToConnectApple());

                editor.putInt("HowToConnectAndroid", inputSetting.HowToConnectAndroid());

                editor.putInt("HowToConnectWindows", inputSetting.HowToConnectWindows());

                editor.putInt("LoginInfoRibbonMode", inputSetting.LoginInfoRibbonMode());

                editor.putInt("GoogleCastMode", inputSetting.GoogleCastMode());

                editor.putBoolean("MiracastMode", inputSetting.getMiracastMode());

                editor.putInt("AirPlayExclusiveMode",inputSetting.AirplayexclusiveMode());

                // for test
                editor.putInt("TestIperf", inputSetting.Testiperf());

                editor.putInt("TestFps", inputSetting.Testfps());

                // Always stored as 0, so TestRecordVideo loads as 0 whatever setTestrecordvideo
                // held when saving.
                editor.putInt("TestRecordVideo", 0);

                editor.putInt("TestLogAirPlay", inputSetting.Testlogairplay());

                editor.putInt("TestAirPlayOnly", inputSetting.Testairplayonly());

                editor.putInt("AirplayHardwareDecoderNum", inputSetting.AirplayHardwareDecoderNum());
            }

            // TestLogLevel and TestSystemMonitor are saved whenever AutoSave is on, regardless of
            // the i3v4Software gate above.
            editor.putInt("TestLogLevel", inputSetting.Testloglevel());

            editor.putBoolean("TestSystemMonitor", inputSetting.SystemMonitor());

            editor.putBoolean("ShowTxDevInfo", inputSetting.txDevInfoVisibility());

            editor.putBoolean("EnableFitToScreen", inputSetting.EnableFitToScreen());

            editor.putBoolean("EnableCollabSpot", inputSetting.EnableCollabSpot());

            editor.putBoolean("EnableAutostart", inputSetting.EnableAutostart());

            editor.putBoolean("EnableChromecast", inputSetting.EnableChromecast());

            editor.putBoolean("EnableMiracast", inputSetting.EnableMiracast());

            editor.putBoolean("EnableMiracastInfraMode", inputSetting.EnableMiracastInfraMode());

            editor.putBoolean("EnableDailyReboot", inputSetting.EnableDailyReboot());

            editor.putInt("DailyRebootHour", inputSetting.DailyRebootHour());

            editor.putBoolean("EnableAutoupdate", inputSetting.EnableAutoupdate());

            editor.putBoolean("HDMIAutoDetect", inputSetting.HDMIAutoDetect());
            editor.putBoolean("EnableMTR", inputSetting.EnableMTR());
            editor.putBoolean("EnableIllumiNet", inputSetting.EnableIllumiNet());
            editor.putBoolean("EnableGesture", inputSetting.EnableGesture());
            editor.putBoolean("Multicast", inputSetting.Multicast());
            editor.putBoolean("MulticastAll", inputSetting.MulticastAll());

            // Mirrors the same seventeen properties LoadSetting reads. Booleans pass through
            // String.valueOf as "true" or "false", which Boolean.valueOf reads back correctly;
            // ints become decimal text, for example code switch 2 becomes "2".
            if (inputSetting.Setting_UseSystemProp()) {
                SystemProperties.set("persist.garvodex.LoginSwitch", String.valueOf(inputSetting.CodeSwitch()));
                SystemProperties.set("persist.garvodex.LoginCode", inputSetting.LoginCode());
                SystemProperties.set("persist.garvodex.MaxConcurrentPresenter", String.valueOf(inputSetting.MaxConcurrentPresenter()));
                SystemProperties.set("persist.garvodex.EnableAirView", String.valueOf(inputSetting.IsAllowAirView()));
                SystemProperties.set("persist.garvodex.EnableFitToScreen", String.valueOf(inputSetting.EnableFitToScreen()));
                SystemProperties.set("persist.garvodex.EnableChromecast", String.valueOf(inputSetting.EnableChromecast()));
                SystemProperties.set("persist.garvodex.EnableAutostart", String.valueOf(inputSetting.EnableAutostart()));
                SystemProperties.set("persist.garvodex.EnableMiracast", String.valueOf(inputSetting.EnableMiracast()));
                SystemProperties.set("persist.garvodex.HDMIAutoDetect", String.valueOf(inputSetting.HDMIAutoDetect()));
                SystemProperties.set("persist.garvodex.EnableMTR", String.valueOf(inputSetting.EnableMTR()));
                SystemProperties.set("persist.garvodex.ShowTxDevInfo", String.valueOf(inputSetting.txDevInfoVisibility()));
                SystemProperties.set("persist.garvodex.EnableFloatingControlBar", String.valueOf(inputSetting.EnableFloatingControlBar()));
                SystemProperties.set("persist.garvodex.EnableCollabSpot", String.valueOf(inputSetting.EnableCollabSpot()));
                SystemProperties.set("persist.garvodex.OSDEnable", String.valueOf(inputSetting.OSDEnable()));
                SystemProperties.set("persist.garvodex.EnableGesture", String.valueOf(inputSetting.EnableGesture()));
                SystemProperties.set("persist.garvodex.Multicast", String.valueOf(inputSetting.Multicast()));
                SystemProperties.set("persist.garvodex.MulticastAll", String.valueOf(inputSetting.MulticastAll()));
            }
        }
        else {


            // With AutoSave off, only these keys are deleted. Others written earlier, such as
            // EnableMiracast or HideStandby, remain in the file but are not read while the stored
            // AutoSave is false.
            editor.remove("LoginCode");
            editor.remove("SettingPassword");
            editor.remove("SettingPasswordSwitch");
            editor.remove("ConnectingName");
            editor.remove("ConnectingNameSwitch");
            editor.remove("NetPrioritySwitch");
            editor.remove("LoginSwitch");
            editor.remove("AttendeePreview");
            editor.remove("OverwriteEnable");
            editor.remove("EnableAirView");
            editor.remove("EnableAirplay");
            editor.remove("EnableChromecastReceiver");
            editor.remove("NetWorkPairingMode");

            editor.remove("RecordTargetSwitch");
            editor.remove("RecordLocation");
            editor.remove("RecordResolutionSwitch");
            editor.remove("RecordFrameRateSwitch");
            editor.remove("RecordBitRateSwitch");

            editor.remove("RTMPPlatformSwitch");
            editor.remove("RTMPPrivacySwitch");
            editor.remove("RTMPResolutionSwitch");
            editor.remove("RTMPFrameRateSwitch");
            editor.remove("RTMPBitRateSwitch");
            editor.remove("RTMPURL");
            editor.remove("RTMPStreamKey");
            editor.remove("OSDEnable");
            editor.remove("AdminPassword");
            editor.remove("IsControlSpotVisible");

        }

        // Written in both branches. This is the entry LoadSetting checks first, so saving with
        // AutoSave off makes the next load stop right after the property layer.
        editor.putBoolean("AutoSave", inputSetting.AutoSave());
        editor.commit();

        return true;
    }

    /**
     * Stores only the host name, skipping a null one, and ignores AutoSave. The name can therefore
     * sit in the file when other options do not, though LoadSetting reads it only when the stored
     * AutoSave is true.
     */
    public static boolean SaveSettingX(AppSetting inputSetting)
    {
        // Save settings data to SharedPreference via key=AppName
        SharedPreferences pref =
                inputSetting.m_AppContext.getSharedPreferences(
                        PREFERENCE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        if(inputSetting.HostName()!=null)
            editor.putString("HostName", inputSetting.HostName());
        editor.commit();

        return true;
    }

    /**
     * Returns the package's versionName, or an empty string when the context is null or the
     * package lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        if (context != null) {
            String versionName = "";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            return versionName;
        }
        return "";
    }

    /**
     * Only "MiracastMode" is handled. Any other key writes nothing and still returns true, and a
     * null key makes the String switch throw NullPointerException. AutoSave is not consulted.
     */
    public static boolean saveSettingByName(AppSetting inputSetting, String key)
    {
        // Save settings data to SharedPreference via key=AppName
        SharedPreferences pref = inputSetting.m_AppContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        switch (key) {
            case "MiracastMode":
                editor.putBoolean("MiracastMode", inputSetting.getMiracastMode());
                editor.commit();
                break;
            default:
                break;
        }
        return true;
    }

    public boolean isAnnotatorOver()
    {
        return m_AnnotatorOver;
    }

    public void setAnnotatorOver(boolean value)
    {
        m_AnnotatorOver = value;
    }

    public boolean getEnableTrial() {
        return m_EnableTrial;
    }
    public void setEnableTrial(boolean enable) {
        m_EnableTrial = enable;
    }

    public boolean AllowBackchannelWhenMultiView(){
        return m_AllowBackchannelWhenMultiView;
    }

    public boolean AllowRTSP(){
        return AllowRTSP;
    }

    public boolean RTSPResizeSupport(){
        return RTSPResizeSupport;
    }

    public boolean ForceMultiView()
    {
        return  ForceMultiView;
    }

    public boolean AllowAirplay()
    {
        return AllowAirplay;
    }

    public boolean AllowAirplayPasscode()
    {
        return AllowAirplayPasscode;
    }
    public boolean AllowAirplayYoutube()
    {
        return AllowAirplayYoutube;
    }
    /**
     * Comes from CustomerPreSet EnableAirplay, true when absent, and from the stored preference on
     * a full load; SaveSetting writes it only when AutoSave is on.
     */
    public boolean EnableAirplay()
    {
        return m_bEnableAirplay;
    }

    public boolean AllowChromecastReceiver()
    {
        return AllowChromecastReceiver;
    }
    public boolean EnableChromecastReceiver()
    {
        return m_bEnableChromecastReceiver;
    }

    public int HdmiTxFrameRate() { return m_HdmiTxFrameRate;}

    public int HardwareDecoder() { return m_HardwareDecoder; }

    public int FirstLaunch() { return m_FirstLaunch;}

    public int IsI3() {
        return m_IsI3;
    }

    public int IsNarvi(){
        return m_isNarvi;
    }

    public int ActionShortCutX()
    {
        return m_ActionShortCutX;
    }

    public int ActionShortCutY()
    {
        return m_ActionShortCutY;
    }

    public String ActionShortCutHorizontal()
    {
        return m_ActionShortCutHorizontal;
    }

    public String ActionShortCutVertical()
    {
        return m_ActionShortCutVertical;
    }




    public int LeftHotZoneTime()
    {
        return m_LeftHotZoneTime;
    }

    public int RightHotZoneTime()
    {
        return m_RightHotZoneTime;
    }

    public int BottomHotZoneTime()
    {
        return m_BottomHotZoneTime;
    }

    public int getActionShortcutMode()
    {
        return m_actionshortcut_mode;
    }

    public void setActionShortcutMode(int value)
    {
            m_actionshortcut_mode  = value;
    }

    public String FirstedActivity()
    {
        return m_FirstedActivity;
    }

    public void setBottomHotZoneTime(int hotZoneTime)
    {
        m_BottomHotZoneTime = hotZoneTime;
    }

    public void setRightHotZoneTime(int hotZoneTime)
    {
        m_RightHotZoneTime = hotZoneTime;

    }

    public void setLeftHotZoneTime(int hotZoneTime)
    {
        m_LeftHotZoneTime = hotZoneTime;

    }

    public void setActionShortCutHorizontal(String horizontal)
    {

        m_ActionShortCutHorizontal = horizontal;
    }

    public void setActionShortCutVertical(String vertical)
    {
        m_ActionShortCutVertical = vertical;
    }

    public void setActionShortCutX(int x)
    {
        m_ActionShortCutX = x;

    }

    public void setActionShortCutY(int y)
    {
        m_ActionShortCutY = y;
    }





    public void setExcludingIPs(HashMap<String, String> excludingIPs)
    {
        m_ExcludingIPs = excludingIPs;
    }

    /**
     * Returns the parser's map itself, or null when no ExcludingIPS section was ever found, so
     * edits to the returned map change this setting.
     */
    public HashMap<String, String> ExcludingIPs()
    {
        return m_ExcludingIPs;
    }

    public boolean EnableSliderShow()
    {
        return m_EnableSliderShow;
    }

    public int SliderShowCount()
    {
       return m_SliderShowCount;
    }

    public int SliderShowTime()
    {
        return m_SliderShowTime;
    }


    public void setEnableSliderShow( boolean enable)
    {
        m_EnableSliderShow  = enable;
    }

    public void setSliderShowCount( int count)
    {
       m_SliderShowCount  = count;
    }

    public void setSliderShowTime( int time)
    {
        m_SliderShowTime = time;
    }



    public void setHdmiTxFrameRate( int value)
    {
        m_HdmiTxFrameRate =  value;
    }

    public void setHardwareDecoder(int hardwareDecoder){m_HardwareDecoder=hardwareDecoder;}

    public void setFirstLaunch(int value){
        m_FirstLaunch =  value;}
    /**
     * After a full preferences load this is 1080 or 720, depending on AirplayexclusiveMode.
     * Otherwise it holds the AdvanceSetting value or 1080.
     */
    public int AirplayVideoResolution() { return m_AirplayVideoResolution;}

    public void setAirplayVideoResolution( int value)
    {
        m_AirplayVideoResolution = value;
    }

    public void setPureSoftware( boolean value)
    {
        m_PureSoftware = value;
    }

    public boolean getPureSoftware() { return m_PureSoftware;}

    public boolean geti3v4Software() { return m_i3v4Software;}

    public void seti3v4Software( boolean value)
    {
        m_i3v4Software = value;
    }

    public void setDisplayVersionNumber(String DisplayVersionNumber) {
        m_DisplayVersionNumber = DisplayVersionNumber;
    }

    public String getDisplayVersionNumber(){
        return m_DisplayVersionNumber;
    }

    public void setIsI3( int value)
    {
        m_IsI3 = value;
    }

    public void setIsNarvi(int value){ m_isNarvi =value;}

    public void setHardwareVideoDecoderInputFrameThreshold( int value)
    {
        m_HardwareVideoDecoderInputFrameThreshold = value;
    }

    public int HardwareVideoDecoderInputFrameThreshold() { return m_HardwareVideoDecoderInputFrameThreshold; }

    public void setFirstedActivity( String value)
    {
        m_FirstedActivity = value;
    }

    public void setDirectRenderViewCount( int value)
    {
        m_DirectRenderViewCount = value;
    }

    public int DirectRenderViewCount()
    {
        return m_DirectRenderViewCount;
    }

    public void setPreCachedViewRenderNumber( int precachedViewRenderNumber)
    {
        m_PrecachedViewRenderNumber = precachedViewRenderNumber;
    }

    public int PreCachedViewRenderNumber()
    {
        return m_PrecachedViewRenderNumber;
    }

    public void setInformViewJointRenderingFlow( int value)
    {
        m_InformViewJointRenderingFlow = value;
    }

    public int InformViewJointRenderingFlow()
    {
        return m_InformViewJointRenderingFlow;
    }

    /**
     * Copies pt's x and y into the held Point. pt itself is not kept, and a null pt throws
     * NullPointerException.
     */
    public void sethdmiResolution( Point pt) { m_hdmiResolution.set( pt.x,  pt.y); }

    public Point hdmiResolution() {return m_hdmiResolution;}

    public boolean EnableSlideshowTheme() { return m_EnableSlideshowTheme; }

    public void setEnableSlideshowTheme( boolean enable) {m_EnableSlideshowTheme = enable;}

    public boolean EnableTheme() { return m_EnableTheme; }

    public void setEnableTheme( boolean enable) {m_EnableTheme = enable;}

    /**
     * Built from the context's files directory with "/public/" appended, so it needs the context
     * that LoadSetting stores.
     */
    public String IPerfServerPath() { return m_AppContext.getFilesDir()+"/public/"; }

    public int MaxSplitView() { return m_MaxSplitView; }

    public void setMaxSplitView(int value) { m_MaxSplitView = value; }

    public boolean HardwareDecode() {
        return isHardwareDecode;
    }

    public int AirplayHardwareDecoderNum() {
        return m_AirplayHardwareDecoderNum;
    }

    public boolean Setting_UseSystemProp() { return m_bSetting_UseSystemProp; }

    public void setSetting_UseSystemProp(boolean value) { m_bSetting_UseSystemProp = value; }

    public void setHardwareDecode(boolean hardwareDecode) {
        isHardwareDecode = hardwareDecode;
    }

    public void setAirplayHardwareDecoderNum(int value)
    {
        m_AirplayHardwareDecoderNum = value;
    }

    /**
     * The backing field is declared just below. LoadSetting fills it from Functions
     * MultiViewBorderTime, or 3 when absent.
     */
    public void setMultiViewBorderTime(int multiViewBorderTime) {
        this.m_MultiViewBorderTime = multiViewBorderTime;
    }

    private int m_MultiViewBorderTime = 0;

    public boolean isUdpSupport() {
        return m_isUdpSupport;
    }

    public void setUdpSupport(boolean UdpSupport) {
        this.m_isUdpSupport = UdpSupport;
    }

    public String Company() {
        return m_Company;
    }

    public void setCompany(String company) {
        this.m_Company = company;
    }

    public String Product() {
        return m_Product;
    }

    public void setProduct(String product) {
        this.m_Product = product;
    }


    /**
     * Reports the HideStandbyOption flag; HideStandby reads the separate m_HideStandby flag, which
     * is the one preferences store.
     */
    public boolean HideStanbyOption()
    {
        return m_HideStandbyOption;
    }
    public void setHideStandbyOption(boolean value)
    {
        m_HideStandbyOption = value;
    }

    public void setHideStandby(boolean hideStandby) {m_HideStandby =hideStandby;}

    public boolean HideStandby() {return m_HideStandby;}

    public int PassCodeTime()
    {
       return m_PassCodeTime;
    }

    public void setPassCodeTime(int value)
    {
        m_PassCodeTime=value;
    }

    public boolean isHomeApp()
    {
        return m_isHomeApp;
    }

    public void setIsHomeApp(boolean value)
    {
        m_isHomeApp=value;
    }

    public boolean AllowRunWithoutLicense()
    {
        return m_AllowRunWithoutLicense;
    }

    public void setAllowRunWithoutLicense(boolean value)
    {
        m_AllowRunWithoutLicense=value;
    }

    public String LicenseAccount()
    {
        return m_LicenseAccount;
    }

    public void setLicenseAccount(String value)
    {
        m_LicenseAccount=value;
    }

    public String LicenseGroup()
    {
        return m_LicenseGroup;
    }

    public void setLicenseGroup(String value)
    {
        m_LicenseGroup=value;
    }

    public String LicensePassword()
    {
        return m_LicensePassword;
    }

    public void setLicensePassword(String value)
    {
        m_LicensePassword=value;
    }

    /**
     * The final value after LoadSetting's three writers in order: Functions License, a forced 0
     * from HideStandbyOption "1", then CustomerPreSet License.
     */
    public int LicenseModel()
    {
        return m_License;
    }

    public void setLicenseModel(int value)
    {
        m_License=value;
    }

    public int MultiViewBorderTime()
    {
        return m_MultiViewBorderTime;
    }

    public int DiscoveryQueryPort() { return m_DiscoveryQueryPort; }

    public void setDiscoveryQueryPort(int value) { m_DiscoveryQueryPort=value; }

    public int DiscoveryAnsPort() { return m_DiscoveryAnsPort; }

    public void setDiscoveryAnsPort(int value) { m_DiscoveryAnsPort=value; }

    public int ReceiptionPort() { return m_ReceiptionPort; }

    public void setReceiptionPort(int value) { m_ReceiptionPort=value; }

    public int VideoPort() { return m_VideoPort; }

    public void setVideoPort(int value) { m_VideoPort=value; }

    public int AudioPort() { return m_AudioPort; }

    public void setAudioPort(int value) { m_AudioPort=value; }
	
	public boolean isAllowConferenceControl()
    {
        return m_isAllowConferenceControl;
    }

    public void setIsAllowConferenceControl(boolean value)
    {
        m_isAllowConferenceControl=value;
    }

    public boolean isAllowAnnotatorControl()
    {
        return m_isAllowAnnotatorControl;
    }

    public void setIsAllowAnnotatorControl(boolean value)
    {
        m_isAllowAnnotatorControl=value;
    }

    public void enableSystemMonitor(boolean isEnable) { m_test_system_monitor = isEnable; }


    public int HWEncIdx() { return m_iHWEncIdx; }
    public int FPSConstraint() { return m_iFPSConstraint; }
    public int IEOBitRate() { return m_iEO_BitRate; }

    public boolean USBBackChannelEnable() { return m_bUSBBackChannelEnable; }
    public boolean RemoteCursorEnable() { return m_bRemoteCursorEnable; }
    public boolean EnableUFHD() {return m_bEnableUFHD;}
    public int AspectRatio(){return m_AspectRation;}


    public int AirView_Quality() {return m_AirViewQuality;}

    public void setAirView_Quality(int value) {m_AirViewQuality=value;}


    public String RTMPStreamKey()
    {
        return m_RTMPStreamKey;
    }

    public void setRTMPStreamKey(String value) { m_RTMPStreamKey = value; }


    public String RTMPURL() { return m_RTMPURL; }

    public void setRTMPURL(String value) { m_RTMPURL = value; }


    public int YouTubeRTMPBitRateSwitch() { return m_YouTubeRTMPBitRateSwitch; }

    public void setYouTubeRTMPBitRateSwitch(int value) { m_YouTubeRTMPBitRateSwitch = value; }


    public int YouTubeRTMPResolutionSwitch() { return m_YouTubeRTMPResolutionSwitch; }

    public void setYouTubeRTMPResolutionSwitch(int value) { m_YouTubeRTMPResolutionSwitch = value; }


    public int CustomRTMPBitRateSwitch() { return m_CustomRTMPBitRateSwitch; }

    public void setCustomRTMPBitRateSwitch(int value) { m_CustomRTMPBitRateSwitch = value; }


    public int CustomRTMPResolutionSwitch() { return m_CustomRTMPResolutionSwitch; }

    public void setCustomRTMPResolutionSwitch(int value) { m_CustomRTMPResolutionSwitch = value; }


    public int RTMPBitRateSwitch() { return m_RTMPBitRateSwitch; }

    public void setRTMPBitRateSwitch(int value) { m_RTMPBitRateSwitch = value; }


    public int RTMPFrameRateSwitch() { return m_RTMPFrameRateSwitch; }

    public void setRTMPFrameRateSwitch(int value) { m_RTMPFrameRateSwitch = value; }


    public int RTMPResolutionSwitch() { return m_RTMPResolutionSwitch; }

    public void setRTMPResolutionSwitch(int value) { m_RTMPResolutionSwitch = value; }


    public int RTMPPrivacySwitch() { return m_RTMPPrivacySwitch; }

    public void setRTMPPrivacySwitch(int value) { m_RTMPPrivacySwitch = value; }


    public int RTMPPlatformSwitch() { return m_RTMPPlatformSwitch; }

    public void setRTMPPlatformSwitch(int value) { m_RTMPPlatformSwitch = value; }


    public int RecordBitRateSwitch() { return m_RecordBitRateSwitch; }

    public void setRecordBitRateSwitch(int value) { m_RecordBitRateSwitch = value; }


    public int RecordFrameRateSwitch() { return m_RecordFrameRateSwitch; }

    public void setRecordFrameRateSwitch(int value) { m_RecordFrameRateSwitch = value; }


    public int RecordResolutionSwitch() { return m_RecordResolutionSwitch; }

    public void setRecordResolutionSwitch(int value) { m_RecordResolutionSwitch = value; }


    public String RecordLocation() { return m_RecordLocation; }

    public void setRecordLocation(String value) { m_RecordLocation = value; }


    public int RecordTargetSwitch() { return m_RecordTargetSwitch; }

    public void setRecordTargetSwitch(int value) { m_RecordTargetSwitch = value; }


    public String AnnotatorName() { return m_AnnotatorName; }

    public void setAnnotatorName(String value) { m_AnnotatorName = value; }


    public int ConnectingNameSwitch() { return m_ConnectingNameSwitch; }

    public void setConnectingNameSwitch(int value) { m_ConnectingNameSwitch = value; }

    public String ConnectingName()
    {
        return m_ConnectingName;
    }

    public void setConnectingName(String value) { m_ConnectingName = value; }


    public int AttendeePreview() { return m_attendeePreview; }

    public void setAttendeePreview(int value) { m_attendeePreview = value; }

    public String AirVIewIPAddress()
    {
        return m_AirVIewIPAddress;
    }

    public void setAirVIewIPAddress(String value)
    {
        m_AirVIewIPAddress =value;
    }

    public boolean PairingAuto()
    {
        return m_PairingAuto;
    }

    public void setPairingAuto(boolean value)
    {
        m_PairingAuto=value;
    }

    public String PairingRouterName()
    {
        return m_PairingRouterName;
    }

    public void setPairingRouterName(String value)
    {
        m_PairingRouterName=value;
    }

    public String PairingRouterPwd()
    {
        return m_PairingRouterPwd;
    }

    public void setPairingRouterPwd(String value)
    {
        m_PairingRouterPwd=value;
    }

    /**
     * Set only from the AirView section's Enable key. IsAllowAirView is the flag that preferences
     * and system properties save and restore.
     */
    public boolean EnableAirView()
    {
        return m_bEnableAirView ;
    }

    public void setEnableAirView(boolean value)
    {
        this.m_bEnableAirView  = value;
    }

    public int AirView_Width()
    {
        return m_AirViewWidth;
    }

    public void setAirView_Width(int value)
    {
        this.m_AirViewWidth=value;
    }

    public int AirView_Height()
    {
        return m_AirViewHeight;
    }

    public void setAirView_Height(int value)
    {
        this.m_AirViewHeight=value;
    }

    /**
     * The flag restored from the EnableAirView preference or property and written back by
     * SaveSetting, as opposed to EnableAirView.
     */
    public boolean IsAllowAirView() { return m_isAllowAirView; }

    public void setIsAllowAirView(boolean value) { m_isAllowAirView =value; }

    /**
     * Mirrors the stored AutoSave entry after a load, except on a first run, when the
     * CustomerPreSet value is kept and then stored.
     */
    public boolean AutoSave() { return m_bAutoSave; }

    public void setAutoSave(boolean value) { m_bAutoSave =value; }

    public boolean ShowAirViewAddress() { return m_bShowAirViewAddress; }

    public void setShowAirViewAddress(boolean value) { m_bShowAirViewAddress =value; }

    public boolean ShowWebConfigAddress() { return m_bShowWebConfigAddress; }

    public void setShowWebConfigAddress(boolean value) { m_bShowWebConfigAddress =value; }

    public NetworkPairingMode PairingMode()
    {
        return m_NetworkPairingMode ;
    }

    public void setPairingMode(NetworkPairingMode value)
    {
        this.m_NetworkPairingMode =value;
    }

    public String AdminPWD(){return mAdminPWD;}

    public void setAdminPWD(String pwd){mAdminPWD=pwd;}


    public void setAutoRatio(boolean autoRatio) { this.m_bAutoRatio = autoRatio; }

    public boolean AutoRatio() { return  m_bAutoRatio; }

    public void setAspectRatio(int aspectRatio) { this.m_AspectRation = aspectRatio; }

    public void setAutoAdj(boolean Adj) { this.m_bAutoAdj = Adj; }

    public boolean AutoAdj() { return  m_bAutoAdj; }

    public void setUSBBackChannelEnable(boolean en) { this.m_bUSBBackChannelEnable = en; }

    public void setRemoteCursorEnable(boolean en) { m_bRemoteCursorEnable = en; }

    public void setAutoScaleDown(boolean autoScaleDown) { this.m_bAutoScaleDown = autoScaleDown; }

    public boolean AutoScaleDown() { return m_bAutoScaleDown; }

    public void setDisableOverlayBlending(boolean en) { this.m_bDisableOverlayBlending = en; }

    public void setIEOProfileIdx(int ProfileIdx) { m_iEO_ProfileIdx=ProfileIdx; }

    public void setIEOBitRate(int BitRate) { m_iEO_BitRate=BitRate; }

    public void seFPSConstraint(int FPSConstraint) {m_iFPSConstraint = FPSConstraint;}

    public void setHWEncIdx(int Idx) { m_iHWEncIdx=Idx; }

    public void setEnableHWEncoder(boolean Enable) { m_bEnableHWEncoder=Enable; }

    public boolean EnableHWEncoder() { return m_bEnableHWEncoder; }


    /**
     * The presenter limit after all layers: Reset2Default's 4, then CustomerPreSet or 1, then the
     * property, then a stored value greater than zero.
     */
    public int MaxConcurrentPresenter() { return MaxConcurrentPresenter; }

    public void setMaxConcurrentPresenter(int maxConcurrentPresenter) { MaxConcurrentPresenter = maxConcurrentPresenter; }

    public boolean OverwriteEnable() {return OverwriteEnable;}

    public void setOverwriteEnable(boolean overwriteEnable) {OverwriteEnable = overwriteEnable;}

    public void setForceMultiView(boolean forceMultiView) { ForceMultiView = forceMultiView; }

    public void setAllowBackchannelWhenMultiView(boolean allowBackchannelWhenMultiView) { m_AllowBackchannelWhenMultiView = allowBackchannelWhenMultiView; }

    public void setAllowRTSP(boolean allowRTSP) { AllowRTSP = allowRTSP; }

    public void setRTSPResizeSupport(boolean RTSPResizeSupport) { this.RTSPResizeSupport = RTSPResizeSupport; }

    public void setAllowAirplay(boolean allowAirplay) { AllowAirplay = allowAirplay; }
    public void setAllowAirplayPasscode(boolean allowAirplayPasscode) { AllowAirplayPasscode = allowAirplayPasscode; }
    public void setAllowAirplayYoutube(boolean allowAirplayYoutube) { AllowAirplayYoutube = allowAirplayYoutube; }
    public void setEnableAirplay(boolean enableairplay) { m_bEnableAirplay = enableairplay; }
    public void setAllowChromecastReceiver(boolean allowChromecastReceiver) { AllowChromecastReceiver = allowChromecastReceiver; }
    public void setEnableChromecastReceiver(boolean enableChromecastReceiver) { m_bEnableChromecastReceiver = enableChromecastReceiver; }

    public void setCodeSwitch(int value)
    {
        this.m_codeSwitch = value;
    }

    public int CodeSwitch()
    {
        return this.m_codeSwitch;
    }

    public void setNetPrioritySwitch(int value)
    {
        m_netPrioritySwitch = value;
    }

    public int NetPrioritySwitch()
    {
        return m_netPrioritySwitch;
    }


    public void setStandbySwitch(int value)
    {
        this.m_standBySwitch = value;
    }

    public int StandbySwitch()
    {
        return this.m_standBySwitch;
    }

    public void setHowToConnectHdmi(int value)
    {
        m_howtoconnectHdmi = value;
    }

    public int HowToConnectHDMI()
    {
        return m_howtoconnectHdmi;
    }

    public void setHowToConnectApple(int value)
    {
        m_howtoconnectApple = value;
    }

    public int HowToConnectApple()
    {
        return m_howtoconnectApple;
    }

    public void set_howtoconnectAndroid(int value)
    {
        m_howtoconnectAndroid =value;
    }

    public int HowToConnectAndroid()
    {
        return m_howtoconnectAndroid;
    }

    public void set_howtoconnectWindows(int value)
    {
        m_howtoconnectWindows = value;
    }

    public int HowToConnectWindows()
    {
        return m_howtoconnectWindows;
    }

    public void setLoginInfoRibbonMode(int mode)
    {
        m_logininforibbonmode = mode;
    }

    public int LoginInfoRibbonMode()
    {
        return m_logininforibbonmode;
    }

    public void setGoogleCastMode(int mode)
    {
        m_googlecastmode = mode;
    }
    public int GoogleCastMode()
    {
        return m_googlecastmode;
    }

    /**
     * Only saveSettingByName with "MiracastMode", or SaveSetting with i3v4Software set, writes
     * this value to preferences.
     */
    public void setMiracastMode(boolean mode)
    {
        m_isEnableMiracast = mode;
    }
    public boolean getMiracastMode()
    {
        return m_isEnableMiracast;
    }

    public void setAirplayexclusiveModeMode(int mode) {
        m_airplayexclusivemode = mode;
    }

    public int AirplayexclusiveMode() {
        return m_airplayexclusivemode;
    }


    public void setTestiperf(int mode)
    {
        m_test_iperf = mode;
    }

    public int Testiperf()
    {
        return m_test_iperf;
    }


    public void setTestfps(int mode)
    {
        m_test_fps = mode;
    }

    public int Testfps()
    {
        return m_test_fps;
    }

    /**
     * What is set here is not what gets persisted, because SaveSetting always writes 0 for
     * TestRecordVideo.
     */
    public void setTestrecordvideo(int mode){ m_test_record_video = mode; }

    public int Testrecordvideo()
    {
        return m_test_record_video;
    }

    public void setTestloglevel(int mode){ m_test_log_level = mode; }

    public int Testloglevel()
    {
        return m_test_log_level;
    }

    public void setTestlogairplay(int mode){ m_test_log_airplay = mode; }

    public int Testlogairplay()
    {
        return m_test_log_airplay;
    }

    public boolean SystemMonitor()
    {
        return m_test_system_monitor;
    }

    public void setTestairplayonly(int mode){ m_test_airplay_only = mode; }

    public int Testairplayonly()
    {
        return m_test_airplay_only;
    }

    /**
     * May be null on a new instance when the device-name property is empty; SaveSetting and
     * SaveSettingX then leave the stored name untouched.
     */
    public String HostName() { return m_HostName; }

    public boolean getCropRegionByRender(){return m_CropRegionByRender;}

    public void setCropRegionByRender(boolean enable) {m_CropRegionByRender = enable;}

    public boolean EnableProtectedView() { return m_EnableProtectedView; }

    public void setEnableProtectedView(boolean enable) { m_EnableProtectedView = enable; }

    public void setHostName(String hostname) { m_HostName = hostname; }

    public boolean getLaunchFirstActivityWhenStart () { return m_LaunchFirstActivityWhenStart; }

    public void setLaunchFirstActivityWhenStart (boolean enable) { m_LaunchFirstActivityWhenStart = enable; }

    public boolean getIsActionShortcutShow() { return m_isActionShortcutShow; }

    public void setIsActionShortcutShow(boolean isActionShortcutShow) { m_isActionShortcutShow = isActionShortcutShow; }


    /**
     * Delegates to the snapshot controller only when it exists and reports that it is built.
     * Otherwise the answer is true, so callers show the restart UI by default.
     */
    public boolean isShowRestartUI(AppSetting oriSetting)
    {
        if(mSnapShotController!=null && mSnapShotController.isBuild()){
            return mSnapShotController.isRestart(oriSetting);
        }

        return true;
    }


    public boolean txDevInfoVisibility() {
        return mIsTxDevInfoVisible;
    }

    public void setTxDevInfoVisibility(boolean enable) {
        mIsTxDevInfoVisible = enable;
    }

    public void setmIsShowRestartActivity(boolean enable)
    {
        mIsShowRestartActivity = enable;
    }

    public boolean getmIsShowRestartActivity()
    {
        return mIsShowRestartActivity;
    }

    public void setAllowTxPairing(boolean enable) { m_AllowTxPairing = enable; }

    public boolean AllowTxPairing() { return m_AllowTxPairing; }

    public void setAllowOSD(boolean enable) { m_AllowOSD = enable; }

    public boolean AllowOSD() { return m_AllowOSD; }

    public void setOSDEnable(boolean enable) { m_OSDEnable = enable; }

    public boolean OSDEnable() { return m_OSDEnable; }

    public void setSettingPasswordEnable(boolean enable) { m_SettingPasswordEnable = enable; }

    public boolean SettingPasswordEnable() { return m_SettingPasswordEnable; }

    public void setSettingPasswordSwitch(boolean enable) { m_SettingPasswordSwitch = enable; }

    public boolean SettingPasswordSwitch() { return m_SettingPasswordSwitch; }

    /**
     * Starts as the empty string because the constructor's Reset2Default sets it. Only a stored
     * SettingPassword on a full load replaces it.
     */
    public String SettingPassword() { return m_SettingPassword; }

    public void setSettingPassword(String settingPassword) {m_SettingPassword = settingPassword;}

    public void setHdmiPlugSwitchEnable(boolean enable) { m_HdmiPlugSwitchEnalbe= enable; }

    public boolean HdmiPlugSwitchEnable() { return m_HdmiPlugSwitchEnalbe; }

    public void setCheckingFlipTx(boolean enable) { m_CheckingFlipTx = enable; }

    public boolean CheckingFlipTx() { return m_CheckingFlipTx; }

    public void setLoginCode(String loginCode){m_loginCode=loginCode;}

    public String LoginCode() { return m_loginCode;}

    public void setSOC_SDK(String value) { m_SOC_SDK= value; }

    public String SOC_SDK(){ return m_SOC_SDK; }

    public void setHID_VID(int vid) { m_HID_VID= vid; }

    public int HID_VID () { return m_HID_VID; }

    public void setHID_PID(int pid) { m_HID_PID= pid; }

    public int HID_PID () { return m_HID_PID; }

    public void setSupportedAllOS(int Value) { m_SupportedAllOS=Value; }

    public int SupportedAllOS() { return m_SupportedAllOS; }

    public String SoftAPSSID() { return m_SoftAP_SSID; }

    public void setSoftAPSSID( String SSID) { m_SoftAP_SSID=SSID; }

    public String SoftAPPWD() { return m_SoftAP_PWD; }

    public void setSoftAPPWD( String PWD) { m_SoftAP_PWD=PWD; }

    public void setSoftAPIsEnable( boolean isEnable) { m_SoftAP_isenable=isEnable; }

    public boolean SoftAPIsEnable() { return m_SoftAP_isenable; }

    public int ScreenWidth() { return m_ScreenWidth; }

    public void setScreenWidth(int value) { m_ScreenWidth = value; }

    public int ScreenHeight() { return m_ScreenHeight; }

    public void setScreenHeight(int value) { m_ScreenHeight = value; }

    public float ScreenDensity() { return m_ScreenDensity; }

    public void setScreenDensity(float value) { m_ScreenDensity = value; }

    public int ScreenDensityDpi() { return m_ScreenDensityDpi; }

    public void setScreenDensityDpi(int value) { m_ScreenDensityDpi = value; }

    /**
     * Opens the file under the current static PREFERENCE_KEY, so it follows a Product rename made
     * by any earlier load.
     */
    public SharedPreferences getSharedPreference() {
        return m_AppContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    public ConfigXMLParser getConfigXMLParser() {
        return m_xmlParser;
    }

    /**
     * Comes from the NativeDecode meta-data boolean, false when that key is missing; it is
     * unchanged when the package has no meta-data.
     */
    public boolean isNativeLayerDecode() {
        return m_isNativeLayerDecode;
    }

    public void setNativeLayerDecode(boolean isNativeLayerDecode) {this.m_isNativeLayerDecode = isNativeLayerDecode; }

	public boolean EnableFloatingControlBar() { return m_EnableFloatingControlBar; }

    public void setEnableFloatingControlBar(boolean en) { m_EnableFloatingControlBar = en; }

    public boolean EnableIllumiNet() { return m_EnableIllumiNet; }
    public void setEnableIllumiNet(boolean enable) { m_EnableIllumiNet = enable; }

    public boolean EnableGesture() { return m_EnableGesture; }
    public void setEnableGesture(boolean enable) { m_EnableGesture = enable; }

    /**
     * An inner, non-static class, so each object needs an enclosing AppSetting, as in setting.new
     * PairingSaveEntity(). It holds three strings, all null until set, and nothing in this class
     * fills or persists them.
     */
    public class PairingSaveEntity
    {
        public void setDeviceName(String v) {m_DeviceName=v;}

        public String getDeviceName() {return m_DeviceName;}

        private String m_DeviceName = null;

        public void setDeviceMAC(String v) {m_DeviceMAC=v;}

        public String getDeviceMAC() {return m_DeviceMAC;}

        private String m_DeviceMAC = null;

        public void setDeviceIP(String v) {m_DeviceIP=v;}

        public String getDeviceIP() {return m_DeviceIP;}

        private String m_DeviceIP = null;
    }

    /**
     * Runs Reset2Default before taking the snapshot controller, so defaults are in place first.
     * That step may also fill the host name from the device-name system property.
     */
    public AppSetting(){
        Reset2Default(this);
        mSnapShotController = SettingSnapShotController.getInstance();
    }

    public boolean EnableCMS() {
        return mEnableCMS;
    }

    public boolean EnableTxReverseCtrl() {
        return mEnableTxReverseCtrl;
    }

    public boolean RxMulticastSupport() {
        return mEnableRxMulticast;
    }

    public boolean EnableModeratorMode() {
        return mEnableModeratorMode;
    }


    public boolean EnableAndroidAudioApi() {
        return mEnableAndroidAudioApi;
    }

    public boolean EnableAudioSwMixer() {
        return mEnableAudioSwMixer;
    }

    public boolean EnableCollabSpot(){return mEnableCollabSpot;}

    public boolean EnableFitToScreen() {
        return mEnableFitToScreen;
    }

    /**
     * Set only from CustomerPreSet SupportAutostart. LoadSetting checks it before honouring a
     * stored EnableAutostart preference.
     */
    public boolean SupportAutostart() { return mSupportAutostart; }

    public void setSupportAutostart(boolean enable) { mSupportAutostart = enable; }

    public boolean EnableAutostart() { return mEnableAutostart; }

    public boolean EnableChromecast() { return mEnableChromecast; }

    public boolean EnableMiracast() { return mEnableMiracast; }

    public boolean EnableMiracast4K() { return mEnableMiracast4K; }

    public boolean EnableMiracastUIBC() { return mEnableMiracastUIBC; }

    public boolean EnableMiracastInfraMode() { return mEnableMiracastInfraMode; }

    public boolean EnableCustomSinkRender() { return mEnableCustomSinkRender; }

    public void setEnableCMS(boolean enable) {
        mEnableCMS = enable;
    }

    public void setEnableTxReverseCtrl(boolean enable) {
        mEnableTxReverseCtrl = enable;
    }

    public void setEnableUFHD(boolean enable) {
        m_bEnableUFHD = enable;
    }
    public void setRxMulticastSupport(boolean enable) {
        mEnableRxMulticast = enable;
    }

    public void setEnableModeratorMode(boolean enable) {
        mEnableModeratorMode = enable;
    }

    public void setEnableAndroidAudioApi(boolean enable) {
        mEnableAndroidAudioApi = enable;
    }

    public void setEnableAudioSwMixer(boolean enable) {
        mEnableAudioSwMixer = enable;
    }

    public void setEnableCollabSpot(boolean enable) { mEnableCollabSpot = enable; }

    public boolean EnableDailyReboot() { return mEnableDailyReboot; }

    public int DailyRebootHour() { return mDailyRebootHour; }

    /**
     * Only the preferences layer changes this flag, so without a full preferences load it stays at
     * its initializer, true.
     */
    public boolean EnableAutoupdate() { return mEnableAutoupdate; }

    public boolean HDMIAutoDetect() { return m_HDMIAutoDetect; }

    public boolean EnableMTR() { return m_EnableMTR; }

    public boolean HDMIIn_UseRkCamera2App(){ return m_bHDMIIn_UseRkCamera2App;}

    public boolean HDMIIn_V4L2DirectCapture(){ return m_bHDMIIn_V4L2DirectCapture;}

    public boolean AndroidScreenSizeUserSetting() { return m_bAndroidScreenSizeUserSetting; }

    public boolean Camera_UseCamera2Backend(){ return m_bCamera_UseCamera2Backend;}

    public boolean Camera_ShowPreviewOnWall(){ return m_bCamera_ShowPreviewOnWall;}

    public boolean UseMatrixRelayOnCollab(){ return m_bUseMatrixRelayOnCollab;}

    public boolean KeepMediaProjectionAlive(){ return m_bKeepMediaProjectionAlive;}

    public boolean UsePalette() { return m_bUsePalette; }

    public void setUsePalette(boolean enable) { m_bUsePalette = enable; }
    public void setEnableFitToScreen(boolean enable) { mEnableFitToScreen = enable; }

    /**
     * Backs the Multicast preference and property; RxMulticastSupport is a separate flag set only
     * from CustomerPreSet.
     */
    public boolean Multicast() { return mEnableMulticast; }

    public boolean MulticastAll() { return m_MulticastAll; }

    public void setEnableAutostart(boolean enable) {
        mEnableAutostart = enable;
    }

    public void setEnableChromecast(boolean enable) {
        mEnableChromecast = enable;
    }

    public void setEnableMiracast(boolean enable) {
        mEnableMiracast = enable;
    }

    public void setEnableMiracast4K(boolean enable) {
        mEnableMiracast4K = enable;
    }

    public void setEnableMiracastUIBC(boolean enable) {
        mEnableMiracastUIBC = enable;
    }

    public void setEnableMiracastInfraMode(boolean enable) {
        mEnableMiracastInfraMode = enable;
    }

    public void setEnableCustomSinkRender(boolean enable) {
        mEnableCustomSinkRender = enable;
    }

    public void setEnableDailyReboot(boolean enable) { mEnableDailyReboot = enable; }

    /**
     * Accepts 0 through 23 and silently ignores anything else, keeping the previous hour: 23 is
     * stored, while 24 or -1 leave the hour unchanged.
     */
    public void setDailyRebootHour(int hour) {
        if (hour < 0 || hour > 23) {
            return;
        }
        mDailyRebootHour = hour;
    }

    public void setEnableAutoupdate(boolean enable) { mEnableAutoupdate = enable; }

    public void setHDMIAutoDetect(boolean enable) { m_HDMIAutoDetect = enable; }

    public void setEnableMTR(boolean enable) { m_EnableMTR = enable; }

    public void setHDMIIn_UseRkCamera2App(boolean enable){ m_bHDMIIn_UseRkCamera2App = enable; }

    public void setHDMIIn_V4L2DirectCapture(boolean enable){ m_bHDMIIn_V4L2DirectCapture = enable; }

    public void setAndroidScreenSizeUserSetting(boolean enable){ m_bAndroidScreenSizeUserSetting = enable; }

    public void setCamera_UseCamera2Backend(boolean enable){ m_bCamera_UseCamera2Backend = enable; }

    public void setCamera_ShowPreviewOnWall(boolean enable){ m_bCamera_ShowPreviewOnWall = enable; }

    public void setUseMatrixRelayOnCollab(boolean enable){ m_bUseMatrixRelayOnCollab = enable; }

    public void setKeepMediaProjectionAlive(boolean enable){ m_bKeepMediaProjectionAlive = enable; }

    public void setMulticast(boolean enable) {
        mEnableMulticast = enable;
    }

    public void setMulticastAll(boolean enable) {
        m_MulticastAll = enable;
    }
}
