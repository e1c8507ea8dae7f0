/*
 * Shows basket rows whose Notify column is 1 and whose BasketStatus__id is one of three ids, read
 * from the app's content provider. They appear over a reveal background with an animated toolbar.
 * onCreate runs the query once, synchronously, to build the adapter, then starts a CursorLoader
 * with the same query. onLoadFinished swaps the loader's cursor into the adapter, closes the
 * replaced one and toggles an empty-state message. Tapping a row opens OrderDetailActivity with
 * the row's screen position and URI. While resumed, the activity registers itself on the shared
 * AppController.
 */
package uno.intersoft.maslinapartner.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.Order;
import uno.intersoft.maslinapartner.utils.VerticalSpaceItemDecoration;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterNotify;
import uno.intersoft.maslinapartner.views.ui_widgets.RevealBackgroundView;

public class OrderNotifyActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key for the int array holding the reveal's start point; it is read only on a fresh launch,
     * not after recreation.
     */
    public static final String ARG_REVEAL_START_LOCATION = "argOrderNotifyRevealStartLocation";
    public static final int ACTIVITY_REQUEST_NOTIFY_ORDER = 1;
    private static final String TAG = "orderProcessingActivity";
    /**
     * Shared decelerating curve for the content fade-in after the reveal finishes.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    private AppController appController;
    private CursorRecyclerAdapterNotify mAdapter;
    /**
     * Size of the application-wide listTempOrderNotify, captured once in onCreate and not
     * refreshed afterwards.
     */
    private int currentActiveChatsCount;
    private RevealBackgroundView vRevealBackground;
    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private View toolbarDivider;
    private ImageView toolbarActionMainIcon;
    private RelativeLayout toolbarActionMainButton;
    private RecyclerView rvOrderNotify;
    private TextView tvStatusMessage;
    private boolean isChatSeen = false;
    private boolean isOrderStatusChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0, 0 turns off the default window transition, so the reveal is the only visible
        // entrance.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_order_notify);

        appController = ((AppController) getApplicationContext());
        currentActiveChatsCount = appController.listTempOrderNotify.size();

        vRevealBackground = findViewById(R.id.vActOrderNotifyRevealBackground);
        mToolbar = findViewById(R.id.mToolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarDivider = findViewById(R.id.toolbarDividierBelow);
        toolbarActionMainIcon = findViewById(R.id.toolbarActionMainIcon);
        toolbarActionMainButton = findViewById(R.id.toolbarLayoutActionMainIcon);
        rvOrderNotify = findViewById(R.id.rvActOrderNotify);
        tvStatusMessage = findViewById(R.id.tvActOrderNotifyStatusMessage);

        toolbarTitle.setText(getResources().getString(R.string.activity_order_notify));
        toolbarActionMainIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, null));
        toolbarDivider.setVisibility(View.GONE);

        // Starts from alpha and scale 0 before the first frame, so the toolbar never flashes fully
        // drawn.
        startToolbarIntroAnimation();
        setupRevealBackground(savedInstanceState);

        // populate notifyRecyclerView
        populateBasketNotifyRecyclerView();

        // set onClick Listeners
        toolbarActionMainButton.setOnClickListener(this);
    }

    /**
     * Fades the toolbar in over 300 ms, then after a 300 ms delay scales up the close button and
     * fades in the title, so the intro lasts 600 ms. setListener(null) clears any listener left on
     * the view's reused animator.
     */
    private void startToolbarIntroAnimation() {
        mToolbar.setAlpha(0);
        toolbarActionMainButton.setScaleX(0);
        toolbarActionMainButton.setScaleY(0);
        toolbarTitle.setAlpha(0);

        mToolbar.animate().withLayer().alpha(1).setDuration(300).setListener(null);
        toolbarActionMainButton.animate().withLayer().scaleX(1).scaleY(1).setDuration(300).setStartDelay(300).setListener(null);
        toolbarTitle.animate().withLayer().alpha(1).setDuration(300).setStartDelay(300).setListener(null);
    }

    /**
     * Only the close button and title animate out; the toolbar background stays as it is.
     */
    private void startToolbarExitAnimation() {
        toolbarActionMainButton.animate().withLayer().scaleX(0).scaleY(0).setDuration(300).setListener(null);
        toolbarTitle.animate().withLayer().alpha(0).setDuration(300).setListener(null);
    }

    private void setupRevealBackground(Bundle savedInstanceState) {
        vRevealBackground.setOnStateChangeListener(this);
        // A fresh launch plays the reveal, while a recreated activity jumps straight to the
        // finished frame instead of replaying it.
        if (savedInstanceState == null) {

            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            // The reveal starts on the first pre-draw pass, after layout. The listener removes
            // itself first so it fires only once.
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

        // Content shows only after the reveal reports STATE_FINISHED, fading in over 300 ms; every
        // other state hides it.
        final RelativeLayout layoutProba = findViewById(R.id.layoutProba);

        if (RevealBackgroundView.STATE_FINISHED == state) {

            layoutProba.setAlpha(0);
            layoutProba.setVisibility(View.VISIBLE);

            layoutProba.animate()
                    .alpha(1).setDuration(300)
                    .setListener(null)
                    .setInterpolator(INTERPOLATOR).start();

        } else {
            layoutProba.setVisibility(View.GONE);
        }
    }

    private void populateBasketNotifyRecyclerView() {

        // Must match onCreateLoader's query, or the list would change when the loader's cursor
        // replaces this one.
        String[] projection = {"_id", "Room", "Name", "BasketStatus__id", "Notify"};
        String selection = "Notify = ? AND BasketStatus__id IN (?,?,?)";

        // The first value binds Notify = ?; the other three fill the IN list.
        String[] selectionArgs = new String[]{"1", "1", "2", "4"};

        // Runs on the main thread so the adapter has rows at once; onLoadFinished closes this
        // cursor when it is swapped out.
        Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, projection, selection, selectionArgs, null);
        mAdapter = new CursorRecyclerAdapterNotify(cursor, getApplicationContext(), new CursorRecyclerAdapterNotify.OnBasketNotifyItemClick() {
            @Override
            public void onBasketItemClick(View view, Uri uri) {

                int[] startingLocation = new int[2];
                view.getLocationOnScreen(startingLocation);
                // Moves x to the row's horizontal centre; y stays at the row's top edge. A row at
                // x 0 and 400 wide gives x 200.
                startingLocation[0] += view.getWidth() / 2;

                Intent intent = new Intent(OrderNotifyActivity.this, OrderDetailActivity.class);
                intent.putExtra("argOrderDetailRevealStartLocation", startingLocation);
                intent.putExtra("orderItemUri", uri);
                intent.putExtra("argDoesComeFromNotification", true);
                // Hides the close button while the detail screen is on top; onResume scales it
                // back to 1.
                toolbarActionMainButton.animate().withLayer().scaleX(0).scaleY(0).setListener(null);
                startActivity(intent);
                OrderNotifyActivity.this.overridePendingTransition(0, 0);
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        rvOrderNotify.setHasFixedSize(true);
        rvOrderNotify.setLayoutManager(layoutManager);
        // Spacing of 48 between rows, as interpreted by the decoration.
        rvOrderNotify.addItemDecoration(new VerticalSpaceItemDecoration(48));
        rvOrderNotify.setItemAnimator(new DefaultItemAnimator());
        rvOrderNotify.setAdapter(mAdapter);

        // initLoader reuses an existing loader with id 8, for example after a configuration
        // change, and delivers its cursor to onLoadFinished.
        getSupportLoaderManager().initLoader(8, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is exposed on the shared controller only while in the foreground; onPause
        // clears the reference.
        appController.orderNotifyActivity = this;
        toolbarActionMainButton.animate().withLayer().scaleX(1).scaleY(1).setListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appController.orderNotifyActivity = null;
    }

    @Override
    public void onBackPressed() {
        startToolbarExitAnimation();
        super.onBackPressed();
        // The fade pair replaces the default exit transition for this finish.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Scans the shared list by order id and removes only the first match, returning true. It
     * returns false when no id matches; an entry whose getOrderId() is null makes equals throw.
     */
    private boolean removeOrderFromGlobalOrderListNotify(Order order) {
        for (int i = 0; i < appController.listTempOrderNotify.size(); i++) {
            if (appController.listTempOrderNotify.get(i).getOrderId().equals(order.getOrderId())) {
                appController.listTempOrderNotify.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The listener is attached only to the close button, which acts like Back.
        if (v.getId() == R.id.toolbarLayoutActionMainIcon) {
            onBackPressed();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {"_id", "Room", "Name", "BasketStatus__id", "Notify"};
        String selection = "Notify = ? AND BasketStatus__id IN (?,?,?)";

        String[] selectionArgs = new String[]{"1", "1", "2", "4"};

        return new CursorLoader(this, MyContentProvider.CONTENT_URI_LIST_BASKET,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Only an empty non-null cursor shows the status message. A null cursor takes the else
        // branch and shows the list.
        if (data != null && data.getCount() < 1) {
            tvStatusMessage.setVisibility(View.VISIBLE);
            rvOrderNotify.setVisibility(View.GONE);
        } else {
            tvStatusMessage.setVisibility(View.GONE);
            rvOrderNotify.setVisibility(View.VISIBLE);
        }

        // Closes the cursor it replaces: at first the synchronous query's, which nothing else closes.
        Cursor oldCursor = mAdapter.swapCursor(data);
        // Skipping the close when the loader redelivers the same instance keeps the installed
        // cursor open.
        if (oldCursor != null && oldCursor != data)
            oldCursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference without closing the cursor, since the loader manages it.
        mAdapter.swapCursor(null);
    }
}
