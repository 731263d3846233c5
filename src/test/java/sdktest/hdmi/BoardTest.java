/*
 * Checks how SdkWrapper recognises the receiver board from system properties overridden through
 * Robolectric's ShadowSystemProperties, and how SdkWrapperAvaA10 answers serial number and HDMI-in
 * queries. The static predicates answer from the properties as they stand at each call, so a test
 * can change them between checks. The HDMI answer follows ShadowHdmiCall, which starts with a
 * signal present until noSignal is called.
 */
package sdktest.hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.test.core.app.ApplicationProvider;
import nss.Vendor.SdkWrapper;
import nss.Vendor.SdkWrapperAvaA10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import stubs.devices.ShadowHdmiCall;

/** The receiver box names its board in system properties; SdkWrapper tells which it is. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoardTest {

    @Test
    public void theBoardIsIdentifiedFromItsProperties() {
        // Brand AVA with model A10 is the pair recognised as an AVA board; the IQBoard box is
        // named under a different property prefix.
        ShadowSystemProperties.override("ro.product.garvodex.brand", "AVA");
        ShadowSystemProperties.override("ro.product.garvodex.model", "A10");
        assertTrue(SdkWrapper.isAVA());
        assertEquals("A10", SdkWrapper.getModel());
        assertFalse(SdkWrapper.isIQBoard());
    }

    @Test
    public void theBoardsSdkAnswersThroughItsWrapper() {
        ShadowSystemProperties.override("ro.serialno", "A10-0042");
        SdkWrapperAvaA10 sdk = new SdkWrapperAvaA10(ApplicationProvider.getApplicationContext());
        // Load() is called and expected to succeed before the serial and HDMI queries.
        assertTrue(sdk.Load());
        assertEquals("A10-0042", sdk.getMachineSN());
        // isHdmiInPlugged answers with the strings "true" and "false", not a boolean.
        assertEquals("true", sdk.isHdmiInPlugged());
        ShadowHdmiCall.noSignal();
        assertEquals("false", sdk.isHdmiInPlugged());
    }

    // --- the matching rules ----------------------------------------------------------------------

    @Test
    public void anUnnamedBoardIsNone() {
        // With no board properties overridden, getModel returns null and the board has no AVA
        // licence.
        assertNull(SdkWrapper.getModel());
        assertFalse(SdkWrapper.isAvaLicense());
    }

    @Test
    public void theModelMustMatchWholeAndTheBrandToo() {
        ShadowSystemProperties.override("ro.product.garvodex.brand", "AVA");
        // A100 only starts with A10 and is not matched, so the model is compared whole, not by
        // prefix; the next case keeps A10 but changes the brand, and fails as well.
        ShadowSystemProperties.override("ro.product.garvodex.model", "A100");
        assertFalse(SdkWrapper.isAVA());
        ShadowSystemProperties.override("ro.product.garvodex.brand", "Other");
        ShadowSystemProperties.override("ro.product.garvodex.model", "A10");
        assertFalse(SdkWrapper.isAVA());
    }

    @Test
    public void theIQBoardBoxIsAnIQBoardWithItsModelName() {
        ShadowSystemProperties.override("ro.product.IllumiNet.brand", "IQBoard");
        ShadowSystemProperties.override("ro.product.IllumiNet.model", "WP55");
        assertTrue(SdkWrapper.isIQBoard());
        // isAvaLicense holds for an IQBoard too, and getModel takes the model from the IllumiNet
        // property instead.
        assertTrue(SdkWrapper.isAvaLicense());
        assertEquals("WP55", SdkWrapper.getModel());
    }
}
