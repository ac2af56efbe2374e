/*
 * Holds the app-wide constants: UDP and multicast hub discovery, connection and heartbeat timing,
 * file names, preference keys, string option sets, notification actions, and preview and font
 * settings. The nested classes group related string values. Some of them also build lists of those
 * values, and each call returns a new ArrayList, so a caller can change its copy without affecting
 * other callers. TransmissionParameters takes its default resolution from SizeType._1080p, so that
 * key must stay in its resolution map.
 */
package si.ralvelix.hhone.utils;

import java.util.ArrayList;

public class Settings
{
	// Discovery
	public static final String UDPDiscoveryHubPayloadContent = "HHONE";
	/**
	 * The [HUBIP] token is a placeholder that must be replaced with the discovered hub's address
	 * before the URL can be used.
	 */
	public static final String HubCommunicationDefaultLocationAddressWSS = "wss://[HUBIP]:8443/ws"; // Hub Communication Address (default location, without HUBIP put into it yet)
	
	public static final String HubCommunicationDefaultRealmName = "HRT"; // Hub Communication Realm Name
	
	/**
	 * Discovery is repeated every 2500 ms, and each attempt waits 500 ms to send or receive, one
	 * fifth of that period.
	 */
	public static final int UDPDiscoveryPort = 6000; // Discovery port
	public static final int MillisecondsDiscoveryRepetition = 2500; // 2.5s
	public static final int MillisecondsSendReceiveTimeoutDiscovery = 500;
	/**
	 * With checks every 2500 ms and a reset at 10000 ms, a connection is reset after about four
	 * check periods without a heartbeat.
	 */
	public static final int MillisecondsHeartBeatTimerCheck = 2500;
	public static final int MillisecondsHeartBeatResetConnection = 10000;
	public static final int MILLISECONDS_PIPELINE_SETUP = 10000;
	public static final String HHONEMulticastAddress = "239.1.0.0";
	public static final int MAX_CONSECUTIVE_FAILS_ALLOWED = 5;
	public static final int MAX_DISCOVERED_HUBS_LIST_SIZE = 50;
	
	
	/**
	 * The constants are declared in the order of the search: NONE, then PRE_SEARCH, SEARCHING and
	 * POST_SEARCH. Any code that compares ordinals depends on this order.
	 */
	public enum DiscoverByIPPhase {NONE, PRE_SEARCH, SEARCHING, POST_SEARCH}
	
	/**
	 * Unlike the constants above, these two fields are not final, so any code can reassign them at
	 * run time.
	 */
	public static String HubVersionIfNotAvailable = "0.0.0.0";
	public static String VersionString = "4.0.10.0";
	
	// Filenames
	public static final String DISCOVERED_ROOMS_FILENAME = "HHs.txt";
	public static final String TV_MODE_FILENAME = "TVMode.txt";
	public static final String STARRED_ROOMS_FILENAME = "StarredRooms.txt";

	// SharedPreferences
	public static final String SHARED_PREFERENCES_DEVICE_NAME = "DEVICE_NAME";
	/**
	 * These strings are the stored keys. Renaming one makes values already saved under the old key
	 * unreachable.
	 */
	public static final String SHARED_PREFERENCES_GENERAL_LAUNCHATWAKEUP = "GENERALLAUNCHATWAKEUP";
	public static final String SHARED_PREFERENCES_GENERAL_LAUNCHONBOOT = "GENERALLAUNCHONBOOT";
	public static final String SHARED_PREFERENCES_PREVIEW = "PREVIEW";
	public static final String SHARED_PREFERENCES_PRIVATEROOM_ENABLE = "PRIVATEROOMENABLE";
	public static final String SHARED_PREFERENCES_PRIVATEROOM_ENTER = "PRIVATEROOMENTER";
	public static final String SHARED_PREFERENCES_PRIVATEROOM_CODE = "PRIVATEROOMCODE";
	public static final String SHARED_PREFERENCES_SHOW_PASSCODE_OSD = "SHOWPASSCODEOSD";
	public static final String SHARED_PREFERENCES_SHOW_NAME_OSD = "SHOWNAMEOSD";
	public static final String SHARED_PREFERENCES_DISABLE_HARDWARE_DECODING = "DISABLEHARDWAREDECODING";
	public static final String SHARED_PREFERENCES_FORCE_HD_STX_RESOLUTION = "HD_STX_RESOLUTION";
	public static final String SHARED_PREFERENCES_AUTOLOCK_PRESENTATION = "AUTOLOCKPRESENTATION";
	
