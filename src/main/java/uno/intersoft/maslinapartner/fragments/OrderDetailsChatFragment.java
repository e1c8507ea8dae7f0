/*
 * Shows the chat thread for one order, or a direct chat, inside an Android fragment. It loads the
 * history from the server, sends typed messages and merges in messages pushed from outside.
 * onAttach picks up the app controller, the preferences and the OrderCallback host. onViewCreated
 * wires the list, the input and the sound players, and onResume fetches the history, of which
 * loadChatData appends only ChatIDs not yet shown. chatMessageList is shared by the adapter and
 * every path that adds rows, and chatMessageDate records the day of the last date header inserted.
 * A message sent here appears at once carrying a Token, and IncomingChatMessage later matches that
 * token to fill in the server's ChatID and date.
 */
package uno.intersoft.maslinapartner.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.Base64;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.interfaces.OrderCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.models.ChatMessage;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.IntMapComparator;
import uno.intersoft.maslinapartner.utils.MDateTime;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.OrderDetailsChatAdapter;

/**
 * Registers itself as the click listener for the send button, and only for primary accounts (see
 * setUIElements).
 */
public class OrderDetailsChatFragment extends Fragment implements View.OnClickListener {
    private RecyclerView rvChat;
    private EditText etChatInput;
    private ImageButton btSendChatMessage;
    /**
     * Sound players: Out plays when the server echoes back a message sent here, In when a new
     * message arrives. They are created in onViewCreated and released in onDestroyView.
     */
    private MediaPlayer mpChatMessageOut, mpChatMessageIn;

    /**
     * The same list object is handed to the adapter. It holds both date header rows (isHeader) and
     * message rows, in display order, so every add here must be followed by notifyDataSetChanged.
     */
    private List<ChatMessage> chatMessageList;
    private OrderDetailsChatAdapter orderDetailsChatAdapter;

    private OrderCallback orderCallback;
    private AppSharedPreferences sharedPreferences;
    private AppController appController;

    private static final String ARG_ITEM_URI = "argItemUri";
    private static final String ARG_REQUEST_ID = "argRequestID";

    /**
     * Its path segment at index 1 is used as the basket ID in every request and sent message. For
     * example, a path of /orders/42 yields "42".
     */
    private Uri itemUriOrder;

    /**
     * String form of the day of the last header added. It starts empty, so the first message
     * always gets a header row.
     */
    private String chatMessageDate;
    /**
     * Either REQUEST_ORDER_CHAT or REQUEST_DIRECT_CHAT. It sets the DirectChat flag on sent
     * messages and decides whether sounds and seen notices depend on isFragmentVisible.
     */
    private int requestID;

    public static final int REQUEST_ORDER_CHAT = 1;
    public static final int REQUEST_DIRECT_CHAT = 2;

    private boolean isChatSeen, isFragmentVisible;
    /**
     * Kept as a field so isChatRecyclerViewScrolledToBottom can ask for the last fully visible
     * position.
     */
    private LinearLayoutManager mLayoutManager;

    public OrderDetailsChatFragment() {
        // Required empty public constructor
        chatMessageDate = "";
        // Created here rather than with the view, so setUIElements and setUserVisibleHint always
        // find a list, even before the view exists.
        chatMessageList = new ArrayList<>();
    }

