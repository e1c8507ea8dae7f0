/*
 * Shows the partner's chat orders in a DirectChatFragment and keeps a local content-provider copy
 * of baskets and their ordered services in step with the "PartnerBaskets" web call. A request is
 * sent on every resume, when the fragment asks through refreshOrdersData, and when
 * refreshOnNewChatOrder is called. A successful reply is parsed off the main thread by
 * AsyncInsertData. It bulk-inserts basket rows, then order rows through bulkInsertEntries, and
 * only after both saves the reply's SyncDate for the next request. While resumed the activity is
 * stored in AppController's chatManagementActivity field, and onPause clears it again.
 */
package uno.intersoft.maslinapartner.activities;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.DirectChatFragment;
import uno.intersoft.maslinapartner.interfaces.ChatManagementCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.BasketOrder;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.MDateTime;
import uno.intersoft.maslinapartner.utils.m1Utils;

public class ChatManagementActivity extends BaseActivity implements ChatManagementCallback {
    public static final String TAG				        = "chatManagementActivity";
    public static final String TAG_FRAGMENT_DIRECT_CHAT = "fragmentDirectChat";

    public static final int ID_DIRECT_CHAT_FRAGMENT	    = 1;

    /**
     * Values written to a basket's Notify column. ChatOrderDetailsActivity writes NOTIFY_FALSE
     * when a chat is marked seen, and NOTIFY_TRUE when a message for its basket arrives with no
     * fragment to show it.
     */
    public static final String NOTIFY_TRUE		        = "1";
    public static final String NOTIFY_FALSE		        = "0";

    private AppController appController;
    private AppSharedPreferences appSharedPreferences;
    private Snackbar snackbarNoNetworkConnection;

    private CoordinatorLayout mainLayout;
    private Toolbar toolbar;
    private AppBarLayout mAppBarLayout;
    private TextView toolbarTitle;
    private View toolbarDivider;
    private ImageView toolbarMainActionButton,
                      toolbarNotification;
    private RelativeLayout toolbarLayoutActionMainIcon;

    private DirectChatFragment directChatFragment;

    /**
     * Both flags together keep onNoNetworkConnection from building a second snackbar while one is
     * on screen, or between show() and the onShown callback.
     */
    boolean isSnackbarNoNetworkShown = false;
    boolean isSnackbarNoNetworkOpening = false;
    /**
     * Set by refreshOnNewChatOrder and cleared by the next successful request, which plays the
     * notification sound once. If that request fails the flag stays set, so the next success plays
     * it instead.
     */
    boolean isNewChatOrderReceived = false;

