/*
 * Runs the orders module's screens under Robolectric at a phone size, as a user would:
 * OrderManagementActivity's three tabs, OrderDetailActivity, OrderProcessingActivity and
 * OrderNotifyActivity. backend places orders, sends guest chat, takes requests for cancellation
 * and records each status and message the app sends. orders() starts most tests and returns only
 * once both start syncs have written. Local rows are changed straight through the provider to
 * reach states the seed lacks, and read back with local, localStatus and localPrice. process
 * carries one status change from the typed message to the status stored on the backend and
 * locally.
 */
package uno.intersoft.maslinapartner.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The orders module's jobs, run as the user runs them against the stand-in's seed (baskets 101-106). */
@Config(qualifiers = "w360dp-h640dp") // a common phone; the details page has no room for its items at the default 470dp
public class OrdersTest extends AppTestBase {

    private static final Uri BASKETS = MyContentProvider.CONTENT_URI_LIST_BASKET;

    /** Logs in and waits for both syncs the orders screen sends as it starts (onCreate and onResume). */
    private OrderManagementActivity orders(String user, String password) {
        // isLaunch is static, so without this line a previous test's value would carry into the
        // next one.
        BaseActivity.isLaunch = true; // a fresh process each test, as on a device
        login(user, password);
        follow(BaseActivity.class);
        // Change notifications on the basket URI and its descendants are counted. At least two
        // writes plus two rows in the New list mark that both syncs have landed, so later checks
        // don't race a late sync.
        AtomicInteger writes = new AtomicInteger();
        app.getContentResolver().registerContentObserver(BASKETS, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                writes.incrementAndGet();
            }
        });
        // The observer is registered before the activity starts, so the start syncs' writes can't
        // be missed.
        OrderManagementActivity oma = follow(OrderManagementActivity.class);
        waitFor("both start syncs", () -> writes.get() >= 2 && count(oma, R.id.rvFragNewOrderListOrd) == 2);
        return oma;
    }

    /**
     * Writes one column of one basket through its item URI. The list URI is notified as
     * ProviderTest checks, so the lists reload as after a sync.
     */
    private void setLocal(String basketId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(Uri.parse(BASKETS + "/" + basketId), values, null, null);
    }

    private static int count(Activity a, int listId) {
        RecyclerView list = a.findViewById(listId);
        // -1 stands for a list not found or without an adapter yet, so it never matches an
        // expected count.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * After the page changes, the idle lets the fragment attach and bind before the next read.
     */
    private void tab(Activity a, int pagerId, int position) {
        ((ViewPager) a.findViewById(pagerId)).setCurrentItem(position);
        idle(300);
    }

    /** The user's pull on the list, delivered to the layout's refresh listener. */
    private void pull(Activity a, int layoutId) throws Exception {
        SwipeRefreshLayout layout = a.findViewById(layoutId);
        // The private mListener is read and onRefresh called directly, after setRefreshing(true)
        // shows the spinner as a real pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private View tabBadge(Activity a, int tabsId, int position) {
        // The tab's custom view is a ViewGroup whose second child is the badge; callers read its
        // text as the count or check its visibility.
        return ((ViewGroup) ((TabLayout) a.findViewById(tabsId)).getTabAt(position).getCustomView()).getChildAt(1);
    }

    private String localStatus(String basketId) {
        return local(basketId, "BasketStatus__id");
    }

    private String local(String basketId, String column) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(BASKETS + "/" + basketId),
                new String[]{column}, null, null, null)) {
            // Returns null when the basket row doesn't exist.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String localPrice(String orderId) {
        try (Cursor c = app.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_ORDERS,
                new String[]{"Price"}, "_id = ?", new String[]{orderId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The system recreates the top activity, as on a rotation, and returns the new one. */
    private Activity recreateTop() {
        // The last controller is the top activity; recreate replaces its instance, so the new one
        // is read back after the idle.
        ActivityController<? extends Activity> top = controllers.get(controllers.size() - 1);
        top.recreate();
        idle(100);
        return top.get();
    }

    /** Opens the details of Marta's active order (basket 102) from the Active tab. */
    private Activity martasActiveOrder(OrderManagementActivity oma) {
        tab(oma, R.id.vpMainAct, 1);
        // The Active tab is page 1, and the row text joins guest name and room.
        rowWith(oma.findViewById(R.id.rvFragOrderListOrd), "Marta Perić - Room 102").performClick();
        return details();
    }

    /** Follows OrderDetailActivity and waits for its reveal and its status. */
    private Activity details() {
        Activity details = follow(OrderDetailActivity.class);
        // Both conditions are needed: the pager shows only after the reveal, and an empty status
        // means the basket hasn't loaded.
        waitFor("details", () -> details.findViewById(R.id.vpOrderDetailsAct).getVisibility() == View.VISIBLE
                && ((TextView) details.findViewById(R.id.tvFragOrderDetailsStatus)).length() > 0);
        return details;
    }

    /** Waits for the processing screen's reveal, sends with the message and waits for the stand-in and the local row. */
    private void process(Activity processing, String basketId, String message, String expectedStatus) {
        waitFor("reveal", () -> processing.findViewById(R.id.relLayoutActOrderProcessButtons).getVisibility() == View.VISIBLE);
        type(processing, R.id.etActOrderProcessingOptionalMessage, message);
        // The first click sends the status with the typed message. The waits then need the message
        // on the backend, the status equal to expectedStatus, and the local row updated.
        click(processing, R.id.relLayoutActOrderProcessButtons);
        waitFor("status " + expectedStatus, () -> message.equals(backend.basketStatusMessage(basketId)));
        assertEquals(expectedStatus, backend.basketStatus(basketId));
        waitFor("local status", () -> expectedStatus.equals(localStatus(basketId)));
        // The tap's listener comes back with the result, which the screen posts to its UI thread.
        waitFor("the button's listener", processing.findViewById(R.id.relLayoutActOrderProcessButtons)::hasOnClickListeners);
        // The second click acts on the returned result; callers then expect back() to reach the
        // screen below.
        click(processing, R.id.relLayoutActOrderProcessButtons);
    }

    @Test
    public void listsShowEachTabAndRefreshAfterAFailedRequest() throws Exception {
        OrderManagementActivity oma = orders("ana", "ana123");
        // At start ana sees the seed's New 101 and 104 in the badge, Active 102 and Completed 103
        // and 105.
        assertEquals(1, count(oma, R.id.rvFragOrderListOrd));
        assertEquals("2", ((TextView) tabBadge(oma, R.id.tabsActMain, 0)).getText().toString());
        tab(oma, R.id.vpMainAct, 2);
        assertEquals(2, count(oma, R.id.rvFragCompletedOrder));

        // With the backend stopped the pull fails; the snackbar must show and the spinner must
        // stop.
        backend.stop();
        pull(oma, R.id.swipeRefreshLayoutFragCompletedOrder);
        waitFor("no-network snackbar", () -> findText(oma.getWindow().getDecorView(), oma.getString(R.string.msg_no_network_connection)) != null);
        assertFalse(((SwipeRefreshLayout) oma.findViewById(R.id.swipeRefreshLayoutFragCompletedOrder)).isRefreshing());
        // The backend restarts and order 201 is placed before Retry, so the retried sync must
        // bring the New list to 3.
        startBackend();
        backend.placeOrder("ana", "201", "Nora Lind", "Tea");
        findText(oma.getWindow().getDecorView(), oma.getString(R.string.retry)).performClick();
        waitFor("order after retry", () -> count(oma, R.id.rvFragNewOrderListOrd) == 3);

        // Each tab's pull syncs every order. One more order per pass raises the New badge to 4, 5
        // and 6 whichever tab is pulled, and each spinner must stop.
        int[] layouts = {R.id.swipeRefreshLayoutFragNewOrder, R.id.swipeRefreshLayoutFragActiveOrder, R.id.swipeRefreshLayoutFragCompletedOrder};
        for (int i = 0; i < layouts.length; i++) {
            int orders = 4 + i, layout = layouts[i];
            tab(oma, R.id.vpMainAct, i);
            backend.placeOrder("ana", "202", "Guest " + i, "Juice");
            pull(oma, layout);
            waitFor("pulled order " + i, () -> String.valueOf(orders).equals(((TextView) tabBadge(oma, R.id.tabsActMain, 0)).getText().toString())
                    && !((SwipeRefreshLayout) oma.findViewById(layout)).isRefreshing());
        }
    }

    @Test
    public void newOrderFromTheGuestArrivesThroughThePush() {
        OrderManagementActivity oma = orders("ana", "ana123");
        // The socket opens only after the start syncs, so order 203 can arrive only through the
        // push.
        withSocket();
        backend.placeOrder("ana", "203", "Nora Lind", "Tea");
        waitFor("pushed order", () -> count(oma, R.id.rvFragNewOrderListOrd) == 3);
        assertNotNull(rowWith(oma.findViewById(R.id.rvFragNewOrderListOrd), "Nora Lind"));
        NavigationView nav = oma.findViewById(R.id.nav_view);
        // A pushed new order must light both the drawer's orders badge and the toolbar
        // notification.
        assertEquals(View.VISIBLE, nav.getMenu().findItem(R.id.nav_management_order).getActionView().getVisibility());
        assertEquals(View.VISIBLE, oma.findViewById(R.id.toolbarNotification).getVisibility());
    }

    @Test
    public void acceptANewOrderAndDeclineACancellationRequest() {
        OrderManagementActivity oma = orders("ana", "ana123");
        // Accept on 101, at status 0, must send 1.
        rowWith(oma.findViewById(R.id.rvFragNewOrderListOrd), "John Smith").findViewById(R.id.btRowItemOrderAccept).performClick();
        process(follow(OrderProcessingActivity.class), "101", "On its way", "1");
        assertEquals(oma, back());
        // Decline on 104, at status 3, must also send 1, so both end in Active: 102, 101 and 104
        // there, none in New.
        rowWith(oma.findViewById(R.id.rvFragNewOrderListOrd), "Sara Rossi").findViewById(R.id.btRowItemOrderDecline).performClick();
        process(follow(OrderProcessingActivity.class), "104", "We keep your table", "1");
        back();
        waitFor("both active", () -> count(oma, R.id.rvFragOrderListOrd) == 3 && count(oma, R.id.rvFragNewOrderListOrd) == 0);
    }

    @Test
    public void completeAnActiveOrderFromItsDetails() {
        OrderManagementActivity oma = orders("ana", "ana123");
        Activity details = martasActiveOrder(oma);
        // The toolbar joins name and room number, while the location reads "Room 102".
        assertEquals("Marta Perić - 102", ((TextView) details.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Room 102", ((TextView) details.findViewById(R.id.tvFragOrderDetailsDeliveryLocation)).getText().toString());
        assertEquals(details.getString(R.string.order_status_confirmed), ((TextView) details.findViewById(R.id.tvFragOrderDetailsStatus)).getText().toString());
        assertNotNull(rowWith(details.findViewById(R.id.rvActOrderDetailItems), "Breakfast in the room"));
        details.findViewById(R.id.btFragOrderDetailsCompleteOrder).performClick();
        // Complete sends 2; back() then returns details and the list in turn, and Completed grows
        // from 2 to 3.
        process(follow(OrderProcessingActivity.class), "102", "Enjoy", "2");
        assertEquals(details, back());
        assertEquals(oma, back());
        tab(oma, R.id.vpMainAct, 2);
        waitFor("completed", () -> count(oma, R.id.rvFragCompletedOrder) == 3 && count(oma, R.id.rvFragOrderListOrd) == 0);
    }

    @Test
    public void orderChatLoadsSendsAndReceives() {
        OrderManagementActivity oma = orders("ana", "ana123");
        withSocket();
        Activity details = martasActiveOrder(oma);

        // The guest writes while the Details page is shown, so the badge on the Chat tab, position
        // 1, must light.
        String chatId = backend.guestChat("102", "Is it ready?");
        waitFor("chat tab badge", () -> tabBadge(details, R.id.tabsActOrderDetails, 1).getVisibility() == View.VISIBLE);

        tab(details, R.id.vpOrderDetailsAct, 1);
        RecyclerView chat = details.findViewById(R.id.rvActOrderDetailChat);
        // "Thank you!" is seeded history, so this wait marks the loaded history.
        waitFor("history", () -> rowWith(chat, "Thank you!") != null);
        assertNotNull(rowWith(chat, "Is it ready?"));
        waitFor("seen", () -> "1".equals(backend.chatSeen(chatId)));

        type(details, R.id.etActOrdDetailsInputChat, "Five minutes");
        click(details, R.id.btActOrdDetailsSend);
        waitFor("sent", () -> "Five minutes".equals(backend.lastChatText("102")));
        // The bubble shows at once; the stand-in's echo confirms it and gives it its time.
        waitFor("echo", () -> ((TextView) rowWith(chat, "Five minutes").findViewById(R.id.tvItemChatMessageTime)).length() > 0);

        // A second guest message after sending checks that receiving still works and is reported
        // seen.
        String guestId = backend.guestChat("102", "Great");
        waitFor("guest bubble", () -> rowWith(chat, "Great") != null);
        waitFor("seen", () -> "1".equals(backend.chatSeen(guestId)));
    }

    @Test
    public void unreadChatsFabOpensTheOrderChat() throws Exception {
        OrderManagementActivity oma = orders("ana", "ana123");
        withSocket();
        // The seed has one unread order chat, 102, so the fab shows with count 1.
        waitFor("fab", () -> oma.findViewById(R.id.fabActMainChat).getVisibility() == View.VISIBLE
                && "1".equals(((TextView) oma.findViewById(R.id.badgeShapetext)).getText().toString()));
        click(oma, R.id.fabActMainChat);
        Activity notify = follow(OrderNotifyActivity.class);
        waitFor("reveal", () -> notify.findViewById(R.id.layoutProba).getVisibility() == View.VISIBLE);
        View row = rowWith(notify.findViewById(R.id.rvActOrderNotify), "102 - Marta Perić");
        row.performClick();
        Activity details = details();
        // Opening from the notify list lands on the chat page, index 1, not the details page.
        assertEquals(1, ((ViewPager) details.findViewById(R.id.vpOrderDetailsAct)).getCurrentItem());
        waitFor("chat", () -> rowWith(details.findViewById(R.id.rvActOrderDetailChat), "Thank you!") != null);
        // Opening the chat must clear the local Notify and report the guest's seeded message 3 as
        // seen.
        waitFor("read", () -> "0".equals(local("102", "Notify")));
        waitFor("the guest's message reported seen", () -> "1".equals(backend.chatSeen("3")));
        details.onBackPressed();
        back();
        notify.onBackPressed();
        back();
        // The fab goes GONE, not INVISIBLE, once no order chat is unread.
        waitFor("no unread chats", () -> oma.findViewById(R.id.fabActMainChat).getVisibility() == View.GONE);
        // The next sync finds it read too.
        new AppSharedPreferences(app).setKeyOrderSyncDate("");
        // The empty sync date forces a full sync, and Notify set back to 1 locally checks that the
        // synced read state overwrites it.
        setLocal("102", "Notify", "1");
        pull(oma, R.id.swipeRefreshLayoutFragNewOrder);
        waitFor("read after the sync", () -> "0".equals(local("102", "Notify")));
    }

    /** The orders screen's sync and the push's sync store each service's own price. */
    @Test
    public void syncsStoreTheServicePrices() {
        OrderManagementActivity oma = orders("ana", "ana123");
        // Service 1001 comes from the start syncs and 1007 from the push's sync, so both sync
        // paths are checked.
        assertEquals("2.00", localPrice("1001"));
        withSocket();
        backend.placeOrder("ana", "203", "Nora Lind", "Tea");
        waitFor("pushed order", () -> count(oma, R.id.rvFragNewOrderListOrd) == 3);
        assertEquals("0.00", localPrice("1007"));
    }

    /** The screens keep their order when the system recreates them, and go on with the job. */
    @Test
    public void detailsAndProcessingSurviveRecreation() {
        OrderManagementActivity oma = orders("ana", "ana123");
        withSocket();
        martasActiveOrder(oma);
        // After recreation the details screen must keep its order and still receive pushed chat.
        Activity details = recreateTop();
        assertFalse(details.isFinishing());
        assertEquals("Marta Perić - 102", ((TextView) details.findViewById(R.id.toolbarTitle)).getText().toString());
        tab(details, R.id.vpOrderDetailsAct, 1);
        RecyclerView chat = details.findViewById(R.id.rvActOrderDetailChat);
        waitFor("history", () -> rowWith(chat, "Thank you!") != null);
        backend.guestChat("102", "Is it ready?");
        waitFor("guest bubble", () -> rowWith(chat, "Is it ready?") != null);

        tab(details, R.id.vpOrderDetailsAct, 0);
        details.findViewById(R.id.btFragOrderDetailsCompleteOrder).performClick();
        follow(OrderProcessingActivity.class);
        // The processing screen is recreated too, then must still send and return through the same
        // details and list instances.
        Activity processing = recreateTop();
        assertFalse(processing.isFinishing());
        process(processing, "102", "Enjoy", "2");
        assertEquals(details, back());
        assertEquals(oma, back());
    }

    /** The start helper opens the processing screen on the order; Done sends once, a tap meanwhile sends nothing. */
    @Test
    public void startHelperOpensProcessingAndDoneSendsOnce() {
        OrderManagementActivity oma = orders("ana", "ana123");
        // A hand-built Order for basket 101 at status 0, started through the static helper from a
        // reveal origin of {0, 0}.
        Order order = new Order("1", "101", "", "", "John Smith", "0", "", "101", "", null, "0", new ArrayList<>());
        OrderProcessingActivity.startOrderProcessingActivityFromLocation(new int[]{0, 0}, oma, order,
                OrderProcessingActivity.ARG_NEW_ORDER_PROCESS_TYPE_CONFIRMATION);
        Activity processing = follow(OrderProcessingActivity.class);
        waitFor("reveal", () -> processing.findViewById(R.id.relLayoutActOrderProcessButtons).getVisibility() == View.VISIBLE);
        type(processing, R.id.etActOrderProcessingOptionalMessage, "Coming up");
        ((EditText) processing.findViewById(R.id.etActOrderProcessingOptionalMessage)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done key sends; the click made meanwhile returns false, since no listener is set
        // while the request runs, so the status is sent once.
        assertFalse(processing.findViewById(R.id.relLayoutActOrderProcessButtons).performClick());
        waitFor("status", () -> "Coming up".equals(backend.basketStatusMessage("101")));
        assertEquals("1", backend.basketStatus("101"));
        waitFor("local status", () -> "1".equals(localStatus("101")));
    }

    /** Screens opened on no order, or on one no longer stored, close or stay empty instead of crashing. */
    @Test
    public void screensWithoutTheirOrderDoNotCrash() {
        // Created only: on a device a screen that finishes in onCreate goes no further, and the
        // details screen reads its basket in onCreate.
        Activity processing = Robolectric.buildActivity(OrderProcessingActivity.class, new Intent(app, OrderProcessingActivity.class)).create().get();
        // Started with no extras, the processing screen finishes during onCreate.
        assertTrue(processing.isFinishing());
        Activity details = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class)
                .putExtra("orderItemUri", Uri.parse(BASKETS + "/999"))).create().get();
        // Basket 999 is missing, so the details screen is created with an empty title.
        assertEquals("", ((TextView) details.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    // Baskets that lack a part: order lines not stored yet, no phone and no room.

    private void dropLocalLines(String basketId) {
        // Only the basket's order lines go, matched by Basket__id; the basket row stays.
        app.getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ORDERS, "Basket__id = ?", new String[]{basketId});
    }

    /** A new order's card, bound again once the basket has no lines, no phone and no room. */
    @Test
    public void newOrderCardOfABasketWithNoLinesPhoneOrRoom() {
        OrderManagementActivity oma = orders("ana", "ana123");
        RecyclerView list = oma.findViewById(R.id.rvFragNewOrderListOrd);
        dropLocalLines("101");
        // Phone and room are blanked, and the name change marks when the rebinding has reached the
        // card.
        setLocal("101", "Phone", "");
        setLocal("101", "Room", "");
        setLocal("101", "Name", "John Smith Jr");
        waitFor("the card bound again", () -> rowWith(list, "John Smith Jr") != null);
        View card = rowWith(list, "John Smith Jr");
        assertEquals("", ((TextView) card.findViewById(R.id.tvItemOrderDeliveryUserPhoneRoom)).getText().toString());
        // With no lines stored, the delivery date text is empty too.
        assertEquals("", ((TextView) card.findViewById(R.id.tvItemOrderDeliveryDate)).getText().toString());
    }

    /** The details of an order whose lines are not stored yet show its status and no items. */
    @Test
    public void detailsOfAnOrderWithNoLines() {
        OrderManagementActivity oma = orders("ana", "ana123");
        tab(oma, R.id.vpMainAct, 1);
        dropLocalLines("102");
        // This write is one more change on 102, after which the wait finds the row rebound.
        setLocal("102", "Notify", "0");
        waitFor("the row bound again", () -> rowWith(oma.findViewById(R.id.rvFragOrderListOrd), "Marta Perić") != null);
        rowWith(oma.findViewById(R.id.rvFragOrderListOrd), "Marta Perić").performClick();
        Activity details = details();
        assertEquals(details.getString(R.string.order_status_confirmed), ((TextView) details.findViewById(R.id.tvFragOrderDetailsStatus)).getText().toString());
        assertEquals("", ((TextView) details.findViewById(R.id.tvFragOrderDetailsDeliveryLocation)).getText().toString());
        // The items list binds with zero items rather than failing.
        assertEquals(0, count(details, R.id.rvActOrderDetailItems));
    }

    // The rules the jobs rest on.

    /** Each local status and Notify flag, alone beside the seed, and what every list and badge makes of it. */
    @Test
    public void eachTabAndBadgeCountsItsStatuses() {
        OrderManagementActivity oma = orders("ana", "ana123");
        tab(oma, R.id.vpMainAct, 2);
        // Basket 900 starts at status 5, which shows in no tab, with one service line, 9000.
        ContentValues basket = new ContentValues();
        for (String[] kv : new String[][]{{"_id", "900"}, {"Num", "9"}, {"Note", ""}, {"Phone", ""}, {"Name", "Test Guest"},
                {"BasketStatus__id", "5"}, {"Code", "0"}, {"Room", "9"}, {"CompanyName", ""}, {"Date", "2024-06-02 10:00:00"}, {"Notify", "0"}})
            basket.put(kv[0], kv[1]);
        app.getContentResolver().bulkInsert(BASKETS, new ContentValues[]{basket});
        ContentValues service = new ContentValues();
        for (String[] kv : new String[][]{{"_id", "9000"}, {"Name", "Tea"}, {"Price", "1"}, {"DeliveryPlace", "Bar"},
                {"DeliveryTime", ""}, {"Quantity", "1"}, {"Basket__id", "900"}})
            service.put(kv[0], kv[1]);
        app.getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_LIST_ORDERS, new ContentValues[]{service});
        NavigationView nav = oma.findViewById(R.id.nav_view);
        View chatFab = oma.findViewById(R.id.fabActMainChat);
        TextView chatCount = oma.findViewById(R.id.badgeShapetext);
        // The seed alone: New 101 (0), 104 (3); Active 102 (1, unread); Completed 103 (2), 105 (4); 106 is a direct chat.
        String[][] cases = {
                // status, Notify -> New, Active, Completed, New-tab counter, chat fab count
                {"5", "1", "2", "1", "2", "2", "1"},
                {"-1", "1", "3", "1", "2", "3", "1"},
                {"0", "0", "3", "1", "2", "3", "1"},
                {"3", "1", "3", "1", "2", "3", "1"},
                {"1", "0", "2", "2", "2", "2", "1"},
                {"1", "1", "2", "2", "2", "2", "2"},
                {"2", "1", "2", "1", "3", "2", "2"},
                {"4", "1", "2", "1", "3", "2", "2"},
                {"4", "0", "2", "1", "3", "2", "1"},
        };
        // Read the table row by row. Status 5 leaves the seed's counts 2, 1, 2 unchanged; -1, 0
        // and 3 add to New and its counter; 1 adds to Active; 2 and 4 add to Completed. Notify 1
        // raises the chat fab from 1 to 2 only with statuses 1, 2 and 4.
        for (String[] c : cases) {
            setLocal("900", "BasketStatus__id", c[0]);
            setLocal("900", "Notify", c[1]);
            // All five values are checked in one wait, so a case passes only once every list has
            // reloaded after both writes.
            waitFor("status " + c[0] + " notify " + c[1], () ->
                    count(oma, R.id.rvFragNewOrderListOrd) == Integer.parseInt(c[2])
                    && count(oma, R.id.rvFragOrderListOrd) == Integer.parseInt(c[3])
                    && count(oma, R.id.rvFragCompletedOrder) == Integer.parseInt(c[4])
                    && c[5].equals(((TextView) tabBadge(oma, R.id.tabsActMain, 0)).getText().toString())
                    && chatFab.getVisibility() == View.VISIBLE && c[6].equals(chatCount.getText().toString()));
        }
        // The module badges: orders for any new order or any unread order chat, chat for an unread direct chat.
        View ordersBadge = nav.getMenu().findItem(R.id.nav_management_order).getActionView();
        View chatBadge = nav.getMenu().findItem(R.id.nav_management_chat).getActionView();
        assertEquals(View.VISIBLE, ordersBadge.getVisibility());
        // With 101 moved to 1 and these Notify flags cleared, all three indicators must hide, even
        // though 104 is still at status 3.
        for (String id : new String[]{"101", "102", "104", "900"})
            setLocal(id, "Notify", "0");
        setLocal("101", "BasketStatus__id", "1");
        setLocal("106", "Notify", "0");
        waitFor("no module badges", () -> ordersBadge.getVisibility() == View.INVISIBLE && chatBadge.getVisibility() == View.INVISIBLE
                && oma.findViewById(R.id.toolbarNotification).getVisibility() == View.GONE);
        // Notify on completed 103 alone relights the orders badge, so an unread order chat counts
        // whatever its tab.
        setLocal("103", "Notify", "1");
        waitFor("unread completed order", () -> ordersBadge.getVisibility() == View.VISIBLE);
        setLocal("103", "Notify", "0");
        setLocal("101", "BasketStatus__id", "0");
        waitFor("new order", () -> ordersBadge.getVisibility() == View.VISIBLE);
        setLocal("101", "BasketStatus__id", "1");
        // Unread direct chat 106 lights only the chat badge, not the orders badge.
        setLocal("106", "Notify", "1");
        waitFor("unread direct chat", () -> chatBadge.getVisibility() == View.VISIBLE && ordersBadge.getVisibility() == View.INVISIBLE);
    }

    /** The status each action sends from each status it is offered in. */
    @Test
    public void acceptDeclineCompleteAndCancelSendTheirStatus() {
        orders("ana", "ana123");
        // Each row gives the argOrderProcessType, the local status set beforehand, and the status
        // that must be sent.
        Object[][] cases = {
                // action (argOrderProcessType), local status -> status sent
                {1, "3", "4"}, // accept the guest's cancellation
                {2, "0", "4"}, // decline a new order
                {4, "1", "4"}, // cancel an active order
        };
        for (Object[] c : cases) {
            setLocal("101", "BasketStatus__id", (String) c[1]);
            // The screen is started by intent rather than a button. The message names the action
            // and status, so each case waits for its own send, not the previous one.
            process(start(new Intent(app, OrderProcessingActivity.class)
                    .putExtra("argOrderProcessRevealStartLocation", new int[]{0, 0})
                    .putExtra("argOrderProcessType", (int) c[0])
                    .putExtra("orderItemUri", Uri.parse(BASKETS + "/101"))), "101", "action " + c[0] + " from " + c[1], (String) c[2]);
        }
    }

    /** A guest's cancellation of an order still new becomes -1 for the primary account, which dismisses it locally. */
    @Test
    public void guestCancellationOfANewOrderIsDismissedLocally() {
        OrderManagementActivity oma = orders("ana", "ana123");
        withSocket();
        // The backend answers the cancellation with 4, yet the primary account stores -1 locally.
        assertEquals("4", backend.requestCancel("101"));
        waitFor("-1 card", () -> "-1".equals(localStatus("101")));
        // The list shows the row once its loader has reloaded.
        waitFor("the card's Dismiss", () -> findText(rowWith(oma.findViewById(R.id.rvFragNewOrderListOrd), "John Smith"), oma.getString(R.string.dismiss)) != null);
        // On a -1 card the Accept button is relabeled Dismiss.
        TextView dismiss = rowWith(oma.findViewById(R.id.rvFragNewOrderListOrd), "John Smith").findViewById(R.id.btRowItemOrderAccept);
        assertEquals(oma.getString(R.string.dismiss), dismiss.getText().toString());
        dismiss.performClick();
        // Dismiss writes 4 locally and drops the card from New without sending a status, so no
        // message reaches the backend.
        waitFor("dismissed", () -> "4".equals(localStatus("101")) && count(oma, R.id.rvFragNewOrderListOrd) == 1);
        assertNull(backend.basketStatusMessage("101"));
    }

    /** A non-primary account reads orders and chat but can't act on them, and keeps a cancellation as 4. */
    @Test
    public void nonPrimaryAccountOnlyReads() throws Exception {
        OrderManagementActivity oma = orders("ivan", "ivan123");
        View card = rowWith(oma.findViewById(R.id.rvFragNewOrderListOrd), "John Smith");
        // For a non-primary account both card buttons are disabled.
        assertFalse(card.findViewById(R.id.btRowItemOrderAccept).isEnabled());
        assertFalse(card.findViewById(R.id.btRowItemOrderDecline).isEnabled());

        // Seeded 105 is canceled; a local 0 and an empty sync date force a full sync, which must
        // write 4 back.
        setLocal("105", "BasketStatus__id", "0");
        new AppSharedPreferences(app).setKeyOrderSyncDate("");
        pull(oma, R.id.swipeRefreshLayoutFragNewOrder);
        waitFor("kept canceled", () -> "4".equals(localStatus("105")));

        Activity details = martasActiveOrder(oma);
        // performClick returning false means no click listener is set, so none of these actions
        // can send.
        assertFalse(details.findViewById(R.id.btFragOrderDetailsCompleteOrder).performClick());
        assertFalse(details.findViewById(R.id.btFragOrderDetailsCancelOrder).performClick());
        tab(details, R.id.vpOrderDetailsAct, 1);
        assertFalse(details.findViewById(R.id.etActOrdDetailsInputChat).isEnabled());
        assertFalse(details.findViewById(R.id.btActOrdDetailsSend).performClick());
    }
}
