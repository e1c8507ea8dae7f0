package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.server.CustomSSLWebSocketServerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own backend, which can't be had: the web service at
 * https://backend.service.example:5761/M1WebService.svc/v1/&lt;Endpoint&gt; (HttpApi) and the WebSocket at
 * wss://backend.service.example:5861/M1Server.ashx (SocketServer). It listens on 127.0.0.1; the hosts file
 * stubs/backend/hosts (-Djdk.net.hosts.file) maps the name there, and target/tls/truststore.p12
 * (-Djavax.net.ssl.trustStore) holds its self-signed certificate.
 *
 * It works on its own state (State), loaded fresh from stubs/backend/seed.json (system property backend.seed)
 * at each start. It also plays the hotel's other side, which the app can't act as: placing an order, the guest's
 * chat messages, the guest's cancel request and ending a device's session, each pushed to the connected app.
 * Standalone, these are lines typed on standard input (see HELP); the tests call the same methods.
 */
public final class BackendStandIn {
    public static final int HTTP_PORT = 5761;
    public static final int SOCKET_PORT = 5861;
    public static final String SEED_PROPERTY = "backend.seed";
    public static final String KEYSTORE_PROPERTY = "backend.keystore";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    static final String HELP = String.join("\n",
            "Backend stand-in: https://backend.service.example:" + HTTP_PORT + HttpApi.API_PATH + "<Endpoint>",
            "                  wss://backend.service.example:" + SOCKET_PORT + SocketServer.PATH,
            "Commands (the hotel's other side):",
            "  order <user or company id> <room> <guest name> <item...>   place a new order (status 0)",
            "  chat <basket id> <text...>                                  send a chat message as the guest",
            "  cancel <basket id>                                          the guest cancels a new order (4) or asks to cancel an accepted one (3)",
            "  end <device id or user>                                     end a device's session (23)",
            "  help | quit");

    private final State state;
    private HttpsServer http;
    private ExecutorService httpThreads;
    private SocketServer socket;
    private volatile boolean verbose;
    volatile boolean httpDown;
    final Map<String, Integer> served = new HashMap<>();
    final Map<String, String> responseCodes = new HashMap<>();

    private BackendStandIn(State state) {
        this.state = state;
    }

    /** Loads the seed afresh and starts both servers with the given TLS context. */
    public static BackendStandIn start(SSLContext ctx) throws Exception {
        BackendStandIn backend = new BackendStandIn(loadSeed());
        try {
            backend.open(ctx);
        } catch (Exception e) {
            backend.stop();
            throw e;
        }
        return backend;
    }

