package si.ralvelix.hhone.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Represents the transmission parameters.
 * </p>
 */
public class TransmissionParameters implements Parcelable {

    //FINAL VARIABLES
    private static final String TAG = "TransmissionParameters";
    private static final Logger logger = LoggerFactory.getLogger(TAG);

    // dimensions
    private static final Map<String, Pair<Integer,Integer>> RESOLUTION_MAP;

    // default resolution to be used, should be present in RESOLUTION_MAP
    private static final String DEFAULT_RESOLUTION = Settings.SizeType._1080p;

    public static final int BPP = 4;

    // min/max values for frame rate and bit rate
    private static final int MIN_FRAME_RATE = 1;
    /**
     * Frame and bit rates outside these bounds are clamped with an error logged, never rejected,
     * while width and height below 1 throw.
     */
    private static final int MAX_FRAME_RATE = 100;
    private static final int MIN_BIT_RATE = 500;
    private static final int MAX_BIT_RATE = 30000;

    static {
        // Keys here and in Settings.SizeType differ: 2160p exists only here, and VGA, CIF and SVGA
        // only there, so those fall back to the default. Lookups are case-sensitive, so 1080P also
        // falls back.
        RESOLUTION_MAP = new HashMap<String, Pair<Integer,Integer>>();
        RESOLUTION_MAP.put("360p", new Pair<Integer,Integer>(640,360));
        RESOLUTION_MAP.put("480p", new Pair<Integer,Integer>(864,480));
        RESOLUTION_MAP.put("540p", new Pair<Integer,Integer>(960,540));
        RESOLUTION_MAP.put("720p", new Pair<Integer,Integer>(1280,720));
        RESOLUTION_MAP.put("1080p",new Pair<Integer,Integer>(1920,1080));
        RESOLUTION_MAP.put("2160p",new Pair<Integer,Integer>(3840,2160));
        // Runs once at class load and only warns. A missing default surfaces later as the
        // RuntimeException in setResolution, on the first unknown resolution.
        if (!RESOLUTION_MAP.containsKey(DEFAULT_RESOLUTION)) {
            logger.warn(LogUtilsKt.buildLog(TAG,String.format("RESOLUTION_MAP does not contain" +
                            "the DEFAULT_RESOLUTION %s; possible values are %s",
                            DEFAULT_RESOLUTION,RESOLUTION_MAP.keySet())));
        }
    }

    //PRIVATE VARIABLES
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private int mBitRate;

