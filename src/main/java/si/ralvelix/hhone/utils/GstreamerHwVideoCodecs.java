package si.ralvelix.hhone.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps Android MediaCodec codecs to GStreamer element names built from the amcvidenc- and
 * amcviddec- prefixes. Falls back to a caller-supplied element when nothing matches.
 */
public class GstreamerHwVideoCodecs {
    private static final String GSTREAMER_MEDIA_ENCODER_PREFIX = "amcvidenc-";
    private static final String GSTREAMER_MEDIA_DECODER_PREFIX = "amcviddec-";
    /**
     * Built once at class load with ALL_CODECS, so every lookup scans the same codec list.
     */
    private static final MediaCodecList MEDIA_CODEC_LIST = new MediaCodecList(MediaCodecList.ALL_CODECS);
    private static final Logger logger = LoggerFactory.getLogger("GstreamerHwVideoCodecs");

    /**
     * Retrieves and prints the video codecs available on this platform.
     */
    public static void printCodecs(){

        MediaCodecInfo[] codecInfos = MEDIA_CODEC_LIST.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            String[] mediaCodecType = codecInfo.getSupportedTypes();
            for (String type : mediaCodecType) {
                // Only H.264 (video/avc) and VP8 are logged.
                if (type.equals("video/avc") || type.equals("video/x-vnd.on2.vp8")) {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                    if (videoCapabilities != null) {
                        logger.info(String.format("GstreamerHwVideoCodecs - printCodecs - Available video Codec - name: %s, isEncoder: %s, widthRange: %s, heightRange: %s, frameRate: %s, bitRate: %s", codecInfo.getName(), codecInfo.isEncoder(), videoCapabilities.getSupportedWidths(), videoCapabilities.getSupportedHeights(), videoCapabilities.getSupportedFrameRates(), videoCapabilities.getBitrateRange()));
                    }
                }
            }
        }
    }

    /**
     * Returns the media codec name with prefix of a supported video encoder codec if exists.
     * Otherwise, returns null.
     *
     * @param mediaCodecType MIME type of a supported media codec from {@link MediaFormat}
     * @return media codec name with prefix if exists. Otherwise null.
     *         For example: "amcvidenc-omxmicrosofth265enc"
     */
    private static String getEncoder(String mediaCodecType) {
        String encoderName = null;
        MediaCodecInfo[] codecInfos = MEDIA_CODEC_LIST.getCodecInfos();
        // The loop stops at the first codec that yields an encoder, so the earliest matching
        // encoder in the list wins.
        for (int i = 0; i < codecInfos.length && encoderName == null; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (String supportedType : supportedTypes) {
                if (supportedType.equals(mediaCodecType)) {
                    /* The media codec name needs to be valid against regex [a-zA-Z0-9_-.]+
                     * We remove underscores and dots to prevent invalid media codec names
                     */
                    String cleanedCodecInfoName = codecInfo.getName().replace(".", "").replace("_", "").toLowerCase();
                    boolean isEncoder = codecInfo.isEncoder();
                    if (isEncoder) {
                        // Example of the cleanup: "OMX.Vendor.Video_Enc.avc" becomes
                        // "amcvidenc-omxvendorvideoencavc".
                        encoderName = GSTREAMER_MEDIA_ENCODER_PREFIX + cleanedCodecInfoName;
                    }
                }
            }
        }
        return encoderName;
    }

    /**
     * Returns the media codec name with prefix of a supported video encoder codec if exists.
     * Otherwise, returns default codec if specified.
     *
     * @param mediaCodecType MIME type of a supported media codec from {@link MediaFormat}
     * @param defaultCodec   default codec to be used in case we are unable to find any matching media codecs.
     * @return media codec name with prefix if exists. Otherwise default codec if specified.
     *         For example: "amcvidenc-omxmicrosofth265enc"
     */
    public static String getEncoder(String mediaCodecType, String defaultCodec) {
        // Returns defaultCodec, which may itself be null, when no hardware encoder matches.
        String encoderCodec = defaultCodec;
        String codec = getEncoder(mediaCodecType);
        if (codec != null)
            encoderCodec = codec;
        return encoderCodec;
    }


    /**
     * Returns the media codec name with prefix of a supported video decoder codec if exists.
     * Otherwise, returns null.
     *
     * @param mediaCodecType MIME type of a supported media codec from {@link MediaFormat}
     * @return media codec name with prefix if exists. Otherwise null.
     *         For example: "amcviddec-omxmicrosofth265dec"
     */
    private static String getDecoder(String mediaCodecType) {
        String decoderName = null;
        MediaCodecInfo[] codecInfos = MEDIA_CODEC_LIST.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (String supportedType : supportedTypes) {
                if (supportedType.equals(mediaCodecType)) {
                    /* The media codec name needs to be valid against regex [a-zA-Z0-9_-.]+
                     * We remove underscores and dots to prevent invalid media codec names
                     */
                    String cleanedCodecInfoName = codecInfo.getName().replace(".", "").replace("_", "").toLowerCase();
                    boolean isEncoder = codecInfo.isEncoder();
                    // Takes the first hardware decoder. Encoders and the OMX.google. codecs are
                    // skipped, and once a name is found later matches are ignored.
                    if (!isEncoder && !codecInfo.getName().startsWith("OMX.google.") && decoderName == null) {
                        decoderName = GSTREAMER_MEDIA_DECODER_PREFIX + cleanedCodecInfoName;
                    }
                }
            }
        }
        // VP8 never resolves to a hardware decoder, so the public overload always returns the
        // default for it.
        if (mediaCodecType.equals("video/x-vnd.on2.vp8")) {
            return null;
        }
        return decoderName;
    }

    /**
     * Returns the media codec name with prefix of a supported video decoder codec if exists.
     * Otherwise, returns default codec if specified.
     *
     * @param mediaCodecType MIME type of a supported media codec from {@link MediaFormat}
     * @param defaultCodec   default codec to be used in case we are unable to find any matching media codecs.
     * @return media codec name with prefix if exists. Otherwise default codec if specified.
     *         For example: "amcviddec-omxmicrosofth265dec"
     */
    public static String getDecoder(String mediaCodecType, String defaultCodec) {
        // Returns defaultCodec, which may itself be null, when no decoder is chosen.
        String decoderCodec = defaultCodec;
        String codec = getDecoder(mediaCodecType);
        if (codec != null)
            decoderCodec = codec;
        return decoderCodec;
    }
}
