/*
 * Keeps the app's single WebSocket link to the backend, its HTTP requests and references to the
 * screens that react to server messages. Outgoing socket commands are a two-character command ID
 * followed by JSON text. onMessage splits incoming text the same way, and
 * onWebSocketMessageReceived dispatches on that ID, calling whichever screen fields are set and
 * updating the basket tables through the content provider. BackgroundManager callbacks reopen the
 * socket on return to the foreground for a logged-in user and close it on leaving, and onClose
 * schedules a retry unless refuseSocketReconnection is set. appSharedPreferences must be assigned,
 * by appInitSetup or a method that creates it, before the methods that only read it run.
 */
package uno.intersoft.maslinapartner;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import uno.intersoft.maslinapartner.activities.BaseActivity;
import uno.intersoft.maslinapartner.activities.ChatManagementActivity;
import uno.intersoft.maslinapartner.activities.ChatOrderDetailsActivity;
import uno.intersoft.maslinapartner.activities.ErrorActivity;
import uno.intersoft.maslinapartner.activities.LoginActivity;
import uno.intersoft.maslinapartner.activities.OrderDetailActivity;
import uno.intersoft.maslinapartner.activities.OrderManagementActivity;
import uno.intersoft.maslinapartner.activities.OrderNotifyActivity;
import uno.intersoft.maslinapartner.activities.OrderProcessingActivity;
import uno.intersoft.maslinapartner.activities.PreloadingActivity;
import uno.intersoft.maslinapartner.activities.RoomListActivity;
import uno.intersoft.maslinapartner.activities.RoomStatusActivity;
import uno.intersoft.maslinapartner.activities.StaffManagementActivity;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.BackgroundManager;
import uno.intersoft.maslinapartner.managers.NetworkReceiver;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.BasketOrder;
import uno.intersoft.maslinapartner.models.Order;
import uno.intersoft.maslinapartner.models.Param;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.MDateTime;
import uno.intersoft.maslinapartner.utils.m1Utils;

public class AppController extends MultiDexApplication implements BackgroundManager.Listener {
    
    /**
     * refuseSocketReconnection, when true, stops onClose from scheduling a reconnect;
     * closeWebSocketConnection and onNoNetworkConnection set it and onOpen clears it.
     * refreshBasketsData is set when a background "14" arrives, and isAppInForeground mirrors the
     * BackgroundManager callbacks.
     */
    public boolean isAppInForeground = false, refreshBasketsData = false, refuseSocketReconnection = false;
    private boolean isWebSocketClosedAfterScreenOff = false;
    public boolean doesComesFromNotification = false;
    /**
     * Each screen field, when non-null, receives callbacks from the dispatcher and the network
     * methods; a null field means that screen's callback is skipped.
     */
    public PreloadingActivity preloadingActivity = null;
    public BaseActivity baseActivity = null;
    public OrderManagementActivity orderManagementActivity = null;
    public StaffManagementActivity staffManagementActivity = null;
    public ChatManagementActivity chatManagementActivity = null;
    public ChatOrderDetailsActivity chatOrderDetailsActivity = null;
    public OrderDetailActivity orderDetailActivity = null;
    public OrderNotifyActivity orderNotifyActivity = null;
    public OrderProcessingActivity orderProcessingActivity = null;
    public RoomListActivity roomListActivity = null;
    public RoomStatusActivity roomStatusActivity = null;
    public List<Order> listTempOrderNotify = new ArrayList<>();

    private static final String TAG_WEB_SOCKET_SERVICE = "WebSocketService";
    /**
     * Both values are milliseconds for java.util.Timer: the reconnect attempt fires once after
     * 2000 ms, and the ping first fires after 30000 ms and then every 30000 ms.
     */
    private static final int
            RECONNECT_PERIOD_TIME = 2 * 1000,          // 2 seconds
            PONG_PERIOD_TIME = 30 * 1000;        // 30 seconds
    private static final String WEB_SOCKET_URI = "wss://backend.service.example:5861/M1Server.ashx";
    public WebSocketClient mWebSocketClient;
    private Timer mWebSocketReconnectTimer, pongTimer;
    /**
     * isWebSocketPingPongTimerStarted guards startWebSocketPingPong and is reset in onClose, so
     * the next open can start a fresh timer.
     */
    boolean isWebSocketReconnectTimerStarted = false, isWebSocketPingPongTimerStarted = false;
    /**
     * Cancelled in onOpen when set, so a pending connection timeout does not fire after the
     * handshake succeeds.
     */
    private CountDownTimer mWebSocketConnectionTimeout;
    