    /**
     * Puts the Uri and chat kind into the arguments bundle, which onCreate reads back, including
     * after the system recreates the fragment.
     */
    public static OrderDetailsChatFragment newInstance(Uri itemUri, int requestID) {
        OrderDetailsChatFragment fragment = new OrderDetailsChatFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM_URI, itemUri);
        args.putInt(ARG_REQUEST_ID, requestID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments from newInstance take precedence; the saved state bundle is read only when no
        // arguments are set.
        if (args != null) {
            requestID = args.getInt(ARG_REQUEST_ID);
            itemUriOrder = args.getParcelable(ARG_ITEM_URI);
        } else {
            requestID = savedInstanceState.getInt(ARG_REQUEST_ID);
            itemUriOrder = savedInstanceState.getParcelable(ARG_ITEM_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_details_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get elements
        rvChat = view.findViewById(R.id.rvActOrderDetailChat);
        etChatInput = view.findViewById(R.id.etActOrdDetailsInputChat);
        btSendChatMessage = view.findViewById(R.id.btActOrdDetailsSend);

        // Must run after the views are looked up, because it configures rvChat, etChatInput and the
        // send button.
        setUIElements();

        // Both players use the application context and belong to the view's lifecycle, matching
        // the release in onDestroyView.
        mpChatMessageOut = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.chat_message_out);
        mpChatMessageIn = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.chat_message_in);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume. loadChatData skips ChatIDs already in the adapter, so
        // repeated loads add only new messages.
        loadDataFromServer();
        // A direct chat reports itself seen on every resume; an order chat does so only while
        // setUserVisibleHint has marked it visible.
        if(requestID == REQUEST_DIRECT_CHAT) {
            if(orderCallback != null) {
                orderCallback.setChatSeenNotification(true, itemUriOrder);
            }
        }
        else {
            if(orderCallback != null && isFragmentVisible) {
                orderCallback.setChatSeenNotification(true, itemUriOrder);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the same seen notice as onResume, under the same visibility rule.
        if(requestID == REQUEST_DIRECT_CHAT) {
            if(orderCallback != null) {
                orderCallback.setChatSeenNotification(true, itemUriOrder);
            }
        }
        else {
            if(orderCallback != null && isFragmentVisible) {
                orderCallback.setChatSeenNotification(true, itemUriOrder);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The players are made with the view, in onViewCreated, and go with it.
        if (mpChatMessageOut != null)
            mpChatMessageOut.release();
        if (mpChatMessageIn != null)
            mpChatMessageIn.release();
    }

    private void setUIElements() {
        // The adapter shares chatMessageList, so later adds need only a notifyDataSetChanged call
        // to show up.
        orderDetailsChatAdapter = new OrderDetailsChatAdapter(chatMessageList, this.getActivity().getApplicationContext());

        rvChat.setItemAnimator(new DefaultItemAnimator());
        rvChat.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Stacking from the end keeps short threads anchored at the bottom, next to the input.
        mLayoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(mLayoutManager);
        rvChat.setAdapter(orderDetailsChatAdapter);

        etChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action sends the same way the button does. Returning true
                // consumes the action; any other action returns false and passes through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendChatMessage();
                    return true;
                }
                return false;
            }
        });

        // Only a primary account may type and send. Other accounts get an unfocusable, disabled
        // input and a send button with no listener, so the thread is read-only for them.
        if(sharedPreferences.getKeyIsPrimaryAccount()) {
            etChatInput.setFocusable(true);
            btSendChatMessage.setOnClickListener(this);
        }
        else {
            etChatInput.setFocusable(false);
            etChatInput.setEnabled(false);
            btSendChatMessage.setOnClickListener(null);
            btSendChatMessage.setClickable(false);
        }
    }