    private MediaPlayer BELL = null;
    private MediaPlayer JINGLE = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // frameLayout and navigationView belong to BaseActivity. The layout is inflated into that
        // container rather than set with setContentView, so the inherited drawer frame stays
        // around it.
        getLayoutInflater().inflate(R.layout.activity_chat_management, frameLayout);
        appController = (AppController)getApplicationContext();
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());
        navigationView.setCheckedItem(R.id.nav_management_chat);

        mainLayout = findViewById(R.id.layoutMain);
        mAppBarLayout = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarDivider = findViewById(R.id.toolbarDividierBelow);
        toolbarMainActionButton = findViewById(R.id.toolbarActionMainIcon);
        toolbarNotification = findViewById(R.id.toolbarNotification);
        toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);

        setSupportActionBar(toolbar);
        toolbarTitle.setText(getString(R.string.activity_chat_management));
        toolbarDivider.setVisibility(View.GONE);

        // The click listener sits on the whole icon layout, not only the image, so the touch area
        // is larger than the icon.
        toolbarLayoutActionMainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onToolbarMainButtonClick();
            }
        });

        // addFragment adds nothing when a fragment with this tag is already in the manager.
        goToDirectChatFragment();

        getSupportLoaderManager().initLoader(18, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again in onPause, so the field is non-null only between onResume and onPause.
        appController.chatManagementActivity = this;
        setToolbarNotification();
        // Runs on every resume. refreshLayout false means neither result path touches the
        // fragment's refresh indicator.
        webRequestGetDirectChatOrdersData(false, 0);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                startActivity(new Intent(this, LogoutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appController.chatManagementActivity = null;
    }

    private void goToDirectChatFragment() {
        directChatFragment = new DirectChatFragment();
        addFragment(directChatFragment, TAG_FRAGMENT_DIRECT_CHAT, false);
    }

    /**
     * Sends the logged-in user, company and user type, the fixed "Getting" value, and the sync
     * date saved after the last non-empty successful parse. refreshLayout and action only decide
     * whether the fragment's refresh indicator is dismissed. Both result paths dismiss it only
     * when refreshLayout is true and action equals ID_DIRECT_CHAT_FRAGMENT. For example,
     * refreshOnNewChatOrder passes (false, 0), so nothing is dismissed.
     */
    public void webRequestGetDirectChatOrdersData( final boolean refreshLayout, final int action ) {
        final ArrayList params = new ArrayList<>();
        params.add(appController.getParam("UserID", appSharedPreferences.getLoginUserId()));
        params.add(appController.getParam("CompanyID", appSharedPreferences.getLoginCompanyId()));
        params.add(appController.getParam("UserType", appSharedPreferences.getLoginUserTypeId()));
        params.add(appController.getParam("Getting", "4"));
        params.add(appController.getParam("SyncDate", appSharedPreferences.getKeyOrderSyncDate()));
        appController.WebRequestNoLang("PartnerBaskets", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[] response ) {
                // The flag is cleared before the sound starts, and any exception from the sound is
                // caught. Parsing below runs either way.
                if (isNewChatOrderReceived) {
                    isNewChatOrderReceived = false;
                    try {
                        m1Utils.startSystemNotificationSound(getApplicationContext());
                    } catch (Exception e) { e.printStackTrace(); }
                }
                // new String(byte[]) decodes with the platform default charset. Parsing and
                // database writes run on the AsyncTask's background thread, so the refresh
                // indicator below is dismissed before the insert has finished.
                new AsyncInsertData(new String(response)).execute();
                if (refreshLayout && action == ID_DIRECT_CHAT_FRAGMENT && directChatFragment != null) {
                    directChatFragment.dismissRefreshLayout();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] errorResponse, Throwable e ) {
                if (refreshLayout && action == ID_DIRECT_CHAT_FRAGMENT && directChatFragment != null) {
                    directChatFragment.dismissRefreshLayout();
                }
                // Each failure makes a new indefinite snackbar, separate from
                // snackbarNoNetworkConnection. Its retry action repeats the request with the same
                // refreshLayout and action.
                Snackbar.make(mainLayout, getString(R.string.msg_no_network_connection), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick( View view ) {
                                webRequestGetDirectChatOrdersData(refreshLayout, action);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * popBackStackImmediate(tag, 0) returns true when a back-stack entry with this name exists,
     * and pops down to it while keeping that entry, in which case nothing new is committed.
     * Otherwise the fragment is committed only when no fragment already holds the tag, so repeated
     * calls don't stack duplicates.
     */
    private void replaceFragment( Fragment fragment, String tag, boolean addToBackstack ) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.popBackStackImmediate(tag, 0)) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.containerMain, fragment, tag);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                if (addToBackstack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Same checks as replaceFragment, but add() places the fragment on top of whatever
     * containerMain already holds instead of removing it.
     */
    private void addFragment( Fragment fragment, String tag, boolean addToBackstack ) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.popBackStackImmediate(tag, 0)) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.containerMain, fragment, tag);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                if (addToBackstack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onNoNetworkConnection() {
        // The flag check comes before isSnackbarNoNetworkOpening is set, so repeated calls before
        // onShown fires do nothing.
        if (!isSnackbarNoNetworkShown && !isSnackbarNoNetworkOpening) {
            isSnackbarNoNetworkOpening = true;
            snackbarNoNetworkConnection = Snackbar
                    .make(mainLayout, getString(R.string.msg_no_network_connection), Snackbar.LENGTH_INDEFINITE)
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown( Snackbar snackbar ) {
                            super.onShown(snackbar);
                            isSnackbarNoNetworkShown = true;
                            isSnackbarNoNetworkOpening = false;
                        }

                        @Override
                        public void onDismissed( Snackbar snackbar, int event ) {
                            super.onDismissed(snackbar, event);
                            // Both flags reset on any dismissal, including the one from
                            // onEstablishedNetworkConnection, so the next loss of network can show
                            // the snackbar again.
                            isSnackbarNoNetworkShown = false;
                            isSnackbarNoNetworkOpening = false;
                        }
                    });
            snackbarNoNetworkConnection.show();
        }
    }

    @Override
    public void onEstablishedNetworkConnection() {
        // Only the snackbar from onNoNetworkConnection is dismissed here. Retry snackbars from
        // failed requests stay on screen.
        if (snackbarNoNetworkConnection != null) { snackbarNoNetworkConnection.dismiss(); }
    }

    public void setToolbarNotificationVisibility( boolean visibility ) {
        if (visibility) { toolbarNotification.setVisibility(View.VISIBLE); }
        else { toolbarNotification.setVisibility(View.GONE); }
    }

    /**
     * Turns each BasketOrder into one row for the list-orders URI, with Basket__id linking it to
     * its basket row. An empty list writes nothing.
     */
    public void bulkInsertEntries( ArrayList<BasketOrder> listOrders ) {
        int index = 0;
        if (listOrders.size() > 0) {
            try {
                ContentValues[] arrayContentValues = new ContentValues[listOrders.size()];
                for (BasketOrder bo : listOrders) {
                    ContentValues cv = new ContentValues();
                    cv.put("_id", bo.getID());
                    cv.put("Name", bo.getName());
                    cv.put("Price", bo.getPrice());
                    cv.put("DeliveryPlace", bo.getDeliveryPlace());
                    cv.put("DeliveryTime", bo.getDeliveryTimeString());
                    cv.put("Quantity", bo.getQuantity());
                    cv.put("Basket__id", bo.getFkBasketStatusID());
                    // index runs in step with the loop, so every slot of the array, sized from the
                    // list, is filled before bulkInsert.
                    arrayContentValues[index++] = cv;
                }
                getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_LIST_ORDERS, arrayContentValues);
            } catch (Exception e) { }
        }
    }

    /**
     * Returns the stored BasketStatus__id of one basket row. It returns null when the query gives
     * no cursor or the row does not exist. AsyncInsertData calls it on its background thread
     * before that batch's bulkInsert, so it sees the value from the previous sync.
     */
    private String getPreviousStatusForBasket( String basketId ) {
        Cursor cursor;
        String[] arrayColumns = new String[]{
                "_id",
                "BasketStatus__id",
        };
        String selectionClause = "_id = ?";
        String[] selectionArgs = {basketId};
        cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, arrayColumns, selectionClause, selectionArgs, null);
        String previousStatus = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("BasketStatus__id");
                previousStatus = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return previousStatus;
    }

    @Override
    public void showToolbar() {
        // Expands the app bar with animation, bringing back a toolbar that was scrolled away.
        mAppBarLayout.setExpanded(true, true);
    }

    @Override
    public void onChatOrderItemClick( View view, Uri chatOrderUri ) {
        // Screen position of the tapped view's top-left corner, with x moved to its horizontal
        // centre. For example, a view at x=40 with width 200 gives x=140. ChatOrderDetailsActivity
        // starts its reveal from this point.
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        startingLocation[0] += view.getWidth() / 2;
        Intent i = new Intent(this, ChatOrderDetailsActivity.class);
        i.putExtra(ChatOrderDetailsActivity.ARG_REVEAL_START_LOCATION, startingLocation);
        i.putExtra(ChatOrderDetailsActivity.ARG_ITEM_URI, chatOrderUri);
        startActivity(i);
    }

    /**
     * Holds the raw reply text. Every write to the provider and to the stored sync date happens in
     * doInBackground.
     */
    class AsyncInsertData extends AsyncTask<String,String,String> {
        String response;
        long timeElapsed;

        AsyncInsertData( String response ) { this.response = response; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground( String... params ) {
            long startTime = System.nanoTime();
            try {
                Map<String,Object> mapResponse = m1Utils.JSONtoMAP(response);

                // A missing key makes toString throw. The outer catch then ends parsing with
                // nothing written.
                String ResponseCode = mapResponse.get("ResponseCode").toString();
                String SyncDate = mapResponse.get("SyncDate").toString();

                // Only ResponseCode "0" writes anything. Any other code leaves the database and
                // the sync date unchanged.
                if ( ResponseCode.equals("0") ) {
                    try {
                        ArrayList listBaskets = (ArrayList) mapResponse.get("Baskets");
                        // An empty Baskets list writes nothing and keeps the old sync date, so the
                        // next request sends the same SyncDate again.
                        if (listBaskets.size() > 0) {

                            ContentValues[] arrayContentValues = new ContentValues[listBaskets.size()];
                            ArrayList<BasketOrder> listOrders = new ArrayList<BasketOrder>();
                            for (int i = 0; i < listBaskets.size(); i++) {
                                Map<String, Object> mapIteration = (Map<String, Object>) listBaskets.get(i);

                                ContentValues cv = new ContentValues();
                                cv.put("_id", mapIteration.get("ID").toString());
                                cv.put("Num", mapIteration.get("Num").toString());
                                cv.put("Note", mapIteration.get("Note").toString());
                                cv.put("Phone", mapIteration.get("Phone").toString());
                                cv.put("Name", mapIteration.get("Name").toString());
                                // Status "4" depends on the stored row. With no row, or an empty
                                // stored status, "4" is kept. With a stored "0" it is written as
                                // "-1". With any other stored value "4" is kept. Every other
                                // incoming status is stored as it came.
                                if (mapIteration.get("Status").toString().equals("4")) {
                                    String previousStatus = getPreviousStatusForBasket(mapIteration.get("ID").toString());
                                    if (previousStatus == null || previousStatus.isEmpty()) {
                                        cv.put("BasketStatus__id", mapIteration.get("Status").toString());
                                    } else if (previousStatus.equals("0")) {
                                        cv.put("BasketStatus__id", "-1");
                                    } else { cv.put("BasketStatus__id", mapIteration.get("Status").toString()); }
                                } else { cv.put("BasketStatus__id", mapIteration.get("Status").toString()); }
                                cv.put("Code", mapIteration.get("Code").toString());
                                cv.put("Room", mapIteration.get("Room").toString());
                                cv.put("CompanyName", mapIteration.get("CompanyName").toString());
                                // The Date column takes the server's LastChatDate, not a date of
                                // the basket itself.
                                cv.put("Date", mapIteration.get("LastChatDate").toString());
                                cv.put("Notify", mapIteration.get("Notify").toString());
                                arrayContentValues[i] = cv;

                                // All rows are only collected in this loop, and nothing is
                                // inserted until it ends. A missing or malformed field in any
                                // basket or service therefore throws, skips the whole batch and
                                // keeps the old sync date.
                                ArrayList listServices = (ArrayList) mapIteration.get("Services");
                                if (listServices.size() > 0) {
                                    for (int j = 0; j < listServices.size(); j++) {
                                        Map<String,Object> mapSubIteration = (Map<String,Object>)listServices.get(j);

                                        if (!mapSubIteration.get("DeliveryTime").toString().equals("")) { new MDateTime(mapSubIteration.get("DeliveryTime").toString(), MDateTime.TYPE_DATE_TIME); }

                                        ContentValues cvOrder = new ContentValues();
                                        cvOrder.put("_id", mapSubIteration.get("ORDER_ID").toString());
                                        cvOrder.put("Name", mapSubIteration.get("Name").toString());
                                        cvOrder.put("Price", mapSubIteration.get("Price").toString());
                                        cvOrder.put("DeliveryPlace", mapSubIteration.get("DeliveryPlace").toString());
                                        cvOrder.put("DeliveryTime", mapSubIteration.get("DeliveryTime").toString());
                                        cvOrder.put("Quantity", mapSubIteration.get("Quantity").toString());
                                        cvOrder.put("Basket__id", mapIteration.get("ID").toString());

                                        // Each service becomes a BasketOrder carrying its basket's
                                        // ID. bulkInsertEntries turns these into order rows.
                                        listOrders.add(new BasketOrder(
                                                mapSubIteration.get("ORDER_ID").toString(),
                                                mapSubIteration.get("Name").toString(),
                                                mapSubIteration.get("Price").toString(),
                                                mapSubIteration.get("DeliveryPlace").toString(),
                                                mapSubIteration.get("DeliveryTime").toString(),
                                                mapSubIteration.get("Quantity").toString(),
                                                mapIteration.get("ID").toString()));
                                    }
                                }
                            }

                            // Basket rows are inserted before their order rows.
                            getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_LIST_BASKET, arrayContentValues);

                            bulkInsertEntries(listOrders);

                            // Reached only after both inserts return, so the next request asks
                            // from this date only when this batch was written.
                            appSharedPreferences.setKeyOrderSyncDate(SyncDate);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            } catch (Exception e) { e.printStackTrace(); }
            long endTime = System.nanoTime();
            timeElapsed = endTime - startTime;

            return null;
        }
    }

    /**
     * Entry point for the fragment through ChatManagementCallback. It passes its arguments
     * straight to the request, so refreshLayout true with ID_DIRECT_CHAT_FRAGMENT dismisses its
     * refresh indicator.
     */
    @Override
    public void refreshOrdersData( final boolean refreshLayout, final int action ) {
        webRequestGetDirectChatOrdersData(refreshLayout, action);
    }

    /**
     * The flag is set before the request, so the sound plays on that request's success.
     */
    public void refreshOnNewChatOrder() {
        isNewChatOrderReceived = true;
        webRequestGetDirectChatOrdersData(false, 0);
    }

}
