/*
 * Rewrites H.264 sequence parameter sets so the chosen Android AVC decoder accepts them.
 * CreateInstance picks a decoder and builds the helper, and the constructor asks MediaCodecHelper
 * which quirks apply to that decoder. SetSPS then parses an SPS NAL unit and adjusts its level,
 * reference frames, VUI and profile according to those quirks. It re-serialises the result behind
 * the original five prefix bytes, and GetSPS returns that buffer.
 */
package nss.translator.InformWall;

import android.media.MediaCodecInfo;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import nss.utils.Logger;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.VUIParameters;

/**
 * Patches H.264 SPS data to suit the selected AVC decoder
 */
public class H264Helper {
    /**
     * When true, SetSPS skips the level patch, the num_ref_frames patch and the bitstream
     * restrictions.
     */
    private boolean refFrameInvalidationActive;
    private MediaCodecInfo avcDecoder;

    private int initialWidth, initialHeight,refreshRate;
    private boolean needsSpsBitstreamFixup, needsBaselineSpsHack, constrainedHighProfile, isExynos4;
    private boolean refFrameInvalidationAvc;
    private SeqParameterSet savedSps;
    /**
     * Stays null until SetSPS succeeds, and each success replaces it.
     */
    private byte[] spsBuffer = null;

    public H264Helper(int initialVideoWidth, int initialVideoHeight, int videoRefreshRate, MediaCodecInfo avcDecoder) {
        this.initialWidth = initialVideoWidth;
        this.initialHeight = initialVideoHeight;
        this.refreshRate = videoRefreshRate;
        this.avcDecoder = avcDecoder;
        // avcDecoder must not be null, and CreateInstance only ever passes a non-null decoder.
        String decoderName = avcDecoder.getName();

        // Check decoder-specific quirks
        needsSpsBitstreamFixup = MediaCodecHelper.decoderNeedsSpsBitstreamRestrictions(decoderName);
        needsBaselineSpsHack = MediaCodecHelper.decoderNeedsBaselineSpsHack(decoderName);
        constrainedHighProfile = MediaCodecHelper.decoderNeedsConstrainedHighProfile(decoderName);
        isExynos4 = MediaCodecHelper.isExynos4Device();

        if (needsSpsBitstreamFixup){
          Logger.OutputLog(Log.VERBOSE, "Decoder "+ decoderName + " needs SPS bitstream restrictions fixup");
        }
        if (needsBaselineSpsHack){
            Logger.OutputLog(Log.VERBOSE, "Decoder "+ decoderName + " needs baseline SPS hack");
        }
        if (constrainedHighProfile){
            Logger.OutputLog(Log.VERBOSE, "Decoder "+ decoderName + " needs constrained high profile");
        }
        if (isExynos4){
            Logger.OutputLog(Log.VERBOSE, "Decoder "+ decoderName + " is on Exynos 4");
        }
        refFrameInvalidationActive = refFrameInvalidationAvc;
    }

    /**
     * Returns null when the device has no AVC decoder, so callers must check the result.
     */
    public static H264Helper CreateInstance(int videoWidth, int videoHeight, int refreshRate){
        MediaCodecInfo avcDecoder = findAvcDecoder();
        if (avcDecoder != null) {

            Logger.OutputLog(Log.VERBOSE, "Selected AVC decoder: "+ avcDecoder.getName());
            return new H264Helper(videoWidth, videoHeight, refreshRate, avcDecoder);
        }
        else {
            Logger.OutputLog(Log.DEBUG, "No AVC decoder found");
            return null;
        }
    }

    // Sets or clears the constraint flags for constrained high profile
    private void doProfileSpecificSpsPatching(SeqParameterSet sps) {
        // profile_idc 100 is H.264 High profile, and setting constraint flags 4 and 5 on it
        // signals constrained High. Every other case clears both flags.
        if (sps.profileIdc == 100 && constrainedHighProfile) {
           Logger.OutputLog(Log.VERBOSE, "Setting constraint set flags for constrained high profile");
            sps.constraintSet4Flag = true;
            sps.constraintSet5Flag = true;
        }
        else {
            sps.constraintSet4Flag = false;
            sps.constraintSet5Flag = false;
        }
    }



