package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Stand-in for the WebSocket side of the app's own backend, wss://backend.service.example:5861/M1Server.ashx.
 * Frames are a two-character command followed by a JSON body: 11 registers the connection's device and user,
 * 15 checks the app version, 19 stores a chat message and echoes it to the sender, 18 marks a message seen
 * (both leave the basket read, Notify "0"),
 * and the ping "-1" is answered with "-1{}". BackendStandIn pushes 14, 19 and 23 through it.
 */
final class SocketServer extends WebSocketServer {
    static final String PATH = "/M1Server.ashx";

    /** What a connection registered with command 11. */
    static final class Session {
        volatile String deviceId = "", userId = "", companyId = "";
    }

    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    private final BackendStandIn backend;
    private final State state;
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Exception startFailure;

    SocketServer(BackendStandIn backend, State state, InetSocketAddress address) {
        super(address);
        this.backend = backend;
        this.state = state;
    }

    void awaitStart() throws Exception {
        if (!ready.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("WebSocket server did not start");
        if (startFailure != null)
            throw startFailure;
    }

    @Override
    public void onStart() {
        ready.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().split("\\?")[0].equals(PATH)) {
            conn.close(CloseFrame.POLICY_VALIDATION, "Unknown path");
            return;
        }
        sessions.put(conn, new Session());
        backend.log("WS open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = sessions.remove(conn);
        backend.log("WS closed" + (s == null ? "" : " " + s.deviceId));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startFailure = ex;
            ready.countDown();
        }
        backend.log("WS error " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String frame) {
        backend.log("WS <- " + frame);
        Session s = sessions.get(conn);
        if (s == null)
            return;
        if (frame.equals("-1")) {
            send(conn, "-1{}");
            return;
        }
        if (frame.length() < 2)
            return;
        String command = frame.substring(0, 2);
        JsonObject body = parse(frame.substring(2));
        switch (command) {
            case "11":
                s.deviceId = str(body, "DevID");
                s.userId = str(body, "UserID");
                s.companyId = str(body, "CompanyID");
                break;
            case "15": {
                boolean allowed;
                synchronized (backend) {
                    allowed = state.versionAllowed(str(body, "AppVersion"));
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("Notify", allowed ? "1" : "0");
                send(conn, "15" + State.GSON.toJson(reply));
                break;
            }
            case "18":
                synchronized (backend) {
                    State.Message m = state.message(str(body, "ChatID"));
                    if (m != null) {
                        m.seen = "1";
                        state.basket(m.basketId).notify = "0";
                    }
                }
                break;
            case "19": {
                Map<String, Object> echo;
                synchronized (backend) {
                    State.Basket b = state.basket(str(body, "BasketID"));
                    if (b == null)
                        return;
                    b.notify = "0";
                    String base64 = str(body, "Message");
                    State.Message m = state.addMessage(b, s.userId.isEmpty() ? "0" : s.userId, "2",
                            HttpApi.decode(base64), "0");
                    String direct = body.has("DirectChat") ? str(body, "DirectChat") : ("5".equals(b.status) ? "1" : "0");
                    echo = new LinkedHashMap<>();
                    echo.put("Token", str(body, "Token"));
                    echo.put("WhoID", "0");
                    echo.put("ChatID", m.chatId);
                    echo.put("Date", m.date);
                    echo.put("BasketID", b.id);
                    echo.put("DirectChat", direct);
                    echo.put("Message", base64);
                    echo.put("Seen", m.seen);
                }
                send(conn, "19" + State.GSON.toJson(echo));
                break;
            }
            default:
                break;
        }
    }

    /** Sends the frame to every connection whose registration matches; returns how many got it. */
    int sendTo(Predicate<Session> which, String frame) {
        int n = 0;
        for (Map.Entry<WebSocket, Session> e : sessions.entrySet())
            if (which.test(e.getValue()) && send(e.getKey(), frame))
                n++;
        return n;
    }

    /**
     * Whether an open connection has registered the device. One that has begun to close doesn't
     * count: over TLS this server library can leave a connection in CLOSING after the client has
     * closed it, and then never reports its close.
     */
    boolean isConnected(String deviceId) {
        for (Map.Entry<WebSocket, Session> e : sessions.entrySet())
            if (e.getKey().isOpen() && e.getValue().deviceId.equals(deviceId))
                return true;
        return false;
    }

    private boolean send(WebSocket conn, String frame) {
        if (!conn.isOpen())
            return false;
        try {
            conn.send(frame);
            backend.log("WS -> " + frame);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
