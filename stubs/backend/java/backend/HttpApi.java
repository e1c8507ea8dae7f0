package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the HTTP side of the app's own backend: the form POSTs to
 * https://backend.service.example:5761/M1WebService.svc/v1/&lt;Endpoint&gt; and the profile image that
 * LoginData.ImgPath points at (https://backend.service.example:5761/img/&lt;user id&gt;.png).
 * Each endpoint works on the shared State under the BackendStandIn lock.
 */
final class HttpApi implements HttpHandler {
    static final String API_PATH = "/M1WebService.svc/v1/";
    static final String IMG_PATH = "/img/";

    private final BackendStandIn backend;
    private final State state;

    HttpApi(BackendStandIn backend, State state) {
        this.backend = backend;
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (backend.httpDown) {
                send(exchange, 503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith(IMG_PATH)) {
                image(exchange, path.substring(IMG_PATH.length()));
                return;
            }
            if (!path.startsWith(API_PATH)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String endpoint = path.substring(API_PATH.length());
            Map<String, String> form = form(exchange.getRequestBody());
            Map<String, Object> answer;
            synchronized (backend) {
                String code = backend.responseCodes.get(endpoint);
                answer = code != null ? code(code) : answer(endpoint, form);
                backend.served.merge(endpoint, 1, Integer::sum);
            }
            if (answer == null) {
                backend.log("HTTP " + endpoint + " -> 404");
                send(exchange, 404, "text/plain", "Unknown endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            backend.log("HTTP " + endpoint + " " + form.keySet() + " -> " + answer.get("ResponseCode"));
            send(exchange, 200, "application/json; charset=utf-8", State.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> answer(String endpoint, Map<String, String> f) {
        switch (endpoint) {
            case "PartnerLogin": return partnerLogin(f);
            case "PartnerLogin_UserDevice_Activate": return activate(f);
            case "PushToken": return pushToken(f);
            case "PartnerBaskets": return partnerBaskets(f);
            case "BasketStatusChange": return basketStatusChange(f);
            case "DeviceLogout": return deviceLogout(f);
            case "ChatGetBasket": return chatGetBasket(f);
            case "TaskMobileSelect": return taskMobileSelect(f);
            case "UserTaskInsert": return userTaskInsert(f);
            case "LevelSelect": return levelSelect(f);
            case "RoomStatusSelect": return roomStatusSelect(f);
            case "UserRoomActivityInsert": return userRoomActivityInsert(f);
            default: return null;
        }
    }

    private static Map<String, Object> code(String responseCode) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ResponseCode", responseCode);
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = code("1");
        m.put("Message", message);
        return m;
    }

    private Map<String, Object> partnerLogin(Map<String, String> f) {
        State.User u = state.login(f.get("User"), f.get("Pass"));
        if (u == null)
            return error("Wrong user name or password.");
        String device = f.getOrDefault("DeviceID", "");
        if (!u.deviceId.isEmpty() && !u.deviceId.equals(device)) {
            u.pendingGuid = UUID.randomUUID().toString();
            Map<String, Object> data = state.loginData(u);
            data.put("GUID", u.pendingGuid);
            Map<String, Object> m = code("2");
            m.put("LoginData", data);
            return m;
        }
        u.deviceId = device;
        Map<String, Object> m = code("0");
        m.put("LoginData", state.loginData(u));
        return m;
    }

    private Map<String, Object> activate(Map<String, String> f) {
        State.User u = state.login(f.get("Username"), f.get("Password"));
        if (u == null)
            return error("Wrong user name or password.");
        if (u.pendingGuid == null || !u.pendingGuid.equals(f.get("GUID")))
            return error("The activation code is not valid.");
        String replaced = u.deviceId;
        u.deviceId = f.getOrDefault("DevID", "");
        u.pendingGuid = null;
        if (!replaced.isEmpty() && !replaced.equals(u.deviceId))
            backend.sendToDevice(replaced, "23{\"Deactivate\":\"1\"}");
        return code("0");
    }

    private Map<String, Object> pushToken(Map<String, String> f) {
        String device = f.get("DevID");
        if (device == null || device.isEmpty())
            return error("No device.");
        state.pushTokens.put(device, f.getOrDefault("Token", ""));
        return code("0");
    }

    private Map<String, Object> partnerBaskets(Map<String, String> f) {
        String syncDate = f.getOrDefault("SyncDate", "");
        String now = State.now();
        Map<String, Object> m;
        if (!state.company.id.equals(f.get("CompanyID"))) {
            m = error("Unknown company.");
        } else {
            List<Object> list = new ArrayList<>();
            for (State.Basket b : state.baskets)
                if (syncDate.isEmpty() || b.changed.compareTo(syncDate) >= 0)
                    list.add(state.basketJson(b));
            m = code("0");
            m.put("Baskets", list);
        }
        m.put("SyncDate", now);
        return m;
    }

    private Map<String, Object> basketStatusChange(Map<String, String> f) {
        State.Basket b = state.basket(f.getOrDefault("BasketID", ""));
        String status = f.get("NewStatus");
        if (b == null || status == null || status.isEmpty())
            return error("Unknown basket or status.");
        b.status = status;
        b.statusMessage = decode(f.getOrDefault("Message", ""));
        b.notify = "0";
        b.lastChatDate = State.now();
        b.changed = b.lastChatDate;
        Map<String, Object> m = code("0");
        m.put("BasketDateCurrent", b.lastChatDate);
        return m;
    }

    private Map<String, Object> deviceLogout(Map<String, String> f) {
        State.User u = state.userById(f.getOrDefault("UserID", ""));
        if (u == null)
            return error("Unknown user.");
        if (u.deviceId.equals(f.getOrDefault("DevID", "")))
            u.deviceId = "";
        return code("0");
    }

    private Map<String, Object> chatGetBasket(Map<String, String> f) {
        State.Basket b = state.basket(f.getOrDefault("ID", ""));
        if (b == null)
            return error("Unknown basket.");
        List<Object> list = new ArrayList<>();
        for (State.Message msg : state.messages)
            if (msg.basketId.equals(b.id))
                list.add(state.messageJson(msg));
        Map<String, Object> m = code("0");
        m.put("Messages", list);
        m.put("Images", new ArrayList<>());
        return m;
    }

    private Map<String, Object> taskMobileSelect(Map<String, String> f) {
        String user = f.getOrDefault("USER_ID", "");
        List<Object> list = new ArrayList<>();
        for (State.Task t : state.tasks)
            if (t.userId.equals(user))
                list.add(state.taskJson(t));
        Map<String, Object> m = code("0");
        m.put("Task", list);
        return m;
    }

    private Map<String, Object> userTaskInsert(Map<String, String> f) {
        State.Task t = state.task(f.getOrDefault("TASK_ID", ""));
        String status = f.get("TASKSTATUS_ID");
        if (t == null || status == null || status.isEmpty())
            return error("Unknown task or status.");
        t.statusId = status;
        return code("0");
    }

    private Map<String, Object> levelSelect(Map<String, String> f) {
        if (!state.company.id.equals(f.get("COMPANY_ID")))
            return error("Unknown company.");
        List<Object> list = new ArrayList<>();
        for (State.Level l : state.levels)
            list.add(state.levelJson(l));
        Map<String, Object> m = code("0");
        m.put("Level", list);
        return m;
    }

    private Map<String, Object> roomStatusSelect(Map<String, String> f) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : state.roomStatuses.entrySet()) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("ID", e.getKey());
            s.put("Name", e.getValue());
            list.add(s);
        }
        Map<String, Object> m = code("0");
        m.put("RoomStatus", list);
        return m;
    }

    private Map<String, Object> userRoomActivityInsert(Map<String, String> f) {
        State.Room r = state.room(f.getOrDefault("ROOM_ID", ""));
        String status = f.get("STATUS_ID");
        if (r == null || !state.roomStatuses.containsKey(status))
            return error("Unknown room or status.");
        r.statusId = status;
        r.lastUserId = f.getOrDefault("USER_ID", "");
        r.message = f.getOrDefault("Message", "");
        return code("0");
    }

    /** A solid square in a colour made from the user id, for Glide in the drawer header. */
    private void image(HttpExchange exchange, String name) throws IOException {
        String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : "";
        boolean known;
        synchronized (backend) {
            known = state.userById(id) != null;
        }
        if (!known) {
            send(exchange, 404, "text/plain", "No image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(id.hashCode(), 360) / 360f, 0.5f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
