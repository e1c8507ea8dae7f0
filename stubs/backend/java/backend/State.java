package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data behind the app's own backend (the service at
 * https://backend.service.example:5761/M1WebService.svc/v1/ and wss://backend.service.example:5861/M1Server.ashx):
 * the hotel company, its partner users, guest baskets with their services and chat, floors with rooms, and staff
 * tasks. Gson fills it from stubs/backend/seed.json, whose keys are the field names below. All access goes through
 * BackendStandIn, which holds the lock.
 */
final class State {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Company {
        String id, name, address, city;
    }

    static final class User {
        String id, user, passMd5, name, lastName, userTypeId, activityId, primaryAccount;
        List<String> modules = new ArrayList<>();
        /** Device the account is active on, "" when none. */
        String deviceId = "";
        /** GUID handed out with a "2" login answer, to be sent back by PartnerLogin_UserDevice_Activate. */
        transient String pendingGuid;
    }

    static final class Service {
        String orderId, name, price, deliveryPlace, deliveryTime, quantity;
    }

    static final class Basket {
        String id, num, note, phone, name, status, code, room, lastChatDate, notify, guestId;
        List<Service> services = new ArrayList<>();
        /** Decoded text sent with the last BasketStatusChange. */
        transient String statusMessage;
        /** Time of the last change, compared with the SyncDate of PartnerBaskets. */
        transient String changed;
    }

    static final class Message {
        /** who "1" = guest, "2" = the partner's side. */
        String chatId, basketId, whoId, who, date, text, seen;
        String broadcastId = "0";
    }

    static final class Room {
        String id, name, statusId, lastUserId;
        /** Text sent with the last UserRoomActivityInsert. */
        transient String message;
    }

    static final class Level {
        String id, name;
        List<Room> rooms = new ArrayList<>();
    }

    static final class Task {
        String id, userId, name, description, sender, insertDate, startDate, statusId, highPriority;
    }

    String minAppVersion = "1.0";
    Company company;
    Map<String, String> roomStatuses = new LinkedHashMap<>();
    List<User> users = new ArrayList<>();
    List<Basket> baskets = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    List<Level> levels = new ArrayList<>();
    List<Task> tasks = new ArrayList<>();
    /** Push token by device id. */
    transient Map<String, String> pushTokens = new LinkedHashMap<>();

    void afterLoad() {
        for (Basket b : baskets)
            b.changed = b.lastChatDate;
    }

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    User userByName(String name) {
        for (User u : users)
            if (u.user.equalsIgnoreCase(name))
                return u;
        return null;
    }

    User userById(String id) {
        for (User u : users)
            if (u.id.equals(id))
                return u;
        return null;
    }

    User login(String name, String passMd5) {
        User u = name == null ? null : userByName(name);
        return u != null && passMd5 != null && u.passMd5.equalsIgnoreCase(passMd5) ? u : null;
    }

    Basket basket(String id) {
        for (Basket b : baskets)
            if (b.id.equals(id))
                return b;
        return null;
    }

    Room room(String id) {
        for (Level l : levels)
            for (Room r : l.rooms)
                if (r.id.equals(id))
                    return r;
        return null;
    }

    Task task(String id) {
        for (Task t : tasks)
            if (t.id.equals(id))
                return t;
        return null;
    }

    Message message(String chatId) {
        for (Message m : messages)
            if (m.chatId.equals(chatId))
                return m;
        return null;
    }

    String nextBasketId() {
        long max = 0;
        for (Basket b : baskets)
            max = Math.max(max, Long.parseLong(b.id));
        return Long.toString(max + 1);
    }

    String nextBasketNum() {
        long max = 0;
        for (Basket b : baskets)
            max = Math.max(max, Long.parseLong(b.num));
        return Long.toString(max + 1);
    }

    String nextOrderId() {
        long max = 0;
        for (Basket b : baskets)
            for (Service s : b.services)
                max = Math.max(max, Long.parseLong(s.orderId));
        return Long.toString(max + 1);
    }

    String nextChatId() {
        long max = 0;
        for (Message m : messages)
            max = Math.max(max, Long.parseLong(m.chatId));
        return Long.toString(max + 1);
    }

