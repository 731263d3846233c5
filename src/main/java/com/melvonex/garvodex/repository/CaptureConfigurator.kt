/*
 * Sets up screen capture by posting encoder and audio choices as notifications and computing a
 * capture size that is pushed to the player and the display manager. applyAll posts encoder, then
 * audio, then dimension; applyDimension can also be called on its own. The size is capped at
 * 1920x1080 in landscape or 1080x1920 in portrait. For encoder type 1 it is further bounded by the
 * first AVC encoder's supported maximum. Most branches then round down to a multiple of 16. For
 * encoder types other than 0 or 1 the previous width and height are pushed unchanged.
 */
package com.melvonex.garvodex.repository

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import nss.translator.PMDesktop.DisplayManager
import nss.translator.PMPlayer.PMPlayerAndroid
import nss.translator.common.NotificationManager
import nss.utils.Logger

@Singleton
class CaptureConfigurator @Inject constructor(private val settings: SettingsRepository) {

    /**
     * Last computed capture size; 0 until applyDimension first runs.
     */
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    fun applyAll() {
        applyEncoder()
        applyAudio()
        applyDimension()
    }

    fun applyDimension() {
        computeResolution()
        PMPlayerAndroid.setScreenResolution(width, height)
        DisplayManager.defaultManager().SetCaptureDimension(width, height)
    }

    private fun applyEncoder() {
        // Type 1 posts three values, the first being an empty encoder name; type 0 posts two; any
        // other type posts only the preview service below.
        when (settings.encoderType) {
            1 -> {
                post("PM_VSP_VSVideoEncoder_Name", "")
                post("PM_VSP_VSVideoReader_Name", "VS_VIDEO_READER_EncodeAN")
                post("PM_VSP_VSVideoFrameReader_Name", "VideoFrame_Reader_VirtualDisplayAN")
            }

            0 -> {
                post("PM_VSP_VSVideoFrameReader_Name", "VideoFrame_Reader_SoftwareAN")
                post("PM_VSP_Software_Encoder", "Android_Software_Encoder")
            }
        }
        post("PM_DesktopPreviewService_Name", "Android_Desktop_Preview_Service")
    }

    private fun applyAudio() {
        // An empty name is posted when audio is off.
        post("PM_VSP_VSAudio_Name", if (settings.audioOn) "Default" else "")
    }

    private fun post(name: String, value: Any) {
        // Each value is wrapped in a map under the key VALUE.
        NotificationManager.defaultNotificationManager().PostNotification(name, hashMapOf("VALUE" to value))
    }

    private fun computeResolution() {
        val metrics = DisplayManager.defaultManager().GetDisplayMetrics()
        val realWidth = metrics.widthPixels
        val realHeight = metrics.heightPixels
        // A square display counts as landscape.
        val portrait = realWidth < realHeight

        val widthUpperLimit = if (portrait) 1080 else 1920
        val heightUpperLimit = if (portrait) 1920 else 1080

        // Other encoder types leave width and height untouched, yet applyDimension still pushes
        // them.
        when (settings.encoderType) {
            0 -> computeForSoftwareEncoder(realWidth, realHeight, widthUpperLimit, heightUpperLimit)
            1 -> computeForHardwareEncoder(realWidth, realHeight, widthUpperLimit, heightUpperLimit)
        }
    }

    private fun computeForSoftwareEncoder(originWidth: Int, originHeight: Int, upperWidth: Int, upperHeight: Int) {
        when {
            // Both limits exceeded: clamps straight to the limits without keeping the aspect ratio
            // and returns before 16-alignment, so a 2400x1200 landscape screen yields exactly
            // 1920x1080.
            originWidth > upperWidth && originHeight > upperHeight -> {
                width = upperWidth
                height = upperHeight
                return
            }

            // Example: 2340x1080 landscape gives width 1920 and height 1080*1920/2340 = 886, which
            // alignment turns into 880.
            originWidth > upperWidth && originHeight <= upperHeight -> { // shrink width
                width = upperWidth
                height = (originHeight.toDouble() * (width.toDouble() / originWidth.toDouble())).toInt()
            }

            originWidth <= upperWidth && originHeight > upperHeight -> { // shrink height
                height = upperHeight
                width = (originWidth.toDouble() * (height.toDouble() / originHeight.toDouble())).toInt()
            }

            else -> { // keep original size
                width = originWidth
                height = originHeight
            }
        }

        // Alignment rounds down, so the result never exceeds the limits.
        width = width.alignTo16()
        height = height.alignTo16()
        Logger.OutputLog(Log.VERBOSE, "After adjusting resolution. width:$width, height:$height")
    }