    private static MediaCodecInfo findAvcDecoder() {
        // Prefers a decoder judged safe for High profile and falls back to the first AVC decoder
        // of any kind.
        MediaCodecInfo decoder = MediaCodecHelper.findProbableSafeDecoder("video/avc", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        if (decoder == null) {
            decoder = MediaCodecHelper.findFirstDecoder("video/avc");
        }
        return decoder;
    }


    public byte[] GetSPS(){return spsBuffer;}

    public boolean SetSPS(byte[] encodedNAL, int approxSize) {
        // Expects a four-byte start code followed by the NAL header, whose low five bits hold the
        // unit type. Type 7 is SPS, and any other type returns false without changing spsBuffer.
        if ((encodedNAL[4] & 0x1F) != 7) return  false;
        ByteBuffer sps = ByteBuffer.wrap(encodedNAL);
        ((Buffer) sps).position(5);
        SeqParameterSet spsData = H264Utils.readSPS(sps);
        H264Utils.readSPS(sps);

        if (!refFrameInvalidationActive) {
            // The level is chosen from the initial stream size. For 1280x720 at 60, the first test
            // fails because 1280 > 720 and the second passes, giving level_idc 32 (level 3.2).
            // Streams above 1080p60 keep the encoder's level.
            if (initialWidth <= 720 && initialHeight <= 480 && refreshRate <= 60) {
                // Use Level 3.1 for 480p60 and lower
                Logger.OutputLog(Log.VERBOSE, "Patching level_idc to 31");
                spsData.levelIdc = 31;
            } else if (initialWidth <= 1280 && initialHeight <= 720 && refreshRate <= 60) {
                // Use Level 3.2 for 720p60 and lower
                Logger.OutputLog(Log.VERBOSE, "Patching level_idc to 32");
                spsData.levelIdc = 32;
            } else if (initialWidth <= 1920 && initialHeight <= 1080 && refreshRate <= 60) {
                // Use Level 4.2 for 1080p60 and lower
                Logger.OutputLog(Log.VERBOSE, "Patching level_idc to 42");
                spsData.levelIdc = 42;
            }
        }

        if (!refFrameInvalidationActive) {
            Logger.OutputLog(Log.VERBOSE, "Patching num_ref_frames in SPS");
            // Limiting the stream to one reference frame lets the decoder keep a minimal picture
            // buffer.
            spsData.numRefFrames = 1;
        }


        // Drop the optional VUI signal type, colour description and chroma location info
        spsData.vuiParams.videoSignalTypePresentFlag = false;
        spsData.vuiParams.colourDescriptionPresentFlag = false;
        spsData.vuiParams.chromaLocInfoPresentFlag = false;


        // Restrictions are built or patched only for decoders flagged as needing them or on Exynos
        // 4. Otherwise any existing restriction block is removed.
        if ((needsSpsBitstreamFixup || isExynos4) && !refFrameInvalidationActive) {
            // Add or patch the bitstream restrictions for decoders that need them
            if (spsData.vuiParams.bitstreamRestriction == null) {
                Logger.OutputLog(Log.VERBOSE, "Adding bitstream restrictions");

                spsData.vuiParams.bitstreamRestriction = new VUIParameters.BitstreamRestriction();
                spsData.vuiParams.bitstreamRestriction.motionVectorsOverPicBoundariesFlag = true;
                spsData.vuiParams.bitstreamRestriction.log2MaxMvLengthHorizontal = 16;
                spsData.vuiParams.bitstreamRestriction.log2MaxMvLengthVertical = 16;
                spsData.vuiParams.bitstreamRestriction.numReorderFrames = 0;
            }
            else {
                Logger.OutputLog(Log.VERBOSE, "Patching bitstream restrictions");
            }

            // Size the DPB to the number of reference frames
            spsData.vuiParams.bitstreamRestriction.maxDecFrameBuffering = spsData.numRefFrames;

            spsData.vuiParams.bitstreamRestriction.maxBytesPerPicDenom = 2;
            spsData.vuiParams.bitstreamRestriction.maxBitsPerMbDenom = 1;
        }
        else {
            spsData.vuiParams.bitstreamRestriction = null;
        }

        // Hack the profile_idc to baseline on decoders that need it
        if (needsBaselineSpsHack) {
            Logger.OutputLog(Log.VERBOSE, "Hacking SPS to baseline");
            spsData.profileIdc = 66;
            savedSps = spsData;
        }

        // Patch profile-level-id if needed
        doProfileSpecificSpsPatching(spsData);

        // approxSize is handed to writeSPS, and the new SPS is placed behind the original start
        // code and NAL header copied from encodedNAL.
        ByteBuffer bb = H264Utils.writeSPS(spsData, approxSize);
        spsBuffer = new byte[5 + bb.limit()];
        System.arraycopy(encodedNAL, 0, spsBuffer, 0, 5);
        bb.get(spsBuffer, 5, bb.limit());
        return true;
    }
}
