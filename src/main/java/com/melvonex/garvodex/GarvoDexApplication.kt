package com.melvonex.garvodex

import android.app.Application
import android.os.Build
import android.util.Log
import com.melvonex.garvodex.repository.AppPreferences
import com.melvonex.garvodex.service.RemoteInputHandler
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import nss.model.NSSConfigParser
import nss.model.PMSystem
import nss.translator.PMDesktop.DisplayManager
import nss.translator.PMDesktop.SoundManager

@HiltAndroidApp(Application::class)
class GarvoDexApplication : Hilt_GarvoDexApplication() {

    @Inject
    lateinit var preferences: AppPreferences

    override fun onCreate() {
        // Hilt injects preferences during super.onCreate, so this call must come before step 2
        // reads it.
        super.onCreate()

        // Crash and startup failures are written to a file that can be pulled off the device.
        installCrashRecorder()

        val parser = NSSConfigParser(this)

        // 1. Load native modules; targetSdk 31 and up uses LoadModule2.
        step("LoadModule") {
            // This checks the app's targetSdkVersion, not the device's SDK_INT.
            if (applicationInfo.targetSdkVersion >= MODULE2_TARGET_SDK) {
                PMSystem.LoadModule2()
            } else {
                PMSystem.LoadModule()
            }
        }

        // 2. Load the configuration into preferences before PMSystem is created.
        step("preferences") { preferences.load(parser) }

        // 3. Create PMSystem. The native log file lives in the external files dir,
        //    falling back to the internal files dir.
        step("PMSystem") {
            val nativeLogDir = getExternalFilesDir(null) ?: filesDir
            PMSystem(File(nativeLogDir, NATIVE_LOG_FILE).absolutePath)
        }

        // 4. Create the default display and sound managers.
        step("DisplayManager") {
            DisplayManager.CreateDefaultDisplayManager(applicationContext)
                .SetWaitForProjection(true)
        }
        step("SoundManager") {
            SoundManager.CreateDefaultSoundManager(applicationContext)
        }

        // 5. Register the remote input handler.
        step("RemoteInputHandler") {
            RemoteInputHandler.register(applicationContext)
        }
    }

    // Isolate each startup step: an exception is logged and recorded to the crash file but
    // never propagates.
    private fun step(name: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.e(TAG, "startup step failed: $name", t)
            record("startup step failed: $name\n${Log.getStackTraceString(t)}")
        }
    }

    /** Chain-installs an uncaught-exception handler that writes to [CRASH_FILE]. */
    private fun installCrashRecorder() {
        // The previous handler is kept so the platform's default crash handling still runs after
        // the file is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record("uncaught on ${thread.name}\n${Log.getStackTraceString(error)}")
            // Recording happens first, because the previous handler may end the process.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Appends a timestamped event to [CRASH_FILE] (APK external files dir). Never throws. */
    private fun record(line: String) {
        // record runs inside the crash handler and step, so an I/O failure here is swallowed
        // rather than masking the original error.
        runCatching {
            // Locale.US keeps the timestamp digits ASCII whatever the device locale.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())
            // A failed version lookup yields "?" instead of dropping the whole entry.
            val version = runCatching { packageManager.getPackageInfo(packageName, 0) }
                .mapCatching { "${it.versionName} (${it.longVersionCode})" }.getOrDefault("?")
            val device = "${Build.MANUFACTURER} ${Build.MODEL}"
            val header = "[$stamp] v$version $device sdk=${Build.VERSION.SDK_INT} " +
                "abi=${Build.SUPPORTED_ABIS.joinToString()}"
            // getExternalFilesDir returns null when shared storage is unavailable.
            File(getExternalFilesDir(null) ?: filesDir, CRASH_FILE)
                .appendText("$header\n$line\n\n")
        }
    }

    private companion object {
        private const val TAG = "GarvoDexApplication"
        private const val NATIVE_LOG_FILE = "garvodex_native.log"
        private const val CRASH_FILE = "startup_crash.txt"
        private const val MODULE2_TARGET_SDK = 31
    }
}
