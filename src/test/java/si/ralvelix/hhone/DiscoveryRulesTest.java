/*
 * Checks two discovery rules through the app's singletons. A thread acts as a hub on loopback port
 * 6000: it waits for the app's probe and answers with two malformed replies. The test then reads
 * the rooms the app stored and expects defaults for every field that was missing or unusable. A
 * second test fills the remembered-hub table with 55 dated entries and expects pruning to keep the
 * newest fifty.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.ralvelix.hhone.device.Device;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {

    @After
    public void reset() throws Exception {
        // Runs after every test, whether it passed or failed.
        AppRun.reset();
    }

    @Test
    public void repliesWithMissingOrBadFieldsTakeTheDefaults() throws Exception {
        Device.boot(true);
        Status.getInstance().currentContext = RuntimeEnvironment.getApplication();
        // The hub socket is bound before discovery starts, so the probe finds a listener.
        // Try-with-resources frees port 6000 when the test ends.
        try (DatagramSocket hub = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6000))) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[16], 16);
                    hub.receive(request);
                    // The first reply has only an identifier and a name. The second has an unknown
                    // identifier and words or a decimal in several fields. Both go to the probe's
                    // own source address, so the app's socket receives them.
                    for (String reply : new String[] {"hrt_x,Lonely", "OTHER,Misfit,x,y,4.0,0,z,0,0,9,Hall,many"}) {
                        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                        hub.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            answer.start();
            NetworkCommunication network = NetworkCommunication.getInstance();
            network.discoverByIP(InetAddress.getLoopbackAddress());
            // Joining ensures both replies were sent before the map is read. Any exception in the
            // thread is swallowed, so a lost reply shows up below as a missing room.
            answer.join();

            Map<String, RoomInfo> rooms = network.currentToBeShownRooms;
            // Rooms are keyed by the sender's address, a hash sign and the identifier.
            RoomInfo lonely = rooms.get("127.0.0.1#hrt_x");
            assertEquals("Lonely", lonely.hubName);
            assertEquals(0, lonely.roomUsers);
            assertFalse(lonely.auth);
            assertEquals("0.0.0.0", lonely.hubVersion);
            assertEquals("0", lonely.privateRoomCode);
            assertEquals(RoomInfo.HubIcon.NONE, lonely.icon);
            assertEquals(30, lonely.roomMaxUsers);

            // The unknown identifier OTHER is stored under HRT, not under its own name.
            RoomInfo misfit = rooms.get("127.0.0.1#HRT");
            assertEquals("Misfit", misfit.roomName);
            assertEquals(0, misfit.roomUsers);
            assertFalse(misfit.hdmi);
            assertEquals(RoomInfo.HubIcon.NONE, misfit.icon);
            assertEquals("Hall", misfit.hubName);
            assertEquals(30, misfit.roomMaxUsers);
        }
    }

    @Test
    public void onlyTheNewestFiftyRememberedHubsAreKept() {
        Map<String, Date> hubs = Status.getInstance().discoveredRoomsDateTime;
        hubs.clear();
        // Entry i is dated i seconds after the epoch, so entries 0 to 4 are the five oldest of 55
        // and entry 54 is the newest.
        for (int i = 0; i < 55; i++) {
            hubs.put("127.0.0." + i + "#HRT", new Date(1000L * i));
        }
        Utils.DeleteOlderDiscoveredHubs();
        assertEquals(50, hubs.size());
        for (int i = 0; i < 5; i++) {
            assertFalse(hubs.containsKey("127.0.0." + i + "#HRT"));
        }
        assertTrue(hubs.containsKey("127.0.0.54#HRT"));
        // The table belongs to the Status singleton, so it is emptied again before other tests use
        // it.
        hubs.clear();
    }
}
