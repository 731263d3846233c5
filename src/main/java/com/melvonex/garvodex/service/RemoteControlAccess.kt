package com.melvonex.garvodex.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Whether the user has enabled [RemoteControlService], and the way to the page that does it. */
object RemoteControlAccess {

    fun isEnabled(context: Context): Boolean {
        val ours = ComponentName(context, RemoteControlService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // The setting is a ':'-separated list of flattened component names.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    fun openSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
