/*
 * Finds hubs on the local network over UDP and joins a room on one of them over a secure WAMP
 * WebSocket session, mirroring the results into the shared Status singleton and into BusProvider
 * events for the UI. A discovery thread repeats cycles that probe by broadcast, by multicast and
 * directly to hubs seen before, parse each reply into a RoomInfo keyed "hubIP#realm" and follow
 * the slave hub addresses that replies list. Choosing a room copies it into Status and opens the
 * WAMP client; once the channel opens, subscriptions are made and a client_connect call decides
 * whether the session is joined. A missed heartbeat, an error or a disconnect then resets the
 * session fields and restarts discovery.
 */
package si.ralvelix.hhone.singleton;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.MultipresentationNotificationEvent;
import si.ralvelix.hhone.events.PipelineReadyEvent;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.fragments.InsertPassCodeFragment;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.TransmissionParameters;
import si.ralvelix.hhone.utils.Utils;

import ws.wamp.jawampa.PubSubData;
import ws.wamp.jawampa.Reply;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * Single shared instance whose fields are used at once by the discovery thread, the per-hub probe
 * threads, the WAMP scheduler thread, the message handler threads and the heartbeat timer thread.
 * The mutexes and volatile flags below are how those threads coordinate.
 */
public class NetworkCommunication {

    private static Logger logger = LoggerFactory.getLogger("NetworkCommunication");
    /**
     * Arrival time in milliseconds of the last heartbeat broadcast. The heartbeat handler writes
     * it and the timer task reads it, both under heartbeatMutex, so the timer never sees a
     * half-written long, which the language allows for plain long fields shared between threads.
     */
    private long heartbeatReceivedTime;
    /**
     * Receive buffer for one discovery reply. DatagramSocket.receive cuts a longer datagram to the
     * buffer length, so trailing comma fields of an oversized reply would be lost and would fall
     * back to their defaults.
     */
    private static final int UDP_MAX_RECEIVING_BUFFER_SIZE = 2048;

    //private properties with a specific getter/setter
    private static NetworkCommunication instance;

    //private non-specific properties
    public boolean isChannelClosedForWrongPassCode = false;
    /**
     * Timer of the currently joined session. It is replaced on each startHeartBeatTimer call, and
     * stopHeartBeatTimer acts on whichever timer was created last.
     */
    private Timer heartbeatTimer;
    private ReentrantLock heartbeatMutex = new ReentrantLock();
    /**
     * Held by the three teardown paths around the isDiscoveryRunning check and the
     * multiHubDiscovery call. Because multiHubDiscovery sets isDiscoveryRunning before it returns,
     * only one of those racing paths starts a discovery thread.
     */
    public static ReentrantLock discoveryMutex = new ReentrantLock();
    /**
     * Volatile because the discovery thread, the teardown paths and the receive loops read these
     * flags from different threads. isExitRequired is checked at the start of each cycle and
     * before each receive.
     */
    public volatile boolean isDiscoveryRunning;
    public volatile boolean isWAMPConnectionRunning;
    public volatile boolean isExitRequired;
    private volatile boolean isRoomFound;

    //other variables
    public volatile boolean isFirstDiscoveryDone = false;
    /**
     * Full result of the last finished discovery cycle, before any name filter or private-room
     * pruning. filterAlreadyDiscoveredRooms works on a copy of it taken under
     * discoveredRoomsMutex.
     */
    private Map <String, RoomInfo> discoveredRooms = new HashMap<String, RoomInfo>();
    private ReentrantLock discoveredRoomsMutex = new ReentrantLock();
    /**
     * Rooms offered to the user. Discovery, discoverByIP and filtering rebuild it, and it is
     * emptied when a connection starts and again once a session is joined. clientConnectClick
     * looks up the chosen key here, so every read and write must hold currentToBeShownRoomsMutex.
     */
    public Map <String, RoomInfo> currentToBeShownRooms = new HashMap<String, RoomInfo>();
    public ReentrantLock currentToBeShownRoomsMutex = new ReentrantLock();
    /**
     * Starts true and is set to the negation of status.amIConnected after each client_connect
     * reply.
     */
    public boolean disconnectedPhase = true;

    private volatile Status status = Status.getInstance();

    public enum ApplicationType {
        MOBILE,
        TV;

        /**
         * Maps 0 to MOBILE and 1 to TV, and returns null for any other value. If that null were
         * stored in applicationType, the switch in getDeviceType would throw a
         * NullPointerException.
         */
        public static ApplicationType fromInteger(int x) {
            switch(x) {
                case 0:
                    return MOBILE;
                case 1:
                    return TV;
            }
            return null;
        }
    }
    /**
     * Decides how multiHubDiscovery obtains the broadcast address and which device type
     * getDeviceType reports to the hub.
     */
    public ApplicationType applicationType = ApplicationType.MOBILE;

    /**
     * Private constructor prevents instantiation from other classes.
     */
    private NetworkCommunication() {

    }

    /**
     * Creates the instance lazily. The method is synchronized, so two first callers on different
     * threads still get the same object.
     */
    public static synchronized NetworkCommunication getInstance() {
        if (instance == null) {
            instance = new NetworkCommunication();
        }
        return instance;
    }

