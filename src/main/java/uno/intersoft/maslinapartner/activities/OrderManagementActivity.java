/*
 * Shows a partner's orders in three swipeable tabs (new, active, completed) and keeps a local
 * content provider in step with a web service. onCreate and onResume send a basket request
 * carrying the last stored sync date. A successful response goes to AsyncInsertData, which
 * bulk-inserts basket rows and then their service rows, and then saves the response's sync date.
 * Cursor loaders on the basket table feed the first tab's badge and the floating chat button's
 * counter. Fragments call back through OrderManagementCallback to refresh, change an order's
 * status or open details, and each opening starts another screen with a reveal origin at the
 * tapped view. The application controller holds a reference to this activity only between onResume
 * and onPause.
 */
package uno.intersoft.maslinapartner.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.ActiveOrdersFragment;
import uno.intersoft.maslinapartner.fragments.CompletedOrdersFragment;
import uno.intersoft.maslinapartner.fragments.NewOrdersFragment;
import uno.intersoft.maslinapartner.interfaces.OrderManagementCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.BasketOrder;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.MDateTime;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.ViewPagerAdapter;
import uno.intersoft.maslinapartner.views.ui_widgets.BadgeTabIconWithNotificationCounter;
import uno.intersoft.maslinapartner.views.ui_widgets.CircularTextView;
import uno.intersoft.maslinapartner.views.ui_widgets.LvCircleDark;

/**
 * Klasa je zadužena za prikaz svih porudžbina
 * <p/>
 * Implementacije:
 * ViewPager.OnPageChangeListener -> koristi se za promenu kartice ekrana
 * View.OnClickListener -> koristi se za prikaz i obradu klika na odredjene UI elemente
 * OrderManagementCallback -> komunikacija sa fragmentima
 */
