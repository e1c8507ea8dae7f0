/*
 * Opens one chat basket, named by a content URI, over a RevealBackgroundView animation. The
 * animation starts from the screen point ChatManagementActivity passes in, and the content fades
 * in once it finishes. The title is read from the Name column of the URI's row, and the chat
 * itself lives in an OrderDetailsChatFragment. While resumed the activity is stored in
 * AppController's chatOrderDetailsActivity field. incomingChatMessage sends messages for this
 * basket to the fragment, and those for other baskets to AppController.updateBasketInSQLiteBase.
 * Changes to the Notify column run in AsyncUpdateBasketNotifyIntoSQLite.
 */
package uno.intersoft.maslinapartner.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.OrderDetailsChatFragment;
import uno.intersoft.maslinapartner.interfaces.OrderCallback;
import uno.intersoft.maslinapartner.views.ui_widgets.RevealBackgroundView;

public class ChatOrderDetailsActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener, OrderCallback {
    public static final String ARG_REVEAL_START_LOCATION	= "argOrderDetailRevealStartLocation";
    public static final String ARG_ITEM_URI				    = "orderItemUri";
    /**
     * Passed to OrderDetailsChatFragment.newInstance together with the basket URI.
     */
    public static final int ID_CHAT_DETAILS_FRAGMENT        = 2;

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    private AppController appController;

    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private ImageView toolbarActionMainButton;
    private RelativeLayout toolbarLayoutActionMainIcon;

    private FrameLayout contentLayout;
    private RevealBackgroundView vRevealBackground;
    private Uri itemChatOrderUri;
    private OrderDetailsChatFragment chatDetailsFragment;

    public static final String TAG_FRAGMENT_CHAT_DETAILS	= "fragmentChatDetails";

    private boolean isChatSeen 		= false;
    private String basketNotify;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Turns off the system open animation, so the reveal is the only visible transition.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_chat_order_details);
        appController = (AppController)getApplicationContext();

        // On first creation the URI comes from the intent. After recreation it comes from the
        // bundle written in onSaveInstanceState, so the same basket reopens.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            itemChatOrderUri = i.getParcelableExtra(ARG_ITEM_URI);
        } else { itemChatOrderUri = savedInstanceState.getParcelable(ARG_ITEM_URI); }

        // Without a URI the activity closes at once and none of the views are bound.
        if ( itemChatOrderUri == null ) { onBackPressed(); }
        else {
            contentLayout = findViewById(R.id.containerMain);
            vRevealBackground = findViewById(R.id.vRevealBackground);
            mToolbar = findViewById(R.id.toolbar);
            toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarActionMainButton = findViewById(R.id.toolbarActionMainIcon);
            toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);

            // The main toolbar icon becomes a close icon, and its click below goes back.
            toolbarActionMainButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, null));
            findViewById(R.id.toolbarDividierBelow).setVisibility(View.GONE);
            setUpToolbarTitle();

            setupRevealBackground(savedInstanceState);

            goToChatFragment();

            toolbarLayoutActionMainIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appController.chatOrderDetailsActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        appController.chatOrderDetailsActivity = null;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_ITEM_URI, itemChatOrderUri);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies a fade to closing, since the opening animation was turned off in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The first row of the URI query gives the title. With no row the title stays as the layout
     * set it. The cursor is closed on both paths.
     */
    private void setUpToolbarTitle() {
        Cursor cursor;
        String[] arrayColumns = new String[]{
                "_id",
                "Name",
        };
        cursor = getContentResolver().query(itemChatOrderUri, arrayColumns, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            int columnIndexName = cursor.getColumnIndex("Name");
            toolbarTitle.setText(cursor.getString(columnIndexName));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * On first creation the reveal waits for the first pre-draw, when the view has its size. The
     * listener removes itself, so the reveal starts only once. After recreation the view jumps
     * straight to its finished frame.
     */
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
            } );
        } else { vRevealBackground.setToFinishedFrame(); }
    }

    @Override
    public void onStateChange( int state ) {
        // Only the finished state fades the content in over 300 ms. Every other state hides it.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            // Alpha is set to 0 before the view becomes visible, so the content never shows fully
            // opaque before the fade.
            contentLayout.setAlpha(0);
            contentLayout.setVisibility(View.VISIBLE);
            contentLayout.animate().alpha(1).setDuration(300).setListener(null).setInterpolator(INTERPOLATOR).start();
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    private void goToChatFragment() {
        // After a recreation the restored fragment stays shown, so messages go to that one.
        chatDetailsFragment = (OrderDetailsChatFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CHAT_DETAILS);
        if (chatDetailsFragment == null) {
            chatDetailsFragment = OrderDetailsChatFragment.newInstance(itemChatOrderUri, ID_CHAT_DETAILS_FRAGMENT);
        }
        addFragment(chatDetailsFragment, TAG_FRAGMENT_CHAT_DETAILS, false);
    }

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
    public void setChatSeenNotification( boolean isFromEditText, Uri uriBasket ) {
        new AsyncUpdateBasketNotifyIntoSQLite(ChatManagementActivity.NOTIFY_FALSE, uriBasket).execute();
    }

    /**
     * Writes one Notify value to the row behind a URI.
     */
    class AsyncUpdateBasketNotifyIntoSQLite extends AsyncTask<String,String,String> {
        String basketNotify;
        Uri itemUriChatOrder;

        protected AsyncUpdateBasketNotifyIntoSQLite( String basketNotify, Uri uri ) {
            this.basketNotify = basketNotify;
            itemUriChatOrder = uri;
        }

        @Override
        protected String doInBackground( String... params ) {
            String selection = null;
            String[] selectionArgs = null;
            ContentValues cv = new ContentValues();
            cv.put("Notify", basketNotify);
            // selection and selectionArgs are null, so which rows are updated depends only on the
            // URI.
            getApplicationContext().getContentResolver().update(itemUriChatOrder, cv, selection, selectionArgs);
            return null;
        }
    }

    public void incomingChatMessage( Map<String, Object> parameters ) {
        // BasketID is compared with the second path segment of this activity's URI. For example, a
        // URI with path /x/42 gives segments ["x", "42"], and get(1) is "42".
        String messageBasketID = parameters.get("BasketID").toString();
        String messagePathSegment = itemChatOrderUri.getPathSegments().get(1);
        if ( messageBasketID.equals(messagePathSegment) ) {
            if (chatDetailsFragment != null) {
                chatDetailsFragment.IncomingChatMessage(parameters);
            } else {
                // With no fragment to show the message, the basket is flagged with NOTIFY_TRUE.
                new AsyncUpdateBasketNotifyIntoSQLite(ChatManagementActivity.NOTIFY_TRUE,itemChatOrderUri).execute();
            }
        } else {
            // A message for any other basket is handed on with its BasketID, Message and Date.
            // Each key must be present, or toString throws.
            appController.updateBasketInSQLiteBase(
                    parameters.get("BasketID").toString(),
                    parameters.get("Message").toString(),
                    parameters.get("Date").toString());
        }
    }

    @Override
    public void onOrderCompleteClick( View view ) {

    }

    @Override
    public void onOrderCancelClick( View view ) {

    }

}
