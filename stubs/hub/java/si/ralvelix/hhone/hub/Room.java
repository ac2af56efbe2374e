package si.ralvelix.hhone.hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hub stand-in: one room of the rooms file and what its clients have done in it. Guarded by the
 * Hub's lock.
 */
class Room {

    static class Presenter {
        final long session;
        final String name;
        final String deviceType;
        boolean paused;
        boolean streamAvailable;
        boolean audioStreamAvailable;
        boolean videoAvailable;

        Presenter(long session, String name, String deviceType) {
            this.session = session;
            this.name = name;
            this.deviceType = deviceType;
        }
    }

    static final int MAX_PRESENTERS = 4;

    final String realm;
    final String name;
    final int passCode;
    final String privateCode;
    final int icon;
    final boolean hdmi;
    final int maxUsers;
    final String welcomeUrl;

    /** Joined sessions and the device names they gave. */
    final Map<Long, String> users = new LinkedHashMap<>();
    final Map<Long, String> deviceTypes = new LinkedHashMap<>();
    /** Presenters in the order they started presenting. */
    final Map<Long, Presenter> presenters = new LinkedHashMap<>();
    boolean presenterLocked;
    long activeSpeaker;

    /**
     * @param line realm,name,passCode,privateCode,icon,hdmi,maxUsers,welcomeUrl
     */
    Room(String line) {
        String[] f = line.split(",", -1);
        if (f.length < 7) {
            throw new IllegalArgumentException("a room needs realm,name,pass code,private code,icon,hdmi,max users[,welcome URL]: " + line);
        }
        realm = f[0].trim();
        name = f[1].trim();
        passCode = Integer.parseInt(f[2].trim());
        privateCode = f[3].trim();
        icon = Integer.parseInt(f[4].trim());
        hdmi = !f[5].trim().equals("0");
        maxUsers = Integer.parseInt(f[6].trim());
        welcomeUrl = f.length > 7 ? f[7].trim() : "";
    }

    /** The discovery reply: realm,name,users,auth,version,private code,hdmi,force,ap,icon,hub,max,slaves. */
    String discoveryReply(String hubName, String version) {
        return String.join(",", realm, name, Integer.toString(users.size()), passCode != 0 ? "1" : "0", version,
                privateCode, hdmi ? "1" : "0", "0", "0", Integer.toString(icon), hubName, Integer.toString(maxUsers), "*");
    }

    /** A pass code is right when it is the room's, or the private code of a private room. */
    boolean accepts(int code) {
        if (passCode == 0 && privateCode.equals("0")) {
            return true;
        }
        return code == passCode || (!privateCode.equals("0") && Integer.toString(code).equals(privateCode));
    }

    boolean multicam() {
        return icon == 2;
    }

    ObjectNode status(ObjectMapper mapper) {
        ObjectNode status = mapper.createObjectNode();
        ArrayNode list = status.putArray("presenters");
        int streams = 0;
        for (Presenter p : presenters.values()) {
            list.addObject().put("id", Long.toString(p.session)).put("name", p.name).put("paused", p.paused)
                    .put("streamAvailable", p.streamAvailable).put("audioStreamAvailable", p.audioStreamAvailable)
                    .put("deviceType", p.deviceType);
            streams += (p.streamAvailable ? 1 : 0) + (p.videoAvailable ? 1 : 0);
        }
        status.put("maxPresenters", MAX_PRESENTERS);
        status.put("presenterLocked", presenterLocked);
        status.put("multicamEnabled", multicam());
        status.put("multicamStarted", multicam() && !users.isEmpty());
        status.put("multicamInUse", multicam());
        status.put("maxMulticamStreams", multicam() ? 4 : 0);
        status.put("webcamIncluded", multicam());
        status.put("streams", streams);
        status.put("layoutMode", multicam() ? "ACTIVESPEAKER" : "EQUAL");
        status.put("activeSpeakerSessionId", activeSpeaker == 0 ? "" : Long.toString(activeSpeaker));
        status.put("connectedUsers", users.size());
        status.put("cryptoKey", "");
        status.put("cryptoNonce", "");
        status.put("currentPresentationParameters", "1080p,30,3000");
        status.put("lowPresentationParameters", "720p,30,1500");
        status.put("multicamParameters", "540p,25,1000");
        status.put("welcomeScreenUrl", welcomeUrl);
        return status;
    }
}
