/*
 * Answers as both broker and dealer of a WAMP subset. Calls reach only the hub's own procedures
 * under MESSAGE, and events come only from the hub. Clients cannot register procedures, and a
 * publish never reaches another client.
 */
package si.ralvelix.hhone.hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;

/**
 * Hub stand-in: a small working replacement of the presentation hub, on this machine only. It
 * answers discovery (UDP 6000) for the rooms of a rooms file and is the WAMP router of those rooms
 * (wss://127.0.0.1:8443/ws, one realm a room, self-signed certificate made at start). It keeps the
 * state that its clients' calls make (users, pass codes, presenters, pauses, lock, streams),
 * publishes status_changed on each change, heart_beat every 2.5 s, and pipeline_ready after
 * stream_start.
 * <p>
 * Start: {@code bash stubs/hub/run.sh stubs/hub/rooms.txt [version]}. A rooms file line:
 * {@code realm,name,pass code or 0,private code or 0,icon (0-3),hdmi (0/1),max users,welcome URL}.
 */
public class Hub {

    static final String MESSAGE = "si.ralvelix.message.";
    static final String BROADCAST = "si.ralvelix.broadcast.";
    // WAMP message codes
    static final int HELLO = 1, WELCOME = 2, ABORT = 3, GOODBYE = 6, ERROR = 8, PUBLISH = 16, PUBLISHED = 17,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, UNSUBSCRIBED = 35, EVENT = 36, CALL = 48, RESULT = 50;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Room> roomOrder = new ArrayList<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    /**
     * Session, subscription, publication and event ids all count up from 1001 on this one counter,
     * where WAMP draws session and publication ids at random.
     */
    private final AtomicLong ids = new AtomicLong(1000);
    private final String version;
    private final String hubName;
    private final int discoveryPort;
    private final int wampPort;
    private DatagramSocket discoverySocket;
    private EventLoopGroup boss;
    private EventLoopGroup workers;
    private ScheduledExecutorService heartbeat;

    /** A WAMP session: its connection, room and subscriptions (topic by subscription id). */
    private static class Session {
        final long id;
        final Channel channel;
        final Room room;
        final Map<Long, String> subscriptions = new HashMap<>();

        Session(long id, Channel channel, Room room) {
            this.id = id;
            this.channel = channel;
            this.room = room;
        }
    }

