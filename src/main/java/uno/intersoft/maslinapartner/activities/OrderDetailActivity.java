package uno.intersoft.maslinapartner.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.OrderDetailsChatFragment;
import uno.intersoft.maslinapartner.fragments.OrderDetailsFragment;
import uno.intersoft.maslinapartner.interfaces.OrderCallback;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.ViewPagerAdapter;
import uno.intersoft.maslinapartner.views.ui_widgets.BadgeTabIconLayout;
import uno.intersoft.maslinapartner.views.ui_widgets.RevealBackgroundView;

public class OrderDetailActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener, OrderCallback, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String ARG_REVEAL_START_LOCATION = "argOrderDetailRevealStartLocation";
    public static final String ARG_ITEM_URI = "orderItemUri";
    public static final String ARG_ITEM_DOES_COME_FROM_CHAT_NOTIFICATION = "argDoesComeFromNotification";
    public static final String ARG_IS_CHAT_SEEN = "isChatSeen";
    public static final String ARG_IS_ORDER_STATUS_CHANGED = "isOrderStatusChanged";
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    private static final int ACTIVITY_REQUEST_SUCCESSIVE_BASKET_PROCESS = 1;
    private Uri itemUriOrder;
    private AppController appController;
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private RelativeLayout toolbarLayoutActionMainIcon;
    private ImageView toolbarActionMainButton;
    private RevealBackgroundView vRevealBackground;
    private BadgeTabIconLayout tabLayout;
    private TextView toolbarTitle;
    private boolean doesUserCameFromNotificationButton;
    private String basketNotify;
    private String currentBasketStatus; // used for interrupted orders
    private OrderDetailsFragment orderDetailsFragment;
    private OrderDetailsChatFragment orderDetailsChatFragment;
    private boolean isChatSeen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0); // open activity without transition animation

        setContentView(R.layout.activity_order_details);

        appController = (AppController) getApplicationContext();

        if (savedInstanceState == null) {
            itemUriOrder = getIntent().getParcelableExtra(ARG_ITEM_URI);
            doesUserCameFromNotificationButton = getIntent().getBooleanExtra(ARG_ITEM_DOES_COME_FROM_CHAT_NOTIFICATION, false);
        } else {
            itemUriOrder = savedInstanceState.getParcelable(ARG_ITEM_URI);
        }

        if (itemUriOrder == null) {
            onBackPressed();
        } else {

            vRevealBackground = findViewById(R.id.vActOrderDetailsRevealBackground);
            mViewPager = findViewById(R.id.vpOrderDetailsAct);
            tabLayout = findViewById(R.id.tabsActOrderDetails);
            toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);
            mToolbar = findViewById(R.id.mToolbar);
            toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarActionMainButton = findViewById(R.id.toolbarActionMainIcon);
            toolbarActionMainButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, null));

            setupRevealBackground(savedInstanceState);
            setUIElements(mViewPager);

            toolbarLayoutActionMainIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

    }

    private void startToolbarIntroAnimation() {
        mToolbar.setAlpha(0F);
        mToolbar.setVisibility(View.VISIBLE);
        tabLayout.setAlpha(0F);
        tabLayout.setVisibility(View.VISIBLE);
        toolbarActionMainButton.setScaleX(0f);
        toolbarActionMainButton.setScaleY(0f);
        toolbarTitle.setAlpha(0f);

        mToolbar.animate()
                .withLayer()
                .alpha(1f)
                .setDuration(300)
                .setListener(null);

        toolbarActionMainButton.animate()
                .withLayer()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setStartDelay(300)
                .setListener(null);

        tabLayout.animate()
                .alpha(1f)
                .setDuration(300)
                .setStartDelay(300)
                .setListener(null);

        toolbarTitle.animate()
                .withLayer()
                .alpha(1F)
                .setDuration(300)
                .setStartDelay(300)
                .setListener(null);
    }

    private void startToolbarExitAnimation() {
        toolbarActionMainButton.animate()
                .withLayer()
                .scaleX(0F)
                .scaleY(0F)
                .setDuration(300)
                .setListener(null);

        toolbarTitle.animate()
                .withLayer()
                .alpha(0F)
                .setDuration(300)
                .setListener(null);
    }

    // initialize animation
    private void setupRevealBackground(Bundle savedInstanceState) {

        vRevealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);

            vRevealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    vRevealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                    vRevealBackground.startFromLocation(startingLocation);
                    return true;
                }
            });
        } else {
            vRevealBackground.setToFinishedFrame();
        }
    }

    @Override
    public void onStateChange(int state) {
        if (RevealBackgroundView.STATE_FINISHED == state) {
            mViewPager.setAlpha(0F);
            mViewPager.setVisibility(View.VISIBLE);
            mViewPager.animate()
                    .alpha(1F)
                    .setDuration(300)
                    .setListener(null)
                    .setInterpolator(INTERPOLATOR)
                    .start();
        } else {
            mViewPager.setVisibility(View.GONE);
        }
    }

    private void setUIElements(ViewPager mViewPager) {

        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), getApplicationContext());

        orderDetailsFragment = OrderDetailsFragment.newInstance(itemUriOrder);
        // After a recreation the pager keeps its restored chat page, so messages go to that one.
        orderDetailsChatFragment = (OrderDetailsChatFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vpOrderDetailsAct + ":1");
        if (orderDetailsChatFragment == null)
            orderDetailsChatFragment = OrderDetailsChatFragment.newInstance(itemUriOrder, OrderDetailsChatFragment.REQUEST_ORDER_CHAT);

        adapter.addFragment(orderDetailsFragment);
        adapter.addFragment(orderDetailsChatFragment);

        mViewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.with(0)
                .icon(R.drawable.ic_details_gray)
                .badge(false)
                .iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .build();

        String[] projection = {
                "_id",
                "Notify",
                "BasketStatus__id",
                "Room",
                "Name"};

        Cursor basket = getContentResolver().query(itemUriOrder, projection, null, null, null);

        if (basket != null && basket.moveToFirst()) {

            toolbarTitle.setText(basket.getString(basket.getColumnIndex("Name")));

            if (!basket.getString(basket.getColumnIndex("Room")).isEmpty()) {
                toolbarTitle.setText(toolbarTitle.getText() + " - " + basket.getString(basket.getColumnIndex("Room")));
            }

            if (basket.getString(basket.getColumnIndex("Notify")).equals("1")) {
                tabLayout.with(1)
                        .icon(R.drawable.ic_double_message_gray)
                        .badge(true)
                        .build();
            } else {
                tabLayout.with(1)
                        .icon(R.drawable.ic_double_message_gray)
                        .badge(false)
                        .build();
            }

            currentBasketStatus = basket.getString(basket.getColumnIndex("BasketStatus__id"));

            basket.close();
        } else if (basket != null) {
            basket.close();
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                if (position == 1) {
                    tabLayout.with(0)
                            .iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled))
                            .build();
                    tabLayout.with(1)
                            .iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                            .build();
                } else {
                    tabLayout.with(0)
                            .iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                            .build();
                    tabLayout.with(1)
                            .iconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextDarkDisabled))
                            .build();
                    m1Utils.closeSoftKeyboard(OrderDetailActivity.this);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        getSupportLoaderManager().initLoader(6, null, this);

        if (doesUserCameFromNotificationButton) {
            mViewPager.setCurrentItem(1);
        }

    }

    public void incomingChatMessage(Map json) {

        if (json.get("BasketID").toString().equals(itemUriOrder.getPathSegments().get(1))) {

            String currentFragmentTag = "android:switcher:" + R.id.vpOrderDetailsAct + ":" + mViewPager.getCurrentItem();
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);

            if (orderDetailsChatFragment == currentFragment) {
                orderDetailsChatFragment.IncomingChatMessage(json);
            } else {

                // mark the basket as having unread chat messages.
                new AsyncUpdateBasketNotifyIntoSQLite("1").execute();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tabLayout != null) {

                            tabLayout.with(1)
                                    .badge(true)
                                    .build();

                            m1Utils.startSystemNotificationSound(getApplicationContext());
                        }
                    }
                });

                orderDetailsChatFragment.IncomingChatMessage(json);
            }

        } else {

            appController.updateBasketInSQLiteBase(json.get("BasketID").toString(),
                    json.get("Message").toString(),
                    json.get("Date").toString());

            m1Utils.startSystemNotificationSound(getApplicationContext());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        startToolbarIntroAnimation();

        // register this activity as the one currently shown.
        appController.orderDetailActivity = this;

    }

    @Override
    protected void onPause() {
        super.onPause();

        startToolbarExitAnimation();

        // unregister while the activity is not in the foreground.
        appController.orderDetailActivity = null;
    }

    @Override
    public void setChatSeenNotification(boolean isSeen, Uri uri) {

        isChatSeen = isSeen;

        if (basketNotify != null && basketNotify.equals("1")) {
            new AsyncUpdateBasketNotifyIntoSQLite("0").execute();
            isChatSeen = false;
        }
    }

    @Override
    public void onOrderCompleteClick(View v) {
        startOrderProcessingActivity(v, OrderProcessingActivity.ARG_EXISTING_ORDER_PROCESS_TYPE_COMPLETION);
    }

    @Override
    public void onOrderCancelClick(View v) {
        startOrderProcessingActivity(v, OrderProcessingActivity.ARG_EXISTING_ORDER_PROCESS_TYPE_CANCELLATION);
    }

    private void startOrderProcessingActivity(View v, int orderFinalType) {
        // retrieve and calculate the position of the view that was clicked based on the window,
        // to be used in the animation.
        final int[] location = new int[2];
        v.getLocationOnScreen(location);
        location[0] += v.getWidth() / 2;  // add half because is center-X

        Intent intent = new Intent(this, OrderProcessingActivity.class);
        intent.putExtra("argOrderProcessRevealStartLocation", location);
        intent.putExtra("orderItemUri", itemUriOrder);
        intent.putExtra("argOrderProcessType", orderFinalType);
        intent.putExtra("argPreviousActivity", OrderProcessingActivity.ID_PREVIOUS_ACT_ORDER_DETAIL);

        startActivityForResult(intent, ACTIVITY_REQUEST_SUCCESSIVE_BASKET_PROCESS);
        overridePendingTransition(0, 0);
    }

    /**
     * Closes this screen once the order processing activity returns successfully.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_SUCCESSIVE_BASKET_PROCESS && resultCode == RESULT_OK) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (itemUriOrder != null) {
            outState.putParcelable(ARG_ITEM_URI, itemUriOrder);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {
                "_id",
                "Notify",
                "BasketStatus__id"
        };

        return new CursorLoader(this, itemUriOrder, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor != null && cursor.moveToFirst()) {

            basketNotify = cursor.getString(cursor.getColumnIndex("Notify"));

            if (basketNotify.equals("1")) {
                tabLayout.with(1)
                        .icon(R.drawable.ic_double_message_gray)
                        .badge(true)
                        .build();
            } else {
                tabLayout.with(1)
                        .icon(R.drawable.ic_double_message_gray)
                        .badge(false)
                        .build();
            }

            // activate only if the screen was interrupted, and status changes in CANCEL.
            if (!currentBasketStatus.isEmpty()) {
                String newBasketStatus = cursor.getString(cursor.getColumnIndex("BasketStatus__id"));
                if (!newBasketStatus.equals(currentBasketStatus)) {
                    if (newBasketStatus.equals("3")) { // means that the user has canceled the order.
                        showAlertDialogUserChangeStatus();
                    }
                }
            }
        }

        if (isChatSeen) {
            setChatSeenNotification(isChatSeen, itemUriOrder);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("", "");
    }

    private void showAlertDialogUserChangeStatus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.msg_user_has_sent_cancellation_pending));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // asynchronous method to update the notify reading in SQLite for this basket.
    class AsyncUpdateBasketNotifyIntoSQLite extends AsyncTask<String, String, String> {

        String basketNotify;

        AsyncUpdateBasketNotifyIntoSQLite(String basketNotify) {
            this.basketNotify = basketNotify;
        }

        @Override
        protected String doInBackground(String... params) {
            ContentValues values = new ContentValues();
            values.put("Notify", basketNotify);

            getApplicationContext().getContentResolver().update(
                    itemUriOrder,
                    values,
                    null, null);

            return null;
        }
    }

    public void orderPerformFinished(boolean answer) {

    }
}
