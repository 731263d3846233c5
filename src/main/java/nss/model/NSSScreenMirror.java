/*
 * Screen-mirror feature that reacts to lifecycle callbacks from its NSSFeature base and turns
 * display settings into notifications on the default NotificationManager, each carrying its value
 * under the key VALUE. The pair of mode and display ID decides two flags posted by
 * SetDisplayMode2Core, and both setters call it only when their value changes. m_CurrentStatus
 * follows OnFeatureDidStart and OnFeatureDidStop. A mirror area opened with StartMirrorArea is
 * closed again in OnFeatureStop.
 */
package nss.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;

import nss.translator.common.NotificationManager;

public class NSSScreenMirror extends NSSFeature {

    /**
     * Raised by OnScreenChanged with null arguments; neither constructor sets it, so it has to be
     * assigned before that call.
     */
    public NSSEvent ScreenChanged;

    public static enum DisplayID {

        kSM_MainDisplay(0), kSM_SecondDisplay(1);

        private final int value;

        DisplayID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static enum MirrorMode {

        kSM_MirrorMode(0), kSM_ExtendedMode(1);

        private final int value;

        MirrorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Pixel size of the default display, captured in OnFeatureDidStart.
     */
    int m_iScreenWidth, m_iScreenHeight;

    MirrorMode m_CurrentMode = MirrorMode.kSM_MirrorMode;
    DisplayID m_CurrentDisplayID = DisplayID.kSM_MainDisplay;
    String m_ExtendedDisplayName = "";

    boolean m_bMirrorArea = false;
    boolean m_hasVirtualDisplay = true;

    /**
     * 1 for portrait and 2 for landscape once OnFeatureDidStart has run; 0 before that.
     */
    private int m_CurrentOrientation = 0;

    Context m_Context = null;

    /**
     * A FeatureState int value kept apart from any joiner status; it is Running between
     * OnFeatureDidStart and OnFeatureDidStop and None otherwise.
     */
    int m_CurrentStatus = NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue();

    public NSSScreenMirror( Context protoc ) {
        super(NSSFeature.FeatureID.kNSSServer_Feature_ScreenMirror);

        m_Context = protoc;
    }

    public NSSScreenMirror( Context protoc, FeatureID featureID ) {
        super(featureID);
        m_Context = protoc;
    }

    public boolean hasVirtualDisplay() { return m_hasVirtualDisplay; }

    public String ExtendedDisplayName()
    {
        return m_ExtendedDisplayName;
    }

    /**
     * Posts left, top, width and height as four separate notifications without checking them, then
     * posts the change flag true last.
     */
    public void ChangeMirrorArea(int x, int y, int iWidth, int iHeight) {

        NotificationManager ntc = NotificationManager.defaultNotificationManager();

        HashMap<String, Object> x_value = new HashMap<String, Object>();
        x_value.put("VALUE", x);
        ntc.PostNotification("PM_Desktop_MirrorArea_Left", x_value);

        HashMap<String, Object> y_value = new HashMap<String, Object>();
        y_value.put("VALUE", y);
        ntc.PostNotification("PM_Desktop_MirrorArea_Top", y_value);

        HashMap<String, Object> w_value = new HashMap<String, Object>();
        w_value.put("VALUE", iWidth);
        ntc.PostNotification("PM_Desktop_MirrorArea_Width", w_value);

        HashMap<String, Object> h_value = new HashMap<String, Object>();
        h_value.put("VALUE", iHeight);
        ntc.PostNotification("PM_Desktop_MirrorArea_Height", h_value);

        HashMap<String, Object> value = new HashMap<String, Object>();
        value.put("VALUE", true);
        ntc.PostNotification("PM_Desktop_MirrorArea_Change", value);

    }

    public DisplayID CurrentDisplayID() {
        return m_CurrentDisplayID;
    }

    public MirrorMode CurrentMode() {
        return m_CurrentMode;
    }

    @Override
    public void OnFeatureDidStart() {

        m_CurrentStatus = NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue();

        WindowManager wm = (WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int nWidth = dm.widthPixels;
        int nHeight = dm.heightPixels;
        // A square display counts as landscape: 1080 by 1080 gives 2, while 1080 wide by 1920 high
        // gives 1.
        if( nWidth >=  nHeight ) {
            m_CurrentOrientation = 2; //LandScape
        } else {
            m_CurrentOrientation = 1; //Portrait

        }

        m_iScreenWidth = nWidth;
        m_iScreenHeight = nHeight;
    }

    @Override
    public void OnFeatureRestart()
    {
        // The mode is read inside the posted task, so the notification reflects the mode when the
        // main thread runs it: mirror mode posts true and extended mode posts false.
        Handler GUIHandler = new Handler(Looper.getMainLooper());
        GUIHandler.post(new Runnable() {
            @Override
            public void run() {
                //Post reconstruct notification to update
                boolean bMirror = false;
                if(CurrentMode() == MirrorMode.kSM_MirrorMode ) {
                    bMirror = true;
                } else {
                    bMirror = false;
                }

                HashMap<String, Object> dictParaNotify = new HashMap<String, Object>();
                dictParaNotify.put("VALUE", new Boolean(bMirror));

                NotificationManager.defaultNotificationManager().PostNotification("PM_Desktop_Reconstruct", dictParaNotify);
            }
        });
    }

    @Override
    public void OnFeatureDidRestart() {

    }

    @Override
    public void OnFeatureStart() {
        // Starting reuses the restart path, so both start and restart post the reconstruct
        // notification from the main thread.
        OnFeatureRestart();
    }

    @Override
    public void OnFeatureDidStop() {

        m_CurrentStatus = NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue();
    }

    public void OnScreenChanged() {

        if( m_CurrentStatus == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue() )
        {
            if(m_CurrentMode == MirrorMode.kSM_MirrorMode && m_CurrentDisplayID != DisplayID.kSM_MainDisplay) {
            } else {
            }

        }

        ScreenChanged.Raise(this, null);
    }

    @Override
    public void OnFeatureStop() {
        //stop the mirror, post notify to mp to restore settings.
        HashMap<String, Object> dictPara = new HashMap<String, Object>();

        // The reconstruct value here is true whatever the current mode, unlike the restart path.
        dictPara.put("VALUE", true);
        NotificationManager.defaultNotificationManager().PostNotification( "PM_Desktop_Reconstruct", dictPara);

        // The mirror area is closed after the reconstruct notification, which posts its false flag
        // and clears m_bMirrorArea.
        if(isMirrorArea()) {
            StopMirrorArea();
        }
    }

    public boolean isMirrorArea() {
        return m_bMirrorArea;
    }

    /**
     * Mirror mode on the main display posts MirrorMain true and Extended false, and extended mode
     * posts the reverse. Mirror mode on the second display leaves both false. Extended is always
     * posted before MirrorMain.
     */
    public void SetDisplayMode2Core() {

        boolean bMirrorMode = false;
        boolean bExtendedMode = false;

        if(m_CurrentMode == MirrorMode.kSM_MirrorMode && m_CurrentDisplayID != DisplayID.kSM_MainDisplay) {
        } else {
            if(m_CurrentMode == MirrorMode.kSM_MirrorMode) {
                bMirrorMode = true;
                bExtendedMode = false;
            } else {
                bMirrorMode = false;
                bExtendedMode = true;
            }
        }

        NotificationManager ntfMgr = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> bValue = new HashMap<String, Object>();
        bValue.put("VALUE", bExtendedMode);
        ntfMgr.PostNotification("PM_Desktop_Extended", bValue);

        HashMap<String, Object> bValue1 = new HashMap<String, Object>();
        bValue1.put("VALUE", bMirrorMode);
        ntfMgr.PostNotification("PM_Desktop_MirrorMain", bValue1);

    }

    /**
     * Posts the area flag true, marks the area active and returns true in every case.
     */
    public boolean StartMirrorArea() {
        NotificationManager ntfMgr = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> bValue = new HashMap<String, Object>();
        bValue.put("VALUE", true);
        ntfMgr.PostNotification("PM_Desktop_MirrorArea", bValue);

        m_bMirrorArea = true;

        return true;
    }

    public void StopMirrorArea() {
        NotificationManager ntfMgr = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> bValue = new HashMap<String, Object>();
        bValue.put("VALUE", false);
        ntfMgr.PostNotification("PM_Desktop_MirrorArea", bValue);

        m_bMirrorArea = false;
    }

    //Modifier
    public void setCurrentDisplayID(DisplayID d) {
        // The same display ID returns without posting, so repeated calls do not resend the display
        // flags.
        if(m_CurrentDisplayID == d) {
            return;
        }

        m_CurrentDisplayID = d;

        SetDisplayMode2Core();


    }

    public void setCurrentMode(MirrorMode m) {
        if(m_CurrentMode == m) {
            return;
        }

        m_CurrentMode = m;

        SetDisplayMode2Core();


    }

    public void setExtendedDisplayName(String m) {
        // Returns early only when the same String object is passed again; otherwise it stores the
        // name and posts it.
        if(m_ExtendedDisplayName == m) {
            return;
        }

        m_ExtendedDisplayName = m;

        NotificationManager ntfMgr = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> bValue = new HashMap<String, Object>();
        bValue.put("VALUE", m_ExtendedDisplayName);
        ntfMgr.PostNotification("PM_Desktop_Extended_DisplayName", bValue);
    }

}