    /**
     * <p>
     * Construct a TransmissionParameters specifying the resolution, frame rate,
     * and bit rate.
     * </p>
     *
     * @param resolution the resolution (e.g. "360p", "1080p")
     * @param frameRate the frame rate (fps)
     * @param bitRate the bit rate (kb/s)
     */
    public TransmissionParameters(String resolution, int frameRate, int bitRate) {
        setResolution(resolution);
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    /**
     * <p>
     * Construct a TransmissionParameters specified using a string of the form:
     * "resolution,frame_rate,bit_rate"
     * </p>
     *
     * @param params the string holding the parameters (e.g. "1080p,30,1500")
     */
    public TransmissionParameters(String params) {
        // A null string throws NullPointerException. split drops trailing empty fields, so
        // "1080p,30," yields two fields and is rejected here.
        String[] fields = params.split(",");
        if (fields.length != 3) {
            throw new IllegalArgumentException(
                    String.format("needs 3 params, but got %s",fields.length));
        }
        for (int j = 0; j < fields.length; j++) {
            // All whitespace goes, inner included, so " 1080 p , 30 , 1500 " parses as 1080p, 30
            // and 1500.
            fields[j] = cleanString(fields[j]);
        }
        String resolution = fields[0];
        // parseInt throws NumberFormatException on text such as 30fps or on values beyond int
        // range, so only parsed numbers reach the clamping setters.
        int frameRate = Integer.parseInt(fields[1]);
        int bitRate = Integer.parseInt(fields[2]);
        setResolution(resolution);
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    /**
     * <p>
     * Construct a TransmissionParameters specifying the width, height,
     * frame rate, and bit rate directly.
     * </p>
     *
     * @param width the width (pixels)
     * @param height the height (pixels)
     * @param frameRate the frame rate (fps)
     * @param bitRate the bit rate (kb/s)
     */
    public TransmissionParameters(int width, int height, int frameRate, int bitRate) {
        // Dimensions given directly need not appear in the resolution map or be multiples of 32;
        // only values below 1 are refused.
        setWidth(width);
        setHeight(height);
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    /**
     * <p>
     * Get the width (pixels)
     * </p>
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * <p>
     * Set the width (pixels)
     * </p>
     */
    public void setWidth(int width) {
        if (width < 1) {
            throw new IllegalArgumentException(
                    String.format("width must be > 0, got %s",width));
        }
        this.mWidth = width;
    }

    /**
     * <p>
     * Get the height (pixels)
     * </p>
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * <p>
     * Set the height (pixels)
     * </p>
     */
    public void setHeight(int height) {
        if (height < 1) {
            throw new IllegalArgumentException(
                    String.format("height must be > 0, got %s",height));
        }
        mHeight = height;
    }

    /**
     * <p>
     * Get the frame rate (fps)
     * </p>
     */
    public int getFrameRate() {
        return mFrameRate;
    }

    /**
     * <p>
     * Set the frame rate (fps). If the argument is out of range, it is adjusted
     * to be in range and an error is logged.
     * </p>
     */
    public void setFrameRate(int frameRate) {
        String logTag = LogUtilsKt.appendTag(TAG, "setFrameRate");
        if (MIN_FRAME_RATE <= frameRate && frameRate <= MAX_FRAME_RATE) {
            this.mFrameRate = frameRate;
        } else if (frameRate < MIN_FRAME_RATE) {
            logger.error(LogUtilsKt.buildLog(logTag,
                    String.format("frameRate %s is less than %s; setting %s",
                            frameRate,MIN_FRAME_RATE,MIN_FRAME_RATE)));
            this.mFrameRate = MIN_FRAME_RATE;
        } else {
            logger.error(LogUtilsKt.buildLog(logTag,
                    String.format("frameRate %s is greater than %s; setting %s",
                            frameRate,MAX_FRAME_RATE,MAX_FRAME_RATE)));
            this.mFrameRate = MAX_FRAME_RATE;
        }
    }

    /**
     * <p>
     * Get the bit rate (kb/s)
     * </p>
     */
    public int getBitRate() {
        return mBitRate;
    }

    /**
     * <p>
     * Set the bit rate (kb/s) of the transmission. If the argument is out of
     * range, it is adjusted to be in range and an error is logged.
     * </p>
     */
    public void setBitRate(int bitRate) {
        String logTag = LogUtilsKt.appendTag(TAG, "setBitRate");
        if (MIN_BIT_RATE <= bitRate && bitRate <= MAX_BIT_RATE) {
            this.mBitRate = bitRate;
        } else if (bitRate < MIN_BIT_RATE) {
            logger.error(LogUtilsKt.buildLog(logTag,
                    String.format("bitRate %s is less than %s; setting %s",
                            bitRate,MIN_BIT_RATE,MIN_BIT_RATE)));
            this.mBitRate = MIN_BIT_RATE;
        } else {
            logger.error(LogUtilsKt.buildLog(logTag,
                    String.format("bitRate %s is greater than %s; setting %s",
                            bitRate,MAX_BIT_RATE,MAX_BIT_RATE)));
            this.mBitRate = MAX_BIT_RATE;
        }
    }

    /**
     * <p>
     * Adjust the width and height so that they will preserve the aspect ratio
     * but fit within the screen resolution and be a multiple of 32. Note that
     * this always sets deviceWidth to the larger value and deviceHeight to the
     * smaller value.
     * </p>
     *
     * @param deviceWidth the width of the screen
     * @param deviceHeight the height of the screen
     */
    public TransmissionParameters fitScreen(int deviceWidth, int deviceHeight) {

        if (deviceWidth < 1) {
            throw new IllegalArgumentException(
                    String.format("deviceWidth must be > 0, got %s",deviceWidth));
        }

        if (deviceHeight < 1) {
            throw new IllegalArgumentException(
                    String.format("deviceHeight must be > 0, got %s",deviceHeight));
        }

        // Only the screen is turned to landscape. The stored width and height are compared
        // unswapped, so portrait parameters are measured against a landscape screen.
        int dw = deviceWidth;
        int dh = deviceHeight;
        if (dw < dh) {
            dw = deviceHeight;
            dh = deviceWidth;
        }
        // When the screen fits inside the parameters on both sides, the result is the screen size
        // itself, not rounded to 32. Parameters 1920x1080 on a 1280x720 screen give 1280x720.
        int newWidth = dw;
        int newHeight = dh;
        // Otherwise the result takes the screen's ratio, capped by one parameter side and
        // truncated to multiples of 32. For parameters 1280x720 on a 2560x1600 screen, the ratios
        // are 1.6 and about 1.78, so height 720 becomes 704 and width floor(704 * 1.6) = 1126
        // becomes 1120.
        if (dw > getWidth() || dh > getHeight()) {
            double deviceRatio = dw * 1.0/dh;
            double paramRatio = getWidth() * 1.0/getHeight();
            if (paramRatio <= deviceRatio) {
                // screen is better fit horizontally
                newWidth = makeMultipleOf32((int)Math.floor(getWidth()));
                // A side that truncates below 32 becomes 0, and the constructor below then throws
                // IllegalArgumentException. For example, width 1280 on a 100:1 screen gives height
                // 12, then 0.
                newHeight = makeMultipleOf32((int)Math.floor(newWidth/deviceRatio));
            } else {
                // screen is better fit vertically
                newHeight = makeMultipleOf32((int)Math.floor(getHeight()));
                newWidth = makeMultipleOf32((int)Math.floor(newHeight * deviceRatio));
            }
        }
        // Returns a new instance and leaves this one unchanged; frame and bit rate carry over.
        TransmissionParameters tp = new TransmissionParameters(newWidth,
                newHeight,getFrameRate(),getBitRate());
        return tp;
    }

    /**
     * <p>
     * Get the max dimension of the transmission
     * </p>
     */
    public int getMaxDimension() {
        return Math.max(getWidth(),getHeight());
    }

    /**
     * <p>
     * Get the min dimension of the transmission
     * </p>
     */
    public int getMinDimension() {
        return Math.min(getWidth(),getHeight());
    }

    public TransmissionParameters copy() {
        // Going through the validating constructor means a copy of a parcel-built instance can
        // clamp rates or throw where the original did not.
        return new TransmissionParameters(mWidth,mHeight,mFrameRate,mBitRate);
    }

    /**
     * <p>
     * Set the dimensions to those exactly specified by the resolution. If the
     * resolution is not found, then an error is logged and the dimensions are
     * set to those of the DEFAULT_RESOLUTION.
     * </p>
     *
     * @param resolution the resolution
     */
    private void setResolution(String resolution) {
        String logTag = LogUtilsKt.appendTag(TAG, "setResolution");
        // HashMap accepts a null key, so a null resolution simply misses and takes the default
        // like any unknown name.
        Pair<Integer,Integer> dim = RESOLUTION_MAP.get(resolution);
        if (dim == null) {
            logger.error(LogUtilsKt.buildLog(logTag, String.format("%s is not a valid resolution; possible values are"
                            + " %s; setting resolution to %s",
                    resolution,RESOLUTION_MAP.keySet(),DEFAULT_RESOLUTION)));
            dim = RESOLUTION_MAP.get(DEFAULT_RESOLUTION);
            if (dim == null) {
                throw new RuntimeException(LogUtilsKt.buildLog(logTag, String.format("DEFAULT_RESOLUTION %s in not in"
                                + " resolutions %s",
                        DEFAULT_RESOLUTION, RESOLUTION_MAP.keySet())));
            }
        }
        setWidth(dim.first);
        setHeight(dim.second);
    }

    /**
     * <p>
     * Remove extraneous whitespace from a string.
     * </p>
     *
     * @param s the string
     */
    private String cleanString(String s) {
        return s.replaceAll("\\s+","");
    }

    /**
     * <p>
     * Make the value a multiple of 32 by truncating.
     * </p>
     *
     * @param n the value
     */
    private int makeMultipleOf32(int n) {
        // Truncates downwards: 1126 gives 1120, and anything from 0 to 31 gives 0.
        return n - (n%32);
    }

    public static final Parcelable.Creator<TransmissionParameters> CREATOR = new Parcelable.Creator<TransmissionParameters>() {
        @Override
        public TransmissionParameters createFromParcel(Parcel in) {
            return new TransmissionParameters(in);
        }

        @Override
        public TransmissionParameters[] newArray(int size) {
            return new TransmissionParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order here must match the read order in the Parcel constructor.
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeInt(mFrameRate);
        out.writeInt(mBitRate);
    }

    private TransmissionParameters(Parcel in) {

        // Values are taken as read, bypassing the setters' checks and clamping.
        mWidth  = in.readInt();
        mHeight = in.readInt();
        mFrameRate = in.readInt();
        mBitRate = in.readInt();
    }

    @Override
    public String toString() {

        return "TransmissionParameters{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mFrameRate=" + mFrameRate +
                ", mBitRate=" + mBitRate +
                '}';
    }
}
