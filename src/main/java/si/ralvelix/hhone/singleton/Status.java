/*
 * Holds the app's shared runtime state in one lazily created instance: UI context and fonts, codec
 * element names, hub, room and session data, the presenter map and many connection and display
 * flags. Almost every field is public and read or written directly by other classes, and only
 * getInstance and getPassCodeAtFullLength are synchronized. The few methods derive values from
 * these fields: the device name is clamped to a configured length, the pass code is zero-padded,
 * and presenter checks look up sessionID in presenters. setMaxDeviceNameLength must be called with
 * a positive value before setDeviceName.
 */
package si.ralvelix.hhone.singleton;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import rx.Scheduler;
import rx.Subscription;

import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.TransmissionParameters;

import ws.wamp.jawampa.WampClient;

/**
 * Singleton class for application Status
 */
public class Status {

    private static Status instance = null;

    /**
     * Synchronized so that two threads calling this at the same time cannot each create their own
     * instance; the first call creates it and later calls return that same object.
     */
    public static synchronized Status getInstance() {
        if(instance == null) {
            instance = new Status();
        }
        return instance;
    }

    public Context currentContext;
    public AppCompatActivity currentActivity;
    public WampClient wampClient;
    public Typeface font;
    public Typeface fontBold;
    public Typeface fontRegular;
    public Typeface fontLight;
    public int pxTextSize;
    public String H264Encoder = "openh264enc";
    public String H264Decoder = "openh264dec";
    public String VP8Encoder = "vp8enc";
    public String VP8Decoder = "vp8dec";
    public int roomSearchError;
    public int currentOrientation = 0;
    /**
     * Zero means not yet configured, and setDeviceName throws MaxDeviceNameLengthNotSet until a
     * positive value has been set.
     */
    private int maxDeviceNameLength = 0;
    public Scheduler applicationScheduler;
    public Map<String, Date> starredRooms = new HashMap<>();
    /**
     * HashMap is not thread-safe, and this lock is not taken anywhere in this class, so code
     * touching starredRooms across threads has to lock and unlock it itself.
     */
    public ReentrantLock starredRoomsMutex = new ReentrantLock();
    public Map<String, Date> discoveredRoomsDateTime = new HashMap<>();
    public Settings.DiscoverByIPPhase discoverByIPPhase = Settings.DiscoverByIPPhase.NONE;
    public boolean isFormFactorPhone = false;
    public String codecVTX = Settings.CodecType.H264;
    /**
     * Both resolution maps are read with the keys "width" and "height" and unboxed to int, so a
     * missing key throws when they are read.
     */
    public Map<String, Integer> expectedResolutionVTX = new HashMap<>();
    public Map<String, Integer> cameraResolutionVTX = new HashMap<>();
    public TransmissionParameters parametersVTX;
    public TransmissionParameters currentPresentationParameters = null;
    public TransmissionParameters lowPresentationParameters = null;
    /**
     * Decides which of the two presentation parameter sets getScreenTxPresentationParameters
     * returns.
     */
    public boolean forceHdStxResolution;
    /**
     * Keyed by session id; amIPresenting and getMyPresenterInfo look up the local sessionID here.
     */
    public Map<String, PresenterInfo> presenters = new HashMap<>();
    /**
     * Upper bound checked by isListPresentersNotFull, which is true while presenters.size() is
     * strictly below it.
     */
    public int maxPresenters = 1;
    public boolean presenterLocked = false;
    public boolean multicamEnabled = false;
    public boolean multicamStarted = false;
    public boolean multicamInUse = false;
    public int maxMulticamStreams = 0;
    public boolean webcamIncluded = false;
    public int streams = 0;
    public String layoutMode = Settings.LayoutMode.EQUAL;
    public String activeSpeakerSessionId = "";
    public int connectedUsers = 0;
    public String privateRoomCode = "0";
    public String welcomeScreenUrl = "";
    public boolean wasPresenterPaused = false;
    /**
     * Private so that it can only change through setDeviceName, which keeps it within
     * maxDeviceNameLength.
     */
    private String deviceName = "";
    public String localIP = "";
    public String sessionID = "";
    public String hubIP = "";
    public String hubName = "";
    public String hubVersion = "";
    public String roomRealm = "";
    public String roomName = "";
    public String roomPassCode = "";
    public int roomMaxUsers = 0;
    public int roomUsers = 0;
    public int availablePresenterStreams = 0;
    public String receivingPresenterSessionId = "";
    public boolean showPassCodeInOSD = false;
    public GStreamerManagement.PresentationType presentationType = GStreamerManagement.PresentationType.ACQUIRE;
    public boolean autoLockPresentation = false;
    public String reservedRoomCode = "";
    public boolean enableReservedRoom = false;
    public boolean privateRoomEnterAtLaunch = false;
    public boolean launchOnBoot = false;
    public boolean launchAtWakeUp = false;
    public boolean isPassCodeRequired = false;
    public boolean isWAMPChannelOpened = false;
    public boolean amIConnecting = false;
    public boolean amIConnected = false;
    public boolean isFirstConnectionAttempt  = true;
    public boolean showNameInOsd = true;
    public boolean showVideoPreview = true;
    public boolean haveIRequestedEndSession = false;
    public boolean isHardwareDecoderDisabledFromUser = false;
    public boolean isMenuOpened = false;
    public boolean isAndroidPresenter = false;
    public boolean isSendingScreen = false;
    public String videoPipelineString = "";
    public String presenterPipelineString = "";
    public Subscription heartBeatSubscription = null;
    public Subscription statusChangedSubscription = null;
    public Subscription pipelineReadySubscription = null;
    public boolean isUserInCall = false;
    public String cryptKey = null;
    public String cryptIv = null;
    public String selectRoomFilter = null;