    /**
     * Endpoint names are appended directly, so this base must end with a slash.
     */
    private String WEB_SERVICE_URL = "https://backend.service.example:5761/M1WebService.svc/v1/";
    private AppSharedPreferences appSharedPreferences;
    /**
     * Replaced with a new client on each web request and cleared on going to the background.
     */
    private AsyncHttpClient HTTPclient = null;
    /**
     * Fetched lazily on the first sound and reused after that.
     */
    private Ringtone ringtone;
    
    public static final int mMediumAnimationDuration = 300, mShortAnimationDuration = 100;
    
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, the earliest point the application context exists, so
        // classes in secondary dex files can load before onCreate.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here means foreground and background transitions reach onBecameForeground
        // and onBecameBackground for the life of the process.
        BackgroundManager.get(this).addListener(this);
    }
    
    /**
     * Builds a device ID and a language code only when none is stored, so both values persist
     * across launches.
     */
    public void appInitSetup() {
        appSharedPreferences = new AppSharedPreferences(this);
        if (appSharedPreferences.getDeviceId() == null) {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                // Falls back to the Android ID when the telephony ID is null or empty.
                if (tMgr.getDeviceId() == null || tMgr.getDeviceId().isEmpty())
                    appSharedPreferences.setDeviceID("and" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                else
                    appSharedPreferences.setDeviceID("and" + tMgr.getDeviceId());
                
                // This reads back the value just stored, so with a telephony ID of "123" the
                // stored ID becomes "and" + "and123" + "-" + the SIM serial, i.e. "andand123-"
                // followed by the serial.
                appSharedPreferences.setDeviceID("and" + appSharedPreferences.getDeviceId() + "-" + tMgr.getSimSerialNumber());
            } else {
                appSharedPreferences.setDeviceID("and" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                // nextInt(995153435) yields 0 to 995153434, so after adding 512336 the suffix lies
                // between 512336 and 995665770; it is appended with no separator.
                Random random = new Random();
                int randomNumber = random.nextInt(995153435) + 512336;
                appSharedPreferences.setDeviceID("and" + appSharedPreferences.getDeviceId() + Integer.toString(randomNumber));
            }
        }
        
        if (appSharedPreferences.getDeviceLanguage() == null)
            appSharedPreferences.setDeviceLanguage(Locale.getDefault().getLanguage().toUpperCase().substring(0, 2));
    }
    
    /**
     * Must be called separately from onCreate; it registers a NetworkReceiver for connectivity
     * broadcasts.
     */
    public void initReceivers() {
        BackgroundManager.init(this);
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    /**
     * Sends the push token over HTTP without the Lang field. Null or blank tokens are ignored, and
     * appSharedPreferences must already be assigned because the device ID is read from it.
     */
    public void sendTokenIdToBackend(String tokenId) {
        if (tokenId == null)
            return;
        
        if (tokenId.trim().equals(""))
            return;
        
        // A null stored device ID throws here instead of returning.
        if (appSharedPreferences.getDeviceId().trim().equals(""))
            return;
        
        ArrayList<Param> param = new ArrayList<>();
        param.add(getParam("DevID", appSharedPreferences.getDeviceId()));
        param.add(getParam("Token", tokenId));
        param.add(getParam("Device", "Android"));
        param.add(getParam("App", "m1partner"));
        // Both outcomes are only logged, and a failed registration is not retried here.
        WebRequestNoLang("PushToken", param, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d("", "onSuccess");
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.d("", "onFailure");
            }
        });
    }
    
    /**
     * Sends command 11 over the socket with the device, language and login identity; sendMessage
     * drops it if the socket is not open.
     */
    public void sendDeviceID() {
        appSharedPreferences = new AppSharedPreferences(this);
        Map<String, String> param = new HashMap<>();
        param.put("DevOS", "Android");
        param.put("DevID", appSharedPreferences.getDeviceId());
        param.put("Code", "");
        // The language comes from the current locale here, not from the stored preference that
        // WebRequest uses.
        param.put("Lang", Locale.getDefault().getLanguage().toUpperCase().substring(0, 2));
        param.put("CompanyID", appSharedPreferences.getLoginCompanyId());
        param.put("UserID", appSharedPreferences.getLoginUserId());
        param.put("UserTypeID", appSharedPreferences.getLoginUserTypeId());

        // If the package lookup fails, AppVersion is left out and the command is still sent.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            param.put("AppVersion", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        param.put("ActivityID", appSharedPreferences.getLoginUserActivityId());
        param.put("COMPANYGLOBAL_ID", "");

        webSocketSendCommand("11", new JSONObject(param));
        Log.i("WebSocketCommand", "11 - sendDeviceID");
    }
    
    /**
     * Sends command 15 with the device and app version; the server's reply under the same ID is
     * handled in case "15" of onWebSocketMessageReceived.
     */
    public void canEnterApp() {
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());
        Map<String, String> param = new HashMap<>();
        param.put("DevOS", "Android");
        param.put("DevID", appSharedPreferences.getDeviceId());

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            param.put("AppVersion", version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webSocketSendCommand("15", new JSONObject(param));
    }

    /**
     * The caller builds the whole payload; the same command ID comes back as an incoming chat
     * message in the dispatcher.
     */
    public void sendChatMessage(Map<String, String> param) {

        webSocketSendCommand("19", new JSONObject(param));
    }

    /**
     * Command 18 carries only the chat ID.
     */
    public void sendSeenChat(String mChatID) {
        Map<String, String> param = new HashMap<>();
        param.put("ChatID", mChatID);

        webSocketSendCommand("18", new JSONObject(param));
    }

    /**
     * Returns true once the command has been handed to sendMessage, which ignores a closed socket,
     * so true does not mean delivered; a null Message throws inside the try and yields false.
     */
    public boolean sendStatusChangeRequest(String BasketId, String Status, String Message) {
        boolean result = false;
        try {
            Map<String, String> param = new HashMap<>();
            param.put("BasketID", BasketId);
            param.put("NewStatus", Status);
            // The text is sent as UTF-8 bytes encoded in Base64, matching the Base64 decode that
            // updateBasketInSQLiteBase applies to incoming chat text.
            param.put("Message", Base64.encodeToString(Message.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));

            webSocketSendCommand("13", new JSONObject(param));
            result = true;
        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }
    
    /**
     * Frames are the command ID immediately followed by JSON text, e.g. "15{...}"; onMessage reads
     * exactly the first two characters as the ID, so IDs must be two characters long.
     */
    private void webSocketSendCommand(String commandID, JSONObject jsonObj) {
        sendMessage(commandID + jsonObj.toString());
    }
    
    public Param getParam(String key, String value) {
        Param param = new Param();
        param.setKey(key);
        param.setValue(value);
        return param;
    }
    
    /**
     * Posts form parameters to WEB_SERVICE_URL + Endpoint, adding Lang from preferences first.
     * Elements of the raw list must be Param objects: nulls are skipped and any other type throws
     * ClassCastException.
     */
    public void WebRequest(String Endpoint, ArrayList param, AlwaysAsyncHttpResponseHandler response) {
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());
        HTTPclient = new AsyncHttpClient();
        String URL = WEB_SERVICE_URL + Endpoint;
        RequestParams params = new RequestParams();
        params.put("Lang", appSharedPreferences.getDeviceLanguage());
        for (int i = 0; i < param.size(); i++) {
            if (param.get(i) != null) {
                Param par = (Param) param.get(i);
                params.put(par.getKey(), par.getValue());
            }
        }
        HTTPclient.post(URL, params, response);
    }

    /**
     * Same as WebRequest but without Lang, and without touching appSharedPreferences.
     */
    public void WebRequestNoLang(String Endpoint, ArrayList param, AlwaysAsyncHttpResponseHandler response) {
        HTTPclient = new AsyncHttpClient();
        String URL = WEB_SERVICE_URL + Endpoint;
        RequestParams params = new RequestParams();
        for (int i = 0; i < param.size(); i++) {
            if (param.get(i) != null) {
                Param par = (Param) param.get(i);
                params.put(par.getKey(), par.getValue());
            }
        }
        HTTPclient.post(URL, params, response);
    }
    
    /**
     * Tells the splash and base screens, then blocks automatic reconnects until a successful
     * onOpen clears the flag.
     */
    public void onNoNetworkConnection() {
        if (preloadingActivity != null)
            preloadingActivity.onNoNetworkConnection();
        if (baseActivity != null)
            baseActivity.onNoNetworkConnection();
        refuseSocketReconnection = true;
    }
    
    /**
     * Creates a client when none exists, or replaces one that has reached CLOSED; a client that is
     * still connecting or is open is left alone.
     */
    public void openWebSocketConnection() {
        if (mWebSocketClient != null) {
            if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.CLOSED &&
                    mWebSocketClient.getReadyState() != WebSocket.READYSTATE.CONNECTING) {
                connectWebSocket();
            }
        } else
            connectWebSocket();
    }
    
    /**
     * The flag is set before close, so the onClose callback that follows does not schedule a
     * retry. Dropping the reference lets openWebSocketConnection build a new client next time.
     */
    public void closeWebSocketConnection() {
        if (mWebSocketClient != null) {
            if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN ||
                    mWebSocketClient.getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED) {
                refuseSocketReconnection = true;
                
                mWebSocketClient.close();
                mWebSocketClient = null;
            }
        }
    }
    
    /**
     * connectBlocking holds the calling thread until the handshake completes or fails, so this
     * runs on whatever thread called openWebSocketConnection, such as a reconnect Timer thread or
     * WebSocketThread.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI(WEB_SOCKET_URI);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        
        // The anonymous client reads and writes this controller's fields from the library's own
        // threads.
        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                
                if (mWebSocketConnectionTimeout != null)
                    mWebSocketConnectionTimeout.cancel();
                
                refuseSocketReconnection = false;
                Log.i(TAG_WEB_SOCKET_SERVICE, "Opened");
                
                // A synthetic "00" message routes the post-connect work through the same
                // dispatcher that handles server messages.
                onWebSocketMessageReceived("00", null);
                
                // Pinging starts only after a successful open and is stopped in onClose.
                startWebSocketPingPong();
            }
            
            @Override
            public void onMessage(String message) {
                // A frame shorter than two characters makes substring throw.
                String commandID = message.substring(0, 2);
                String response = message.substring(2);
                onWebSocketMessageReceived(commandID, response);
            }
            
            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG_WEB_SOCKET_SERVICE, "Closed " + reason);
                
                // Resetting the flag lets startWebSocketPingPong create a new timer on the next
                // open.
                if (pongTimer != null) {
                    pongTimer.cancel();
                    pongTimer = null;
                    isWebSocketPingPongTimerStarted = false;
                }

                // A retry is scheduled only while the app is in the foreground and reconnection is
                // not refused; every later close goes through this same check.
                if (BackgroundManager.get().isForeground() && !refuseSocketReconnection) {
                    TimerTask task = new TimerTask() {
                        public void run() {
                            Log.d(TAG_WEB_SOCKET_SERVICE, "Try to reconnect after close for every " + RECONNECT_PERIOD_TIME + " milliseconds.");
                            // The connect runs on this Timer's own thread and loops no Looper
                            // there, so the thread ends once its Timer is collected.
                            openWebSocketConnection();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, RECONNECT_PERIOD_TIME);
                }
            }
            
            @Override
            public void onError(Exception e) {
                // Errors are only logged, and any reconnection depends on onClose.
                Log.i(TAG_WEB_SOCKET_SERVICE, "Error " + e.getMessage());
            }
        };
        
        try {
            // Supplies a TLS socket from the default HTTPS factory so the wss connection runs over
            // SSL; if creating it fails, the error is printed and the connect is still attempted.
            mWebSocketClient.setSocket(HttpsURLConnection.getDefaultSSLSocketFactory().createSocket());
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            mWebSocketClient.connectBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The timer sends "-1" every 30 s after a first 30 s delay; the dispatcher only logs the
     * server's "-1" reply.
     */
    private void startWebSocketPingPong() {
        if (!isWebSocketPingPongTimerStarted) {
            Log.i(TAG_WEB_SOCKET_SERVICE, "Ping / pong protocol started");
            pongTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    isWebSocketPingPongTimerStarted = true;
                    Log.d(TAG_WEB_SOCKET_SERVICE, "Pong server for every " + PONG_PERIOD_TIME + " milliseconds.");
                    sendMessage("-1");
                }
            };
            pongTimer.scheduleAtFixedRate(task, PONG_PERIOD_TIME, PONG_PERIOD_TIME);
        }
    }
    
    /**
     * Messages are dropped, not queued, when there is no client or it is not OPEN.
     */
    public void sendMessage(String message) {
        Log.i(TAG_WEB_SOCKET_SERVICE, "SendMessage " + message);
        if (mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
            Log.i(TAG_WEB_SOCKET_SERVICE, message);
            if (message != null)
                mWebSocketClient.send(message);
        }
    }
    
    /**
     * The payload is parsed into a map before dispatch. In the foreground all the listed commands
     * are handled, while in the background only 14, 19 and 23 are.
     */
    public void onWebSocketMessageReceived(String command, String message) {
        Map<String, Object> EntryDATA = m1Utils.JSONtoMAP(message);

        if (BackgroundManager.get().isForeground()) {
            switch (command) {
                case "00":
                    // Command 11 is sent only for a logged-in user; command 15 is sent either way.
                    if (appSharedPreferences.getKeyIsLoggedIn())
                        sendDeviceID();

                    canEnterApp();

                    // Open screen lists are reloaded only when a base screen exists, so data
                    // missed while disconnected is fetched again.
                    if (baseActivity != null) {
                        baseActivity.onEstablishedNetworkConnection();
                        if (orderManagementActivity != null)
                            orderManagementActivity.webRequestGetOrdersData(false, 0);

                        if (chatManagementActivity != null)
                            chatManagementActivity.webRequestGetDirectChatOrdersData(false, 0);
                    }
                    break;
                case "-1":
                    Log.i(TAG_WEB_SOCKET_SERVICE, "Server pong");
                    break;
                case "13":
                    // A Success of "1" finishes the action on each open order screen; the module
                    // flag is raised on the base screen only when no processing screen is showing.
                    if (EntryDATA.get("Success").toString().equals("1")) {
                        if (orderManagementActivity != null) {
                            orderManagementActivity.orderPerformFinished(true);
                        }
                        if (orderDetailActivity != null) {
                            orderDetailActivity.orderPerformFinished(true);
                        }
                        if (orderProcessingActivity != null) {
                            orderProcessingActivity.orderPerformFinished(true);
                        }
                        if (baseActivity != null && orderProcessingActivity == null) {
                            baseActivity.setModuleOrderManagementNotify(true, true);
                        }
                    }
                    else {
                        // On failure, only the processing screen is told.
                        if (orderProcessingActivity != null) {
                            orderProcessingActivity.orderPerformFinished(false);
                        }
                    }

                    break;
                case "12":
                    // Notify and Notify2 must both be present, or toString throws.
                    String notify = EntryDATA.get("Notify").toString();
                    String notify2 = EntryDATA.get("Notify2").toString();
                    String vers = "";
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        vers = pInfo.versionName;
                    } catch (Exception e) {
                    }

                    // An unreadable version name or a blank Notify ends the process.
                    if (vers.equals("")) {
                        System.exit(0);
                        return;
                    }

                    if (notify.trim().equals("")) {
                        System.exit(0);
                        return;
                    }

                    // Versions are compared number by number, a missing one counting as 0, so
                    // "1.10" is newer than "1.9.1". Any character other than digits and dots makes
                    // parseInt throw. The exit happens only when Notify names this device.
                    if (notify.equals(appSharedPreferences.getDeviceId())) {
                        // Example: version "2.3" against Notify2 "2.3.1" compares 2=2, then 3=3,
                        // then 0 against 1, so the process exits; "2.4" against "2.3.9" stops at
                        // 4>3 and keeps running.
                        String[] have = vers.split("\\."), need = notify2.split("\\.");
                        for (int i = 0; i < Math.max(have.length, need.length); i++) {
                            int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                            int n = i < need.length ? Integer.parseInt(need[i]) : 0;
                            if (h != n) {
                                if (h < n)
                                    System.exit(0);
                                break;
                            }
                        }
                    }
                    break;
                case "14":
                    // The sound plays only while a base screen exists; the sync runs either way.
                    if (baseActivity != null) {
                        pushSystemNotificationSound();
                    }
                    onRefreshRequestSyncBasketData();
                    break;
                case "15":
                    // This is the reply to canEnterApp. A splash waiting on its no-network panel
                    // goes on with it. Otherwise any Notify other than "1" replaces the whole task
                    // with ErrorActivity, and a null map skips the check.
                    PreloadingActivity splash = preloadingActivity;
                    if (EntryDATA != null && splash != null && splash.onEntryCheck(EntryDATA))
                        break;
                    if (EntryDATA != null && !EntryDATA.get("Notify").toString().equals("1")) {
                        Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                case "19":
                    // For non-direct chat, a message with a Token and WhoID "0" updates the detail
                    // screen and SQLite silently; any other message updates SQLite and the detail
                    // screen and plays a sound when a base screen exists.
                    if (EntryDATA.get("DirectChat").equals("0")) {
                        if (!EntryDATA.get("Token").toString().equals("") && EntryDATA.get("WhoID").toString().equals("0")) {
                            if (orderDetailActivity != null)
                                orderDetailActivity.incomingChatMessage(EntryDATA);

                            updateBasketInSQLiteBase(EntryDATA.get("BasketID").toString(), EntryDATA.get("Message").toString(), EntryDATA.get("Date").toString());
                        }
                        else {
                            updateBasketInSQLiteBase(EntryDATA.get("BasketID").toString(), EntryDATA.get("Message").toString(), EntryDATA.get("Date").toString());

                            if (orderDetailActivity != null)
                                orderDetailActivity.incomingChatMessage(EntryDATA);

                            if (baseActivity != null)
                                pushSystemNotificationSound();
                        }
                    }
                    else {
                        // Direct chat is stored first; the sound rule is the same as above, and
                        // the chat details screen receives the message.
                        updateBasketInSQLiteBase(EntryDATA.get("BasketID").toString(), EntryDATA.get("Message").toString(), EntryDATA.get("Date").toString());

                        if (EntryDATA.get("Token").toString().equals("") || !EntryDATA.get("WhoID").toString().equals("0")) {
                            if (baseActivity != null)
                                pushSystemNotificationSound();
                        }

                        if (chatOrderDetailsActivity != null)
                            chatOrderDetailsActivity.incomingChatMessage(EntryDATA);
                    }
                    break;
                case "23":
                    // The termination flag is stored before any exit so it survives into the next
                    // launch; in the foreground the process ends only when Deactivate is "1".
                    appSharedPreferences.setKeyIsLoginSessionTerminated(true);

                    if (EntryDATA.get("Deactivate").toString().equals("1")) {
                        System.exit(0);
                    }
                    break;
            }
        }
        else {
            // In the background, 14 marks baskets for refresh and syncs, 19 only stores the chat
            // text, and 23 ends the process after storing the flag; other IDs are ignored.
            switch (command) {
                case "14":
                    refreshBasketsData = true;
                    onRefreshRequestSyncBasketData();
                    break;
                case "19":
                    updateBasketInSQLiteBase(EntryDATA.get("BasketID").toString(), EntryDATA.get("Message").toString(), EntryDATA.get("Date").toString());
                    break;
                case "23":
                    appSharedPreferences.setKeyIsLoginSessionTerminated(true);

                    System.exit(0);
                    break;
            }
        }
    }
    
    /**
     * Restarts at the launcher screen in a fresh task; unlike logoutUserFromApp, it clears no
     * stored data.
     */
    public void logoutUserFromAppWithPushNotification() {
        Intent intent = new Intent(this, PreloadingActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    
    /**
     * Order matters here: preferences and tables are cleared, then the socket is closed with
     * reconnection refused, and only then is the login screen started in a fresh task.
     */
    public void logoutUserFromApp(boolean isLoginSessionTerminated) {
        appSharedPreferences.clearAllDataFromSharedPreferences();
        
        clearDataFromSqlite();
        
        closeWebSocketConnection();
        
        BaseActivity.isLaunch = true;
        
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (isLoginSessionTerminated)
            intent.putExtra("isLoginSessionTerminated", true);
        startActivity(intent);
    }
    
    /**
     * Each delete passes no selection, asking the provider to remove the whole content of that
     * table.
     */
    private void clearDataFromSqlite() {
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_BASKET, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ORDERS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_LEVELS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ROOMS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_TASK, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_USER_MODULE, null, null);
    }
    
    /**
     * Requests baskets changed since the stored SyncDate; on failure nothing is written, so the
     * next sync asks from the same date.
     */
    private void onRefreshRequestSyncBasketData() {
        ArrayList<Param> param = new ArrayList<>();
        param.add(getParam("UserID", appSharedPreferences.getLoginUserId()));
        param.add(getParam("CompanyID", appSharedPreferences.getLoginCompanyId()));
        param.add(getParam("UserType", appSharedPreferences.getLoginUserTypeId()));
        param.add(getParam("Getting", "4"));
        param.add(getParam("SyncDate", appSharedPreferences.getKeyOrderSyncDate()));

        WebRequestNoLang("PartnerBaskets", param, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Parsing and database writes happen in the AsyncTask, off the callback's thread.
                new AsyncSyncBasketData(new String(response)).execute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            }
        });
    }
    
    /**
     * Appends the Base64-decoded chat text to the basket's Note after a space, marks Notify "1" if
     * it was "0", and stores the given date; e.g. Note "Hi" plus the text "there" becomes "Hi
     * there".
     */
    public void updateBasketInSQLiteBase(String basketID, String message, String date) {
        String[] projection = {
                "_id",
                "Note",
                "Date",
                "Notify",
                "BasketStatus__id"
        };
        String selection = "_id = ?";
        String[] selectionArgs = {basketID};
        Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, projection, selection, selectionArgs, null);
        
        ContentValues values = new ContentValues();

        // When no row matches, values stays empty and the update below runs with no columns.
        if (cursor != null && cursor.moveToFirst()) {

            // If decoding to UTF-8 fails, an empty string is appended.
            byte[] mess = android.util.Base64.decode(message, Base64.DEFAULT);
            String messageDecoded = "";
            try {
                messageDecoded = new String(mess, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //append decoded message to list basket (orders in basket)
            if (cursor.getString(cursor.getColumnIndex("Notify")).equals("0"))
                values.put("Notify", "1");

            values.put("Note", cursor.getString(cursor.getColumnIndex("Note")) + " " + messageDecoded);
            values.put("Date", date);

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        
        //update basket data
        getContentResolver().update(MyContentProvider.CONTENT_URI_LIST_BASKET, values, selection, selectionArgs);
    }
    
    /**
     * Parses a PartnerBaskets response and writes the baskets and their orders through the content
     * provider off the main thread.
     */
    class AsyncSyncBasketData extends AsyncTask<String, String, String> {
        
        long timeElapsed;
        String response;

        protected AsyncSyncBasketData(String response) {
            this.response = response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            long startTime = System.nanoTime();

            Map<String, Object> DATA;
            try {
                DATA = m1Utils.JSONtoMAP(response);

                String ResponseCode = DATA.get("ResponseCode").toString();
                String SyncDate = DATA.get("SyncDate").toString();

                // Only ResponseCode "0" is applied. A missing key throws inside the try, and the
                // whole batch is dropped before anything is inserted.
                if (ResponseCode.equals("0")) {

                    try {
                        ArrayList<Map<String, Object>> basketLista = (ArrayList<Map<String, Object>>) DATA.get("Baskets");

                        // An empty Baskets list writes nothing and leaves the stored SyncDate
                        // unchanged.
                        if (basketLista.size() > 0) {
                            ContentValues[] cvArray = new ContentValues[basketLista.size()];
                            ArrayList<BasketOrder> list = new ArrayList<>();
                            for (int i = 0; i < basketLista.size(); i++) {
                                Map<String, Object> basket = basketLista.get(i);

                                ContentValues values = new ContentValues();
                                values.put("_id", basket.get("ID").toString());
                                values.put("Num", basket.get("Num").toString());
                                values.put("Note", basket.get("Note").toString());
                                values.put("Phone", basket.get("Phone").toString());
                                values.put("Name", basket.get("Name").toString());

                                // For a primary account, an incoming status "4" is stored as "-1"
                                // when the existing row holds "0". For example, stored "0" with
                                // incoming "4" gives "-1", stored "2" with incoming "4" gives "4",
                                // and with no existing row "4" is kept.
                                if (appSharedPreferences.getKeyIsPrimaryAccount() && basket.get("Status").toString().equals("4")) {
                                    String previousStatus = getPreviousStatusForBasket(basket.get("ID").toString());
                                    if (previousStatus != null && !previousStatus.isEmpty()) {
                                        if (previousStatus.equals("0"))
                                            values.put("BasketStatus__id", "-1");
                                        else
                                            values.put("BasketStatus__id", basket.get("Status").toString());
                                    } else
                                        values.put("BasketStatus__id", basket.get("Status").toString());
                                } else
                                    values.put("BasketStatus__id", basket.get("Status").toString());

                                values.put("Code", basket.get("Code").toString());
                                values.put("Room", basket.get("Room").toString());
                                values.put("CompanyName", basket.get("CompanyName").toString());
                                values.put("Date", basket.get("LastChatDate").toString());
                                values.put("Notify", basket.get("Notify").toString());
                                cvArray[i] = values;

                                ArrayList<Map<String, Object>> orderList = (ArrayList<Map<String, Object>>) basket.get("Services");
                                if (orderList.size() > 0) {
                                    ContentValues[] inner_cvArray = new ContentValues[orderList.size()];
                                    for (int j = 0; j < orderList.size(); j++) {
                                        Map<String, Object> order = orderList.get(j);

                                        if (!order.get("DeliveryTime").toString().equals("")) {
                                            MDateTime mDelDate = new MDateTime(order.get("DeliveryTime").toString(), MDateTime.TYPE_DATE_TIME);
                                        }

                                        ContentValues inner_values = new ContentValues();
                                        inner_values.put("_id", order.get("ORDER_ID").toString());
                                        inner_values.put("Name", order.get("Name").toString());
                                        inner_values.put("Price", order.get("Price").toString());
                                        inner_values.put("DeliveryPlace", order.get("DeliveryPlace").toString());
                                        inner_values.put("DeliveryTime", order.get("DeliveryTime").toString());
                                        inner_values.put("Quantity", order.get("Quantity").toString());
                                        inner_values.put("Basket__id", basket.get("ID").toString());

                                        // The basket ID is passed as the last constructor
                                        // argument, which bulkInsertEntries reads back with
                                        // getFkBasketStatusID as Basket__id.
                                        list.add(new BasketOrder(
                                                order.get("ORDER_ID").toString(),
                                                order.get("Name").toString(),
                                                order.get("Price").toString(),
                                                order.get("DeliveryPlace").toString(),
                                                order.get("DeliveryTime").toString(),
                                                order.get("Quantity").toString(),
                                                basket.get("ID").toString()
                                        ));
                                    }
                                }
                            }

                            // Baskets are inserted before their orders, and SyncDate is saved only
                            // after both calls return.
                            getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_LIST_BASKET, cvArray);
                            bulkInsertEntries(list);

                            appSharedPreferences.setKeyOrderSyncDate(SyncDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            timeElapsed = System.nanoTime() - startTime;

            return null;
        }
    }

    /**
     * Turns each BasketOrder into a row of the orders table in one bulkInsert; an empty list does
     * nothing and any exception is swallowed.
     */
    public void bulkInsertEntries(ArrayList<BasketOrder> list) {

        //Total records to insert
        int entries = list.size();

        //Check if total records to insert > 0
        if (entries > 0) {

            try {

                //Content Values array to insert entries
                ContentValues[] contentValues = new ContentValues[entries];

                //Counter
                int i = 0;

                //Iterate
                for (BasketOrder entry : list) {

                    ContentValues values = new ContentValues();
                    values.put("_id", entry.getID());
                    values.put("Name", entry.getName());
                    values.put("Price", entry.getPrice());
                    values.put("DeliveryPlace", entry.getDeliveryPlace());
                    values.put("DeliveryTime", entry.getDeliveryTimeString());
                    values.put("Quantity", entry.getQuantity());
                    values.put("Basket__id", entry.getFkBasketStatusID());

                    contentValues[i] = values;

                    //Increment counter
                    i++;
                }

                //Bulk insert content Values array
                getContentResolver().bulkInsert(
                        MyContentProvider.CONTENT_URI_LIST_ORDERS,
                        contentValues
                );
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the stored status of the basket, or null when the query yields no cursor or no row.
     */
    private String getPreviousStatusForBasket(String id) {
        String[] projection = {
                "_id",
                "BasketStatus__id"
        };
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, projection, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String status = cursor.getString(cursor.getColumnIndex("BasketStatus__id"));
                cursor.close();
                return status;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * The default notification ringtone is looked up once and reused by later calls.
     */
    public void pushSystemNotificationSound() {
        if (ringtone == null) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(this, notification);

            playRingtone();
        } else
            playRingtone();
    }

    /**
     * A ringtone that is already playing is stopped and restarted. If getRingtone returned null,
     * the exception is logged to Crashlytics, and the next call looks the ringtone up again
     * because the field stays null.
     */
    private void playRingtone() {
        try {
            if (ringtone.isPlaying()) {
                ringtone.stop();
                ringtone.play();
            } else
                ringtone.play();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
    
    /**
     * Plays the order screen's sound when the stored status is "0" or "3"; nothing happens when no
     * row matches.
     */
    private void syncBasketDataIfIsInStatusPending(String basketId) {
        String[] projection = {
                "_id",
                "BasketStatus__id"
        };
        String selection = "_id = ?";
        String[] selectionArgs = {basketId};
        Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, projection, selection, selectionArgs, null);
        
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex("BasketStatus__id")).equals("0") ||
                    cursor.getString(cursor.getColumnIndex("BasketStatus__id")).equals("3")) {
                if (orderManagementActivity != null)
                    orderManagementActivity.pushSystemNotificationSound();
            }
            cursor.close();
        }
    }
    
    /**
     * Reopens the socket only when preferences were loaded and the user is logged in.
     */
    @Override
    public void onBecameForeground() {
        Log.d("appController", "onBecameForeground");
        isAppInForeground = true;
        if (appSharedPreferences != null && appSharedPreferences.getKeyIsLoggedIn()) {
            openWebSocketConnection();
        }
    }
    
    /**
     * Closing sets refuseSocketReconnection, so no reconnect is scheduled while the app is in the
     * background.
     */
    @Override
    public void onBecameBackground() {
        Log.d("appController", "onBecameBackground");
        isAppInForeground = false;
        
        if (HTTPclient != null) {
            HTTPclient = null;
        }

        closeWebSocketConnection();
    }
    
    /**
     * Thread body that opens the socket and then loops a Looper of its own, which never returns.
     */
    public class WebSocketThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            // The connect, including connectBlocking, runs on this thread instead of the caller's.
            openWebSocketConnection();
            Looper.loop();
        }
    }
}