    private void loadDataFromServer() {
        ArrayList paramList = new ArrayList<>();
        // The order ID is the Uri's segment at index 1, sent with the device OS and device ID.
        paramList.add(appController.getParam("ID", itemUriOrder.getPathSegments().get(1)));
        paramList.add(appController.getParam("DevOS","Android"));
        paramList.add(appController.getParam("DevID", sharedPreferences.getDeviceId()));

        // The body is parsed as JSON into a map, and only ResponseCode "0" leads to loadChatData.
        // Any exception in parsing is swallowed, and onFailure does nothing, so on error the list
        // stays as it was.
        appController.WebRequest("ChatGetBasket", paramList, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Decodes the bytes with the platform default charset.
                    String ResponseJSON = new String(responseBody);

                    Map<String, Object> ResponseMap = m1Utils.JSONtoMAP(ResponseJSON);
                    if(ResponseMap.get("ResponseCode").toString().equals("0")) {
                        loadChatData(ResponseMap);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
            }
        });
    }

    private void loadChatData(Map<String, Object> responseFromServer) {
        try {
            ArrayList messagesList = (ArrayList) responseFromServer.get("Messages");
            ArrayList imagesList = (ArrayList) responseFromServer.get("Images");
            // Orders the messages by their "Num" field before the walk, so index i-1 is the
            // message just before i when bubbles are grouped.
            Collections.sort(messagesList, new IntMapComparator("Num"));
            for (int i=0; i<messagesList.size(); i++) {
                Map<String, Object> messageFromServer = (Map<String, Object>) messagesList.get(i);
                boolean isMessageLoadedPreviously = false;
                // Deduplicates by scanning every adapter row for the same ChatID, so a message
                // already shown, from an earlier load or an echo, is not added twice.
                for(int j=0; j<orderDetailsChatAdapter.getItemCount(); j++) {
                    ChatMessage chatMessageInCache = orderDetailsChatAdapter.getItem(j);
                    if(chatMessageInCache.ChatID.equals(messageFromServer.get("ChatID").toString())) {
                        isMessageLoadedPreviously = true;
                        break;
                    }
                }
                if(!isMessageLoadedPreviously) {
                    // Bubble grouping uses the previous message in the sorted server list, whether
                    // or not that one was already loaded.
                    Map<String, Object> previousMessageFromServer = null;
                    if(i > 0) {
                        previousMessageFromServer = (Map<String, Object>) messagesList.get(i - 1);
                    }
                    long currentMessageWhoID = Long.parseLong(messageFromServer.get("WhoID").toString());
                    long previousMessageWhoID = 0;
                    if(previousMessageFromServer != null) {
                        previousMessageWhoID = Long.parseLong(previousMessageFromServer.get("WhoID").toString());
                    }
                    String bubbleType;
                    // "1" continues a run from the same sender, "2" starts a new one. WhoIDs 5, 5,
                    // 7 give "2", "1", "2". The i > 0 guard makes the first message "2" even when
                    // its WhoID is 0, which equals the default previousMessageWhoID.
                    if(currentMessageWhoID == previousMessageWhoID && i > 0) {
                        bubbleType = "1";
                    }
                    else {
                        bubbleType = "2";
                    }
                    MDateTime mDateTime = new MDateTime(messageFromServer.get("Date").toString(), MDateTime.TYPE_DATE_TIME);

                    // Because messages arrive sorted, one header is inserted per change of day.
                    // Days A, A, B give: header A, message, message, header B, message.
                    if(!String.valueOf(mDateTime.getDate()).equals(chatMessageDate)) {
                        chatMessageDate = String.valueOf(mDateTime.getDate());
                        ChatMessage headerDate = new ChatMessage();
                        headerDate.dateTime = new MDateTime(messageFromServer.get("Date").toString(), MDateTime.TYPE_DATE_TIME);
                        headerDate.isHeader = true;
                        chatMessageList.add(headerDate);
                        Log.d("","");
                    }

                    ChatMessage newChatMessage = new ChatMessage();
                    newChatMessage.dateTime = new MDateTime(messageFromServer.get("Date").toString(), MDateTime.TYPE_DATE_TIME);
                    newChatMessage.message = messageFromServer.get("Message").toString();
                    newChatMessage.who = messageFromServer.get("Who").toString();
                    newChatMessage.ChatID = messageFromServer.get("ChatID").toString();
                    newChatMessage.WhoID = messageFromServer.get("WhoID").toString();
                    newChatMessage.bubbleType = bubbleType;
                    newChatMessage.Seen = Integer.parseInt(messageFromServer.get("Seen").toString());
                    newChatMessage.BasketID = messageFromServer.get("BasketID").toString();
                    newChatMessage.BroadcastID = messageFromServer.get("BroadcastID").toString();
                    // Who "2" maps to Ja and any other value to Recepcija, the same mapping used
                    // in sendChatMessage and IncomingChatMessage.
                    if(newChatMessage.who.equals("2")) {
                        newChatMessage.messageType = ChatMessage.MessageTypeEnum.Ja;
                    }
                    else {
                        newChatMessage.messageType = ChatMessage.MessageTypeEnum.Recepcija;
                    }
                    // The other side's messages not yet seen are reported back through sendSeenChat.
                    if(!newChatMessage.who.equals("2") && !String.valueOf(newChatMessage.Seen).equals("1")) {
                        appController.sendSeenChat(newChatMessage.ChatID);
                    }
                    chatMessageList.add(newChatMessage);
                }
                // Runs once per server message, including those skipped as already loaded.
                orderDetailsChatAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scrolls to the last row, which is the newest message.
        rvChat.smoothScrollToPosition(chatMessageList.size() - 1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application object must be an AppController. The host must implement OrderCallback,
        // or attaching throws a RuntimeException.
        appController = (AppController) context.getApplicationContext();
        sharedPreferences = new AppSharedPreferences(context.getApplicationContext());
        if (context instanceof OrderCallback) {
            orderCallback = (OrderCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OrderCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the lifecycle methods and setUserVisibleHint check it for null before
        // use.
        orderCallback = null;
    }

    @Override
    public void onClick(View v) {
        // Only the send button's ID triggers a send; any other view is ignored.
        switch (v.getId()) {
            case R.id.btActOrdDetailsSend:
                sendChatMessage();
                break;
            default:
                break;
        }
    }

    private void sendChatMessage() {
        // Whitespace-only input is ignored, but the text that is sent and shown is the untrimmed
        // original.
        if(etChatInput.getText().toString().trim().equals(""))
            return;

        // The token is the adapter's row count plus one, with headers included: 4 rows give "5".
        // IncomingChatMessage matches the server echo against it, and "1" is used only when no
        // adapter exists.
        String token = "1";
        if(orderDetailsChatAdapter != null)
            token = Integer.toString(orderDetailsChatAdapter.getItemCount() + 1);
        Map<String, String> appChatMessage = new HashMap<>();
        // Encodes the text as Base64 of its UTF-8 bytes; IncomingChatMessage decodes incoming
        // messages the same way.
        appChatMessage.put("Message", Base64.encodeToString(etChatInput.getText().toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));
        appChatMessage.put("DevIDSender", sharedPreferences.getDeviceId());
        appChatMessage.put("DevOSSender", "Android");
        appChatMessage.put("Token", token);
        appChatMessage.put("BasketID", itemUriOrder.getPathSegments().get(1));

        // DirectChat is "1" for a direct chat and "0" for an order chat. Any other requestID
        // leaves the key out.
        switch (requestID) {
            case REQUEST_DIRECT_CHAT:
                appChatMessage.put("DirectChat", "1");
                break;
            case REQUEST_ORDER_CHAT:
                appChatMessage.put("DirectChat", "0");
                break;
            default:
                break;
        }

        // Handed off before the local row is added, and the row is shown without waiting for any
        // reply.
        appController.sendChatMessage(appChatMessage);

        String bubbleType;
        // Continues the bubble run ("1") only when the last row was sent from this side (who "2");
        // otherwise it starts a new run ("2").
        if(orderDetailsChatAdapter.getItemCount() > 0 && orderDetailsChatAdapter.getItem(orderDetailsChatAdapter.getItemCount() - 1).who.equals("2"))
            bubbleType = "1";
        else
            bubbleType = "2";

        //get today date and passed it to MDateTime object
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date date = new Date();
        MDateTime mDateTime = new MDateTime(dateFormat.format(date), MDateTime.TYPE_DATE_TIME);
        // Adds a date header first when today differs from the last header's day, as the load and
        // incoming paths also do.
        if(!String.valueOf(mDateTime.getDate()).equals(chatMessageDate)) {
            chatMessageDate = String.valueOf(mDateTime.getDate());
            ChatMessage headerDate = new ChatMessage();
            headerDate.dateTime = mDateTime;
            headerDate.isHeader = true;
            chatMessageList.add(headerDate);
            Log.d("","");
        }

        // A placeholder row: ChatID "0", Seen 1 and the Token stay until the echo in
        // IncomingChatMessage fills in the server values.
        ChatMessage appChatMessageItem = new ChatMessage();
        appChatMessageItem.message = etChatInput.getText().toString();
        appChatMessageItem.who = "2";
        appChatMessageItem.ChatID = "0";
        appChatMessageItem.bubbleType = bubbleType;
        appChatMessageItem.Seen = 1;
        appChatMessageItem.Token = token;
        appChatMessageItem.BasketID = "0";
        appChatMessageItem.fromOrder = false;
        appChatMessageItem.messageType = ChatMessage.MessageTypeEnum.Ja;
        chatMessageList.add(appChatMessageItem);
        // The input is cleared only after its text has been copied into the row.
        etChatInput.setText("");
        orderDetailsChatAdapter.notifyDataSetChanged();
        rvChat.smoothScrollToPosition(chatMessageList.size() - 1);
    }

    /**
     * May be called off the main thread, so all list and view work is posted to the UI thread.
     */
    public void IncomingChatMessage(final Map data) {
        this.getActivity().runOnUiThread(new Runnable() {
           @Override
            public void run() {
               // A non-empty Token with WhoID "0" is treated as the server's echo of a message
               // sent here. The matching row is updated in place and no new row is added.
               if (!data.get("Token").toString().equals("") && data.get("WhoID").toString().equals("0")) {
                   for (int i = 0; i < orderDetailsChatAdapter.getItemCount(); i++) {
                       ChatMessage appChatMessageItem = orderDetailsChatAdapter.getItem(i);
                       // The first row with an equal token wins. Setting Token to null keeps a
                       // later echo with the same value from matching this row again.
                       if (appChatMessageItem.Token != null && appChatMessageItem.Token.equals(data.get("Token").toString())) {
                           appChatMessageItem.Token = null;
                           appChatMessageItem.ChatID = data.get("ChatID").toString();
                           appChatMessageItem.dateTime = new MDateTime(data.get("Date").toString(), MDateTime.TYPE_DATE_TIME);
                           appChatMessageItem.BasketID = data.get("BasketID").toString();
                           appChatMessageItem.Seen = 0;
                           break;
                       }
                   }
                   orderDetailsChatAdapter.notifyDataSetChanged();
                   // In an order chat the confirmation sound plays only while the fragment is
                   // visible; a direct chat always plays it.
                   if(requestID == REQUEST_DIRECT_CHAT)
                       mpChatMessageOut.start();
                   else {
                       if(isFragmentVisible)
                           mpChatMessageOut.start();
                   }
               } else {
                   // Takes the WhoID of the last row, which may be a date header or a locally sent
                   // row, for bubble grouping.
                   String previousMessageWhoID = "";
                   if (orderDetailsChatAdapter.getItemCount() > 0) {
                       previousMessageWhoID = orderDetailsChatAdapter.getItem(orderDetailsChatAdapter.getItemCount() - 1).WhoID;
                   }

                   String currentMessageWhoID = data.get("WhoID").toString();
                   String bubbleType;
                   if (currentMessageWhoID.equals(previousMessageWhoID) && orderDetailsChatAdapter.getItemCount() > 0) {
                       bubbleType = "1";
                   } else {
                       bubbleType = "2";
                   }
                   String decodedMessage = "";
                   // Decodes Base64, then UTF-8. If decoding the string fails, the message stays
                   // empty.
                   byte[] decodedBytes = android.util.Base64.decode(data.get("Message").toString(), android.util.Base64.DEFAULT);
                   try {
                       decodedMessage = new String(decodedBytes, "UTF-8");
                   } catch (Exception e) {
                       e.printStackTrace();
                   }

                   MDateTime mDateTime = new MDateTime(data.get("Date").toString(), MDateTime.TYPE_DATE_TIME);
                   if (!String.valueOf(mDateTime.getDate()).equals(chatMessageDate)) {
                       chatMessageDate = String.valueOf(mDateTime.getDate());
                       ChatMessage headerDate = new ChatMessage();
                       headerDate.dateTime = new MDateTime(data.get("Date").toString(), MDateTime.TYPE_DATE_TIME);
                       headerDate.isHeader = true;
                       chatMessageList.add(headerDate);
                       Log.d("", "");
                   }

                   ChatMessage appChatMessageItem = new ChatMessage();
                   appChatMessageItem.message = decodedMessage;
                   // WhoID "0" is shown as this side (who "2"); any other sender becomes who "1".
                   if (currentMessageWhoID.equals("0")) {
                       appChatMessageItem.who = "2";
                   } else {
                       appChatMessageItem.who = "1";
                   }
                   appChatMessageItem.ChatID = data.get("ChatID").toString();
                   appChatMessageItem.WhoID = data.get("WhoID").toString();
                   appChatMessageItem.bubbleType = bubbleType;
                   appChatMessageItem.Seen = Integer.parseInt(data.get("Seen").toString());
                   appChatMessageItem.BasketID = data.get("BasketID").toString();
                   appChatMessageItem.dateTime = new MDateTime(data.get("Date").toString(), MDateTime.TYPE_DATE_TIME);
                   // Marks the message as belonging to an order whenever its BasketID is anything
                   // other than "0".
                   appChatMessageItem.fromOrder = !appChatMessageItem.BasketID.equals("0");
                   if(appChatMessageItem.who.equals("2")) {
                       appChatMessageItem.messageType = ChatMessage.MessageTypeEnum.Ja;
                   }
                   else {
                       appChatMessageItem.messageType = ChatMessage.MessageTypeEnum.Recepcija;
                   }
                   // Every new incoming message is reported seen at once, whatever the visibility.
                   appController.sendSeenChat(appChatMessageItem.ChatID);
                   chatMessageList.add(appChatMessageItem);
                   orderDetailsChatAdapter.notifyDataSetChanged();

                   if(requestID == REQUEST_DIRECT_CHAT)
                       mpChatMessageIn.start();
                   else {
                       if(isFragmentVisible)
                           mpChatMessageIn.start();
                   }
               }
               // The host is notified only when the chat is visible and the list is at its last
               // row, and the value passed is always true.
               if(isChatSeen())
                   orderCallback.setChatSeenNotification(isChatSeen(), itemUriOrder);
               // Scrolls to the newest row after either branch.
               rvChat.smoothScrollToPosition(orderDetailsChatAdapter.getItemCount() - 1);
            }
        });
    }

    /**
     * True only while setUserVisibleHint has marked the fragment visible and the last row is fully
     * on screen.
     */
    private boolean isChatSeen() {
        return isFragmentVisible && isChatRecyclerViewScrolledToBottom() && isFragmentVisible;
    }

    private boolean isChatRecyclerViewScrolledToBottom() {
        // Compares against the last index of chatMessageList. With an empty list, both sides are
        // -1, since RecyclerView reports no position as -1, so the check is true.
        return mLayoutManager.findLastCompletelyVisibleItemPosition() == chatMessageList.size() - 1;
    }

    /**
     * isFragmentVisible is the only visibility flag that onResume, onPause, isChatSeen and the
     * sound rules read.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        if(isVisibleToUser) {
            // The hint can arrive before onViewCreated, when rvChat is still null, so the scroll
            // is skipped until the view exists.
            if(rvChat != null) {
                if(chatMessageList != null) {
                    if(chatMessageList.size() > 1) {
                        rvChat.smoothScrollToPosition(orderDetailsChatAdapter.getItemCount());
                    }
                }
            }
            if(orderCallback != null) {
                // Becoming visible always reports the chat as seen, whatever the scroll position.
                orderCallback.setChatSeenNotification(true, itemUriOrder);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the Uri only when one is set, and does so before the superclass call.
        if(itemUriOrder != null) {
            outState.putParcelable("orderItemUri", itemUriOrder);
        }
        super.onSaveInstanceState(outState);
    }
}
