/*
 * Drives the direct chat screens through the AppTestBase helpers as lucija, against the seed
 * described in the class comment. openChatList logs in, follows into ChatManagementActivity and
 * waits for both conversations, optionally opening the socket afterwards. names, row, unread and
 * drawerBadge read the list; ChatOrderDetailsActivity is then opened and its messages are found
 * with bubble. backend pushes guest messages, takes HTTP down and reports what the app sent and
 * marked seen.
 */
package uno.intersoft.maslinapartner.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.OrderDetailsChatFragment;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The direct chat module as lucija (chat module only, primary account) runs it. Seeded baskets:
 * 101-105 are orders (status 0-4), 106 Emma Brown (direct chat, unread, with the guest's question)
 * and 107 Ivo Knežević (direct chat, read).
 */
public class DirectChatTest extends AppTestBase {

    private ChatManagementActivity openChatList(boolean withSocket) {
        login("lucija", "lucija123");
        follow(BaseActivity.class);
        ChatManagementActivity chat = follow(ChatManagementActivity.class);
        // The screen's first sync is stored, with its SyncDate, before the socket opens: the
        // socket's sync then asks only for changes and can't write an older list over a push.
        waitFor("the conversations", () -> names(chat).size() == 2);
        // Tests that pull to refresh pass false, so only their own pull and retry sync the list.
        if (withSocket)
            withSocket();
        return chat;
    }

    /** Guest names of the list rows, top to bottom. */
    private static List<String> names(Activity chat) {
        // Only the RecyclerView's attached child views are read, so the names are the rows laid
        // out on screen, in display order, not the adapter's whole data set.
        RecyclerView list = chat.findViewById(R.id.rvFragDirectChat);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.tvRowItemChatOrderName));
        return names;
    }

    private static View row(Activity chat, String name) {
        RecyclerView list = chat.findViewById(R.id.rvFragDirectChat);
        // For a name not on screen indexOf gives -1 and getChildAt returns null, so a caller
        // reading that row throws NullPointerException.
        return list.getChildAt(names(chat).indexOf(name));
    }

    private static boolean unread(Activity chat, String name) {
        // A row counts as unread only when its mark view is VISIBLE; INVISIBLE or GONE both read
        // as read.
        return row(chat, name).findViewById(R.id.vRowItemChatOrderUnread).getVisibility() == View.VISIBLE;
    }

    private static boolean drawerBadge(Activity chat) {
        NavigationView nav = chat.findViewById(R.id.nav_view);
        // The chat module's badge is the action view of its drawer menu item.
        return nav.getMenu().findItem(R.id.nav_management_chat).getActionView().getVisibility() == View.VISIBLE;
    }

    /** The chat bubble with this text, null if not shown. */
    private static View bubble(Activity details, String message) {
        RecyclerView list = details.findViewById(R.id.rvActOrderDetailChat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a tvItemChatMessage view are skipped, so only message rows are compared
            // by text.
            if (row.findViewById(R.id.tvItemChatMessage) != null && message.equals(text(row, R.id.tvItemChatMessage)))
                return row;
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsListGuestsWithLastMessageAndUnreadMarkAndRefreshRetriesAfterFailure() {
        ChatManagementActivity chat = openChatList(false);
        // The seeded unread conversation 106 shows the guest's last question as its note and
        // lights both its row mark and the drawer badge.
        assertEquals("Is the pool open today?", text(row(chat, "Emma Brown"), R.id.tvRowItemChatOrderNote));
        assertTrue(unread(chat, "Emma Brown"));
        assertTrue(drawerBadge(chat));

        // With HTTP down the pull's sync fails, and the screen answers with the no-network
        // snackbar and its action.
        backend.setHttpDown(true);
        pullToRefresh(chat);
        waitFor("the no-network snackbar", () -> chat.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        assertEquals(chat.getString(R.string.msg_no_network_connection),
                text(chat.findViewById(R.id.layoutMain), com.google.android.material.R.id.snackbar_text));

        backend.setHttpDown(false);
        // The message for 107 is created only after HTTP is back and before the retry, so seeing
        // it unread proves that the retry ran a new sync.
        backend.guestChat("107", "Can I check out at noon?");
        TextView retry = chat.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(chat.getString(R.string.retry), retry.getText().toString());
        // performClick returns true only when a click listener ran, so this also asserts that
        // Retry has one.
        assertTrue(retry.performClick());
        waitFor("107 unread after the retried sync", () -> unread(chat, "Ivo Knežević"));
        assertEquals("Can I check out at noon?", text(row(chat, "Ivo Knežević"), R.id.tvRowItemChatOrderNote));
    }

    @Test
    public void conversationShowsHistorySendsReceivesAndIsMarkedRead() throws Exception {
        ChatManagementActivity chat = openChatList(true);
        assertTrue(row(chat, "Emma Brown").performClick());
        ChatOrderDetailsActivity details = follow(ChatOrderDetailsActivity.class);
        waitFor("the reveal", () -> details.findViewById(R.id.containerMain).getVisibility() == View.VISIBLE);
        assertEquals("Emma Brown", ((TextView) details.findViewById(R.id.toolbarTitle)).getText().toString());
        waitFor("the history", () -> bubble(details, "Is the pool open today?") != null);
        // The guest's seeded question, chat id 4, must be reported seen as soon as the
        // conversation shows.
        waitFor("the guest's question reported seen", () -> "1".equals(backend.chatSeen("4")));

        int[] sentSounds = {0};
        // Through reflection, the fragment's outgoing-sound MediaPlayer is swapped for one whose
        // start only counts calls, so the sent sound is counted without audio. The fragment is
        // taken as the first one in the activity's fragment manager.
        Field out = OrderDetailsChatFragment.class.getDeclaredField("mpChatMessageOut");
        out.setAccessible(true);
        out.set(details.getSupportFragmentManager().getFragments().get(0), new MediaPlayer() {
            @Override
            public void start() {
                sentSounds[0]++;
            }
        });
        // The echo's time may fall in the minute of sending or in the next one if the clock turns
        // over, as for a message sent at 12:59:59 and echoed at 13:00:00, so both readings are
        // accepted.
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        String sentAt = LocalTime.now().format(hhmm);
        type(details, R.id.etActOrdDetailsInputChat, "Yes, until 8 pm.");
        click(details, R.id.btActOrdDetailsSend);
        waitFor("sent", () -> "Yes, until 8 pm.".equals(backend.lastChatText("106")));
        // The echo confirms the bubble, which then shows the time the server gave it, and plays
        // the sent sound once.
        waitFor("the echo", () -> Arrays.asList(sentAt, LocalTime.now().format(hhmm))
                .contains(text(bubble(details, "Yes, until 8 pm."), R.id.tvItemChatMessageTime)));
        // The extra idle leaves room for a second start call before the count of exactly 1 is
        // checked.
        idle(200);
        assertEquals(1, sentSounds[0]);

        // guestChat returns the new message's id, which is then checked as reported seen.
        String chatId = backend.guestChat("106", "Great, thanks!");
        waitFor("the guest's message", () -> bubble(details, "Great, thanks!") != null);
        waitFor("the message reported seen", () -> "1".equals(backend.chatSeen(chatId)));

        click(details, R.id.toolbarLayoutActionMainIcon);
        // back() must land on the same list instance, not a new one.
        assertTrue(back() == chat);
        waitFor("the conversation marked read", () -> !unread(chat, "Emma Brown") && !drawerBadge(chat));
    }

    @Test
    public void listHoldsOnlyDirectChatsNewestFirstAndTheUnreadMarkFollowsNotify() {
        ChatManagementActivity chat = openChatList(true);
        // Only the two direct chats appear, none of orders 101-105, with the unread 106 first.
        assertEquals(Arrays.asList("Emma Brown", "Ivo Knežević"), names(chat));
        assertTrue(unread(chat, "Emma Brown"));
        assertFalse(unread(chat, "Ivo Knežević"));

        // Guests write in an order's chat (basket 102, status 1), then in the read conversation.
        backend.guestChat("102", "And a coffee, please.");
        // The message on order 102 must leave this list alone; the later one on 107 must move it
        // to the top and mark it unread.
        backend.guestChat("107", "Is there parking?");
        waitFor("107 unread and newest", () -> names(chat).equals(Arrays.asList("Ivo Knežević", "Emma Brown"))
                && unread(chat, "Ivo Knežević"));
        // endsWith lets the note carry text before the message itself.
        assertTrue(text(row(chat, "Ivo Knežević"), R.id.tvRowItemChatOrderNote).endsWith("Is there parking?"));
    }

    /** The conversation list's sync stores each service's own price. */
    @Test
    public void syncStoresTheServicePrices() {
        openChatList(false);
        try (Cursor c = app.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_ORDERS,
                new String[]{"Price"}, "_id = ?", new String[]{"1001"}, null)) {
            // Reads order row 1001 straight from the provider after the list's first sync, with no
            // socket open.
            assertTrue(c.moveToFirst());
            assertEquals("2.00", c.getString(0));
        }
    }

    /** The conversation keeps its guest when the system recreates it, as on a rotation, and still receives. */
    @Test
    public void conversationSurvivesRecreation() {
        ChatManagementActivity chat = openChatList(true);
        assertTrue(row(chat, "Emma Brown").performClick());
        follow(ChatOrderDetailsActivity.class);
        // recreate rebuilds the top details activity as a configuration change would, and get
        // returns the new instance.
        controllers.get(controllers.size() - 1).recreate();
        idle(100);
        Activity details = controllers.get(controllers.size() - 1).get();
        assertFalse(details.isFinishing());
        assertEquals("Emma Brown", ((TextView) details.findViewById(R.id.toolbarTitle)).getText().toString());
        waitFor("the history", () -> bubble(details, "Is the pool open today?") != null);
        // A push after recreation must reach the rebuilt screen, not the destroyed one.
        backend.guestChat("106", "Great, thanks!");
        waitFor("the guest's message", () -> bubble(details, "Great, thanks!") != null);
    }

    /** A conversation opened on a basket no longer stored opens without a title instead of crashing. */
    @Test
    public void conversationOfABasketNoLongerStoredOpensUntitled() {
        // Built directly and only created, not followed from the list; basket 999 is not in the
        // seed.
        Activity details = Robolectric.buildActivity(ChatOrderDetailsActivity.class, new Intent(app, ChatOrderDetailsActivity.class)
                .putExtra("orderItemUri", Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/999"))).create().get();
        // The title is read through the decor view.
        assertEquals("", text(details.getWindow().getDecorView(), R.id.toolbarTitle));
    }

    /** A downward drag on the list, as a user pulls to refresh. */
    private void pullToRefresh(Activity chat) {
        ViewGroup swipe = chat.findViewById(R.id.swipeRefreshLayoutFragActiveOrder);
        // Every event shares one timestamp. The moves step 40 px from y 10 down to 1000, a drag
        // long enough to count as a pull.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        // Robolectric runs the spinner's view animation but, drawing nothing, never calls the
        // spinner view's onAnimationEnd, from which SwipeRefreshLayout calls its listener.
        idle(1000);
        try {
            // View.onAnimationEnd is called on the layout's child at index 1, taken as the spinner
            // view, so the refresh listener runs. Any reflection failure becomes an AssertionError
            // so the test fails.
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(swipe.getChildAt(1));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(100);
    }
}
