/*
 * Records the system settings as they were before editing, and later tells whether the settings
 * being saved differ in a way that needs the casting service restarted. Callers obtain the lazily
 * created singleton, copy the current AppSetting into it with initialInfo, and mark it with build.
 * isBuild then lets the save path check that a snapshot exists before isRestart compares the new
 * AppSetting against it.
 */
package nss.controller;

import nss.model.AppSetting;
import nss.model.SettingInformation;

/**
 * 此类为为了记录系统设定编辑之前的数值供之后比较使用。
 */
public class SettingSnapShotController {
    private static SettingSnapShotController mController;
    /**
     * Snapshot filled by initialInfo. Each call overwrites it field by field, and only isRestart
     * reads it.
     */
    private SettingInformation mOriginInfo = new SettingInformation();
    /**
     * 是否已完成建置供之后保存设定时检查
     */
    private boolean isBuild = false;

    private SettingSnapShotController() {
    }

    public static SettingSnapShotController getInstance() {
        if (mController == null) {
            mController = new SettingSnapShotController();
        }
        return mController;
    }

    /**
     * 建置此Controller使之在保存设定值时可以正确与源数据做比较
     * @return 单例Controller
     */
    public SettingSnapShotController build() {
        isBuild = true;
        // mController is this same object, because only getInstance constructs an instance, so
        // chaining after getInstance keeps working on the one snapshot.
        return mController;
    }

    /**
     * 把当前保存的数据记录起来供之后比较使用
     * @param info 要记录的数据源
     * @return 单例Controller
     */
    public SettingSnapShotController initialInfo(AppSetting info) {
        // Copies fifteen values, including the Miracast mode, although isRestart leaves Miracast
        // out of its comparison.
        mOriginInfo.setLoginCodeState(info.CodeSwitch());
        mOriginInfo.setWifiName(info.ConnectingName());
        mOriginInfo.setIsWifiNameAuto(info.ConnectingNameSwitch());
        mOriginInfo.setSplitScreenOverwrite(info.OverwriteEnable());
        mOriginInfo.setEnableChromeCastMode(info.GoogleCastMode());
        mOriginInfo.setEnableMiracastMode(info.getMiracastMode());
        mOriginInfo.setIsEnableAirplayMode(info.AirplayexclusiveMode());
        mOriginInfo.setStandbySingle(info.StandbySwitch());
        mOriginInfo.setEnableHowToConnectHdmi(info.HowToConnectHDMI());
        mOriginInfo.setEnableHowToConnectAndroid(info.HowToConnectAndroid());
        mOriginInfo.setEnableHowToConnectApple(info.HowToConnectApple());
        mOriginInfo.setEnableHowToConnectWindows(info.HowToConnectWindows());
        mOriginInfo.setAirplayHardwareDecoderNum(info.AirplayHardwareDecoderNum());
        mOriginInfo.setTestlogairplay(info.Testlogairplay());
        mOriginInfo.setTestloglevel(info.Testloglevel());
        return mController;
    }

    public boolean isBuild() {
        return isBuild;
    }

    /**
     * 把要保存的设定拿来和这个类记录的原始数据做比较如有不同之处回传需要重开投屏服务。
     * @param info 要保存的设定
     * @return true表示需要重开投屏服务,false表示不需要
     */
    public boolean isRestart(AppSetting info) {
        // Returns true at the first of fourteen differences. The Wi-Fi name is compared by calling
        // equals on the recorded value, so a null recorded name would throw; the other fields use
        // !=. Example: if only the standby switch changed from false to true, the result is true;
        // if only Miracast changed, the result is false.
        if ((mOriginInfo.getLoginCodeState() != info.CodeSwitch()) ||
                !mOriginInfo.getWifiName().equals(info.ConnectingName()) ||
                (mOriginInfo.getIsWifiNameAuto() != info.ConnectingNameSwitch()) ||
                (mOriginInfo.getIsSplitScreenOverwrite() != info.OverwriteEnable()) ||
                (mOriginInfo.isEnableChromeCastMode() != info.GoogleCastMode()) ||
                (mOriginInfo.getIsEnableAirplayMode() != info.AirplayexclusiveMode()) ||
                (mOriginInfo.isStandbySingle() != info.StandbySwitch()) ||
                (mOriginInfo.isEnableHowToConnectHdmi() != info.HowToConnectHDMI()) ||
                (mOriginInfo.isEnableHowToConnectAndroid() != info.HowToConnectAndroid()) ||
                (mOriginInfo.isEnableHowToConnectApple() != info.HowToConnectApple()) ||
                (mOriginInfo.isEnableHowToConnectWindows() != info.HowToConnectWindows()) ||
                (mOriginInfo.AirplayHardwareDecoderNum() != info.AirplayHardwareDecoderNum()) ||
                (mOriginInfo.isTestlogairplay() != info.Testlogairplay()) ||
                (mOriginInfo.Testloglevel() != info.Testloglevel())

        ){
            return true;
        }
        // Miracast模式的变化不需要重开投屏服务
        mOriginInfo.isEnableMiracastMode();
        info.getMiracastMode();
        return false;
    }
}
