/*
 * Serves as the shared shell for the app's module screens: it inflates a drawer layout whose
 * content frame other screens fill, shows the logged-in user in the drawer header, and hides menu
 * entries for modules switched off in shared preferences. On the first creation in a process it
 * forwards to the first enabled module screen. On later creations it wires logout and starts two
 * cursor loaders over the basket list, whose row counts drive the order and chat notification
 * flags. Those flags are saved in preferences, shown as drawer badges and pushed to the toolbar of
 * any open order or chat screen held by the application object. It also sends the push token to
 * the backend and manages an indefinite no-network snackbar.
 */
package uno.intersoft.maslinapartner.activities;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.m1Utils;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Application object, cast in onCreate; it holds the open module screens and, while resumed,
     * this activity, and the menu handler and notification methods read those references.
     */
    protected AppController appController;
    protected NavigationView navigationView;
    private DrawerLayout drawer;
    private LinearLayout navFooterLogout;
    /**
     * Content frame from activity_base that other screens fill; it is also the anchor view for the
     * no-network snackbar.
     */
    protected FrameLayout frameLayout;
    private ImageView imgNavDrawerProfile;
    private TextView tvNavDrawerUsername, tvNavDrawerCompanyName;

    /**
     * Menu positions, not ids, passed to getItem, so they must follow the order of the items in
     * the drawer menu resource.
     */
    private int MODULE_ORDER_MANAGEMENT=0, MODULE_STAFF_MANAGEMENT=1, MODULE_CHAT=2;

    public static final String NOTIFY_TRUE="1", NOTIFY_FALSE="0";
    /**
     * Static, so it is shared by every instance: it is true only until the first BaseActivity
     * creation in the process, which routes to a module screen instead of setting up logout and
     * loaders.
     */
    public static boolean isLaunch=true;
    /**
     * Module switches read once in onCreate; they decide which drawer items are hidden and which
     * badges setNavigationDrawerNotifications touches.
     */
    boolean isModuleOrderActivated, isModuleStaffActivated, isModuleChatActivated;
    protected AppSharedPreferences appSharedPreferences;
    /**
     * Kept in step by the snackbar callback so callers can tell whether the no-network message is
     * on screen.
     */
    boolean isSnackbarNoNetworkShown=false, isSnackbarNoNetworkOpening=false;
    private Snackbar snackbarNoNetworkConnection;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        setContentView(R.layout.activity_base);

        // The token arrives asynchronously; a failed task returns early, so no token is sent for
        // that request.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        appController.sendTokenIdToBackend(token);
                    }
                });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The views and preferences below must be assigned before setUserLoginData and the module
        // checks use them.
        appController= (AppController) getApplicationContext();
        frameLayout= findViewById(R.id.main_content_frame);
        navFooterLogout= findViewById(R.id.navFooterLogout);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        View headerView=navigationView.getHeaderView(0);
        imgNavDrawerProfile= headerView.findViewById(R.id.imgNavDrawerProfile);
        tvNavDrawerUsername= headerView.findViewById(R.id.tvNavDrawerUserName);
        tvNavDrawerCompanyName= headerView.findViewById(R.id.tvNavDrawerCompanyName);
        appSharedPreferences=new AppSharedPreferences(getApplicationContext());
        setUserLoginData();

        isModuleOrderActivated=appSharedPreferences.getModuleOrderManagement();
        isModuleStaffActivated=appSharedPreferences.getModuleStaffManagement();
        isModuleChatActivated=appSharedPreferences.getModuleChatManagement();

        // Each disabled module's drawer entry is hidden by its position in the menu.
        if(!isModuleOrderActivated){
            navigationView.getMenu().getItem(MODULE_ORDER_MANAGEMENT).setVisible(false);
        }
        if(!isModuleStaffActivated){
            navigationView.getMenu().getItem(MODULE_STAFF_MANAGEMENT).setVisible(false);
        }
        if(!isModuleChatActivated){
            navigationView.getMenu().getItem(MODULE_CHAT).setVisible(false);
        }

        navigationView.setNavigationItemSelectedListener(this);

        // Routing picks the first enabled module in the order order, staff, chat; for example
        // order off, staff on and chat on opens StaffManagementActivity. Only the no-modules case
        // finishes this activity here.
        if(isLaunch){
            isLaunch=false;
            if(isModuleOrderActivated){
                startActivity(new Intent(this, OrderManagementActivity.class));
            }else if(!isModuleOrderActivated && isModuleStaffActivated){
                startActivity(new Intent(this, StaffManagementActivity.class));
            }else if(!isModuleOrderActivated && !isModuleStaffActivated && isModuleChatActivated){
                startActivity(new Intent(this, ChatManagementActivity.class));
            }else{
                startActivity(new Intent(this, NoActiveModulesActivity.class));
                finish();
            }

        }else{
            // Logout finishes this screen after starting LogoutActivity.
            navFooterLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BaseActivity.this, LogoutActivity.class));
                    finish();
                }
            });

            // Loader 4: order basket notifications, loader 18: chat basket notifications
            getSupportLoaderManager().initLoader(4, null, this);
            // Both loaders report to onLoadFinished, which maps each id to its module flag.
            getSupportLoaderManager().initLoader(18, null, this);

        }

    }

    /**
     * Finds the item by id and casts its action view to RelativeLayout, so each module item needs
     * that action layout; INVISIBLE hides the badge but keeps its space.
     */
    private void setNavigationMenuNotification(int menuItem, boolean isVisible){

        RelativeLayout navigationNotification= (RelativeLayout) navigationView.getMenu().findItem(menuItem)
                .getActionView();
        if(isVisible){
            navigationNotification.setVisibility(View.VISIBLE);
        }else{
            navigationNotification.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Toggles the drawer, for use by a toolbar button on the screens.
     */
    public void onToolbarMainButtonClick(){
        if(drawer.isDrawerVisible(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }else{
            drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it ask before exiting.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            showAlertDialogConfirmExit();
        }

    }

    /**
     * On confirmation the app controller's web socket is closed first, then
     * ExitActivity.exitApplication ends the app; cancel only dismisses the dialog.
     */
    private void showAlertDialogConfirmExit(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setMessage(getResources().getString(R.string.msg_exit_app));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appController.closeWebSocketConnection();
                ExitActivity.exitApplication(getApplicationContext());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onNavigationItemSelected( MenuItem item ) {

        switch (item.getItemId()){

            case R.id.nav_management_order:

                // If the app controller already holds an open screen for this module, nothing is
                // started and the drawer just closes. Otherwise the start is posted 250 ms later,
                // giving the drawer time to close, and this activity finishes after starting the
                // new one.
                if(appController.orderManagementActivity==null){
                    android.os.Handler handler=new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(BaseActivity.this, OrderManagementActivity.class));
                            finish();
                        }
                    },250);
                }
                break;

            case R.id.nav_management_staff:

                if(appController.staffManagementActivity==null){
                    android.os.Handler handler=new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(BaseActivity.this, StaffManagementActivity.class));
                            finish();
                        }
                    },250);
                }

                break;

            case R.id.nav_management_chat:

                if(appController.chatManagementActivity==null){
                    android.os.Handler handler=new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(BaseActivity.this, ChatManagementActivity.class));
                            finish();
                        }
                    },250);
                }
                break;
        }

        // Runs for every selection, including re-selecting the current module.
        DrawerLayout drawer=findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * The profile image is loaded only for a non-null, non-empty path, leaving the layout's
     * default otherwise; name and company are set as stored.
     */
    private void setUserLoginData(){

        String imageUrl="", userName="", userCompanyName="";
        imageUrl= appSharedPreferences.getLoginUserImagePath();
        if(imageUrl!=null && !imageUrl.equals("")){
            Glide.with(getApplicationContext())
                    .load(imageUrl)
                    .into(imgNavDrawerProfile);
        }

        userName= appSharedPreferences.getLoginUserName();
        tvNavDrawerUsername.setText(userName);

        userCompanyName= appSharedPreferences.getLoginCompanyName();
        tvNavDrawerCompanyName.setText(userCompanyName);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this as the live base screen so the app controller can reach the notify
        // methods while it is in front; onPause clears it.
        appController.baseActivity=this;

        NotificationManager notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted once the user is back in the app.
        notificationManager.cancelAll();



    }

    @Override
    protected void onPause() {
        super.onPause();
        appController.baseActivity=null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The flag is saved before setToolbarNotification runs, because that method reads the flags
     * from preferences, not from the arguments.
     */
    public void setModuleOrderManagementNotify(boolean isNotify, boolean isPlaySound ){
        if(isPlaySound){
            m1Utils.startSystemNotificationSound(getApplicationContext());
        }
        appSharedPreferences.setIsModuleOrderManagementNotify(isNotify);
        setNavigationMenuNotification(R.id.nav_management_order, isNotify);
        setToolbarNotification();
    }

    /**
     * Always raises the staff flag and plays the sound; unlike the order and chat variants it does
     * not refresh the toolbar dot.
     */
    public void setModuleStaffManagementNotify(){
        m1Utils.startSystemNotificationSound(getApplicationContext());
        appSharedPreferences.setIsModuleStaffManagementNotify(true);
        setNavigationMenuNotification(R.id.nav_management_staff, true);
    }

    public void setModuleChatManagementNotify(boolean isNotify, boolean isPlaySound){
        if(isPlaySound){
            m1Utils.startSystemNotificationSound(getApplicationContext());
        }
        appSharedPreferences.setIsModuleChatManagementNotify(isNotify);
        setNavigationMenuNotification(R.id.nav_management_chat, isNotify);
        setToolbarNotification();
    }

    /**
     * Any of the three stored flags shows the toolbar dot; only the open order and chat screens
     * are updated, each skipped when the app controller holds none.
     */
    public void setToolbarNotification(){
        if(appSharedPreferences.getIsModuleOrderManagementNotify() ||
                appSharedPreferences.getIsModuleStaffManagementNotify() ||
                appSharedPreferences.getIsModuleChatManagementNotify()){

            if(appController.orderManagementActivity!=null){
                appController.orderManagementActivity.setToolbarNotificationVisibility(true);
            }
            if(appController.chatManagementActivity!=null){
                appController.chatManagementActivity.setToolbarNotificationVisibility(true);
            }

        }else{

            if(appController.orderManagementActivity!=null){
                appController.orderManagementActivity.setToolbarNotificationVisibility(false);
            }
            if(appController.chatManagementActivity!=null){
                appController.chatManagementActivity.setToolbarNotificationVisibility(false);
            }

        }
    }

    /**
     * Re-applies the stored flags to the badges, skipping modules whose drawer items were hidden
     * in onCreate.
     */
    public void setNavigationDrawerNotifications(){

        if(isModuleOrderActivated){
            if(appSharedPreferences.getIsModuleOrderManagementNotify()){
                setNavigationMenuNotification(R.id.nav_management_order, true);
            }else{
                setNavigationMenuNotification(R.id.nav_management_order, false);
            }
        }

        if(isModuleStaffActivated){
            if(appSharedPreferences.getIsModuleStaffManagementNotify()){
                setNavigationMenuNotification(R.id.nav_management_staff, true);
            }else{
                setNavigationMenuNotification(R.id.nav_management_staff, false);
            }

        }

        if(isModuleChatActivated){
            if(appSharedPreferences.getIsModuleChatManagementNotify()){
                setNavigationMenuNotification(R.id.nav_management_chat, true);
            }else{
                setNavigationMenuNotification(R.id.nav_management_chat, false);
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args ) {

        if(id==4){

            String[] projection = {"_id", "Notify"};
            String sortOrder = null;
            // SQL gives AND higher precedence than OR, so this reads as status 0 OR (Notify 1 AND
            // status in the five listed values).
            String selection= "BasketStatus__id = ?" + " OR " +
                    "Notify = ?" + " AND " +
                    "BasketStatus__id IN(?,?,?,?,?)";
            // Arguments bind in order: the first placeholder gets "0", Notify gets "1", and the IN
            // list gets "0" to "4".
            String[] selectionArgs={"0", "1", "0", "1", "2", "3", "4"};

            return new CursorLoader(this, MyContentProvider.CONTENT_URI_LIST_BASKET,
                    projection, selection, selectionArgs, sortOrder);

        }else if(id==18){

            String[] projection = {"_id", "Notify"};
            String sortOrder = null;
            // Chat basket rows are those with Notify 1 and status 5.
            String selection= "Notify = ?" + " AND " +
                    "BasketStatus__id = ?";
            String[] selectionArgs={"1", "5"};

            return new CursorLoader(this, MyContentProvider.CONTENT_URI_LIST_BASKET,
                    projection, selection, selectionArgs, sortOrder);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {

        switch (loader.getId()){
            case 4:

                // A null cursor leaves the flag as it was; otherwise any matching row raises it
                // without sound and zero rows clears it, e.g. 3 rows calls
                // setModuleOrderManagementNotify(true, false).
                if(data!=null){

                    if(data.getCount()>0){
                        setModuleOrderManagementNotify(true, false);
                    }else{
                        setModuleOrderManagementNotify(false, false);
                    }

                }

                break;

            case 18:

                // Same rule for chat: a count above zero raises the chat flag silently, zero
                // clears it.
                if(data!=null){
                    if(data.getCount()>0){
                        setModuleChatManagementNotify(true, false);
                    }else{
                        setModuleChatManagementNotify(false, false);
                    }
                }

                break;
        }

    }

    /**
     * No reference to the cursor is kept, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {

    }

    /**
     * Each call builds and shows a new snackbar that stays until dismissed and replaces the stored
     * reference; its callback keeps the shown and opening flags current.
     */
    public void onNoNetworkConnection(){

        snackbarNoNetworkConnection= Snackbar.make(findViewById(R.id.main_content_frame),
                getString(R.string.msg_no_network_connection), Snackbar.LENGTH_INDEFINITE)
                .setCallback(new Snackbar.Callback(){

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        isSnackbarNoNetworkShown=true;
                        isSnackbarNoNetworkOpening=false;
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        isSnackbarNoNetworkShown=false;
                        isSnackbarNoNetworkOpening=false;
                    }

                });

        snackbarNoNetworkConnection.show();

    }

    /**
     * Only the snackbar from the latest onNoNetworkConnection call is dismissed; before any such
     * call the reference is null and nothing happens.
     */
    public void onEstablishedNetworkConnection(){
        if(snackbarNoNetworkConnection!=null){
            snackbarNoNetworkConnection.dismiss();
        }

    }

}