    public Hub(List<String> roomLines, String version, int discoveryPort, int wampPort) {
        for (String line : roomLines) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                Room room = new Room(line);
                rooms.put(room.realm, room);
                roomOrder.add(room);
            }
        }
        this.version = version;
        this.hubName = "Hub";
        this.discoveryPort = discoveryPort;
        this.wampPort = wampPort;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Hub ROOMS_FILE [VERSION]");
            System.exit(2);
        }
        Hub hub = new Hub(Files.readAllLines(new File(args[0]).toPath()), args.length > 1 ? args[1] : "4.0.10", 6000, 8443);
        hub.start();
        System.out.println("hub: " + hub.roomOrder.size() + " rooms, discovery on 127.0.0.1:6000, wss://127.0.0.1:8443/ws");
        Runtime.getRuntime().addShutdownHook(new Thread(hub::stop));
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        discoverySocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), discoveryPort));
        Thread discovery = new Thread(this::answerDiscovery, "hub-discovery");
        discovery.setDaemon(true);
        discovery.start();

        SslContext ssl = SslContextBuilder.forServer(selfSignedKeys()).build();
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup(2);
        new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/ws", "wamp.2.json"), new WampHandler());
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), wampPort).sync();

        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(() -> {
            synchronized (this) {
                for (Session session : new ArrayList<>(sessions.values())) {
                    event(session, "heart_beat", mapper.createArrayNode());
                }
            }
        }, 2500, 2500, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
        }
        if (discoverySocket != null) {
            discoverySocket.close();
        }
        if (boss != null) {
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /** The device names of the users in a room now. */
    public synchronized List<String> users(String realm) {
        return new ArrayList<>(rooms.get(realm).users.values());
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!discoverySocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!text.equals("HHONE")) {
                    continue;
                }
                List<String> replies = new ArrayList<>();
                synchronized (this) {
                    for (Room room : roomOrder) {
                        replies.add(room.discoveryReply(hubName, version));
                    }
                }
                for (String reply : replies) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    discoverySocket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                System.err.println("hub: discovery: " + e);
            }
        }
    }

    /** A self-signed key pair for 127.0.0.1, made by the JDK's keytool. */
    private static KeyManagerFactory selfSignedKeys() throws Exception {
        File store = File.createTempFile("hub", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "hub-stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                "-keypass", new String(password)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        return factory;
    }

    private class WampHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        private Session session;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
            ArrayNode message = (ArrayNode) mapper.readTree(frame.text());
            synchronized (Hub.this) {
                handle(ctx.channel(), message);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            synchronized (Hub.this) {
                if (session != null) {
                    leave(session);
                    sessions.remove(session.id);
                    session = null;
                }
            }
        }

        private void handle(Channel channel, ArrayNode m) {
            int type = m.get(0).asInt();
            if (session == null) {
                // Any first message other than a HELLO for a known realm gets ABORT with
                // wamp.error.no_such_realm. The HELLO details, such as roles and auth methods, are
                // never read, so no client is ever asked to authenticate.
                if (type == HELLO && rooms.containsKey(m.get(1).asText())) {
                    session = new Session(ids.incrementAndGet(), channel, rooms.get(m.get(1).asText()));
                    sessions.put(session.id, session);
                    ArrayNode welcome = array(WELCOME, session.id);
                    welcome.addObject().putObject("roles").putObject("broker");
                    ((com.fasterxml.jackson.databind.node.ObjectNode) welcome.get(2).get("roles")).putObject("dealer");
                    send(channel, welcome);
                } else {
                    ArrayNode abort = array(ABORT);
                    abort.addObject();
                    abort.add("wamp.error.no_such_realm");
                    send(channel, abort);
                    channel.close();
                }
                return;
            }
            // Types not handled below, such as REGISTER, YIELD or a second HELLO, fall to default
            // and get no reply, where a WAMP router would answer them or abort the session.
            switch (type) {
                case GOODBYE:
                    ArrayNode goodbye = array(GOODBYE);
                    goodbye.addObject();
                    goodbye.add("wamp.close.goodbye_and_out");
                    send(channel, goodbye);
                    channel.close();
                    break;
                case SUBSCRIBE: {
                    long id = ids.incrementAndGet();
                    // The options are not read, so only exact topic matches are made. Each
                    // SUBSCRIBE gets a fresh id, even for a topic this session already holds.
                    session.subscriptions.put(id, m.get(3).asText());
                    send(channel, array(SUBSCRIBED, m.get(1).asLong(), id));
                    break;
                }
                case UNSUBSCRIBE:
                    // Replies UNSUBSCRIBED even for an id the session never had, where WAMP
                    // answers with ERROR wamp.error.no_such_subscription.
                    session.subscriptions.remove(m.get(2).asLong());
                    send(channel, array(UNSUBSCRIBED, m.get(1).asLong()));
                    break;
                case PUBLISH:
                    // The event is only acknowledged when asked and is never sent on to other
                    // subscribers, as a WAMP broker would do.
                    if (m.get(2).path("acknowledge").asBoolean(false)) {
                        send(channel, array(PUBLISHED, m.get(1).asLong(), ids.incrementAndGet()));
                    }
                    break;
                case CALL:
                    // Keyword arguments at index 5 are dropped, and no callee is involved: the hub
                    // itself gives the RESULT or ERROR.
                    call(session, m.get(1).asLong(), m.get(3).asText(), m.size() > 4 ? (ArrayNode) m.get(4) : mapper.createArrayNode());
                    break;
                default:
                    break;
            }
        }
    }

    private ArrayNode array(Object... items) {
        ArrayNode node = mapper.createArrayNode();
        for (Object item : items) {
            if (item instanceof Integer) {
                node.add((Integer) item);
            } else if (item instanceof Long) {
                node.add((Long) item);
            } else {
                node.add(String.valueOf(item));
            }
        }
        return node;
    }

    private void send(Channel channel, ArrayNode message) {
        channel.writeAndFlush(new TextWebSocketFrame(message.toString()));
    }

    private void result(Session session, long request, JsonNode value) {
        ArrayNode result = array(RESULT, request);
        result.addObject();
        result.addArray().add(value);
        send(session.channel, result);
    }

    private void error(Session session, long request, String uri) {
        ArrayNode error = array(ERROR, CALL, request);
        error.addObject();
        error.add(uri);
        send(session.channel, error);
    }

    /** Sends an event of a topic to one session, if it subscribed to the topic. */
    private void event(Session session, String topic, ArrayNode args) {
        for (Map.Entry<Long, String> subscription : session.subscriptions.entrySet()) {
            if (subscription.getValue().equals(BROADCAST + topic)) {
                ArrayNode event = array(EVENT, subscription.getKey(), ids.incrementAndGet());
                event.addObject();
                event.add(args);
                send(session.channel, event);
            }
        }
    }

    private void publishStatus(Room room) {
        ArrayNode args = mapper.createArrayNode().add(room.status(mapper));
        for (Session session : sessions.values()) {
            if (session.room == room) {
                event(session, "status_changed", args);
            }
        }
    }

    private void leave(Session session) {
        Room room = session.room;
        boolean changed = room.users.remove(session.id) != null;
        changed |= room.presenters.remove(session.id) != null;
        room.deviceTypes.remove(session.id);
        if (room.activeSpeaker == session.id) {
            room.activeSpeaker = 0;
        }
        if (room.presenters.isEmpty()) {
            room.presenterLocked = false;
        }
        if (changed) {
            publishStatus(room);
        }
    }

    private void call(Session session, long request, String procedure, ArrayNode args) {
        Room room = session.room;
        if (!procedure.startsWith(MESSAGE)) {
            error(session, request, "wamp.error.no_such_procedure");
            return;
        }
        String name = procedure.substring(MESSAGE.length());
        boolean joined = room.users.containsKey(session.id);
        if (!name.equals("client_connect") && !joined) {
            error(session, request, "si.ralvelix.error.not_connected");
            return;
        }
        Room.Presenter me = room.presenters.get(session.id);
        switch (name) {
            case "client_connect": {
                int code = args.path(0).asInt(0);
                boolean accepted = joined || (room.users.size() < room.maxUsers && room.accepts(code));
                if (accepted && !joined) {
                    room.users.put(session.id, args.path(1).asText("?"));
                    room.deviceTypes.put(session.id, args.path(2).asText("AND"));
                }
                result(session, request, mapper.createObjectNode().put("connected", accepted ? 1 : 0).put("code", accepted ? room.passCode : 0));
                if (accepted && !joined) {
                    publishStatus(room);
                }
                return;
            }
            case "client_disconnect":
                result(session, request, mapper.createObjectNode());
                leave(session);
                return;
            case "presenter_acquire":
            case "presenter_add": {
                boolean add = name.equals("presenter_add");
                boolean allowed = me != null || (!room.presenterLocked && (!add || room.presenters.size() < Room.MAX_PRESENTERS));
                if (allowed && me == null) {
                    if (!add) {
                        room.presenters.clear();
                    }
                    room.presenters.put(session.id, new Room.Presenter(session.id, room.users.get(session.id), room.deviceTypes.get(session.id)));
                }
                result(session, request, mapper.getNodeFactory().booleanNode(allowed));
                publishStatus(room);
                return;
            }
            case "presenter_pause":
                if (me != null) {
                    me.paused = args.path(0).asBoolean(false);
                }
                result(session, request, mapper.getNodeFactory().booleanNode(me != null));
                publishStatus(room);
                return;
            case "presenter_lock":
                room.presenterLocked = !room.presenterLocked;
                result(session, request, mapper.getNodeFactory().booleanNode(room.presenterLocked));
                publishStatus(room);
                return;
            case "focus_request":
                room.activeSpeaker = session.id;
                result(session, request, mapper.getNodeFactory().booleanNode(true));
                publishStatus(room);
                return;
            case "stream_get_pipeline":
                result(session, request, mapper.getNodeFactory().textNode(pipeline(session, args)));
                return;
            case "stream_start":
            case "stream_stop": {
                boolean start = name.equals("stream_start");
                String service = args.path(0).asText();
                if (me == null && !service.equals("VIDEOIN")) {
                    error(session, request, "si.ralvelix.error.not_presenter");
                    return;
                }
                if (service.equals("SCREENIN")) {
                    if (start) {
                        me.streamAvailable = true;
                    } else {
                        room.presenters.remove(session.id);
                        if (room.presenters.isEmpty()) {
                            room.presenterLocked = false;
                        }
                    }
                } else if (service.equals("AUDIOIN") && me != null) {
                    me.audioStreamAvailable = start;
                } else if (service.equals("VIDEOIN") && me != null) {
                    me.videoAvailable = start;
                }
                result(session, request, mapper.getNodeFactory().booleanNode(true));
                publishStatus(room);
                if (start) {
                    event(session, "pipeline_ready", mapper.createArrayNode().add(service));
                }
                return;
            }
            default:
                error(session, request, "wamp.error.no_such_procedure");
        }
    }

    /**
     * stream_get_pipeline(localIP, deviceType, service, codec[, presenterId]): the hub's part of a
     * GStreamer pipeline for the request, with [HUBIP] and [BITRATE] left for the client. A sender
     * (SCREENOUT, VIDEOOUT) gets an encoder and a TCP sink to its own port on the hub, a viewer
     * (SCREENIN, AUDIOIN) a TCP source from the presenter's port and a decoder. "" when the request
     * cannot be served: no such presenter or stream, or a screen sender that does not present.
     */
    private String pipeline(Session session, ArrayNode args) {
        Room room = session.room;
        String service = args.path(2).asText();
        boolean vp8 = args.path(3).asText("H264").startsWith("VP8");
        String encoder = vp8 ? "vp8enc target-bitrate=[BITRATE] ! rtpvp8pay" : "x264enc bitrate=[BITRATE] tune=zerolatency ! rtph264pay";
        String decoder = vp8 ? "rtpvp8depay ! vp8dec" : "rtph264depay ! h264parse ! openh264dec";
        switch (service) {
            case "SCREENOUT":
                if (!room.presenters.containsKey(session.id)) {
                    return "";
                }
                return encoder + " ! gdppay ! tcpclientsink host=[HUBIP] port=" + port(session.id, 0);
            case "VIDEOOUT":
                return encoder + " ! gdppay ! tcpclientsink host=[HUBIP] port=" + port(session.id, 2);
            case "SCREENIN":
            case "AUDIOIN": {
                Room.Presenter presenter = room.presenters.get(args.path(4).asLong(-1));
                boolean audio = service.equals("AUDIOIN");
                if (presenter == null || !(audio ? presenter.audioStreamAvailable : presenter.streamAvailable)) {
                    return "";
                }
                return "tcpclientsrc host=[HUBIP] port=" + port(presenter.session, audio ? 1 : 0) + " ! gdpdepay ! "
                        + (audio ? "rtpopusdepay ! opusdec ! audioconvert ! autoaudiosink" : decoder);
            }
            default:
                return "";
        }
    }

    /** The hub's TCP port for one stream of a session: screen 0, sound 1, camera 2. */
    private static int port(long session, int stream) {
        return 10000 + (int) (session % 1000) * 4 + stream;
    }
}