	/**
	 * GetProperties offers only five of the seventeen values: 1000, 2000, 3000, 4000 and then
	 * NONE, in that order. TransmissionParameters clamps bit rates to the range 500 to 30000, so
	 * 100 through 400 would be raised to 500 there.
	 */
	public static class BitrateType 		{public static final String NONE = "NONE"; public static final String _100 = "100"; public static final String _200 = "200"; public static final String _300 = "300"; public static final String _400 = "400"; public static final String _500 = "500"; public static final String _600 = "600"; public static final String _700 = "700"; public static final String _800 = "800"; public static final String _900 = "900"; public static final String _1000 = "1000"; public static final String _1500 = "1500"; public static final String _2000 = "2000"; public static final String _2500 = "2500"; public static final String _3000 = "3000"; public static final String _3500 = "3500"; public static final String _4000 = "4000"; public static ArrayList<String> GetProperties() {ArrayList<String> types = new ArrayList<String>(); types.add(_1000); types.add(_2000); types.add(_3000); types.add(_4000);  types.add(NONE); return types;} }
	/**
	 * The two lists run in parallel by index, so the size at index i matches the resolution string
	 * at index i. For example, index 1 pairs 720p with 1280x720. The entries through 360p agree
	 * with the TransmissionParameters map. VGA, CIF and SVGA have no key in that map, so they fall
	 * back to 1080p there.
	 */
	public static class SizeType 		{public static final String _1080p = "1080p"; public static final String _720p = "720p"; public static final String _540p = "540p"; public static final String _480p = "480p"; public static final String _360p = "360p"; public static final String CIF = "CIF"; public static final String SVGA = "SVGA"; public static final String VGA = "VGA"; public static ArrayList<String> GetSizeTypesList() {ArrayList<String> types = new ArrayList<String>();  types.add(_1080p); types.add(_720p); types.add(_540p); types.add(_480p); types.add(_360p); types.add(VGA); types.add(CIF); types.add(SVGA); return types;} public static ArrayList<String> GetResolutionsList() {ArrayList<String> types = new ArrayList<String>();  types.add("1920x1080"); types.add("1280x720"); types.add("960x540"); types.add("864x480"); types.add("640x360"); types.add("640x480"); types.add("352x288"); types.add("320x240"); return types;} }
	public static class FocusType 		{public static final String AUT = "AUT"; public static final String MAN = "MAN";}
	public static class LayoutMode		{public static final String EQUAL = "EQUAL"; public static final String WEBCAM = "WEBCAM"; public static final String ACTIVESPEAKER = "ACTIVESPEAKER";}
	public static class ServiceType 	{public static final String PROXYOUT = "PROXYOUT"; public static final String VIDEOIN = "VIDEOIN"; public static final String VIDEOOUT = "VIDEOOUT"; public static final String SCREENOUT = "SCREENOUT"; public static final String SCREENIN = "SCREENIN";public static final String MIXEROUT = "MIXEROUT";public static final String AUDIOIN = "AUDIOIN";}
	/**
	 * GetProperties lists five of the seven codecs and leaves out VP8 and AAC.
	 */
	public static class CodecType 		{public static final String H264 = "H264"; public static final String OPUS = "OPUS"; public static final String MJPEG = "MJPEG"; public static final String MJPEG_HQ = "MJPEG_HQ"; public static final String H264_HQ = "H264_HQ"; public static final String VP8 = "VP8"; public static final String AAC = "AAC"; public static ArrayList<String> GetProperties() {ArrayList<String> codecs = new ArrayList<String>(); codecs.add(H264); codecs.add(OPUS); codecs.add(H264_HQ); codecs.add(MJPEG); codecs.add(MJPEG_HQ); return codecs;}} // Codecs
	public static class DeviceType 		{public static final String AND = "AND"; public static final String IOS = "IOS";  public static final String ANDTV = "ANDTV"; public static final String MAC = "MAC" ; public static final String WIN = "WIN";}

	/**
	 * Each action string is built from the package name followed by an area (activity or
	 * presentation) and a verb. Receivers must match these strings exactly.
	 */
	public static class NotificationAction {public static final String OPEN_ACTION = "si.ralvelix.hhone.action.activity.open"; public static final String ACQUIRE_ACTION = "si.ralvelix.hhone.action.presentation.acquire";public static final String RELEASE_ACTION = "si.ralvelix.hhone.action.presentation.release";public static final String ADD_ACTION = "si.ralvelix.hhone.action.presentation.add";public static final String PAUSE_ACTION = "si.ralvelix.hhone.action.presentation.pause";public static final String RESUME_ACTION = "si.ralvelix.hhone.action.presentation.resume"; public static final String LOCK_ACTION = "si.ralvelix.hhone.action.presentation.lock";public static final String UNLOCK_ACTION = "si.ralvelix.hhone.action.presentation.unlock";}

	/**
	 * 320 by 180 is a 16:9 ratio, the same as every entry in the resolution maps.
	 */
	public static final int PreviewStreamWidth = 320;
	public static final int PreviewStreamHeight = 180;

	/**
	 * The full path of a font is this folder followed by one of the file names below.
	 */
	public static final String fontAssetsPath = "fontconfig/fonts/truetype/";
	public static final String fontNameBold = "Roboto-Bold.ttf";
	public static final String fontNameLight = "Roboto-Light.ttf";
	public static final String fontNameRegular = "Roboto-Regular.ttf";
	public static final String fontNameThin = "Roboto-Thin.ttf";

	public static final double FontHeight = 0.04;
	public static final double FontHeightIncrease = 1.35;
}