    /** Compares dotted versions number by number ("1.0" >= "1.0", "0.9" < "1.0"). */
    boolean versionAllowed(String version) {
        if (version == null || version.trim().isEmpty())
            return false;
        String[] have = version.trim().split("\\.");
        String[] need = minAppVersion.split("\\.");
        try {
            for (int i = 0; i < Math.max(have.length, need.length); i++) {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int n = i < need.length ? Integer.parseInt(need[i]) : 0;
                if (h != n)
                    return h > n;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    Message addMessage(Basket b, String whoId, String who, String text, String seen) {
        Message m = new Message();
        m.chatId = nextChatId();
        m.basketId = b.id;
        m.whoId = whoId;
        m.who = who;
        m.date = now();
        m.text = text;
        m.seen = seen;
        messages.add(m);
        // A direct chat's note is its last message, as in the seed.
        if ("5".equals(b.status))
            b.note = text;
        b.lastChatDate = m.date;
        b.changed = m.date;
        return m;
    }

    // JSON shapes the app reads; every scalar goes out as a string.

    Map<String, Object> loginData(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CompanyID", company.id);
        m.put("CompanyAddress", company.address);
        m.put("CompanyCity", company.city);
        m.put("CompanyName", company.name);
        m.put("ID", u.id);
        m.put("Name", u.name);
        m.put("LastName", u.lastName);
        m.put("UserTypeID", u.userTypeId);
        m.put("ImgPath", "https://backend.service.example:" + BackendStandIn.HTTP_PORT + "/img/" + u.id + ".png");
        m.put("ActivityID", u.activityId);
        m.put("PrimaryAccount", u.primaryAccount);
        m.put("Modules", new ArrayList<>(u.modules));
        return m;
    }

    Map<String, Object> basketJson(Basket b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ID", b.id);
        m.put("Num", b.num);
        m.put("Note", b.note);
        m.put("Phone", b.phone);
        m.put("Name", b.name);
        m.put("Status", b.status);
        m.put("Code", b.code);
        m.put("Room", b.room);
        m.put("CompanyName", company.name);
        m.put("LastChatDate", b.lastChatDate);
        m.put("Notify", b.notify);
        List<Object> services = new ArrayList<>();
        for (Service s : b.services) {
            Map<String, Object> sm = new LinkedHashMap<>();
            sm.put("ORDER_ID", s.orderId);
            sm.put("Name", s.name);
            sm.put("Price", s.price);
            sm.put("DeliveryPlace", s.deliveryPlace);
            sm.put("DeliveryTime", s.deliveryTime);
            sm.put("Quantity", s.quantity);
            services.add(sm);
        }
        m.put("Services", services);
        return m;
    }

    Map<String, Object> messageJson(Message msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Num", msg.chatId);
        m.put("ChatID", msg.chatId);
        m.put("WhoID", msg.whoId);
        m.put("Date", msg.date);
        m.put("Message", msg.text);
        m.put("Who", msg.who);
        m.put("Seen", msg.seen);
        m.put("BasketID", msg.basketId);
        m.put("BroadcastID", msg.broadcastId);
        return m;
    }

    Map<String, Object> taskJson(Task t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ID", t.id);
        m.put("Name", t.name);
        m.put("Description", t.description);
        m.put("TaskUserSender", t.sender);
        m.put("InsertDate", t.insertDate);
        m.put("StartDate", t.startDate);
        m.put("TaskStatusID", t.statusId);
        m.put("HighPriority", t.highPriority);
        return m;
    }

    Map<String, Object> levelJson(Level l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ID", l.id);
        m.put("Name", l.name);
        List<Object> rooms = new ArrayList<>();
        for (Room r : l.rooms) {
            Map<String, Object> rm = new LinkedHashMap<>();
            rm.put("ID", r.id);
            rm.put("Name", r.name);
            rm.put("LastUserID", r.lastUserId);
            rm.put("StatusID", r.statusId);
            rm.put("StatusName", roomStatuses.getOrDefault(r.statusId, ""));
            rooms.add(rm);
        }
        m.put("Room", rooms);
        return m;
    }
}