    //Discovery by broadcast and multicast, then directly for known hubs not seen in the last cycle
    public void multiHubDiscovery() {
        // Both flags are set on the caller's thread before the worker starts, so a caller that
        // checks isDiscoveryRunning right after this returns already sees discovery as running.
        // This ordering is what makes the check-and-start under discoveryMutex hold.
        isRoomFound = false;
        isDiscoveryRunning = true;
        new Thread (new Runnable() {
            public void run() {
                logger.info("NetworkCommunication - multiHubDiscovery - Discovery thread!");
                logger.info("NetworkCommunication - multiHubDiscovery - Starting discovery...");

                Utils.LoadDiscoveredRoomsList();
                Utils.LoadStarredRoomsList();
                // Stays false until the first cycle finishes. It turns true after each completed
                // cycle and returns to false when the thread ends.
                isFirstDiscoveryDone = false;
                currentToBeShownRoomsMutex.lock();
                currentToBeShownRooms.clear();
                currentToBeShownRoomsMutex.unlock();

                WifiManager.MulticastLock multicastLock = null;
                WifiManager.WifiLock wifiLock = null;

                // Android drops incoming multicast packets unless a MulticastLock is held, and a
                // high-performance WifiLock keeps the radio from idling while replies are awaited.
                // Both locks are held for the whole loop and released after it. If no WifiManager
                // is returned, discovery runs without them.
                WifiManager wifiManager = (WifiManager) status.currentContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null) {
                    multicastLock = wifiManager.createMulticastLock("hhonemulticastlock");
                    if(multicastLock != null) {
                        multicastLock.acquire();
                    }
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"hhonewifilock");
                    if(wifiLock != null) {
                        wifiLock.acquire();
                    }
                }

                isRoomFound = false;
                // Each pass is one discovery cycle. The loop ends once a session is joined or an
                // exit is requested, and it checks both only here, at the start of a cycle.
                while (!status.amIConnected && !isExitRequired) {

                    logger.info("NetworkCommunication - multiHubDiscovery - Start discovery cycle...");
                    long elapsedTime = System.currentTimeMillis();
                    // Taken once at the start of the cycle and used to stamp every hub found in
                    // it. All of them therefore share this time even when they were found seconds
                    // later.
                    Date currentDate = Calendar.getInstance().getTime();

                    ArrayList<Thread> arrThreads = new ArrayList<>();
                    //Slave Hubs
                    Set<String> slaveHubIps = ConcurrentHashMap.newKeySet();
                    Map <String, RoomInfo> currentBroadcastDiscoveringRooms = new ConcurrentHashMap<String, RoomInfo>();

                    try {

                        InetAddress broadcastAddress = null;
                        // Mobile builds take the broadcast address as a string from
                        // Utils.getBroadcast, and TV builds compute it from the WifiManager. A
                        // failure in either is only logged, and the cycle goes on with the
                        // multicast probe.
                        if(applicationType==ApplicationType.MOBILE) {
                            broadcastAddress = InetAddress.getByName(Utils.getBroadcast());
                        }
                        else {
                            broadcastAddress = Utils.getBroadcastAddress(wifiManager);
                        }
                        // The broadcast and multicast probes run on this thread one after the
                        // other, each blocking until its own receive loop ends. Only the direct
                        // probes below run in parallel.
                        DiscoveryThreadSendSingleWaitResponses(broadcastAddress, true, currentBroadcastDiscoveringRooms, slaveHubIps);
                    }
                    catch (Exception ex) {
                        logger.info("NetworkCommunication - multiHubDiscovery - Broadcast IP address parsing Exception = " + ex.getMessage());
                    }

                    try {
                        // The multicast group comes from the hhone.multicast system property when
                        // it is set, and from Settings.HHONEMulticastAddress otherwise.
                        // SO_BROADCAST is off for this probe.
                        DiscoveryThreadSendSingleWaitResponses(InetAddress.getByName(System.getProperty("hhone.multicast", Settings.HHONEMulticastAddress)), false, currentBroadcastDiscoveringRooms, slaveHubIps);
                    }
                    catch (Exception ex) {
                        logger.info("NetworkCommunication - multiHubDiscovery - Multicast IP address parsing Exception = " + ex.getMessage());
                    }

                    //add slave Hubs discovered
                    searchSlaveHubs(currentBroadcastDiscoveringRooms, slaveHubIps);

                    for (Map.Entry<String, RoomInfo> currentFoundRoom : currentBroadcastDiscoveringRooms.entrySet()) {
                        // Stamp keys use the same "hubIP#realm" form as the room map, so the
                        // direct probes below recover the IP by splitting on '#'. A hub with
                        // several realms gets one stamp per realm.
                        status.discoveredRoomsDateTime.put(currentFoundRoom.getValue().hubIP + "#" + currentFoundRoom.getValue().roomRealm, currentDate);
                    }
                    // Once the stored list grows past MAX_DISCOVERED_HUBS_LIST_SIZE,
                    // Utils.DeleteOlderDiscoveredHubs trims it before the direct probes walk it.
                    if(status.discoveredRoomsDateTime.size() > Settings.MAX_DISCOVERED_HUBS_LIST_SIZE) {
                        Utils.DeleteOlderDiscoveredHubs();
                    }

                    arrThreads.clear();
                    for (final Map.Entry<String, Date> room : status.discoveredRoomsDateTime.entrySet()) {
                        // A hub is probed directly only if its stamp plus
                        // MillisecondsDiscoveryRepetition lies before now. Hubs found earlier in
                        // this cycle carry currentDate, so they are skipped unless the cycle has
                        // already run longer than one period. For example, with a period of 5000
                        // ms, a hub last stamped 12000 ms ago is probed, while one stamped at this
                        // cycle's start 800 ms ago is not.
                        if(room.getValue().getTime() + Settings.MillisecondsDiscoveryRepetition < Calendar.getInstance().getTime().getTime()) {
                            // One thread per stale stamp, each sending a unicast probe. All of
                            // them share the concurrent map and set of this cycle, and a bad IP in
                            // a key is only logged.
                            Thread t = new Thread (new Runnable() {
                                public void run() {
                                    try {
                                        DiscoveryThreadSendSingleWaitResponses(InetAddress.getByName(room.getKey().split("#")[0]), false, currentBroadcastDiscoveringRooms, slaveHubIps);
                                    }
                                    catch (Exception ex) {
                                        logger.info("NetworkCommunication - multiHubDiscovery - Single IP address parsing Exception, IP#REALM = " +room.getKey()+ " Exception = " + ex.getMessage());
                                    }

                                }
                            });
                            arrThreads.add(t);
                            t.start();
                        }
                    }

                    //Wait for threads to finish
                    for (Thread t:arrThreads) {
                        try {
                            t.join();
                        }
                        catch (InterruptedException e) {} //Do nothing
                    }

                    //add slave Hubs discovered
                    searchSlaveHubs(currentBroadcastDiscoveringRooms, slaveHubIps);

                    for (Map.Entry<String, RoomInfo> currentFoundRoom : currentBroadcastDiscoveringRooms.entrySet()) {
                        // Stamps again after the second slave search, so hubs found by the direct
                        // probes and their slaves also get this cycle's date.
                        status.discoveredRoomsDateTime.put(currentFoundRoom.getValue().hubIP + "#" + currentFoundRoom.getValue().roomRealm, currentDate);
                    }

                    // discoveredRooms is replaced as a whole under its lock, so
                    // filterAlreadyDiscoveredRooms always copies one complete cycle.
                    discoveredRoomsMutex.lock();
                    discoveredRooms.clear();
                    discoveredRooms.putAll(currentBroadcastDiscoveringRooms);
                    discoveredRoomsMutex.unlock();

                    // A filter that resolves as a host leaves currentToBeShownRooms as it was in
                    // this branch, and resolving a name can block on a DNS lookup. Without a
                    // filter, the shown list becomes the whole result of the cycle.
                    if(status.selectRoomFilter != null && !status.selectRoomFilter.equals("")) {
                        try {
                            // A filter that doesn't resolve as a host is applied to the room names
                            InetAddress.getByName(status.selectRoomFilter);
                        }
                        catch (UnknownHostException ex) {
                            filterAlreadyDiscoveredRooms(status.selectRoomFilter);
                        }
                    }
                    else {
                        currentToBeShownRoomsMutex.lock();
                        currentToBeShownRooms.clear();
                        currentToBeShownRooms.putAll(currentBroadcastDiscoveringRooms);
                        currentToBeShownRoomsMutex.unlock();
                    }

                    currentToBeShownRoomsMutex.lock();
                    try {
                        // Keys are collected first and removed after the loop, because removing
                        // from a HashMap while iterating its entry set would throw
                        // ConcurrentModificationException.
                        Set<String> keysToBeDeleted = new HashSet<>();
                        for (Map.Entry<String, RoomInfo> currentRoom : currentToBeShownRooms.entrySet()) {
                            // A private room, meaning privateRoomCode is not "0", is hidden while
                            // it has no users unless reserved rooms are enabled and its code
                            // equals status.reservedRoomCode. For example, code "7" with 0 users
                            // is hidden when reservedRoomCode is "5" or enableReservedRoom is
                            // false, and shown when both conditions hold. The same room with 2
                            // users is shown regardless.
                            if (!currentRoom.getValue().privateRoomCode.equals("0") && currentRoom.getValue().roomUsers == 0 &&  (!currentRoom.getValue().privateRoomCode.equals(status.reservedRoomCode) || !status.enableReservedRoom))  {
                                keysToBeDeleted.add(currentRoom.getKey());
                            }
                        }
                        for(String keyToBeDeleted : keysToBeDeleted ) {
                            currentToBeShownRooms.remove(keyToBeDeleted);
                        }
                    }
                    finally {
                        currentToBeShownRoomsMutex.unlock();
                    }

                    isFirstDiscoveryDone = true;
                    // This is a local flag for the pass code check below, separate from the field
                    // of the same name.
                    boolean isRoomFound = false;
                    // While the pass code page is shown, the chosen room must still answer in this
                    // cycle with auth on, and it must not have dropped to zero users after having
                    // some. For example, a room that had 3 users and now reports 0 fails the
                    // check, while one that had 0 and still has 0 passes. On failure, connecting
                    // is cancelled and the start page is loaded; on success, the stored user count
                    // is refreshed.
                    if(status.currentActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_body) instanceof InsertPassCodeFragment) {
                        if (currentBroadcastDiscoveringRooms.containsKey(status.hubIP + "#" + status.roomRealm)) {
                            if (currentBroadcastDiscoveringRooms.get(status.hubIP + "#" + status.roomRealm).auth
                                    && (currentBroadcastDiscoveringRooms.get(status.hubIP + "#" + status.roomRealm).roomUsers != 0 || status.roomUsers == 0)) {
                                isRoomFound = true;
                                status.roomUsers = currentBroadcastDiscoveringRooms.get(status.hubIP + "#" + status.roomRealm).roomUsers;
                            }
                        }
                        if(!isRoomFound) {
                            status.amIConnecting = false;
                            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_START_PAGE));
                        }
                    }
                    else if(!status.amIConnected) {
                        logger.info("NetworkCommunication - multiHubDiscovery - Discovery cycle finished -> reload start page, rooms found = " + currentBroadcastDiscoveringRooms.size());
                        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_START_PAGE));

                    }

                    elapsedTime = System.currentTimeMillis() - elapsedTime;
                    logger.trace("NetworkCommunication - multiHubDiscovery - Elapsed time " + elapsedTime);
                    // Pads each cycle up to MillisecondsDiscoveryRepetition. If the period were
                    // 5000 ms and this cycle took 1800 ms, the thread would sleep 3200 ms. A cycle
                    // longer than the period starts the next one immediately.
                    if(elapsedTime < Settings.MillisecondsDiscoveryRepetition && !isExitRequired && !status.amIConnected) {
                        try {
                            Thread.sleep(Settings.MillisecondsDiscoveryRepetition-elapsedTime);
                        } catch (InterruptedException e) {
                            logger.error("NetworkCommunication - multiHubDiscovery - error when sleeping", e);
                        }
                    }
                }

                if(multicastLock != null) {
                    multicastLock.release();
                }
                if(wifiLock != null) {
                    wifiLock.release();
                }
                // From this point a teardown path may start a new discovery thread, while this one
                // is still saving the lists.
                isDiscoveryRunning = false;
                isFirstDiscoveryDone = false;
                Utils.SaveDiscoveredRoomsList();
                Utils.SaveStarredRoomsList();
                logger.info("NetworkCommunication - multiHubDiscovery - Discovery thread END!");
            }
        }).start();
    }

    /**
     * Sends one discovery datagram to address on Settings.UDPDiscoveryPort and collects the
     * replies on the same socket. Each reply becomes a RoomInfo stored under "hubIP#realm", and
     * any slave IPs it lists go into slaveHubIps. A later reply with the same key replaces the
     * earlier one. The method never throws: a send failure closes the socket and returns without
     * adding anything.
     */
    private void DiscoveryThreadSendSingleWaitResponses(InetAddress address, boolean broadcast, Map <String, RoomInfo> currentBroadcastDiscoveringRooms, Set<String> slaveHubIps) {

        byte[] sendData;
        byte[] receiveData = new byte[UDP_MAX_RECEIVING_BUFFER_SIZE];
        DatagramSocket clientSocket = null;
        DatagramPacket sendPacket;
        boolean isOk;
        try {
            logger.trace("NetworkCommunication - DiscoveryThreadSendSingleWaitResponses - Send UDP discovery packet");
            // Each probe opens a fresh socket on its own ephemeral port, so the replies to probes
            // running in parallel never mix.
            clientSocket = new DatagramSocket();
            clientSocket.setReuseAddress(true);
            clientSocket.setBroadcast(broadcast);
            sendData = Settings.UDPDiscoveryHubPayloadContent.getBytes();
            sendPacket = new DatagramPacket(sendData, sendData.length, address, Settings.UDPDiscoveryPort);
            clientSocket.send(sendPacket);
            isOk = true;
        } catch (Exception ex) {
            isOk = false;
            if (clientSocket != null) {
                clientSocket.close();
            }
        }

        if (isOk) {

            try {
                // Bounds each receive call; a receive that hits this timeout throws and is counted
                // in the loop below.
                clientSocket.setSoTimeout(Settings.MillisecondsSendReceiveTimeoutDiscovery);

                int i = 0;
                // The loop runs at most 100 passes. Each reply adds 1 to i, and any receive
                // exception, usually the timeout, adds 50 more. Starting from 0, a first timeout
                // makes i 51 and a second makes it 102, which ends the loop. So the socket waits
                // through at most two timeouts in total, stops after 100 replies, or stops as soon
                // as a join or an exit is flagged.
                while (!status.amIConnected && i < 100) {
                    if(isExitRequired) {
                        break;
                    }
                    i++;

                    try {
                        // The buffer is zeroed before each receive, and the whole buffer, not just
                        // the packet length, is turned into a String. A shorter reply therefore
                        // ends in NUL characters, and trim removes them because it strips every
                        // character up to the space.
                        Arrays.fill(receiveData, (byte) 0);
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        logger.trace("NetworkCommunication - DiscoveryThreadSendSingleWaitResponses - Waiting for UDP packet reply");
                        clientSocket.receive(receivePacket);
                        String ip = receivePacket.getAddress().getHostAddress();
                        String modifiedSentence = new String(receivePacket.getData());
                        modifiedSentence = modifiedSentence.trim();
                        logger.trace("NetworkCommunication - DiscoveryThreadSendSingleWaitResponses - Got UDP packet reply " + modifiedSentence + " from " + ip);

                        //Get parameters from packet
                        try {
                            // Reply fields are comma separated: 0 realm, 1 room name, 2 user
                            // count, 3 auth flag, 4 hub version, 5 private room code, 6 hdmi flag,
                            // 7 force pass code flag, 8 access point availability, 9 icon index,
                            // 10 hub name, 11 maximum users, 12 slave hub IPs. Flags are integers
                            // where any non-zero value means true. From field 2 onward, a field
                            // that is absent or unparsable falls back to a default, so shorter
                            // replies are still accepted.
                            String[] messageSplit = modifiedSentence.split(",");
                            RoomInfo currentRoom = new RoomInfo();
                            String realmPrefix = messageSplit[0];
                            // The first field is kept as the realm, with its own casing, only if
                            // its upper-case form starts with HubCommunicationDefaultRealmName.
                            // Otherwise the default realm name is used instead.
                            if (realmPrefix.toUpperCase().startsWith(Settings.HubCommunicationDefaultRealmName)) {
                                currentRoom.roomRealm = realmPrefix;
                            } else {
                                currentRoom.roomRealm = Settings.HubCommunicationDefaultRealmName; //Default
                            }
                            currentRoom.hubIP = ip; //Save IP of discovered hub
                            // A reply without a room name throws here and is dropped whole, so no
                            // room is stored without a name.
                            currentRoom.roomName = messageSplit[1];
                            // The phone's own address at discovery time is stored with the room.
                            // clientConnectClick later copies it into status.localIP.
                            currentRoom.localIP = Utils.getIpAddress();

                            try {
                                currentRoom.roomUsers = Integer.parseInt(messageSplit[2]);
                            } catch (Exception ex) {
                                currentRoom.roomUsers = 0;
                            }

                            try {
                                currentRoom.auth = Integer.parseInt(messageSplit[3]) != 0;
                            } catch (Exception ex) {
                                currentRoom.auth = false;
                            }

                            try {
                                currentRoom.hubVersion = messageSplit[4];
                            } catch (Exception ex) {
                                currentRoom.hubVersion = Settings.HubVersionIfNotAvailable;
                            }

                            try {
                                currentRoom.privateRoomCode = messageSplit[5];
                            } catch (Exception ex) {
                                currentRoom.privateRoomCode = "0";
                            }

                            try {
                                currentRoom.hdmi = Integer.parseInt(messageSplit[6]) != 0;
                            } catch (Exception ex) {
                                currentRoom.hdmi = false;
                            }

                            try {
                                currentRoom.forcePassCodeAtStart = Integer.parseInt(messageSplit[7]) != 0;
                            } catch (Exception ex) {
                                currentRoom.forcePassCodeAtStart = false;
                            }

                            try {
                                currentRoom.accessPointAvailability = Integer.parseInt(messageSplit[8]);
                            } catch (Exception ex) {
                                currentRoom.accessPointAvailability = 0;
                            }

                            try {
                                // Field 9 is an ordinal into HubIcon. A negative index, an index
                                // that is too large or a non-number throws, and the icon falls
                                // back to NONE.
                                currentRoom.icon = RoomInfo.HubIcon.values()[Integer.parseInt(messageSplit[9])];
                            } catch (Exception ex) {
                                currentRoom.icon = RoomInfo.HubIcon.NONE;
                            }

                            try {
                                currentRoom.hubName = messageSplit[10];
                            } catch (Exception ex) {
                                // Without field 10, the hub is shown under its room name.
                                currentRoom.hubName = currentRoom.roomName;
                            }

                            try {
                                currentRoom.roomMaxUsers = Integer.parseInt(messageSplit[11]);
                            } catch (Exception ex) {
                                // clientConnectClick refuses the room once its user count reaches
                                // this value, so the fallback of 30 also acts as the capacity
                                // limit for hubs that do not send field 11.
                                currentRoom.roomMaxUsers = 30;
                            }

                            //Slave Hubs
                            try {
                                String slaveObjects = messageSplit[12];

                                // Slave addresses are separated by '*', and a lone '*' means there
                                // are none. For example, "A*B" adds A and B, "A" adds A, and "A*"
                                // adds only A, because split drops trailing empty strings.
                                if (!slaveObjects.equals("*")) {
                                    if (slaveObjects.contains("*")) {
                                        slaveHubIps.addAll(Arrays.asList(slaveObjects.split("\\*")));
                                    } else {
                                        slaveHubIps.add(slaveObjects);
                                    }
                                }
                            } catch (Exception ex) {
                                // No slave hubs in the reply
                            }

                            // A room is stored only after its realm and name were read. Keying by
                            // sender IP and realm means one hub answering for two realms yields
                            // two rooms, while repeated replies for the same realm overwrite each
                            // other.
                            currentBroadcastDiscoveringRooms.put(currentRoom.hubIP + "#" + currentRoom.roomRealm, currentRoom);
                            logger.trace("NetworkCommunication - DiscoveryThreadSendSingleWaitResponses - Valid room found: " + currentRoom.roomName);
                        } catch (Exception ex) {
                            // Malformed reply: skip it
                        }
                    }
                    catch (Exception ex) {
                        // Any receive failure, not only the timeout, costs 50 of the 100 passes.
                        i += 50;
                    }
                }
            }
            catch (Exception ex) {
                // Socket error: stop waiting for replies
            }
            // Reached after every exit from the loop and after a socket error, so the socket
            // opened by a successful send is closed here.
            clientSocket.close();
        }

    }


    /**
     * Resolves sip, either as an IP literal or through a name lookup, and delegates to the
     * InetAddress version. An unresolvable name throws UnknownHostException to the caller, and
     * searchSlaveHubs ignores it.
     */
    public void DiscoveryThreadSendSingleWaitResponses(String sip, boolean broadcast, Map <String, RoomInfo> currentBroadcastDiscoveringRooms, Set<String> slaveHubIps) throws UnknownHostException {
        DiscoveryThreadSendSingleWaitResponses(InetAddress.getByName(sip), broadcast, currentBroadcastDiscoveringRooms, slaveHubIps);
    }

    /**
     * Probes one address given directly and blocks the calling thread through the receive loop.
     * Unlike a discovery cycle, it searches each reply's slave hubs at once, stamps only the hub
     * that answered, and trims and saves the stored lists after every valid reply. At the end, the
     * shown list is replaced by the rooms of this probe and its slaves only, pruned by the
     * private-room rule, while discoveredRooms is left untouched.
     */
    public void discoverByIP(InetAddress address) {

        Map <String, RoomInfo> currentBroadcastDiscoveringRooms = new HashMap<String, RoomInfo>();

        try {
            logger.info("NetworkCommunication - discoverByIP - Starting discover by IP... " + address);

            WifiManager.MulticastLock multicastLock = null;
            WifiManager.WifiLock wifiLock = null;

            // The multicast and Wi-Fi locks cover only this single probe and are released after
            // the shown list is rebuilt.
            WifiManager wm = (WifiManager) status.currentContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wm != null) {
                multicastLock = wm.createMulticastLock("hhonemulticastlock");
                multicastLock.acquire();
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"hhonewifilock");
                wifiLock.acquire();
            }

            byte[] sendData;
            byte[] receiveData = new byte[UDP_MAX_RECEIVING_BUFFER_SIZE];
            DatagramSocket clientSocket = null;
            DatagramPacket sendPacket;
            boolean isOk;
            try {
                logger.info("NetworkCommunication - discoverByIP - Send UDP discovery packet");
                clientSocket = new DatagramSocket();
                clientSocket.setReuseAddress(true);
                sendData = Settings.UDPDiscoveryHubPayloadContent.getBytes();
                sendPacket = new DatagramPacket(sendData, sendData.length, address, Settings.UDPDiscoveryPort);
                clientSocket.send(sendPacket);
                isOk = true;
            } catch (Exception ex) {
                logger.info("NetworkCommunication - discoverByIP - Send exception " + ex.toString());
                isOk = false;
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }

            if (isOk) {

                try {
                    clientSocket.setSoTimeout(Settings.MillisecondsSendReceiveTimeoutDiscovery);

                    int i = 0;
                    while (!status.amIConnected && i < 100) {
                        if(isExitRequired) {
                            break;
                        }
                        i++;
                        try {
                            Arrays.fill(receiveData, (byte) 0);
                            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                            logger.info("NetworkCommunication - discoverByIP - Waiting for UDP packet reply");
                            clientSocket.receive(receivePacket);
                            String ip = receivePacket.getAddress().getHostAddress();
                            String modifiedSentence = new String(receivePacket.getData());
                            modifiedSentence = modifiedSentence.trim();
                            logger.info("NetworkCommunication - discoverByIP - Got UDP packet reply " + modifiedSentence + " from " + ip);
                            //Get parameters from packet
                            try {
                                String[] messageSplit = modifiedSentence.split(",");
                                RoomInfo currentRoom = new RoomInfo();
                                String realmPrefix = messageSplit[0];
                                if (realmPrefix.toUpperCase().startsWith(Settings.HubCommunicationDefaultRealmName)) {
                                    currentRoom.roomRealm = realmPrefix;
                                } else {
                                    currentRoom.roomRealm = Settings.HubCommunicationDefaultRealmName; //Default
                                }
                                currentRoom.hubIP = ip; //Save IP of discovered hub
                                currentRoom.roomName = messageSplit[1];
                                currentRoom.localIP = Utils.getIpAddress();

                                try {
                                    currentRoom.roomUsers = Integer.parseInt(messageSplit[2]);
                                } catch (Exception ex) {
                                    currentRoom.roomUsers = 0;
                                }

                                try {
                                    currentRoom.auth = Integer.parseInt(messageSplit[3]) != 0;
                                } catch (Exception ex) {
                                    currentRoom.auth = false;
                                }

                                try {
                                    currentRoom.hubVersion = messageSplit[4];
                                } catch (Exception ex) {
                                    currentRoom.hubVersion = Settings.HubVersionIfNotAvailable;
                                }

                                try {
                                    currentRoom.privateRoomCode = messageSplit[5];
                                } catch (Exception ex) {
                                    currentRoom.privateRoomCode = "0";
                                }

                                try {
                                    currentRoom.hdmi = Integer.parseInt(messageSplit[6]) != 0;
                                } catch (Exception ex) {
                                    currentRoom.hdmi = false;
                                }

                                try {
                                    currentRoom.forcePassCodeAtStart = Integer.parseInt(messageSplit[7]) != 0;
                                } catch (Exception ex) {
                                    currentRoom.forcePassCodeAtStart = false;
                                }

                                try {
                                    currentRoom.accessPointAvailability = Integer.parseInt(messageSplit[8]);
                                } catch (Exception ex) {
                                    currentRoom.accessPointAvailability = 0;
                                }

                                try {
                                    currentRoom.icon = RoomInfo.HubIcon.values()[Integer.parseInt(messageSplit[9])];
                                } catch (Exception ex) {
                                    currentRoom.icon = RoomInfo.HubIcon.NONE;
                                }

                                try {
                                    currentRoom.hubName = messageSplit[10];
                                } catch (Exception ex) {
                                    currentRoom.hubName = currentRoom.roomName;
                                }

                                try {
                                    currentRoom.roomMaxUsers = Integer.parseInt(messageSplit[11]);
                                } catch (Exception ex) {
                                    currentRoom.roomMaxUsers = 30;
                                }

                                //Slave Hubs
                                Set<String> slaveHubIps = new HashSet<>();
                                try {
                                    String slaveObjects = messageSplit[12];

                                    if (!slaveObjects.equals("*")) {
                                        if (slaveObjects.contains("*")) {
                                            slaveHubIps.addAll(Arrays.asList(slaveObjects.split("\\*")));
                                        } else {
                                            slaveHubIps.add(slaveObjects);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // No slave hubs in the reply
                                }

                                currentBroadcastDiscoveringRooms.put(currentRoom.hubIP + "#" + currentRoom.roomRealm, currentRoom);
                                //add slave Hubs
                                searchSlaveHubs(currentBroadcastDiscoveringRooms, slaveHubIps);
                                // Only the key of the hub that replied is stamped; rooms added by
                                // the slave search just above are not.
                                status.discoveredRoomsDateTime.put(currentRoom.hubIP + "#" + currentRoom.roomRealm, Calendar.getInstance().getTime());

                                Utils.DeleteOlderDiscoveredHubs();
                                Utils.SaveDiscoveredRoomsList();
                                Utils.SaveStarredRoomsList();

                                logger.info("NetworkCommunication - discoverByIP - Valid room found: " + currentRoom.roomName);
                            } catch (Exception ex) {
                                logger.error("NetworkCommunication - discoverByIP - Not valid message exception ", ex);
                            }
                        } catch (Exception ex) {
                            // A timeout or other receive failure costs 50 of the 100 passes, as in
                            // the cycle probe, so at most two failures end the wait.
                            i = i + 50;
                            logger.error("NetworkCommunication - discoverByIP - Timeout exception ", ex);
                        }
                    }
                }
                catch (Exception ex) {
                    logger.error("NetworkCommunication - discoverByIP - network exception ", ex);
                }
                clientSocket.close();
            }

            // The shown list becomes exactly this probe's result, so rooms from earlier cycles
            // disappear from it until the next discovery cycle rebuilds it.
            currentToBeShownRoomsMutex.lock();
            try {
                currentToBeShownRooms.clear();
                currentToBeShownRooms.putAll(currentBroadcastDiscoveringRooms);
                Set<String> keysToBeDeleted = new HashSet<>();
                for (Map.Entry<String, RoomInfo> currentRoom : currentToBeShownRooms.entrySet()) {
                    if (!currentRoom.getValue().privateRoomCode.equals("0") && currentRoom.getValue().roomUsers == 0 &&  (!currentRoom.getValue().privateRoomCode.equals(status.reservedRoomCode) || !status.enableReservedRoom))  {
                        keysToBeDeleted.add(currentRoom.getKey());
                    }
                }
                for(String keyToBeDeleted : keysToBeDeleted ) {
                    currentToBeShownRooms.remove(keyToBeDeleted);
                }
            }
            finally {
                currentToBeShownRoomsMutex.unlock();
            }

            if(multicastLock != null) {
                multicastLock.release();
            }
            if(wifiLock != null) {
                wifiLock.release();
            }
        }
        catch (Exception ex) {
            logger.error("NetworkCommunication - discoverByIP - exception" , ex);
        }
    }

    /**
     * Rebuilds the shown list from the last full discovery result. A non-empty filter keeps rooms
     * whose name contains it, ignoring case, and a null or empty filter keeps all rooms; private
     * empty rooms are then pruned as in multiHubDiscovery. For example, the filter "lab" keeps
     * "Main LAB" and "Laboratory" but drops "Hall". Any exception is only logged.
     */
    public void filterAlreadyDiscoveredRooms(String filter) {
        Map <String, RoomInfo> currentBroadcastDiscoveringRooms = new HashMap<String, RoomInfo>();
        try {
            logger.info("NetworkCommunication - filterAlreadyDiscoveredRooms - Starting filtering... " + filter);

            Map <String, RoomInfo> temporaryRooms = new HashMap<>();
            // Copies the map under its lock so that the matching below runs without holding
            // discoveredRoomsMutex.
            discoveredRoomsMutex.lock();
            temporaryRooms.clear();
            temporaryRooms.putAll(discoveredRooms);
            discoveredRoomsMutex.unlock();

            if(filter != null && !filter.equals("")) {
                for (Map.Entry<String, RoomInfo> currentFoundRoom : temporaryRooms.entrySet()) {
                    if (currentFoundRoom.getValue().roomName.toUpperCase().contains(filter.toUpperCase())) {
                        currentBroadcastDiscoveringRooms.put(currentFoundRoom.getKey(), currentFoundRoom.getValue());
                    }
                }
            }
            else {
                currentBroadcastDiscoveringRooms.putAll(temporaryRooms);
            }

            currentToBeShownRoomsMutex.lock();
            try {
                currentToBeShownRooms.clear();
                currentToBeShownRooms.putAll(currentBroadcastDiscoveringRooms);
                Set<String> keysToBeDeleted = new HashSet<>();
                for (Map.Entry<String, RoomInfo> currentRoom : currentToBeShownRooms.entrySet()) {
                    if (!currentRoom.getValue().privateRoomCode.equals("0") && currentRoom.getValue().roomUsers == 0 &&  (!currentRoom.getValue().privateRoomCode.equals(status.reservedRoomCode) || !status.enableReservedRoom))  {
                        keysToBeDeleted.add(currentRoom.getKey());
                    }
                }
                for(String keyToBeDeleted : keysToBeDeleted ) {
                    currentToBeShownRooms.remove(keyToBeDeleted);
                }
            }
            finally {
                currentToBeShownRoomsMutex.unlock();
            }
        }
        catch (Exception ex) {
            logger.error("NetworkCommunication - filterAlreadyDiscoveredRooms - " + ex.getMessage());
        }
    }

    /**
     * Connects to the room whose "hubIP#realm" key equals selectedRoomCode in the shown list.
     * amIConnecting is set at once and cleared again when the versions are incompatible or the
     * room is full. If the key is not in the list, only a log line is written. The search and the
     * start of the connection both run while currentToBeShownRoomsMutex is held.
     * startWAMPConnectionWithHub locks it again to clear the list, which works because
     * ReentrantLock lets the same thread take it twice.
     */
    public void clientConnectClick(String selectedRoomCode) {
        status.amIConnecting = true;
        boolean isOk = false;
        currentToBeShownRoomsMutex.lock();
        try {
            logger.info("NetworkCommunication - clientConnectClick - Click over connect button, connection to " + selectedRoomCode);
            if (currentToBeShownRooms.size() > 0) {

                for ( Map.Entry<String, RoomInfo> discoveredRoom : currentToBeShownRooms.entrySet() ) {
                    if (discoveredRoom.getKey().equals(selectedRoomCode)) {
                        //Check Hub and App version
                        int appVersionMajor = Integer.parseInt(Settings.VersionString.split("\\.")[0]);
                        int hubVersionMajor = Integer.parseInt(discoveredRoom.getValue().hubVersion.split("\\.")[0]);
                        int appVersionMinor = Integer.parseInt(Settings.VersionString.split("\\.")[1]);
                        int hubVersionMinor = Integer.parseInt(discoveredRoom.getValue().hubVersion.split("\\.")[1]);
                        if ((appVersionMajor != hubVersionMajor) || (appVersionMinor != hubVersionMinor)) {
                            //Check for exception: 4.0 & 3.3
                            if(appVersionMajor != 4 || appVersionMinor != 0 || hubVersionMajor != 3 || hubVersionMinor != 3) {
                                logger.info("NetworkCommunication - clientConnectClick - Hub " + status.hubName + " version " + discoveredRoom.getValue().hubVersion + " incompatible with app " + Settings.VersionString);
                                String messageToShow = "";
                                if ((appVersionMajor > hubVersionMajor) || (appVersionMajor == hubVersionMajor && appVersionMinor > hubVersionMinor)) {
                                    messageToShow = status.currentContext.getResources().getString(R.string.VERSIONCOMPATIBILITY_APPHIGHER);
                                } else {
                                    messageToShow = status.currentContext.getResources().getString(R.string.VERSIONCOMPATIBILITY_HUBHIGHER);
                                }
                                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.SHOW_TOAST_MESSAGE, messageToShow));
                                status.amIConnecting = false;
                                // Leaving the room loop with isOk still false makes the finally
                                // block log the failure as well.
                                break;
                            }
                        }

                        status.roomMaxUsers = discoveredRoom.getValue().roomMaxUsers;

                        // A room is refused when its user count is at or above its maximum. For
                        // example, 30 users with a maximum of 30 counts as full, while 29 does
                        // not.
                        if (discoveredRoom.getValue().roomUsers >= status.roomMaxUsers){
                            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.SHOW_TOAST_MESSAGE,status.currentContext.getResources().getString(R.string.MOBILE_TEXT_HUBFULL)));
                            status.amIConnecting = false;
                            break;
                        }

                        // These Status fields are read by clientConnectClick_AfterClickActions and
                        // by startWAMPConnectionWithHub, so they must be set before that call.
                        status.localIP = discoveredRoom.getValue().localIP;
                        status.hubIP = discoveredRoom.getValue().hubIP;
                        status.hubName = discoveredRoom.getValue().hubName;
                        status.hubVersion = discoveredRoom.getValue().hubVersion;
                        status.roomRealm = discoveredRoom.getValue().roomRealm;
                        status.roomName = discoveredRoom.getValue().roomName;
                        status.roomUsers = discoveredRoom.getValue().roomUsers;
                        status.isPassCodeRequired = discoveredRoom.getValue().auth;
                        status.privateRoomCode = discoveredRoom.getValue().privateRoomCode;

                        logger.info("NetworkCommunication - clientConnectClick - Start connection with hub = " + status.hubName + " room = " + status.roomName + " ip = " + status.hubIP+ " version = " + discoveredRoom.getValue().hubVersion);

                        isOk = true;
                        status.discoverByIPPhase = Settings.DiscoverByIPPhase.NONE;
                        clientConnectClick_AfterClickActions();

                        break;

                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.error("NetworkCommunication - clientConnectClick - Exception =  " + ex.getMessage());
        }
        finally {
            currentToBeShownRoomsMutex.unlock();
            if(!isOk) {
                logger.info("NetworkCommunication - clientConnectClick - Problems occurred connecting to selected hub (no more discovered)!");
            }
        }

    }

    /**
     * Chooses between the pass code page and an immediate connection. The page is loaded when the
     * room needs auth, already has users and this is not the first connection attempt. Otherwise,
     * an empty private room is joined only when its code equals status.reservedRoomCode, which is
     * then sent as the pass code; a mismatch is only logged. Any other room is joined with "0000",
     * which client_connect sends as the integer 0.
     */
    private void clientConnectClick_AfterClickActions() {
        if(status.isPassCodeRequired && status.roomUsers > 0 && !status.isFirstConnectionAttempt) {
            logger.info("MainActivity_ - clientConnectClick - Passcode required to open channel, open passcode page..");
            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_PASSCODE_PAGE));
        }
        else {
            if(status.roomUsers == 0 && !status.privateRoomCode.equals("0")) {
                if(status.privateRoomCode.equals(status.reservedRoomCode)) {
                    startWAMPConnectionWithHub(status.reservedRoomCode);
                }
                else {
                    logger.error("MainActivity_ - clientConnectClick - privateRoomPasscode required, but user privateRoomPasscode is not ok");
                }
            }
            else {
                logger.info("MainActivity_ - clientConnectClick - Passcode not required, open channel! isPassCodeRequired = " + status.isPassCodeRequired + " roomUsers = " + status.roomUsers);
                startWAMPConnectionWithHub("0000");
            }
        }
    }

    /**
     * Reports ANDTV for TV and AND for MOBILE; the default branch logs a warning and also falls
     * back to AND. The value is sent to the hub with client_connect.
     */
    public String getDeviceType() {
        switch(applicationType) {
            case TV:
                return Settings.DeviceType.ANDTV;
            case MOBILE:
                break;
            default:
                logger.warn(String.format("NetworkCommunication - getDeviceType - application type %s not supported; switching to mobile", applicationType));
                break;
        }
        return Settings.DeviceType.AND;
    }

    /**
     * Builds and opens a WAMP client for status.hubIP and status.roomRealm, with one subscriber
     * handling connect, disconnect, error and normal completion. isWAMPConnectionRunning blocks a
     * second call only while this method sets the client up: it is cleared right after open()
     * returns or throws, not when the session ends. The callbacks keep insertedPassCode and send
     * it once the channel opens.
     */
    public void startWAMPConnectionWithHub(final String insertedPassCode) {

        if(!isWAMPConnectionRunning) {
            logger.info("NetworkCommunication - startWAMPConnectionWithHub - Start connecting to hub...");
            isWAMPConnectionRunning = true;
            isRoomFound = true;
            currentToBeShownRoomsMutex.lock();
            currentToBeShownRooms.clear();
            currentToBeShownRoomsMutex.unlock();

            // Need to provide an Executor from which the event threads will be started
            ExecutorService exec = Executors.newSingleThreadExecutor();
            // Every observeOn in this class uses this scheduler. With a single thread behind it,
            // subscriber callbacks run one at a time and in order. A new executor is created for
            // each connection.
            status.applicationScheduler = Schedulers.from(exec);

            NettyWampClientConnectorProvider connectorProvider = new NettyWampClientConnectorProvider();

            try {
                //Secure WebSocket URI
                String serverUri = Settings.HubCommunicationDefaultLocationAddressWSS.replace("[HUBIP]", status.hubIP);
                WampClientBuilder builder = new WampClientBuilder();
                builder.withConnectorProvider(connectorProvider)
                        .withUri(serverUri)
                        .withRealm(status.roomRealm);
                status.wampClient = builder.build();

                status.wampClient.statusChanged().observeOn(status.applicationScheduler).subscribe(
                        new Action1<WampClient.State>() {

                            @Override
                            public void call(WampClient.State t1) {

                                // On connected state, the session id is stored and the join is
                                // attempted with insertedPassCode on a separate thread.
                                if (t1 instanceof WampClient.ConnectedState) {
                                    status.sessionID = String.valueOf(((WampClient.ConnectedState)t1).sessionId());
                                    logger.info("NetworkCommunication - startWAMPConnectionWithHub - WAMP channel opened! Phone connected! SessionID = " + status.sessionID);

                                    status.isWAMPChannelOpened = true;

                                    clientConnect_afterChannelOpened(insertedPassCode);

                                }
                                else if (t1 instanceof WampClient.DisconnectedState) {

                                    try {
                                        boolean toBeShownToast = false;
                                        String toBeShownMessage = "";
                                        // The message of the disconnect reason selects a toast.
                                        // "presenterended" shows the forced-disconnection message
                                        // unless this device itself asked to end the session, in
                                        // which case the flag is only reset. "maintenance" shows
                                        // the session-ended message. Any other or missing message
                                        // shows nothing.
                                        Throwable disconnectReason = ((WampClient.DisconnectedState) t1).disconnectReason();
                                        if (disconnectReason != null) {
                                            logger.info("NetworkCommunication - startWAMPConnectionWithHub - WampClient.DisconnectedState = " + disconnectReason.getMessage());

                                            if(disconnectReason.getMessage() != null) {
                                                switch (disconnectReason.getMessage()) {
                                                    case "presenterended":
                                                        if (status.haveIRequestedEndSession) {
                                                            status.haveIRequestedEndSession = false; //Reset
                                                        } else {
                                                            toBeShownToast = true;
                                                            toBeShownMessage = status.currentContext.getResources().getString(R.string.MESSAGEBOX_FORCEDDISCONNECTIONBYPRESENTER_MESSAGE);
                                                        }
                                                        break;
                                                    case "maintenance":
                                                        toBeShownToast = true;
                                                        toBeShownMessage = status.currentContext.getResources().getString(R.string.MESSAGEBOX_SESSIONENDED_MESSAGE);
                                                        break;
                                                }
                                            }
                                        }
                                        if(toBeShownToast) {
                                            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.SHOW_TOAST_MESSAGE, toBeShownMessage));
                                        }

                                    }
                                    catch (Exception ex) {
                                        logger.info("NetworkCommunication - startWAMPConnectionWithHub - WampClient.DisconnectedState Exception = " + ex.getMessage());
                                    }

                                    status.isWAMPChannelOpened = false;

                                    // The full teardown runs only for a joined session. A channel
                                    // that drops before a join only clears isWAMPChannelOpened.
                                    if(status.amIConnected) {
                                        logger.info("NetworkCommunication - startWAMPConnectionWithHub - WAMP channel closed! Phone disconnected! -> " + ((WampClient.DisconnectedState) t1).disconnectReason());

                                        // Resets the presentation state, clears the hub and room
                                        // identity, tells the UI, drops the subscriptions (which
                                        // also stops the heartbeat timer) and restarts discovery
                                        // unless it is already running. The onError handler and
                                        // the heartbeat timer repeat this same sequence.
                                        status.presenters.clear();
                                        status.maxPresenters = 0;
                                        status.presenterLocked = false;
                                        status.multicamEnabled = false;
                                        status.multicamStarted = false;
                                        status.multicamInUse = false;
                                        status.maxMulticamStreams = 0;
                                        status.webcamIncluded = false;
                                        status.streams = 0;
                                        status.layoutMode = Settings.LayoutMode.EQUAL;

                                        status.isPassCodeRequired = true;
                                        status.amIConnecting = false;
                                        status.amIConnected = false;

                                        status.activeSpeakerSessionId = "";
                                        status.receivingPresenterSessionId = "";

                                        //clean
                                        status.localIP = "";
                                        status.hubIP = "";
                                        status.hubName = "";
                                        status.hubVersion = "";
                                        status.roomRealm = "";
                                        status.roomName = "";
                                        status.roomMaxUsers = 0;
                                        status.roomUsers = 0;
                                        status.roomPassCode = "";
                                        isRoomFound = false;

                                        BusProvider.postOnMainThread(new StatusChangedEvent());

                                        logger.info("NetworkCommunication - startWAMPConnectionWithHub - Close subscriptions...");
                                        closeSubscriptions();

                                        logger.info("NetworkCommunication - startWAMPConnectionWithHub - Restart discovery...");
                                        // Checking and starting under discoveryMutex means that
                                        // when the disconnect handler, the error handler and the
                                        // heartbeat timer tear down at the same time, only one of
                                        // them starts a discovery thread.
                                        discoveryMutex.lock();
                                        if(!isDiscoveryRunning) {
                                            multiHubDiscovery();
                                        }
                                        discoveryMutex.unlock();

                                    }
                                }
                                else if (t1 instanceof WampClient.ConnectingState) {
                                    logger.info("NetworkCommunication - startWAMPConnectionWithHub - WAMP channel opening... Phone connecting...");
                                }

                            }
                        },
                        new Action1<Throwable>() {
                            // onError is called when the WampClient has experienced an unexpected error
                            @Override
                            public void call(Throwable t) {
                                // Unlike the disconnect branch, this teardown runs whether or not
                                // a session was joined, and it first posts a DISCONNECT
                                // interaction event.
                                logger.warn("NetworkCommunication - startWAMPConnectionWithHub - WAMP session ended with error " + t.getMessage());

                                status.isWAMPChannelOpened = false;

                                BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                                status.presenters.clear();
                                status.maxPresenters = 0;
                                status.presenterLocked = false;
                                status.multicamEnabled = false;
                                status.multicamStarted = false;
                                status.multicamInUse = false;
                                status.maxMulticamStreams = 0;
                                status.webcamIncluded = false;
                                status.streams = 0;
                                status.layoutMode = Settings.LayoutMode.EQUAL;

                                status.isPassCodeRequired = true;
                                status.amIConnecting = false;
                                status.amIConnected = false;

                                status.activeSpeakerSessionId = "";
                                status.receivingPresenterSessionId = "";

                                //clean
                                status.localIP = "";
                                status.hubIP = "";
                                status.hubName = "";
                                status.hubVersion = "";
                                status.roomRealm = "";
                                status.roomName = "";
                                status.roomMaxUsers = 0;
                                status.roomUsers = 0;
                                status.roomPassCode = "";
                                isRoomFound = false;

                                BusProvider.postOnMainThread(new StatusChangedEvent());

                                logger.info("NetworkCommunication - startWAMPConnectionWithHub - Close subscriptions...");
                                closeSubscriptions();

                                logger.info("NetworkCommunication - startWAMPConnectionWithHub - Restart discovery...");
                                discoveryMutex.lock();
                                if(!isDiscoveryRunning) {
                                    multiHubDiscovery();
                                }
                                discoveryMutex.unlock();
                            }
                        },
                        new Action0() {
                            // onCompleted is called when the WampClient was closed normally
                            @Override
                            public void call() {
                                // On a normal close, a set isChannelClosedForWrongPassCode flag is
                                // consumed and nothing else changes. Otherwise DISCONNECT is
                                // posted and the session fields are reset. Unlike the error path,
                                // no StatusChangedEvent is posted, subscriptions are not closed
                                // and discovery is not restarted here.
                                logger.info("NetworkCommunication - startWAMPConnectionWithHub - WAMP session ended normally isChannelClosedForWrongPassCode = " + isChannelClosedForWrongPassCode);
                                status.isWAMPChannelOpened = false;
                                if(isChannelClosedForWrongPassCode) {
                                    isChannelClosedForWrongPassCode = false;
                                }
                                else {
                                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                                    status.presenters.clear();
                                    status.maxPresenters = 0;
                                    status.presenterLocked = false;
                                    status.multicamEnabled = false;
                                    status.multicamStarted = false;
                                    status.multicamInUse = false;
                                    status.maxMulticamStreams = 0;
                                    status.webcamIncluded = false;
                                    status.streams = 0;
                                    status.layoutMode = Settings.LayoutMode.EQUAL;

                                    status.isPassCodeRequired = true;
                                    status.amIConnecting = false;
                                    status.amIConnected = false;

                                    status.activeSpeakerSessionId = "";
                                    status.receivingPresenterSessionId = "";

                                    //clean
                                    status.localIP = "";
                                    status.hubIP = "";
                                    status.hubName = "";
                                    status.hubVersion = "";
                                    status.roomRealm = "";
                                    status.roomName = "";
                                    status.roomMaxUsers = 0;
                                    status.roomUsers = 0;
                                    status.roomPassCode = "";
                                }

                            }
                        }
                );
                // open() starts connecting; the state changes that follow arrive at the subscriber
                // above.
                status.wampClient.open();
            }
            catch (Exception ex) {
                logger.info("NetworkCommunication - startWAMPConnectionWithHub - Exception = " + ex.getMessage());
            }

            // Cleared whether open() succeeded or threw, so a later call can build a new client.
            isWAMPConnectionRunning = false;
        }
        else {
            logger.info("NetworkCommunication - startWAMPConnectionWithHub - Connection to hub already in progress...");
        }
    }

    /**
     * Runs on its own thread, off the scheduler thread that delivered ConnectedState.
     * Subscriptions are made before client_connect is called, so broadcasts are already handled
     * when the hub accepts the join. Integer.valueOf turns the pass code into an int, so "0000" is
     * sent as 0 and leading zeros are lost; a non-numeric code throws and is only logged below.
     */
    private void clientConnect_afterChannelOpened(final String insertedPassCode) {
        logger.info("NetworkCommunication - clientConnect_afterChannelOpened - Try connect to check if user inserted passcode is ok...");
        new Thread (new Runnable() {
            public void run() {
                try {
                    openSubscriptions();

                    status.wampClient.call("si.ralvelix.message.client_connect", Map.class, Integer.valueOf(insertedPassCode), status.getDeviceName(),getDeviceType(),false).observeOn(status.applicationScheduler).subscribe(
                            new Action1<Map>() {

                                @Override
                                public void call(Map connectedUserCallResult) {
                                    logger.info("NetworkCommunication - clientConnect_afterChannelOpened - clientConnect CALLED! insertedPassCode = " + insertedPassCode + ", passcode = " + connectedUserCallResult.get("code") + ", amIConnected = " + connectedUserCallResult.get("connected"));

                                    // Only an Integer "connected" value counts: non-zero means
                                    // joined. A missing value, or a value of any other type such
                                    // as a Boolean, means not joined.
                                    if(connectedUserCallResult.get("connected") == null || !(connectedUserCallResult.get("connected") instanceof Integer)) {
                                        status.amIConnected = false;
                                    }
                                    else {
                                        status.amIConnected = ((Integer)connectedUserCallResult.get("connected")) != 0;
                                    }
                                    disconnectedPhase = !status.amIConnected;

                                    if(status.amIConnected) {
                                        //Start heartbeat
                                        startHeartBeatTimer();

                                        logger.info("NetworkCommunication - clientConnect_afterChannelOpened - Passcode is ok, session joined, opening subscriptions and starting SessionPlayer");

                                        // The room pass code comes from "code" only when it is an
                                        // Integer, and a pass code counts as required when that
                                        // number is not zero. Code 4521 gives "4521" and true,
                                        // code 0 gives "0" and false, and a missing code gives "",
                                        // whose parse throws, so the result is false.
                                        if(connectedUserCallResult.get("code") instanceof Integer) {
                                            try {
                                                status.roomPassCode = Objects.requireNonNull(connectedUserCallResult.get("code")).toString();
                                            }
                                            catch (Exception ex) {
                                                status.roomPassCode = "";
                                            }
                                        }
                                        else {
                                            status.roomPassCode = "";
                                        }

                                        try {
                                            status.isPassCodeRequired = !(Integer.parseInt(status.roomPassCode) == 0);
                                        }
                                        catch (NumberFormatException nfe) {
                                            status.isPassCodeRequired = false;
                                        }

                                        currentToBeShownRoomsMutex.lock();
                                        currentToBeShownRooms.clear();
                                        currentToBeShownRoomsMutex.unlock();

                                        BusProvider.postOnMainThread(new StatusChangedEvent());
                                    }
                                    else {
                                        logger.info("NetworkCommunication - clientConnect_afterChannelOpened - Passcode is wrong, show error and retry!");
                                        // The UI is told the pass code was wrong; nothing else
                                        // changes here, and the subscriptions made above stay in
                                        // place.
                                        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.WRONG_PASSCODE));
                                    }

                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable t) {
                                    logger.warn("NetworkCommunication - clientConnect_afterChannelOpened - Call of clientConnect failed: " + t.getMessage());
                                    // A failed client_connect call is reported to the UI in the
                                    // same way as a wrong pass code.
                                    BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.WRONG_PASSCODE));
                                }
                            }
                    );

                }
                catch (Exception ex) {
                    logger.warn("NetworkCommunication - clientConnect_afterChannelOpened - Exception = " + ex.getMessage());
                }
            }
        }).start();

    }

    /**
     * Subscribes to three hub broadcast topics and stores each Subscription in Status so that
     * closeSubscriptions can cancel them. Heartbeat and status_changed messages are handled on new
     * threads, so their bodies run outside the single scheduler thread, and two status_changed
     * messages can be processed at the same time. pipeline_ready messages are handled directly on
     * the scheduler thread.
     */
    private void openSubscriptions() {
        logger.info("NetworkCommunication - openSubscriptions - Subscribing to broadcast hub messages...");

        logger.info("NetworkCommunication - openSubscriptions - Making heart_beat subscription...");
        status.heartBeatSubscription = status.wampClient.makeSubscription("si.ralvelix.broadcast.heart_beat").observeOn(status.applicationScheduler).subscribe(
            new Action1<PubSubData>() {
                @Override
                public void call(PubSubData rawmessage) {
                    // Each heartbeat records its arrival time for the heartbeat timer and answers
                    // with a heart_beat_response publication that carries no arguments.
                    new Thread (new Runnable() {
                        public void run() {
                                heartbeatMutex.lock();
                                Calendar date = Calendar.getInstance();
                                heartbeatReceivedTime = date.getTimeInMillis();
                                heartbeatMutex.unlock();
                                status.wampClient.publish("si.ralvelix.broadcast.heart_beat_response").observeOn(status.applicationScheduler).subscribe(
                                        new Action1<Long>() {
                                            @Override
                                            public void call(Long t) {
                                                logger.trace("NetworkCommunication - openSubscriptions - heartBeatResponse sent!");
                                            }
                                        },
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable t) {
                                                logger.info("NetworkCommunication - openSubscriptions - Error sending heartBeatResponse: " + t.getMessage());
                                            }
                                        });
                        }
                    }).start();
                }
            },

            new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    logger.warn("NetworkCommunication - openSubscriptions - heartBeat subscription problems! " + e.getMessage());
                }
            },

            new Action0() {
                @Override
                public void call() {
                    logger.info("NetworkCommunication - openSubscriptions - heartBeat subscription ended!");

                }
            }
        );

        logger.info("NetworkCommunication - openSubscriptions - Making status_changed subscription...");
        status.statusChangedSubscription = status.wampClient.makeSubscription("si.ralvelix.broadcast.status_changed").observeOn(status.applicationScheduler).subscribe(
            new Action1<PubSubData>() {
                @Override
                public void call(final PubSubData rawmessage) {
                        new Thread (new Runnable() {
                            public void run() {
                                logger.info("NetworkCommunication - openSubscriptions - statusChanged received " + String.valueOf(rawmessage.arguments().get(0)));

                                // Captured before the presenter map is replaced below, so it holds
                                // the paused state, from the previous status message, of the
                                // presenter currently being received. It stays false when nothing
                                // is being received or that presenter is unknown.
                                status.wasPresenterPaused = false; //reset
                                String actualPresenterSessionID = status.receivingPresenterSessionId;
                                if(!actualPresenterSessionID.equals("")) {
                                    PresenterInfo actualPresenter = status.presenters.get(actualPresenterSessionID);
                                    if(actualPresenter != null) {
                                        status.wasPresenterPaused = actualPresenter.paused;
                                    }
                                }

                                // The previous presenters are kept to work out which ones left and
                                // which ones arrived.
                                Map <String, PresenterInfo> oldPresenters = new HashMap<>();
                                oldPresenters.putAll(status.presenters);
                                status.presenters.clear();
                                status.availablePresenterStreams = 0;
                                try {
                                    // Each presenter field is read in its own try block. For a
                                    // missing field, Jackson's get returns null and the call after
                                    // it throws; the error is logged and the field keeps
                                    // PresenterInfo's default while the other fields are still
                                    // read.
                                    if (rawmessage.arguments().get(0).get("presenters").isArray() && rawmessage.arguments().get(0).get("presenters").size() > 0) {
                                        for (int i = 0; i < rawmessage.arguments().get(0).get("presenters").size(); i++) {
                                            // Presenter Info
                                            PresenterInfo presenterInfo = new PresenterInfo();

                                            try {
                                                presenterInfo.id = rawmessage.arguments().get(0).get("presenters").get(i).get("id").asText();
                                            }
                                            catch (Exception ex) {
                                                logger.error("NetworkCommunication - StatusChanged - presenterInfo - id", ex);
                                            }

                                            try {
                                                presenterInfo.name = rawmessage.arguments().get(0).get("presenters").get(i).get("name").asText();
                                            }
                                            catch (Exception ex) {
                                                logger.error("NetworkCommunication - StatusChanged - presenterInfo - name ", ex);
                                            }

                                            try {
                                                presenterInfo.paused = rawmessage.arguments().get(0).get("presenters").get(i).get("paused").asBoolean();
                                            }
                                            catch (Exception ex) {
                                                logger.error("NetworkCommunication - StatusChanged - presenterInfo - paused ", ex);
                                            }

                                            try {
                                                presenterInfo.streamAvailable = rawmessage.arguments().get(0).get("presenters").get(i).get("streamAvailable").asBoolean();
                                            }
                                            catch (Exception ex) {
                                                logger.error("NetworkCommunication - StatusChanged - presenterInfo - streamAvailable ", ex);
                                            }

                                            try {
                                                presenterInfo.audioStreamAvailable = rawmessage.arguments().get(0).get("presenters").get(i).get("audioStreamAvailable").asBoolean();
                                            }
                                            catch (Exception ex) {
                                                logger.error("NetworkCommunication - StatusChanged - presenterInfo - audioStreamAvailable ", ex);
                                            }

                                            // position orders the presenters: live streams keep
                                            // their index i, paused streams get i + 10 and
                                            // presenters without a stream get i + 20. For example,
                                            // indexes 0 (no stream), 1 (paused) and 2 (live) give
                                            // 20, 11 and 2. The groups stay apart only while there
                                            // are fewer than 10 presenters; a live index 12 gives
                                            // 12, above a paused index 1 at 11.
                                            if (!presenterInfo.streamAvailable) {
                                                presenterInfo.position = i + 20;
                                            } else {
                                                status.availablePresenterStreams ++;
                                                if (presenterInfo.paused){
                                                    presenterInfo.position = i + 10;
                                                }
                                                else {
                                                    presenterInfo.position = i;
                                                }
                                            }

                                            try {
                                                presenterInfo.deviceType = rawmessage.arguments().get(0).get("presenters").get(i).get("deviceType").asText();
                                            }
                                            catch (Exception ex) {
                                                logger.error("NetworkCommunication - StatusChanged - presenterInfo - deviceType ", ex);
                                            }

                                            // Presenters are keyed by id, so two entries with the
                                            // same id keep only the later one.
                                            status.presenters.put(presenterInfo.id, presenterInfo);
                                            logger.info("NetworkCommunication - StatusChanged - presenters: id = " + presenterInfo.id + " name = " + presenterInfo.name + " streamAvailable = " + presenterInfo.streamAvailable + " paused = " + presenterInfo.paused);
                                        }
                                    }

                                    // Removing Presenter from "presenters-overview"
                                    // REMOVE is posted for every old id missing from the new
                                    // list.
                                    if(oldPresenters.size() > 0) {
                                        logger.debug(String.format("NetworkCommunication - StatusChanged - oldPresenters: %s", oldPresenters));
                                        for (PresenterInfo oldPresenter : oldPresenters.values()) {
                                            if (!status.presenters.containsKey(oldPresenter.id)) {
                                                BusProvider.postOnMainThread(new MultipresentationNotificationEvent(MultipresentationNotificationEvent.MultipresentationNotificationEventType.REMOVE_PRESENTER, oldPresenter.id));
                                            }
                                        }
                                    }
                                    // ADD_PRESENTER is posted for new ids only when the new list
                                    // holds more than one presenter. A single presenter arriving
                                    // after an empty list gets no ADD event.
                                    if(status.presenters.size() > 1) {
                                        logger.debug(String.format("NetworkCommunication - StatusChanged - presenters: %s", status.presenters));
                                        for (PresenterInfo presenter : status.presenters.values()) {
                                            if (!oldPresenters.containsKey(presenter.id)) {
                                                BusProvider.postOnMainThread(new MultipresentationNotificationEvent(MultipresentationNotificationEvent.MultipresentationNotificationEventType.ADD_PRESENTER, presenter.id));
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    // If "presenters" is missing, the call on it throws before the
                                    // REMOVE loop, so the presenter list stays empty and no REMOVE
                                    // events are posted for the old presenters.
                                    logger.error("NetworkCommunication - StatusChanged - presenters Exception", ex);
                                }

                                try {
                                    // Each top-level field is read separately. When a read fails,
                                    // most fields keep the value from the previous message, while
                                    // the crypto key and nonce, the transmission parameters and
                                    // the welcome screen URL fall back to empty strings or fixed
                                    // parameters.
                                    status.maxPresenters = rawmessage.arguments().get(0).get("maxPresenters").asInt();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - StatusChanged - maxPresenters Exception", ex);
                                }

                                try {
                                    status.presenterLocked = rawmessage.arguments().get(0).get("presenterLocked").asBoolean();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged presenterLocked", ex);
                                }

                                try {
                                    status.multicamEnabled = rawmessage.arguments().get(0).get("multicamEnabled").asBoolean();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged multicamEnabled exception", ex);
                                }

                                try {
                                    status.multicamStarted = rawmessage.arguments().get(0).get("multicamStarted").asBoolean();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged multicamStarted exception", ex);
                                }

                                try {
                                    status.multicamInUse = rawmessage.arguments().get(0).get("multicamInUse").asBoolean();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged multicamInUse exception", ex);
                                }

                                try {
                                    status.maxMulticamStreams = rawmessage.arguments().get(0).get("maxMulticamStreams").asInt();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - StatusChanged - maxMulticamStreams Exception", ex);
                                }

                                try {
                                    status.webcamIncluded = rawmessage.arguments().get(0).get("webcamIncluded").asBoolean();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged webcamIncluded", ex);
                                }

                                try {
                                    status.streams = rawmessage.arguments().get(0).get("streams").asInt();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged streams", ex);
                                }

                                try {
                                    // Quote characters are stripped in case the text arrives with
                                    // its JSON quoting still in place.
                                    status.layoutMode = rawmessage.arguments().get(0).get("layoutMode").asText().replace("\"", "");
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged layoutMode", ex);
                                }

                                try {
                                    status.activeSpeakerSessionId = rawmessage.arguments().get(0).get("activeSpeakerSessionId").asText().replace("\"", "");
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged activeSpeakerSessionId", ex);
                                }

                                try {
                                    status.connectedUsers = rawmessage.arguments().get(0).get("connectedUsers").asInt();
                                }
                                catch (Exception ex) {
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged connectedUsers", ex);
                                }

                                try {
                                    status.cryptKey = rawmessage.arguments().get(0).get("cryptoKey").asText();
                                }
                                catch (Exception ex) {
                                    status.cryptKey = "";
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged cryptoKey", ex);
                                }

                                try {
                                    status.cryptIv = rawmessage.arguments().get(0).get("cryptoNonce").asText();
                                }
                                catch (Exception ex) {
                                    status.cryptIv = "";
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged cryptoNonce", ex);
                                }

                                try {
                                    // The hub sends the current parameters as a string for
                                    // TransmissionParameters to parse. A missing or unparsable
                                    // value falls back to a fixed set of parameters.
                                    status.currentPresentationParameters = new TransmissionParameters(rawmessage.arguments().get(0).get("currentPresentationParameters").asText());
                                }
                                catch (Exception ex) {
                                    status.currentPresentationParameters = new TransmissionParameters(1920, 1080, 30, 3000);
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged currentPresentationParameters", ex);
                                }

                                try {
                                    // Derived from the current parameters: the 720p size with
                                    // their frame rate and bit rate. A fixed fallback is used if
                                    // this construction throws.
                                    status.lowPresentationParameters = new TransmissionParameters(Settings.SizeType._720p, status.currentPresentationParameters.getFrameRate(), status.currentPresentationParameters.getBitRate());
                                }
                                catch (Exception ex) {
                                    status.lowPresentationParameters = new TransmissionParameters(1280, 720, 30, 1500);
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged lowPresentationParameters", ex);
                                }

                                try {
                                    status.parametersVTX = new TransmissionParameters(rawmessage.arguments().get(0).get("multicamParameters").asText());
                                }
                                catch (Exception ex) {
                                    status.parametersVTX = new TransmissionParameters(720, 540, 25, 1000);
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged multicamParameters", ex);
                                }

                                try {
                                    status.welcomeScreenUrl = rawmessage.arguments().get(0).get("welcomeScreenUrl").asText();
                                }
                                catch (Exception ex) {
                                    status.welcomeScreenUrl = "";
                                    logger.error("NetworkCommunication - openSubscriptions - statusChanged welcomeScreenUrl", ex);
                                }

                                logger.info("NetworkCommunication - StatusChanged - postOnMainThread");
                                // A single StatusChangedEvent is posted after every field of this
                                // message has been written.
                                BusProvider.postOnMainThread(new StatusChangedEvent());

                                logger.info("NetworkCommunication - StatusChanged - run ended");

                            }
                        }).start();
                }
            },

            new Action1<Throwable>() {
                @Override
                public void call(Throwable t) {
                    logger.error("NetworkCommunication - openSubscriptions - statusChanged problems!", t);
                }
            },

            new Action0() {
                @Override
                public void call() {
                    logger.info("NetworkCommunication - openSubscriptions - statusChanged ended!");
                }
            }
        );

        logger.info("NetworkCommunication - openSubscriptions - Making pipeline_ready subscription...");
        status.pipelineReadySubscription = status.wampClient.makeSubscription("si.ralvelix.broadcast.pipeline_ready").observeOn(status.applicationScheduler).subscribe(
                new Action1<PubSubData>() {
                    @Override
                    public void call(PubSubData rawmessage) {
                        // The JSON text of the first argument has its quotes stripped. A string
                        // argument abc, which toString writes as "abc" with quotes, is therefore
                        // posted as abc.
                        ArrayNode pipelineReadyArgs = rawmessage.arguments();
                        logger.info("NetworkCommunication - openSubscriptions - pipelineReady received -> " + pipelineReadyArgs.get(0).toString().replace("\"", ""));
                        BusProvider.postOnMainThread(new PipelineReadyEvent(pipelineReadyArgs.get(0).toString().replace("\"", "")));
                    }
                },

                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        logger.error("NetworkCommunication - openSubscriptions - pipelineReady subscription problems!", e);
                    }
                },

                new Action0() {
                    @Override
                    public void call() {
                        logger.info("NetworkCommunication - openSubscriptions - pipelineReady subscription ended!");
                    }
                }
        );
    }

    /**
     * Stops the heartbeat timer first, then unsubscribes and nulls each stored subscription, so a
     * second call only stops the timer again and finds nulls. synchronized keeps teardowns from
     * several threads from interleaving here. When the heartbeat task itself calls this,
     * cancelling its own Timer from inside the task lets the current run finish and prevents any
     * later run.
     */
    public synchronized void closeSubscriptions() {

        stopHeartBeatTimer();

        logger.info("NetworkCommunication - closeSubscriptions - Closing subscriptions...");
        try {
            if (status.heartBeatSubscription != null) {
                status.heartBeatSubscription.unsubscribe(); //Unsubscribe to heartbeat
            }
            status.heartBeatSubscription = null;

            if(status.statusChangedSubscription != null) {
                status.statusChangedSubscription.unsubscribe();
            }
            status.statusChangedSubscription = null;

            if(status.pipelineReadySubscription != null) {
                status.pipelineReadySubscription.unsubscribe();
            }
            status.pipelineReadySubscription = null;

            logger.info("NetworkCommunication - closeSubscriptions - Subscriptions closed!");
        }
        catch (Exception ex) {
            logger.info("NetworkCommunication - closeSubscriptions - Close subscriptions fail! -> " + ex.getMessage());
        }
    }

    /**
     * Creates a new Timer for the joined session and resets heartbeatReceivedTime to now, so the
     * first checks measure from the join and not from a heartbeat of an earlier session. The task
     * first runs after one check period and then once per period. If
     * MillisecondsHeartBeatResetConnection were 10000 ms and the last heartbeat arrived at t =
     * 50000, the first check after t = 60000 would tear the session down.
     */
    private void startHeartBeatTimer() {
        logger.info("NetworkCommunication - startHeartBeatTimer - Starting heartbeat timer...");
        heartbeatTimer = new Timer();
        Calendar date = Calendar.getInstance();
        heartbeatReceivedTime = date.getTimeInMillis();
        //TIMER
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                heartbeatMutex.lock();
                long lastHeartbeatReceivedTime = heartbeatReceivedTime;
                heartbeatMutex.unlock();
                Calendar date = Calendar.getInstance();
                long currentlyTime =  date.getTimeInMillis();
                // Only the copy read under the mutex is compared, so a heartbeat arriving during
                // the check affects only the next run.
                if(lastHeartbeatReceivedTime + Settings.MillisecondsHeartBeatResetConnection < currentlyTime) {
                    //We have lost connection!!!
                    logger.info("NetworkCommunication - startHeartBeatTimer - HeartBeat timer elapsed! Lost connection! Last = " + lastHeartbeatReceivedTime + " now = " + currentlyTime);

                    status.isWAMPChannelOpened = false;

                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                    status.presenters.clear();
                    status.maxPresenters = 0;
                    status.presenterLocked = false;
                    status.multicamEnabled = false;
                    status.multicamStarted = false;
                    status.multicamInUse = false;
                    status.maxMulticamStreams = 0;
                    status.webcamIncluded = false;
                    status.streams = 0;
                    status.layoutMode = Settings.LayoutMode.EQUAL;

                    status.isPassCodeRequired = true;
                    status.amIConnecting = false;
                    status.amIConnected = false;

                    status.activeSpeakerSessionId = "";
                    status.receivingPresenterSessionId = "";

                    //clean
                    status.localIP = "";
                    status.hubIP = "";
                    status.hubName = "";
                    status.hubVersion = "";
                    status.roomRealm = "";
                    status.roomName = "";
                    status.roomMaxUsers = 0;
                    status.roomUsers = 0;
                    status.roomPassCode = "";
                    isRoomFound = false;

                    BusProvider.postOnMainThread(new StatusChangedEvent());

                    logger.info("NetworkCommunication - startHeartBeatTimer - Close subscriptions...");
                    closeSubscriptions();

                    logger.info("NetworkCommunication - startHeartBeatTimer - Restart discovery...");
                    discoveryMutex.lock();
                    if(!isDiscoveryRunning) {
                        multiHubDiscovery();
                    }
                    discoveryMutex.unlock();
                }
            }

        }, Settings.MillisecondsHeartBeatTimerCheck, Settings.MillisecondsHeartBeatTimerCheck);
    }

    /**
     * Acts on the timer from the latest startHeartBeatTimer call. purge drops cancelled tasks from
     * its queue, and cancel ends the timer thread once any running task has finished. Any error is
     * printed and does not propagate.
     */
    private void stopHeartBeatTimer() {
        logger.info("NetworkCommunication - stopHeartBeatTimer - Stopping heartbeat timer...");
        try {
            if(heartbeatTimer != null) {
                heartbeatTimer.purge();
                heartbeatTimer.cancel();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls the hub procedure focus_request with no arguments on the current client and only logs
     * the reply or error. If status.wampClient is null, the resulting exception is caught and
     * logged as a warning.
     */
    public void focusRequest() {
        logger.info("NetworkCommunication - focusRequest - Calling focusRequest...");
        try {
            status.wampClient.call("si.ralvelix.message.focus_request").observeOn(status.applicationScheduler).subscribe(
                    new Action1<Reply>() {

                        @Override
                        public void call(Reply arg0) {
                            logger.info("NetworkCommunication - focusRequest - focusRequest CALLED!");
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            logger.warn("NetworkCommunication - focusRequest - call of focusRequest failed: " + t.getMessage());
                        }
                    }
            );
        }
        catch (Exception ex) {
            logger.warn("NetworkCommunication - focusRequest - Exception = " + ex.getMessage());
        }
    }

    /**
     * Same pattern as focusRequest, for the presenter_lock procedure: no arguments are sent, and
     * the reply or error is only logged.
     */
    public void presenterLock() {
        logger.info("NetworkCommunication - presenterLock - Calling presenterLock...");
        try {
            status.wampClient.call("si.ralvelix.message.presenter_lock").observeOn(status.applicationScheduler).subscribe(
                    new Action1<Reply>() {

                        @Override
                        public void call(Reply arg0) {
                            logger.info("NetworkCommunication - presenterLock - presenterLock CALLED!");
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            logger.warn("NetworkCommunication - presenterLock - call of presenterLock failed: " + t.getMessage());
                        }
                    }
            );
        }
        catch (Exception ex) {
            logger.warn("NetworkCommunication - presenterLock - Exception = " + ex.getMessage());
        }
    }

    //Slave Hubs
    private void searchSlaveHubs(Map<String, RoomInfo> currentBroadcastDiscoveringRooms, Set<String> slaveHubIps) {

        // Probes slave hub addresses breadth first until no new ones appear. IPs of hubs already
        // in the room map are never probed again. Each round probes the remaining addresses one
        // after another by unicast, adds the rooms found, marks their IPs as searched and moves on
        // to the slaves those replies listed. For example, if hub A lists B and C and C lists D,
        // then B and C are probed and D follows in the next round.
        Set<String> alreadySearchedIps = new HashSet<String>();
        for(Map.Entry<String, RoomInfo> current: currentBroadcastDiscoveringRooms.entrySet()) {
            alreadySearchedIps.add(current.getValue().hubIP);
        }

        while(!slaveHubIps.isEmpty()) {

            //Prepare new empty list
            Set<String> newHubIps = new HashSet<>();
            HashMap<String, RoomInfo> foundRooms = new HashMap<>();

            //Search new hubs
            for(String slaveIp : slaveHubIps) {
                if(!alreadySearchedIps.contains(slaveIp)) {
                    try {
                        // Each probe blocks through its receive loop, so one silent address can
                        // hold a round for up to two receive timeouts. A silent address is not
                        // marked as searched, so a later call probes it again.
                        DiscoveryThreadSendSingleWaitResponses(slaveIp, false, foundRooms, newHubIps);
                    } catch (UnknownHostException ex) {
                        //nothing
                    }
                }
            }

            // Rooms are gathered in a separate map each round, so newHubIps holds only the slaves
            // announced in this round.
            currentBroadcastDiscoveringRooms.putAll(foundRooms);
            //Update list
            for(Map.Entry<String, RoomInfo> discoveredRoom : foundRooms.entrySet()) {
                alreadySearchedIps.add(discoveredRoom.getValue().hubIP);
            }

            // Only the local parameter is rebound here; the set passed in by the caller keeps its
            // contents.
            slaveHubIps = newHubIps;
        }
    }
}