    public int getMaxDeviceNameLength() {
        return maxDeviceNameLength;
    }

    /**
     * Rejects zero and negative values by throwing RuntimeException, so a configured limit is
     * always at least 1.
     */
    public void setMaxDeviceNameLength(int maxDeviceNameLength) {
        if (maxDeviceNameLength <= 0) {
            throw new RuntimeException("Status - setDeviceName - maxDeviceNameLength must be greater then 0");
        }
        this.maxDeviceNameLength = maxDeviceNameLength;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * A null or empty name is replaced by the manufacturer and model, and the result is cut to the
     * first maxDeviceNameLength characters. For example, with a limit of 10, "Pixel 7 Pro phone"
     * is stored as "Pixel 7 Pr". A name whose length equals the limit is kept unchanged, because
     * substring then returns the whole string.
     */
    public void setDeviceName(String name) {
        if (maxDeviceNameLength <= 0) {
            throw new MaxDeviceNameLengthNotSet("Status - setDeviceName - maxDeviceNameLength not set.");
        }
        if (name == null || name.equals("")) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }

        if (name.length() >= maxDeviceNameLength) {
            this.deviceName = name.substring(0, maxDeviceNameLength);
        } else {
            this.deviceName = name;
        }
    }

    /**
     * Either branch can return null, because both parameter fields start as null until something
     * assigns them.
     */
    public TransmissionParameters getScreenTxPresentationParameters() {
        if(forceHdStxResolution) {
            return currentPresentationParameters;
        } else {
            return lowPresentationParameters;
        }
    }

    public boolean amIPresenting() {
        return presenters.containsKey(sessionID);
    }

    public PresenterInfo getMyPresenterInfo() {
        return presenters.get(sessionID);
    }

    /**
     * A null id returns false instead of throwing.
     */
    public boolean isMe(String id) {
        return id != null && id.equals(sessionID);
    }

    boolean isListPresentersNotFull() {
        return presenters.size() < maxPresenters;
    }

    /**
     * Left-pads the pass code with zeros to PASSCODE_LENGTH, so "42" becomes "0042". Null, "" and
     * "0" all give "". A code longer than four characters makes the loop run zero times, so it is
     * returned unchanged.
     */
    public synchronized String getPassCodeAtFullLength(){
        String ret = "";
        if (roomPassCode != null && !roomPassCode.equals("") && !roomPassCode.equals("0")){
            int length = PASSCODE_LENGTH - roomPassCode.length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++){
                sb.append("0");
            }
            sb.append(roomPassCode);

            ret = sb.toString();
        }
        return ret;
    }

    private static final int PASSCODE_LENGTH = 4;

    /**
     * A non-static inner class, so creating one needs an enclosing Status instance; setDeviceName
     * throws it when no length limit has been configured.
     */
    public class MaxDeviceNameLengthNotSet extends RuntimeException {
        public MaxDeviceNameLengthNotSet() {
        }

        public MaxDeviceNameLengthNotSet(String message) {
            super(message);
        }

        public MaxDeviceNameLengthNotSet(String message, Throwable cause) {
            super(message, cause);
        }

        public MaxDeviceNameLengthNotSet(Throwable cause) {
            super(cause);
        }
    }

}
