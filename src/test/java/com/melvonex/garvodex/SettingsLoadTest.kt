package com.melvonex.garvodex

import nss.model.AppSetting
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsLoadTest {
    @Test
    fun startupLoadsFunctionsXmlIntoTheSettingThatPMSystemReads() {
        // GarvoDexApplication.onCreate has run; res/xml/functions.xml gives each hot zone 3 (the field starts at 0).
        val setting = AppSetting.GetDefaultSetting()
        assertEquals(3, setting.LeftHotZoneTime())
        assertEquals(3, setting.BottomHotZoneTime())
    }
}
