/*
 * Stores the remembered-hub and starred-room maps and a TV mode flag as text files in the files
 * directory of Status's current context, and works out this device's Wi-Fi IPv4 and broadcast
 * addresses. Every method reaches the Context and the shared maps through Status.getInstance(), so
 * currentContext must be set before any call. readDates and writeDates are the only parsers and
 * writers of the map files.
 */
package si.ralvelix.hhone.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.singleton.Status;

/**
 * File and network helpers. Remembered hubs (HHs.txt) and starred rooms (StarredRooms.txt) are
 * kept as one "ip#realm;milliseconds" line each in the app's files directory; the TV mode flag
 * (TVMode.txt) holds a single number.
 */
public class Utils {

    private static final Logger logger = LoggerFactory.getLogger("Utils");

    /**
     * Replaces the whole map, so entries added before loading are lost. It shares the Utils class
     * lock with SaveDiscoveredRoomsList and DeleteOlderDiscoveredHubs.
     */
    public static synchronized void LoadDiscoveredRoomsList() {
        Map<String, Date> hubs = Status.getInstance().discoveredRoomsDateTime;
        hubs.clear();
        hubs.putAll(readDates(Settings.DISCOVERED_ROOMS_FILENAME));
    }

    public static synchronized void SaveDiscoveredRoomsList() {
        // The write goes through a copy of the map rather than the live map.
        writeDates(Settings.DISCOVERED_ROOMS_FILENAME, new HashMap<>(Status.getInstance().discoveredRoomsDateTime));
    }

    public static void LoadStarredRoomsList() {
        Status status = Status.getInstance();
        // The file is read before the lock is taken, so the mutex is held only while the map's
        // contents are swapped.
        Map<String, Date> starred = readDates(Settings.STARRED_ROOMS_FILENAME);
        status.starredRoomsMutex.lock();
        try {
            status.starredRooms.clear();
            status.starredRooms.putAll(starred);
        } finally {
            status.starredRoomsMutex.unlock();
        }
    }

    public static void SaveStarredRoomsList() {
        Status status = Status.getInstance();
        Map<String, Date> starred;
        status.starredRoomsMutex.lock();
        try {
            // A copy is taken under the lock, and the slow file write happens after the lock is
            // released.
            starred = new HashMap<>(status.starredRooms);
        } finally {
            status.starredRoomsMutex.unlock();
        }
        writeDates(Settings.STARRED_ROOMS_FILENAME, starred);
    }

    /**
     * Keeps only the MAX_DISCOVERED_HUBS_LIST_SIZE most recently seen hubs.
     */
    public static synchronized void DeleteOlderDiscoveredHubs() {
        Map<String, Date> hubs = Status.getInstance().discoveredRoomsDateTime;
        List<Map.Entry<String, Date>> entries = new ArrayList<>(hubs.entrySet());
        if (entries.size() <= Settings.MAX_DISCOVERED_HUBS_LIST_SIZE) {
            return;
        }
        // Newest first. Example with a limit of 2 and dates 5, 3 and 9: the order becomes 9, 5, 3,
        // and the hub dated 3 is removed.
        entries.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        for (Map.Entry<String, Date> old : entries.subList(Settings.MAX_DISCOVERED_HUBS_LIST_SIZE, entries.size())) {
            hubs.remove(old.getKey());
        }
    }

    public static void SaveForceTVModeFlag(int flag) {
        // FileWriter truncates the file, so only the latest flag is kept.
        try (FileWriter writer = new FileWriter(file(Settings.TV_MODE_FILENAME))) {
            writer.write(Integer.toString(flag));
        } catch (IOException e) {
            logger.error("Utils - SaveForceTVModeFlag - " + e.getMessage());
        }
    }

    /**
     * @return the saved flag, or -1 when it was never saved
     */
    public static int LoadForceTVModeFlag() {
        try (BufferedReader reader = new BufferedReader(new FileReader(file(Settings.TV_MODE_FILENAME)))) {
            // An empty file makes readLine return null. The resulting exception is caught with the
            // rest, so a missing, empty or non-numeric file all give -1.
            return Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return this device's IPv4 address on the Wi-Fi network
     */
    public static String getIpAddress() {
        WifiManager wifiManager = wifiManager();
        // Returns an empty string when no WifiManager can be obtained.
        return wifiManager == null ? "" : toInetAddress(wifiManager.getConnectionInfo().getIpAddress()).getHostAddress();
    }

    /**
     * @return the broadcast address of the Wi-Fi network, from its DHCP information
     */
    public static InetAddress getBroadcastAddress(WifiManager wifiManager) throws UnknownHostException {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            throw new UnknownHostException("no DHCP information");
        }
        return toInetAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }

    public static String getBroadcast() throws UnknownHostException {
        return getBroadcastAddress(wifiManager()).getHostAddress();
    }

    private static WifiManager wifiManager() {
        return (WifiManager) Status.getInstance().currentContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Android keeps IPv4 addresses as little-endian ints.
     */
    private static InetAddress toInetAddress(int address) {
        byte[] bytes = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Byte k takes bits 8k to 8k+7, lowest first. For example, 0x0101A8C0 becomes C0 A8 01
            // 01, which is 192.168.1.1.
            bytes[k] = (byte) (address >> (k * 8));
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an address of illegal length, and the array always
            // holds 4 bytes.
            throw new IllegalArgumentException(e);
        }
    }

    private static File file(String name) {
        return new File(Status.getInstance().currentContext.getFilesDir(), name);
    }

    private static Map<String, Date> readDates(String name) {
        Map<String, Date> dates = new HashMap<>();
        File f = file(name);
        if (!f.exists()) {
            return dates;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // lastIndexOf lets the key itself contain ';'. Requiring a position above 0 skips
                // lines that have no ';' or an empty key.
                int separator = line.lastIndexOf(';');
                if (separator > 0) {
                    try {
                        dates.put(line.substring(0, separator), new Date(Long.parseLong(line.substring(separator + 1).trim())));
                    } catch (NumberFormatException e) {
                        // A bad number drops only that one line; reading goes on with the next.
                        logger.warn("Utils - readDates - " + name + " - bad line: " + line);
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, the lines parsed so far are still returned.
            logger.error("Utils - readDates - " + name + " - " + e.getMessage());
        }
        return dates;
    }

    private static void writeDates(String name, Map<String, Date> dates) {
        // The whole file is rewritten, so keys missing from the map disappear from the file.
        try (FileWriter writer = new FileWriter(file(name))) {
            for (Map.Entry<String, Date> entry : dates.entrySet()) {
                // Lines follow HashMap iteration order, which is unspecified; readDates does not
                // depend on the order.
                writer.write(entry.getKey() + ";" + entry.getValue().getTime() + "\n");
            }
        } catch (IOException e) {
            logger.error("Utils - writeDates - " + name + " - " + e.getMessage());
        }
    }
}