    private fun computeForHardwareEncoder(originWidth: Int, originHeight: Int, upperWidth: Int, upperHeight: Int) {
        // Each limit is the smaller of the encoder's supported maximum and the orientation cap;
        // with no AVC encoder or capabilities, the cap alone applies.
        val encoderInfo = selectEncoder("video/avc")
        val avcCapabilities = encoderInfo?.getCapabilitiesForType("video/avc")?.videoCapabilities
        val avcWidthUpperLimit = avcCapabilities?.supportedWidths?.upper?.let { min(it, upperWidth) } ?: upperWidth
        val avcHeightUpperLimit = avcCapabilities?.supportedHeights?.upper?.let { min(it, upperHeight) } ?: upperHeight

        val scale: Double = when {
            // Example with limits 1920x1080: 3840x1000 gives a scale of 0.5, so 1920x500, aligned
            // to 1920x496.
            originWidth > avcWidthUpperLimit && originHeight <= avcHeightUpperLimit -> avcWidthUpperLimit.toDouble() / originWidth.toDouble()
            originWidth <= avcWidthUpperLimit && originHeight > avcHeightUpperLimit -> avcHeightUpperLimit.toDouble() / originHeight.toDouble()
            // Example with limits 1920x1080: 3840x2400 has ratio 1.6, below 1.78, so the scale is
            // 1080/2400 = 0.45, giving 1728x1080, aligned to 1728x1072.
            originWidth > avcWidthUpperLimit && originHeight > avcHeightUpperLimit -> {
                val ratio = originWidth.toDouble() / originHeight.toDouble()
                val avcRatio = upperWidth.toDouble() / avcHeightUpperLimit.toDouble()
                // An exact match keeps the aspect ratio and scales to the width limit of the avc.
                if (ratio == avcRatio) {
                    //If the ratio of the captured picture is the same as the avc ratio, no need to modify it
                    avcWidthUpperLimit.toDouble() / originWidth.toDouble()
                } else if (ratio < avcWidthUpperLimit.toDouble() / avcHeightUpperLimit.toDouble()) {
                    //Narrower than the encoder limits: scale to the height upper limit
                    avcHeightUpperLimit.toDouble() / originHeight.toDouble()
                } else if (ratio > avcWidthUpperLimit.toFloat() / avcHeightUpperLimit) {
                    //Wider than the encoder limits: scale to the width upper limit of the avc
                    avcWidthUpperLimit.toDouble() / originWidth.toDouble()
                } else {
                    //Otherwise the original size is kept
                    1.0
                }
            }

            else -> { // keep original size
                // Neither limit is exceeded: the original size is kept as is, without
                // 16-alignment.
                width = originWidth
                height = originHeight
                Logger.OutputLog(Log.VERBOSE, "Adjust by encoder attributes. width:$width, height:$height")
                return
            }
        }
        // One scale factor is used for both axes, so the aspect ratio is kept apart from
        // truncation and alignment.
        width = (originWidth.toDouble() * scale).toInt().alignTo16()
        height = (originHeight.toDouble() * scale).toInt().alignTo16()
        Logger.OutputLog(Log.VERBOSE, "Adjust by encoder attributes. width:$width, height:$height")
    }

    /**
     * Returns the first encoder whose supported types match the MIME type case-insensitively, or
     * null when none does.
     */
    private fun selectEncoder(mime: String): MediaCodecInfo? {
        val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for (codecInfo in codecInfos) {
            if (!codecInfo.isEncoder) {
                continue
            }
            val types = codecInfo.supportedTypes
            for (type in types) {
                if (type.equals(mime, ignoreCase = true)) {
                    return codecInfo
                }
            }
        }
        return null
    }

    private fun Int.alignTo16(): Int {
        // Rounds down to the largest multiple of 16 not above the value, e.g. 886 becomes 880 and
        // 15 becomes 0; zero or negative input returns -1.
        if (this <= 0) return -1
        var multi16 = 0
        while (16 * (multi16 + 1) <= this) {
            multi16++
        }
        return 16 * multi16
    }
}
