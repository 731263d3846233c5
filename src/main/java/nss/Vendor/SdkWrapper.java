/*
 * Works out which supported board the app is running on by asking each per-device wrapper class in
 * turn. getModel walks a fixed priority list and returns the first model string that is neither
 * null nor empty, so the order decides the answer if two wrappers ever both report a model. The
 * boolean helpers group the same wrappers' IsThisModel checks into families, and isAvaLicense
 * combines four of those families. Every method is static and keeps no state, so each call queries
 * the wrappers again.
 */
package nss.Vendor;

public class SdkWrapper {
    /**
     * Order matters: Jector wrappers are tried first, then GeneTouch, AVA, IQboard, and finally
     * the RK3399 and RK3588 wrappers. A wrapper that returns null or "" simply passes the turn to
     * the next one.
     */
    public static String getModel() {
        String ModelStr;
        ModelStr = SdkWrapperJectorFmc863A311d2.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperJectorFmcKtcMt9950.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperJectorFmvg86Mt9950.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperJectorFmv8613A311d2.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperJectorFmv8610A311d2.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperJectorFme6511T982.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperJectorFmp656RK3576.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;

        // Among GeneTouch wrappers, V2Prima811 is asked before V2Lite811. Their checks use
        // whole-string matches on "V2" and "V2Lite", so a model of "V2Lite" falls through Prima
        // and is reported by Lite.
        ModelStr = SdkWrapperGeneTouchV5T982.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperGeneTouchV3MT5680.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperGeneTouchV2Prima811.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperGeneTouchV2Lite811.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperGeneTouchV6A1516.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;

        ModelStr = SdkWrapperAvaA10.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;

        ModelStr = SdkWrapperIQboardV100.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperIQboardRK3576Box.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperIQboardRK3576.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperIQboardRK3576Generic.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;
        ModelStr = SdkWrapperIQboardA311d2.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;

        ModelStr = SdkWrapperRK3399.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;

        ModelStr = SdkWrapperRK3588.getModel();
        if (ModelStr != null && !ModelStr.isEmpty())
            return ModelStr;

        // Null means none of the listed wrappers recognised the device, and callers have to handle
        // that case.
        return null;
    }
    public static boolean isAVA() {
        if (SdkWrapperAvaA10.IsThisModel())
            return true;

        return false;
    }
    /**
     * True when the device belongs to any of the Jector, GeneTouch, AVA or IQBoard families.
     * RK3399 and RK3588 boards are not counted.
     */
    public static boolean isAvaLicense() {
        return isJector() || isGeneTouch() || isAVA() || isIQBoard();
    }
    /**
     * Only the Fmv8610A311d2 wrapper counts here. That same wrapper also makes isJector return
     * true, so such a device is reported as both.
     */
    public static boolean isAvocor() {
        if (SdkWrapperJectorFmv8610A311d2.IsThisModel())
            return true;
        return false;
    }
    public static boolean isGeneTouch() {
        if (SdkWrapperGeneTouchV5T982.IsThisModel())
            return true;
        if (SdkWrapperGeneTouchV3MT5680.IsThisModel())
            return true;
        if (SdkWrapperGeneTouchV2Prima811.IsThisModel())
            return true;
        if (SdkWrapperGeneTouchV2Lite811.IsThisModel())
            return true;
        if (SdkWrapperGeneTouchV6A1516.IsThisModel())
            return true;
        return false;
    }
    public static boolean isIQBoard() {
        if (SdkWrapperIQboardV100.IsThisModel())
            return true;

        // The else-if chain behaves the same as separate ifs, because every branch returns. The
        // first wrapper that recognises the device ends the search.
        if (SdkWrapperIQboardA311d2.IsThisModel())
            return true;
        else if (SdkWrapperIQboardRK3576Box.IsThisModel())
            return true;
        else if (SdkWrapperIQboardRK3576.IsThisModel())
            return true;
        else if (SdkWrapperIQboardRK3576Generic.IsThisModel())
            return true;
        return false;
    }
    public static boolean isJector() {
        if (SdkWrapperJectorFmcKtcMt9950.IsThisModel())
            return true;
        if (SdkWrapperJectorFmvg86Mt9950.IsThisModel())
            return true;
        if (SdkWrapperJectorFmv8613A311d2.IsThisModel())
            return true;
        if (SdkWrapperJectorFme6511T982.IsThisModel())
            return true;
        if (SdkWrapperJectorFmc863A311d2.IsThisModel())
            return true;
        if (SdkWrapperJectorFmv8610A311d2.IsThisModel())
            return true;
        if (SdkWrapperJectorFmp656RK3576.IsThisModel())
            return true;
        return false;
    }
    /**
     * Delegates only to the RK3399 wrapper's check, with no other board considered.
     */
    public static boolean isLivaRK3399(){
        if (SdkWrapperRK3399.IsThisModel()) {
            return true;
        }
        return false;

    }
    public static boolean isRK3588() {
        if (SdkWrapperRK3588.IsThisModel())
            return true;
        return false;
    }
}