    private void open(SSLContext ctx) throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        http = HttpsServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http.createContext("/", new HttpApi(this, state));
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.start();
        socket = new SocketServer(this, state, new InetSocketAddress(loopback, SOCKET_PORT));
        socket.setWebSocketFactory(new CustomSSLWebSocketServerFactory(ctx, new String[]{"TLSv1.2"}, null));
        socket.start();
        socket.awaitStart();
    }

    public void stop() {
        if (socket != null) {
            try {
                socket.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.nio.channels.ClosedSelectorException e) {
                // The server's own thread ended first and closed its selector (and its connections
                // with it) while stop was closing them; the HTTP server below must stop all the same.
            }
        }
        if (http != null)
            http.stop(0);
        if (httpThreads != null)
            httpThreads.shutdownNow();
    }

    private static State loadSeed() throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty(SEED_PROPERTY, "stubs/backend/seed.json")),
                StandardCharsets.UTF_8)) {
            State state = State.GSON.fromJson(in, State.class);
            state.afterLoad();
            return state;
        }
    }

    /**
     * TLS context with the stand-in's key (target/tls/keystore.p12, system property backend.keystore).
     * provider null = the JDK's default; inside the Robolectric sandbox pass "Conscrypt".
     */
    public static SSLContext sslContext(String provider) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty(KEYSTORE_PROPERTY, "target/tls/keystore.p12")))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ctx = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    void log(String line) {
        if (verbose)
            System.out.println(line);
    }

    void sendToDevice(String deviceId, String frame) {
        socket.sendTo(s -> s.deviceId.equals(deviceId), frame);
    }

    // The hotel's other side. Each changes the state and pushes to the company's connected app.

    /** A guest orders one item; userOrCompany is a user name or id, or the company id. Returns the basket id. */
    public synchronized String placeOrder(String userOrCompany, String room, String guestName, String item) {
        String companyId = companyOf(userOrCompany);
        State.Basket b = new State.Basket();
        b.id = state.nextBasketId();
        b.num = state.nextBasketNum();
        b.note = "";
        b.phone = "";
        b.name = guestName;
        b.status = "0";
        b.code = String.format("%04d", Math.floorMod(b.id.hashCode() * 7919, 10000));
        b.room = room;
        b.lastChatDate = State.now();
        b.changed = b.lastChatDate;
        b.notify = "1";
        b.guestId = "5" + b.id;
        State.Service s = new State.Service();
        s.orderId = state.nextOrderId();
        s.name = item;
        s.price = "0.00";
        s.deliveryPlace = "Room " + room;
        s.deliveryTime = "";
        s.quantity = "1";
        b.services.add(s);
        state.baskets.add(b);
        socket.sendTo(x -> x.companyId.equals(companyId), "14{}");
        return b.id;
    }

    /** The guest of the basket writes to the hotel. Returns the new ChatID. */
    public synchronized String guestChat(String basketId, String text) {
        State.Basket b = basketOrThrow(basketId);
        State.Message m = state.addMessage(b, b.guestId, "1", text, "0");
        b.notify = "1";
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("Token", "");
        frame.put("WhoID", m.whoId);
        frame.put("ChatID", m.chatId);
        frame.put("Date", m.date);
        frame.put("BasketID", b.id);
        frame.put("DirectChat", "5".equals(b.status) ? "1" : "0");
        frame.put("Message", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        frame.put("Seen", m.seen);
        String companyId = state.company.id;
        socket.sendTo(x -> x.companyId.equals(companyId), "19" + State.GSON.toJson(frame));
        return m.chatId;
    }

    /** The guest cancels a new order outright (status 4), or asks to cancel an accepted one (status 3). Returns the new status. */
    public synchronized String requestCancel(String basketId) {
        State.Basket b = basketOrThrow(basketId);
        if (!b.status.equals("0") && !b.status.equals("1"))
            throw new IllegalArgumentException("basket " + basketId + " has status " + b.status + ", only 0 or 1 can be cancelled");
        b.status = b.status.equals("0") ? "4" : "3";
        b.notify = "1";
        b.lastChatDate = State.now();
        b.changed = b.lastChatDate;
        String companyId = state.company.id;
        socket.sendTo(x -> x.companyId.equals(companyId), "14{}");
        return b.status;
    }

    /** Ends the session of a device (or of a user's device): unbinds it and sends 23. Returns false if none. */
    public synchronized boolean endSession(String deviceOrUser) {
        State.User user = state.userByName(deviceOrUser);
        if (user == null)
            user = state.userById(deviceOrUser);
        String device = user != null ? user.deviceId : deviceOrUser;
        String userId = user != null ? user.id : null;
        boolean ended = false;
        for (State.User u : state.users) {
            if (!device.isEmpty() && u.deviceId.equals(device)) {
                u.deviceId = "";
                ended = true;
            }
        }
        int sent = socket.sendTo(s -> (!device.isEmpty() && s.deviceId.equals(device)) || s.userId.equals(userId),
                "23{\"Deactivate\":\"1\"}");
        return ended || sent > 0;
    }

    private String companyOf(String userOrCompany) {
        if (state.company.id.equals(userOrCompany))
            return state.company.id;
        if (state.userByName(userOrCompany) != null || state.userById(userOrCompany) != null)
            return state.company.id;
        throw new IllegalArgumentException("no user or company " + userOrCompany);
    }

    private State.Basket basketOrThrow(String basketId) {
        State.Basket b = state.basket(basketId);
        if (b == null)
            throw new IllegalArgumentException("no basket " + basketId);
        return b;
    }

    /** While down, every HTTP request is answered 503, as an unreachable service would fail it. */
    public void setHttpDown(boolean down) {
        httpDown = down;
    }

    /** From now on the endpoint answers only {"ResponseCode": code}, e.g. a code the app doesn't know; null ends it. */
    public synchronized void setResponseCode(String endpoint, String code) {
        if (code == null)
            responseCodes.remove(endpoint);
        else
            responseCodes.put(endpoint, code);
    }

    // Getters for the tests.

    /** How many requests to the endpoint have been answered. */
    public synchronized int served(String endpoint) {
        return served.getOrDefault(endpoint, 0);
    }

    public synchronized String basketStatus(String basketId) {
        return basketOrThrow(basketId).status;
    }

    /** Decoded text sent with the basket's last BasketStatusChange, null if none. */
    public synchronized String basketStatusMessage(String basketId) {
        return basketOrThrow(basketId).statusMessage;
    }

    /** Plain text of the basket's newest chat message, null if none. */
    public synchronized String lastChatText(String basketId) {
        State.Message last = null;
        for (State.Message m : state.messages)
            if (m.basketId.equals(basketId))
                last = m;
        return last == null ? null : last.text;
    }

    /** "1" once the message was marked seen (18), "0" before; null for an unknown ChatID. */
    public synchronized String chatSeen(String chatId) {
        State.Message m = state.message(chatId);
        return m == null ? null : m.seen;
    }

    public synchronized String pushToken(String deviceId) {
        return state.pushTokens.get(deviceId);
    }

    /** Device the user's account is active on, "" when none. */
    public synchronized String deviceOf(String userName) {
        State.User u = state.userByName(userName);
        return u == null ? null : u.deviceId;
    }

    public synchronized String roomStatus(String roomId) {
        State.Room r = state.room(roomId);
        return r == null ? null : r.statusId;
    }

    public synchronized String roomLastUser(String roomId) {
        State.Room r = state.room(roomId);
        return r == null ? null : r.lastUserId;
    }

    /** Text sent with the room's last UserRoomActivityInsert, null if none. */
    public synchronized String roomMessage(String roomId) {
        State.Room r = state.room(roomId);
        return r == null ? null : r.message;
    }

    public synchronized String taskStatus(String taskId) {
        State.Task t = state.task(taskId);
        return t == null ? null : t.statusId;
    }

    /** True while a socket registered (11) with this device id is open. */
    public boolean isConnected(String deviceId) {
        return socket.isConnected(deviceId);
    }

    /** Sets the lowest app version the entry check (15) lets in (seed: minAppVersion "1.0"). */
    public synchronized void setMinAppVersion(String version) {
        state.minAppVersion = version;
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = start(sslContext(null));
        backend.verbose = true;
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            String[] w = line.split("\\s+", 5);
            try {
                switch (w[0]) {
                    case "order":
                        if (w.length < 5)
                            throw new IllegalArgumentException("usage: order <user or company id> <room> <guest name> <item...>");
                        System.out.println("basket " + backend.placeOrder(w[1], w[2], w[3], w[4]) + " placed (status 0)");
                        break;
                    case "chat": {
                        String[] c = line.split("\\s+", 3);
                        if (c.length < 3)
                            throw new IllegalArgumentException("usage: chat <basket id> <text...>");
                        System.out.println("chat " + backend.guestChat(c[1], c[2]) + " sent to basket " + c[1]);
                        break;
                    }
                    case "cancel":
                        if (w.length < 2)
                            throw new IllegalArgumentException("usage: cancel <basket id>");
                        System.out.println("basket " + w[1] + " now has status " + backend.requestCancel(w[1]));
                        break;
                    case "end":
                        if (w.length < 2)
                            throw new IllegalArgumentException("usage: end <device id or user>");
                        System.out.println(backend.endSession(w[1]) ? "session ended" : "no such session");
                        break;
                    case "help":
                        System.out.println(HELP);
                        break;
                    case "quit":
                        backend.stop();
                        System.exit(0);
                        break;
                    default:
                        System.out.println("unknown command; type help");
                }
            } catch (IllegalArgumentException e) {
                System.out.println("! " + e.getMessage());
            }
        }
        // Standard input closed (e.g. started in the background): keep serving until killed.
        Thread.currentThread().join();
    }
}
