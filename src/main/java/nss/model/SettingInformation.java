/*
 * Plain holder for display and casting settings: each getter returns its field and each setter
 * stores its argument unchanged, with no checks and no links between fields. Until a setter runs,
 * the numeric fields read 0, the boolean fields read false and the Wi-Fi name reads null, because
 * there is no constructor and no initial values. Most on/off style settings are kept as int rather
 * than boolean, so callers pass and compare numbers. The Miracast mode and split-screen overwrite
 * settings are the only ones stored as boolean.
 */
package nss.model;

public class SettingInformation {
    /**
     * Returns the stored count as set, with no range limit; it reads 0 if the setter was never
     * called.
     */
    public int AirplayHardwareDecoderNum()
    {

        return m_AirplayHardwareDecoderNum;
    }

    public int Testloglevel()
    {
        return m_Testloglevel;
    }
    /**
     * Despite its "is" prefix, this returns the raw int flag rather than a boolean, so callers
     * compare it to a number.
     */
    public int isTestlogairplay()
    {

        return m_Testlogairplay;
    }
    public void setAirplayHardwareDecoderNum(int v)
    {
        m_AirplayHardwareDecoderNum = v;
    }
    public void setTestlogairplay(int v)
    {
        m_Testlogairplay = v;
    }
    public void setTestloglevel(int v)
    {
        m_Testloglevel = v;
    }
    /**
     * Fields are read and written only through the accessors below; no method derives one field
     * from another.
     */
    private int m_AirplayHardwareDecoderNum;
    private int m_Testlogairplay;
    private int m_Testloglevel;
    /**
     * The Miracast mode is kept as a boolean, while the matching Airplay and ChromeCast modes
     * below are kept as int.
     */
    private boolean isEnableMiracastMode;
    private int isEnableAirplayMode;
    private int isEnableChromeCastMode;
    private int isEnableHowToConnectAndroid;
    private int isEnableHowToConnectApple;
    private int isEnableHowToConnectWindows;
    private int isEnableHowToConnectHdmi;
    private boolean isSplitScreenOverwrite;
    private int loginCodeState;
    /**
     * Stays null until setWifiName is called, so callers that read it must allow for null.
     */
    private String wifiName;
    private int isStandbySingle;
    private int isWifiNameAuto;

    public int getIsWifiNameAuto() {
        return isWifiNameAuto;
    }

    public void setIsWifiNameAuto(int isWifiNameAuto) {
        this.isWifiNameAuto = isWifiNameAuto;
    }


    public int getIsEnableAirplayMode() {
        return isEnableAirplayMode;
    }

    public void setIsEnableAirplayMode(int isEnableAirplayMode) {
        this.isEnableAirplayMode = isEnableAirplayMode;
    }

    /**
     * Like the other "is"-named getters that return int, this hands back the stored number
     * unchanged rather than converting it to true or false.
     */
    public int isEnableChromeCastMode() {
        return isEnableChromeCastMode;
    }

    public void setEnableChromeCastMode(int isEnableChromeCastMode) {
        this.isEnableChromeCastMode = isEnableChromeCastMode;
    }

    public int isEnableHowToConnectAndroid() {
        return isEnableHowToConnectAndroid;
    }

    public void setEnableHowToConnectAndroid(int isEnableHowToConnectAndroid) {
        this.isEnableHowToConnectAndroid = isEnableHowToConnectAndroid;
    }

    public int isEnableHowToConnectApple() {
        return isEnableHowToConnectApple;
    }

    public void setEnableHowToConnectApple(int isEnableHowToConnectApple) {
        this.isEnableHowToConnectApple = isEnableHowToConnectApple;
    }

    public int isEnableHowToConnectWindows() {
        return isEnableHowToConnectWindows;
    }

    public void setEnableHowToConnectWindows(int isEnableHowToConnectWindows) {
        this.isEnableHowToConnectWindows = isEnableHowToConnectWindows;
    }

    public int isEnableHowToConnectHdmi() {
        return isEnableHowToConnectHdmi;
    }

    public void setEnableHowToConnectHdmi(int isEnableHowToConnectHdmi) {
        this.isEnableHowToConnectHdmi = isEnableHowToConnectHdmi;
    }

    /**
     * The split-screen overwrite flag is boolean, unlike the int-valued connect-guide flags above.
     */
    public boolean getIsSplitScreenOverwrite() {
        return isSplitScreenOverwrite;
    }

    public void setSplitScreenOverwrite(boolean isSplitScreenOverwrite) {
        this.isSplitScreenOverwrite = isSplitScreenOverwrite;
    }

    public boolean isEnableMiracastMode() {
        return isEnableMiracastMode;
    }

    public void setEnableMiracastMode(boolean isEnableMiracastMode) {
        this.isEnableMiracastMode = isEnableMiracastMode;
    }

    public int getLoginCodeState() {
        return loginCodeState;
    }

    public void setLoginCodeState(int loginCodeState) {
        this.loginCodeState = loginCodeState;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    /**
     * Returns the stored int as given; the setter below accepts any value, including negatives.
     */
    public int isStandbySingle() {
        return isStandbySingle;
    }

    public void setStandbySingle(int standbySingle) {
        isStandbySingle = standbySingle;
    }
}
