/*
 * Opens a WAMP session to the hub on the local machine, port 8443, in a given realm, and blocks
 * until it is connected. It then offers blocking calls to the hub's procedures. The constructor
 * must finish before call is used, and close ends the session.
 */
package si.ralvelix.hhone;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * Another client of the hub, such as a second device in the room, speaking WAMP as the app does.
 */
final class HubClient implements AutoCloseable {

    final WampClient client;
    final String sessionId;

    HubClient(String realm) throws Exception {
        client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri("wss://127.0.0.1:8443/ws").withRealm(realm).build();
        CompletableFuture<Long> session = new CompletableFuture<>();
        // The listener is in place before open, so the connected state, which carries the session
        // id, completes the future.
        client.statusChanged().subscribe(state -> {
            if (state instanceof WampClient.ConnectedState) {
                session.complete(((WampClient.ConnectedState) state).sessionId());
            }
        });
        client.open();
        // Waits at most ten seconds. If no connection comes, get throws a TimeoutException and the
        // test that built the client fails.
        sessionId = String.valueOf(session.get(10, TimeUnit.SECONDS));
    }

    <T> T call(Class<T> type, String procedure, Object... args) {
        // Procedure names get the si.ralvelix.message. prefix. The call blocks until the first
        // result arrives, converted to the given type.
        return client.call("si.ralvelix.message." + procedure, type, args).toBlocking().first();
    }

    @Override
    public void close() {
        // Blocks until closing completes. lastOrDefault(null) keeps an empty completion from
        // throwing.
        client.close().toBlocking().lastOrDefault(null);
    }
}