public class OrderManagementActivity extends BaseActivity implements OrderManagementCallback,
        ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final String TAG = "OrderManagementActivity";

    // Static strings
    public static final String NOTIFY_FALSE = "0";
    /**
     * Notify column values as stored strings. NOTIFY_FALSE ("0") is also passed as a basket status
     * value in loaders 4 and 5, and NOTIFY_TRUE ("1") as a status value in loaders 4 and 20.
     */
    public static final String NOTIFY_TRUE  = "1";

    // View pager elements
    public final static int TAG_NEW_ORDER_FRAGMENT = 1;
    /**
     * Fragment IDs 1 to 3 are used only in refresh callbacks, and they differ from pager positions
     * 0 to 2. An ID of 0, as sent from onCreate, onResume and refreshOnNewOrder, matches no case,
     * so no refresh layout is dismissed.
     */
    public final static int TAG_ACTIVE_ORDER_FRAGMENT = 2;
    public final static int TAG_COMPLETED_ORDER_FRAGMENT = 3;
    private ViewPager mViewPager;
    private BadgeTabIconWithNotificationCounter tabLayout;
    /**
     * The fragment references are kept so that a request's response can call dismissRefreshLayout
     * on the fragment that started the refresh.
     */
    private NewOrdersFragment fragmentOrderNew;
    private ActiveOrdersFragment fragmentOrderActive;
    private CompletedOrdersFragment fragmentOrderCompleted;

    // App bar
    private AppBarLayout mAppBarLayout;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView toolbarNotification;
    /**
     * This button is shrunk to scale 0 before another screen is launched, and onResume grows it
     * back to 1.
     */
    private ImageView toolbarMainActionButton;
    private RelativeLayout toolbarLayoutActionMainIcon;

    // UI elements
    private CircularTextView    badgeText;
    private RelativeLayout      fabChat;
    private CoordinatorLayout   mainLayout;
    private LvCircleDark lvCircle;

    // OTHER
    MediaPlayer BELL=null;
    /**
     * Both players are created in onCreate and released in onDestroy. MediaPlayer.create returns
     * null when creation fails, which is why onDestroy checks for null.
     */
    MediaPlayer JINGLE=null;

    /**
     * Set to true by refreshOnNewOrder and cleared by the next successful orders response.
     */
    boolean isNewOrderReceived = false;
    /**
     * True from onResume until onPause, matching the time the controller holds this activity.
     */
    boolean isOrderManagementActivityActive = true;
    boolean isSnackbarNoNetworkShown = false;
    boolean isSnackbarNoNetworkOpening = false;
    /**
     * Read by the end callback of the hide animation. It tells that callback whether a show was
     * requested after the hide began, so the callback does not set the button to GONE in that
     * case.
     */
    boolean showFabNotify = false;

    private Snackbar snackbarNoNetworkConnection;

    private AppController appController;
    private AppSharedPreferences sharedPreferences;

    @Override
    public void showToolbar() {
        // Expands the app bar with animation, so fragments can bring back a toolbar that was
        // scrolled away.
        this.mAppBarLayout.setExpanded(true, true);
    }

    @Override
    public void refreshOrdersData(boolean isRefreshStarted, int fragmentID) { webRequestGetOrdersData(isRefreshStarted, fragmentID);  }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageSelected(int position) {
        // Colours the selected tab's icon with the accent colour and the other two with the
        // disabled colour. Positions 0 to 2 follow the order in which setupViewPager added the
        // new, active and completed fragments.
        switch (position) {
            case 0:
                tabLayout.with(0).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)).build();
                tabLayout.with(1).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled)).build();
                tabLayout.with(2).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled)).build();
                break;
            case 1:
                tabLayout.with(0).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled)).build();
                tabLayout.with(1).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)).build();
                tabLayout.with(2).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled)).build();
                break;
            case 2:
                tabLayout.with(0).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled)).build();
                tabLayout.with(1).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled)).build();
                tabLayout.with(2).iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)).build();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates this screen into the frameLayout inherited from BaseActivity, so the shared
        // navigation shell wraps it.
        getLayoutInflater().inflate(R.layout.activity_order_management, frameLayout);

        // Preferences and the controller must exist before webRequestGetOrdersData, which reads
        // the user IDs and sync date from them and sends the request through the controller.
        sharedPreferences = new AppSharedPreferences(getApplicationContext());
        appController = ((AppController) getApplicationContext());
        webRequestGetOrdersData(false, 0);

        // Marks this screen in the inherited navigation drawer.
        navigationView.setCheckedItem(R.id.nav_management_order);

        this.badgeText = findViewById(R.id.badgeShapetext);
        this.fabChat = findViewById(R.id.fabActMainChat);
        this.mainLayout = findViewById(R.id.mainLayActMain);
        this.lvCircle = findViewById(R.id.lvCircleActOrderManagement);
        this.mViewPager = findViewById(R.id.vpMainAct);
        this.tabLayout = findViewById(R.id.tabsActMain);
        this.mAppBarLayout = findViewById(R.id.appBarActOrderManagement);
        this.toolbar = findViewById(R.id.mToolbar);
        this.toolbarTitle = findViewById(R.id.toolbarTitle);
        this.toolbarMainActionButton = findViewById(R.id.toolbarActionMainIcon);
        this.toolbarNotification = findViewById(R.id.toolbarNotification);
        this.toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);

        // The custom toolbar becomes the action bar, so onCreateOptionsMenu inflates its menu into
        // it.
        setSupportActionBar(toolbar);
        toolbarTitle.setText(getString(R.string.activity_order_management));

        // Must run after mViewPager and tabLayout are found above, because it binds the tabs to
        // the pager.
        setupViewPager(mViewPager);

        // Badge
        this.badgeText.setStrokeWidth(1);
        // Gives the chat badge a one-pixel outline and a fill colour. Its text is later set by
        // showFabChatNotify and hideFabChatNotify.
        this.badgeText.setStrokeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBadgeOutline));
        this.badgeText.setSolidColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBadgeFill));

        // Setting click listeners
        this.toolbarLayoutActionMainIcon.setOnClickListener(this);
        // Both clicks are routed to onClick, which switches on the view ID.
        this.fabChat.setOnClickListener(this);

        // Notification sounds
        BELL = null;
        // Each player is created once per activity instance and belongs to it until onDestroy.
        BELL = MediaPlayer.create(this, R.raw.bell);
        JINGLE = null;
        JINGLE = MediaPlayer.create(this, R.raw.jingle);

        // Starts loader 20 (count for the chat button) and loader 5 (count for the new-order tab
        // badge). Their cursors arrive in onLoadFinished under the same IDs, and the queries are
        // built in onCreateLoader.
        getSupportLoaderManager().initLoader(20, null, OrderManagementActivity.this);
        getSupportLoaderManager().initLoader(5, null, OrderManagementActivity.this);
    }

    /** Pozadinski AsyncTask koji paralelno izvršava dodavanje novo dobijenih podataka u bazu */
    class AsyncInsertData extends AsyncTask<String, String, String>
    {
        /**
         * Raw JSON body of a successful orders response. It is parsed only inside doInBackground,
         * off the UI thread.
         */
        String Response;
        /**
         * Nanoseconds spent in doInBackground, measured from its start to just before it returns.
         */
        long timeElapsed;

        AsyncInsertData(String response) { this.Response = response; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            long start = System.nanoTime();
            Map<String, Object> resultMap;
            try
            {
                // A missing ResponseCode or SyncDate key makes toString throw, and the outer catch
                // then skips every write, so the stored sync date stays as it was.
                resultMap = m1Utils.JSONtoMAP(Response);
                String ResponseCode = resultMap.get("ResponseCode").toString();
                String SyncDate = resultMap.get("SyncDate").toString();

                // Only response code "0" is processed. For any other code nothing is written and
                // the old sync date is sent again on the next request.
                if (ResponseCode.equals("0"))
                {
                    try
                    {
                        @SuppressWarnings("unchecked")
                        ArrayList<Map<String, Object>> ordersMapList = (ArrayList<Map<String, Object>>) resultMap.get("Baskets");
                        // An empty Baskets list writes nothing and does not move the sync date
                        // forward.
                        if (ordersMapList.size() > 0)
                        {
                            // The basket rows are collected here. Slot i holds basket i, and all
                            // rows go to the provider in one bulkInsert after the loop.
                            ContentValues[] insertValues = new ContentValues[ordersMapList.size()];
                            ArrayList<BasketOrder> basesOrderAllList = new ArrayList<>();
                            for(int i=0; i<ordersMapList.size(); i++)
                            {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> basketOrderMap = ordersMapList.get(i);

                                ContentValues basketValues = new ContentValues();
                                // Every field is read with toString, so one basket missing a key
                                // throws before any insert. The whole batch is then dropped by the
                                // inner catch.
                                basketValues.put("_id", basketOrderMap.get("ID").toString());
                                basketValues.put("Num", basketOrderMap.get("Num").toString());
                                basketValues.put("Note", basketOrderMap.get("Note").toString());
                                basketValues.put("Phone", basketOrderMap.get("Phone").toString());
                                basketValues.put("Name", basketOrderMap.get("Name").toString());

                                // ZA PRIMARNOG KORISNIKA
                                // Ako je stigao status 4, a prethodno sačuvani status porudžbine je 0,
                                // upisuje se status -1; u svim ostalim slučajevima upisuje se dobijeni status
                                if(appSharedPreferences.getKeyIsPrimaryAccount() && basketOrderMap.get("Status").toString().equals("4")) {
                                    // Example for a primary account: the server sends status 4 and
                                    // the stored status is "0", so "-1" is written. If the stored
                                    // status is "3", the server's "4" is written. If no row exists
                                    // yet, null is returned and "4" is written. The lookup queries
                                    // the provider once for each such basket on this background
                                    // thread.
                                    String statusAssistant = getPreviousStatusForBasket(basketOrderMap.get("ID").toString());
                                    if(statusAssistant != null && !statusAssistant.isEmpty()) {
                                        if (statusAssistant.equals("0")) {
                                            // Status -1 is one of the three statuses that loader 5
                                            // counts for the new-order tab badge, so the basket
                                            // keeps that badge count.
                                            basketValues.put("BasketStatus__id", "-1");
                                        } else {
                                            basketValues.put("BasketStatus__id", basketOrderMap.get("Status").toString());
                                        }
                                    } else {
                                        basketValues.put("BasketStatus__id", basketOrderMap.get("Status").toString());
                                    }
                                } else {
                                    // Every non-primary account, and every status other than 4,
                                    // stores the server status unchanged.
                                    basketValues.put("BasketStatus__id", basketOrderMap.get("Status").toString());
                                }

                                basketValues.put("Code", basketOrderMap.get("Code").toString());
                                basketValues.put("Room", basketOrderMap.get("Room").toString());
                                basketValues.put("CompanyName", basketOrderMap.get("CompanyName").toString());

                                // The basket's Date column is filled from the server's
                                // LastChatDate field.
                                basketValues.put("Date", basketOrderMap.get("LastChatDate").toString());
                                basketValues.put("Notify", basketOrderMap.get("Notify").toString());

                                insertValues[i] = basketValues;

                                @SuppressWarnings("unchecked")
                                ArrayList<Map<String, Object>> basketServicesOrderList = (ArrayList<Map<String, Object>>) basketOrderMap.get("Services");
                                // A basket whose Services value is missing makes size() throw, and
                                // the whole batch is dropped. An empty list just adds no service
                                // rows.
                                if(basketServicesOrderList.size()>0)
                                {
                                    for(int j=0; j<basketServicesOrderList.size(); j++)
                                    {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> basketServiceOrderMap = basketServicesOrderList.get(j);

                                        MDateTime servicesDeliveryTime;
                                        if(!basketServiceOrderMap.get("DeliveryTime").toString().equals("")) {
                                            servicesDeliveryTime = new MDateTime(basketServiceOrderMap.get("DeliveryTime").toString(), MDateTime.TYPE_DATE_TIME);
                                        }
                                        ContentValues basketService = new ContentValues();
                                        basketService.put("_id", basketServiceOrderMap.get("ORDER_ID").toString());
                                        basketService.put("Name", basketServiceOrderMap.get("Name").toString());
                                        basketService.put("Price", basketServiceOrderMap.get("Price").toString());
                                        basketService.put("DeliveryPlace", basketServiceOrderMap.get("DeliveryPlace").toString());
                                        basketService.put("DeliveryTime", basketServiceOrderMap.get("DeliveryTime").toString());
                                        basketService.put("Quantity", basketServiceOrderMap.get("Quantity").toString());
                                        basketService.put("Basket__id", basketOrderMap.get("ID").toString());

                                        // Dodajemo sve porudzbine korpe u jednu listu da bi posle obavili jedan masovni upit
                                        basesOrderAllList.add(new BasketOrder(
                                                basketServiceOrderMap.get("ORDER_ID").toString(),
                                                basketServiceOrderMap.get("Name").toString(),
                                                basketServiceOrderMap.get("Price").toString(),
                                                basketServiceOrderMap.get("DeliveryPlace").toString(),
                                                basketServiceOrderMap.get("DeliveryTime").toString(),
                                                basketServiceOrderMap.get("Quantity").toString(),
                                                basketOrderMap.get("ID").toString()));
                                    }
                                }
                            }
                            // Baskets are inserted before their services. bulkInsertEntries
                            // catches its own exceptions, so the new SyncDate is saved whenever
                            // the basket insert returns without throwing.
                            getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_LIST_BASKET, insertValues);
                            bulkInsertEntries(basesOrderAllList);
                            sharedPreferences.setKeyOrderSyncDate(SyncDate);
                        }
                    }
                    catch (Exception e1) {e1.printStackTrace(); }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            // The task returns null and has no onPostExecute, so nothing comes back to the UI
            // thread when the insert ends.
            timeElapsed = System.nanoTime() - start;
            return null;
        }
    }

    /**
     * Slanje upita za vreme refresh swipe layouta.
     *
     * @param isRefreshStarted   boolean vrednosti koji ukazuje da li je swipe layout uključen (dodaje se u cilju
     *                           zaustavljanja istog kada se dobiju podaci)
     * @param fragmentRefreshID  pozicija swipe layouta unutar pozive stranice (dodaje se u cilju obrade iste prema
     *                           informacijama o poziciji. Drugim rečima koje kartice se trenutno nalaze na vuču)
     */

    public void webRequestGetOrdersData(final boolean isRefreshStarted, final int fragmentRefreshID)
    {
        /**
         * Dohvaćanje potrebnih parametara iz AppSharedPreferences tipa
         */
        String mUserID   = sharedPreferences.getLoginUserId();
        String mCompanyID = sharedPreferences.getLoginCompanyId();
        String mUserTypeID = sharedPreferences.getLoginUserTypeId();
        String mKeyOrderSyncDate = sharedPreferences.getKeyOrderSyncDate();

        /**
         * Popunjavanje standardnih u elemenata liste za slanje u upitu webRequestGetOrdersData
         */
        ArrayList params = new ArrayList<>();
        // The request carries the user, company and user type, a fixed "Getting" value of "4", and
        // the last stored SyncDate. The response's SyncDate replaces the stored one only after
        // AsyncInsertData has inserted at least one basket.
        params.add(appController.getParam("UserID", mUserID));
        params.add(appController.getParam("CompanyID", mCompanyID));
        params.add(appController.getParam("UserType", mUserTypeID));
        params.add(appController.getParam("Getting", "4"));
        params.add(appController.getParam("SyncDate", mKeyOrderSyncDate));

        // Sends the request through the application controller. One handler instance serves this
        // call, and its callbacks use the captured refresh flag and fragment ID.
        appController.WebRequestNoLang("PartnerBaskets", params, new AlwaysAsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                // On failure, first stops the spinner of the fragment that asked for the refresh,
                // but only when a refresh was started and that fragment exists.
                if(isRefreshStarted) {
                    switch (fragmentRefreshID) {
                        case TAG_NEW_ORDER_FRAGMENT:
                            if (fragmentOrderNew != null) {
                                fragmentOrderNew.dismissRefreshLayout();
                            }
                            break;
                        case TAG_ACTIVE_ORDER_FRAGMENT:
                            if (fragmentOrderActive != null) {
                                fragmentOrderActive.dismissRefreshLayout();
                            }
                            break;
                        case TAG_COMPLETED_ORDER_FRAGMENT:
                            if (fragmentOrderCompleted != null) {
                                fragmentOrderCompleted.dismissRefreshLayout();
                            }
                            break;
                    }
                }

                // A long snackbar on the main layout offers a retry. The retry repeats the call
                // with the same flag and fragment ID, so a later response dismisses that
                // fragment's spinner again.
                Snackbar.make(mainLayout, getString(R.string.msg_no_network_connection), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webRequestGetOrdersData(isRefreshStarted, fragmentRefreshID);
                            }
                        }).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // A successful response ends the new-order refresh that refreshOnNewOrder flagged.
                if(isNewOrderReceived) {
                    isNewOrderReceived = false;
                }

                // Asinhrono upisivanje dobijenih podataka u bazu
                new AsyncInsertData(new String(response)).execute();

                // The spinner is dismissed as soon as the insert task has been started, not when
                // the database write finishes.
                if(isRefreshStarted) {
                    switch (fragmentRefreshID) {
                        case TAG_NEW_ORDER_FRAGMENT:
                            if (fragmentOrderNew != null) {
                                fragmentOrderNew.dismissRefreshLayout();
                            }
                            break;
                        case TAG_ACTIVE_ORDER_FRAGMENT:
                            if (fragmentOrderActive != null) {
                                fragmentOrderActive.dismissRefreshLayout();
                            }
                            break;
                        case TAG_COMPLETED_ORDER_FRAGMENT:
                            if (fragmentOrderCompleted != null) {
                                fragmentOrderCompleted.dismissRefreshLayout();
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * The order of addFragment fixes pager positions: 0 is new, 1 is active and 2 is completed.
     * onPageSelected and setTabOrderNotification depend on these positions.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        fragmentOrderNew = new NewOrdersFragment();
        fragmentOrderActive = new ActiveOrdersFragment();
        fragmentOrderCompleted = new CompletedOrdersFragment();
        adapter.addFragment(fragmentOrderNew);
        adapter.addFragment(fragmentOrderActive);
        adapter.addFragment(fragmentOrderCompleted);
        viewPager.setAdapter(adapter);

        // The tabs are bound to the pager before with(i) is called for each tab, so the three tabs
        // exist when they are styled.
        tabLayout.setupWithViewPager(mViewPager);
        // Only tab 0 is given a badge slot, and it starts in the accent colour because position 0
        // is shown first. setTabOrderNotification later fills in the badge count.
        tabLayout.with(0)
                .icon(R.drawable.ic_pending_gray)
                .hasBadge()
                .badge(false)
                .iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .build();
        tabLayout.with(1)
                .icon(R.drawable.ic_accepted_gray)
                .badge(false)
                .build();
        tabLayout.with(2)
                .icon(R.drawable.ic_confirmed_gray)
                .badge(false)
                .build();

        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Example: a count of 3 shows the button with badge "3". A count of 0 or less hides the button
     * and resets the badge to "0".
     */
    public  void setFabChatNotify(int newNotificationChatCount){
        if(newNotificationChatCount > 0) {
            showFabChatNotify(newNotificationChatCount);
        } else {
            hideFabChatNotify();
        }
    }

    private void showFabChatNotify(final int newNotificationChatCount) {
        // Opening chat fab
        if(this.fabChat.getVisibility() == View.GONE) {
            this.fabChat.setScaleX(0f);
            this.fabChat.setScaleY(0f);
            this.fabChat.setAlpha(0f);
            this.fabChat.setVisibility(View.VISIBLE);
            // Set before the animation starts, so a hide animation that is still running will not
            // set the button to GONE when it ends.
            this.showFabNotify = true;
            this.fabChat.animate()
                    .withLayer()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(null);
        }
        // Checking if badge number is changed
        if(!this.badgeText.getText().toString().equals(String.valueOf(newNotificationChatCount))) {
            // The badge shrinks to 0 over 100 ms, the new number is set when the shrink ends, and
            // then it grows back over 100 ms. This is skipped when the text already equals the
            // count, for example "3" with a count of 3.
            this.badgeText.animate()
                    .withLayer()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            OrderManagementActivity.this.badgeText.setText(String.valueOf(newNotificationChatCount));
                            OrderManagementActivity.this.badgeText.animate()
                                    .withLayer()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(100)
                                    .setListener(null);
                        }
                    });
        }
    }

    private void hideFabChatNotify() {
        // The flag is cleared before the 100 ms shrink, and the end callback reads it again. If
        // showFabChatNotify set it meanwhile, the button is left visible.
        this.showFabNotify = false;
        this.fabChat.animate()
                .withLayer()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Checking if animation is closed in the middle of opening
                        if(!OrderManagementActivity.this.showFabNotify) {
                            OrderManagementActivity.this.fabChat.setVisibility(View.GONE);
                        }
                        // Resetting the badge to "0" makes the next positive count differ from the
                        // current text, so the badge animates on the next show.
                        OrderManagementActivity.this.badgeText.setText("0");
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true shows the inflated menu in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            // Logout is handed to LogoutActivity, and every other item goes to the default
            // handling.
            startActivity(new Intent(OrderManagementActivity.this, LogoutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewOrderAccept(View view, Uri itemUri) {
        // Accept and cancel share processOrderStatus and differ only in the process type sent to
        // OrderProcessingActivity.
        processOrderStatus(itemUri, view, OrderProcessingActivity.ARG_NEW_ORDER_PROCESS_TYPE_CONFIRMATION);
    }

    @Override
    public void onNewOrderCancel(View view, Uri itemUri) {
        processOrderStatus(itemUri, view, OrderProcessingActivity.ARG_NEW_ORDER_PROCESS_TYPE_CANCELLATION);
    }

    @Override
    public void onNewOrderDismiss(Uri itemUri) {
        // Writes status 4 straight to the basket row through the provider, with no web request in
        // this method. Because the stored status is then 4, a later server status of 4 for this
        // basket is kept as 4 and not turned into -1.
        ContentValues updateValues = new ContentValues();
        updateValues.put("BasketStatus__id", "4");
        getContentResolver().update(itemUri, updateValues, null, null);
    }

    private void processOrderStatus(Uri itemUri, View targetView, int processType) {
        // Reveal origin: the view's on-screen x plus half its width, and its on-screen y. For
        // example, a view at x=100 and width 60 gives x=130.
        int[] startingLocation = new int[2];
        targetView.getLocationOnScreen(startingLocation);
        startingLocation[0] += targetView.getWidth()/2;
        Intent intent = new Intent(this, OrderProcessingActivity.class);
        intent.putExtra("argOrderProcessRevealStartLocation", startingLocation);
        intent.putExtra("argOrderProcessType", processType);
        intent.putExtra("orderItemUri", itemUri);
        // Tells OrderProcessingActivity that it was opened from this screen.
        intent.putExtra("argPreviousActivity", OrderProcessingActivity.ID_PREVIOUS_ACT_MAIN);
        // Shrinks the toolbar action button before leaving. onResume grows it back when this
        // screen returns.
        toolbarMainActionButton.animate()
                .withLayer()
                .scaleX(0)
                .scaleY(0)
                .setListener(null);
        startActivity(intent);
        // Disables the default window transition, so the started screen can run its own reveal
        // from the given origin.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onOrderItemClick(View targetView, Uri orderItemUri) {
        // Same reveal origin as in processOrderStatus, so the detail screen opens from the centre
        // of the tapped item.
        int[] startingLocation = new int[2];
        targetView.getLocationOnScreen(startingLocation);
        startingLocation[0] += targetView.getWidth()/2;
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("argOrderDetailRevealStartLocation", startingLocation);
        intent.putExtra("orderItemUri", orderItemUri);
        toolbarMainActionButton.animate()
                .withLayer()
                .scaleX(0)
                .scaleY(0)
                .setListener(null);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void orderPerformFinished(boolean needUpdate) {
    }

    @Override
    public void onOrderItemChatNotificationItemClick(View targetView, Uri orderItemUri) {
        // Works like onOrderItemClick, but adds argDoesComeFromNotification=true so the detail
        // screen knows it was opened from a chat notification item.
        int[] startingLocation = new int[2];
        targetView.getLocationOnScreen(startingLocation);
        startingLocation[0] += targetView.getWidth()/2;
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("argOrderDetailRevealStartLocation", startingLocation);
        intent.putExtra("orderItemUri", orderItemUri);
        intent.putExtra("argDoesComeFromNotification", true);
        toolbarMainActionButton.animate()
                .withLayer()
                .scaleX(0)
                .scaleY(0)
                .setListener(null);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void refreshOnNewOrder() {
        // Flags the refresh as triggered by a new order, then sends a full request with no refresh
        // layout to dismiss (ID 0).
        isNewOrderReceived = true;
        webRequestGetOrdersData(false, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance on the application controller for as long as it is in the
        // foreground. onPause clears the reference.
        this.appController.orderManagementActivity = this;
        this.isOrderManagementActivityActive = true;
        setToolbarNotification();
        // Data is requested again on each resume, for example after returning from the detail or
        // processing screens.
        webRequestGetOrdersData(false, 0);
        // Grows back the toolbar action button that was shrunk before another screen was launched.
        toolbarMainActionButton.animate()
                .withLayer()
                .scaleX(1)
                .scaleY(1)
                .setListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isOrderManagementActivityActive = false;
        // Clears the controller's reference so it does not point to a paused activity.
        this.appController.orderManagementActivity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players are made in onCreate and go with the screen.
        if (BELL != null)
            BELL.release();
        if (JINGLE != null)
            JINGLE.release();
    }

    public void setToolbarNotificationVisibility(boolean showToolbarNotification) {
        if(showToolbarNotification) {
            // GONE removes the notification icon from the toolbar layout instead of only hiding
            // it.
            toolbarNotification.setVisibility(View.VISIBLE);
        } else {
            toolbarNotification.setVisibility(View.GONE);
        }
    }

    public void setTabOrderNotification(int newOrderCounter) {
        // Sets tab 0's badge to the count from loader 5, which counts baskets with status 0, 3 or
        // -1.
        this.tabLayout.with(0)
                .icon(R.drawable.ic_pending_gray)
                .badge(true)
                .badgeCount(newOrderCounter)
                .build();
    }

    public void bulkInsertEntries(ArrayList<BasketOrder> basketOrders){
        // An empty list makes no provider call. Any exception during the build or the insert is
        // swallowed, so the service rows are simply not stored.
        if(basketOrders.size() > 0) {
            try {
                ContentValues[] values = new ContentValues[basketOrders.size()];
                int i = 0;
                for (BasketOrder basketOrder : basketOrders) {
                    ContentValues basketOrderValue = new ContentValues();
                    basketOrderValue.put("_id", basketOrder.getID());
                    basketOrderValue.put("Name", basketOrder.getName());
                    basketOrderValue.put("Price", basketOrder.getPrice());
                    basketOrderValue.put("DeliveryPlace", basketOrder.getDeliveryPlace());
                    basketOrderValue.put("DeliveryTime", basketOrder.getDeliveryTimeString());
                    basketOrderValue.put("Quantity", basketOrder.getQuantity());
                    // AsyncInsertData builds each BasketOrder with the basket's ID as the last
                    // constructor argument. Here it is read back through getFkBasketStatusID to
                    // fill the Basket__id column.
                    basketOrderValue.put("Basket__id", basketOrder.getFkBasketStatusID());
                    values[i++] = basketOrderValue;
                }
                getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_LIST_ORDERS, values);
            } catch (Exception e) { }
        }
    }

    /**
     * Metoda koja dohvata poslednji sačuvani status porudžbine iz lokalne baze.
     *
     * @param basketID     ID porudžbine.
     * @return            Sačuvani status porudžbine ili null ako porudžbina nije pronađena.
     */
    private String getPreviousStatusForBasket(String basketID) {

        // Definisanje ključeva za kolone na koje upiruju upiti
        String[] projection = { "_id", "BasketStatus__id" };

        // Definisanje selekcionih ključeva
        String selection = "_id = ?";

        // Definisanje selekcionih argumenata
        String[] selectionArgs = { basketID };

        // Runs on the calling thread. In AsyncInsertData this is the background thread. It matches
        // exactly one basket by _id.
        Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, projection, selection, selectionArgs, null);

        // The cursor is closed on both the found and not-found paths. A null cursor or an empty
        // result returns null, which the caller treats like a missing status.
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String status = cursor.getString(cursor.getColumnIndex("BasketStatus__id"));
                cursor.close();
                return status;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The chat button opens OrderNotifyActivity with a reveal origin worked out as in
        // processOrderStatus. The toolbar action button opens the inherited
        // onToolbarMainButtonClick.
        switch (v.getId()) {
            case R.id.fabActMainChat:

                int[] startingLocation = new int[2];
                v.getLocationOnScreen(startingLocation);
                startingLocation[0] += v.getWidth()/2;

                Intent intent = new Intent(this, OrderNotifyActivity.class);
                intent.putExtra("argOrderNotifyRevealStartLocation", startingLocation);

                toolbarMainActionButton.animate()
                        .withLayer()
                        .scaleX(0)
                        .scaleY(0)
                        .setListener(null);

                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case R.id.toolbarLayoutActionMainIcon:
                onToolbarMainButtonClick();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;
        // All four loaders query the basket table and return only _id and one more column. Any
        // other ID returns null.
        switch (id) {
            case 18:
                // Definisanje ključeva za kolone na koje se upućuju upiti
                String[] projectionChatManagement = {"_id", "Notify"};

                // Definisanje selekcionih ključeva
                String selectionChatManagement = "Notify = ? AND BasketStatus__id = ?";

                // Definisanje selekcionih argumenata
                String[] selectionArgsChatManagement = {NOTIFY_TRUE, "5"};

                // Loader 18 counts baskets with Notify=1 and status 5.
                cursorLoader = new CursorLoader(this,
                        MyContentProvider.CONTENT_URI_LIST_BASKET,
                        projectionChatManagement,
                        selectionChatManagement,
                        selectionArgsChatManagement,
                        null);
                return cursorLoader;
            case 4:
                // Definisanje ključeva za kolone na koje se upućuju upiti
                String[] projectionOrderManagement = {"_id", "Notify"};

                // Definisanje selekcionih ključeva
                String selectionOrderManagement = "BasketStatus__id = ?" + " OR " +
                        "Notify = ?" + " AND " +
                        "BasketStatus__id IN(?,?,?,?,?)";

                // Definisanje selekcionih argumenata
                String[] selectionArgsOrderManagement = {NOTIFY_FALSE, NOTIFY_TRUE, NOTIFY_FALSE, NOTIFY_TRUE, "2", "3", "4"};

                // SQL gives AND a higher priority than OR, so this selects status 0, or Notify=1
                // together with a status of 0, 1, 2, 3 or 4. The seven arguments fill the seven
                // placeholders in order.
                cursorLoader = new CursorLoader(this,
                        MyContentProvider.CONTENT_URI_LIST_BASKET,
                        projectionOrderManagement,
                        selectionOrderManagement,
                        selectionArgsOrderManagement,
                        null);
                return cursorLoader;
            case 20:
                // Definisanje ključeva za kolone na koje se upućuju upiti
                String[] projectionChatManagementFab = {"_id", "Notify"};

                // Definisanje selekcionih ključeva
                String selectionChatManagementFab = "Notify = ?" + " AND " + "BasketStatus__id IN (?,?,?)";

                // Definisanje selekcionih argumenata
                String[] selectionArgsChatManagementFab = {NOTIFY_TRUE, NOTIFY_TRUE, "2", "4"};

                // The four arguments fill Notify=1 and then the three statuses 1, 2 and 4, with
                // NOTIFY_TRUE reused as status 1.
                cursorLoader = new CursorLoader(this,
                        MyContentProvider.CONTENT_URI_LIST_BASKET,
                        projectionChatManagementFab,
                        selectionChatManagementFab,
                        selectionArgsChatManagementFab,
                        null);
                return cursorLoader;
            case 5:
                // Definisanje ključeva za kolone na koje se upućuju upiti
                String[] projection = { "_id", "BasketStatus__id" };

                // Definisanje selekcionih ključeva
                String selection = "BasketStatus__id IN ( ?, ?, ? )";

                // Definisanje selekcionih argumenata
                String[] selectionArgs = {NOTIFY_FALSE, "3", "-1"};

                // Loader 5 counts baskets with status 0, 3 or -1. The -1 rows come from the
                // primary-account rule in AsyncInsertData.
                cursorLoader = new CursorLoader(this,
                        MyContentProvider.CONTENT_URI_LIST_BASKET,
                        projection,
                        selection,
                        selectionArgs,
                        null);
                return cursorLoader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loaders 18 and 4 pass a has-rows flag and false to the inherited module notify methods.
        // Loader 20 passes its row count to setFabChatNotify, and loader 5 passes its row count to
        // setTabOrderNotification.
        switch (loader.getId()) {
            case 18:
                if(data != null) {
                    if( data.getCount() >0 ) {
                        setModuleChatManagementNotify(true, false);
                    } else {
                        setModuleChatManagementNotify(false, false);
                    }
                }
                break;
            case 4:
                if(data != null) {
                    if( data.getCount() >0 ) {
                        setModuleOrderManagementNotify(true, false);
                    } else {
                        setModuleOrderManagementNotify(false, false);
                    }
                }
                break;
            case 20:
                setFabChatNotify(data.getCount());
                break;
            case 5:
                if(data != null) {
                    setTabOrderNotification(data.getCount());
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void pushSystemNotificationSound() {
        // Posts to the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m1Utils.startSystemNotificationSound(getApplicationContext());
            }
        });
    }

}
