/*
 * Keeps the app's device, login, module, notification and room-status settings in one private
 * SharedPreferences file, with a getter and a setter per key. The constructor opens the file and
 * creates a single Editor that every set method reuses. Each set method puts its values, commits
 * synchronously so they are on disk when it returns, and then logs. Getters read straight from the
 * preferences with a fixed default, which is null for strings and false for flags unless noted
 * below. The room status list is stored as one Gson JSON string and changed through
 * read-modify-write helpers, and clearAllDataFromSharedPreferences drops the session data on
 * logout.
 */
package uno.intersoft.maslinapartner.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import uno.intersoft.maslinapartner.models.RoomFirstStatus;

public class AppSharedPreferences {
    /**
     * Log tag for every Log.d call in this class, taken from the class's simple name.
     */
    private static String TAG = AppSharedPreferences.class.getSimpleName();

    /**
     * Used only by the constructor to open the preferences file.
     */
    private Context _context;
    private SharedPreferences pref;
    /**
     * Created once and reused by every set method; each one commits right after its puts, so no
     * edits are left pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Context.MODE_PRIVATE makes the file readable only by this app.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * Name of the backing file; changing it would make the class read a new, empty file and lose
     * every value stored under the old name.
     */
    private static final String PREF_NAME = "vipPartnerSharedPreferences";

    /**
     * Key strings under which values are stored; renaming any of them leaves the value already
     * saved under the old string unreachable on existing installs.
     */
    private static final String DEVICE_ID = "deviceID";
    private static final String DEVICE_LANGUAGE = "deviceLanguage";
    private static final String CURRENT_APP_VERSION_CODE = "appVersionCode";
    private static final String CURRENT_APP_VERSION_CODE_TYPE = "appVersionCodeType";

    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String LOGIN_COMPANY_ID = "loginCompanyID";
    private static final String LOGIN_COMPANY_ADDRESS = "loginCompanyAddress";
    private static final String LOGIN_COMPANY_CITY = "loginCompanyCity";
    private static final String LOGIN_COMPANY_NAME = "loginCompanyName";

    private static final String LOGIN_USER_ID = "loginUserID";
    private static final String LOGIN_USER_NAME = "loginUserName";
    private static final String LOGIN_USER_PASSWORD = "loginPassword";
    private static final String LOGIN_USER_FIRST_NAME = "loginUserFirstName";
    private static final String LOGIN_USER_LAST_NAME = "loginUserLastName";
    private static final String LOGIN_USER_TYPE_ID = "loginUserTypeID";
    private static final String LOGIN_USER_IMAGE_PATH = "loginUserImagePath";
    private static final String LOGIN_USER_ACTIVITY_ID = "loginActivityID";
    private static final String LOGIN_IS_PRIMARY_ACCOUNT = "loginIsPrimaryAccount";

    private static final String KEY_IS_LOGIN_SESSION_TERMINATED = "isLoginSessionTerminated";

    private static final String MODULE_ORDER_MANAGEMENT = "moduleOrder";
    private static final String MODULE_STAFF_MANAGEMENT = "moduleStaff";
    private static final String MODULE_CHAT_MANAGEMENT = "moduleChat";

    /**
     * Module-level and tab-level notify flag keys; every flag reads false until it is set.
     */
    private static final String KEY_IS_MODULE_ORDER_MANAGEMENT_NOTIFY = "isOrderManagementNotify";
    private static final String KEY_IS_MODULE_STAFF_MANAGEMENT_NOTIFY = "isStaffManagementNotify";
    private static final String KEY_IS_MODULE_CHAT_MANAGEMENT_NOTIFY = "isChatManagementNotify";
    private static final String KEY_IS_TAB_NEW_ORDER_MANAGEMENT_NOTIFY = "isTabNewOrderNotify";
    private static final String KEY_IS_TAB_ACTIVE_ORDER_MANAGEMENT_NOTIFY = "isTabActiveOrderNotify";
    private static final String KEY_IS_TAB_COMPLETED_ORDER_MANAGEMENT_NOTIFY = "isTabCompletedOrderNotify";
    private static final String KEY_IS_TAB_TASK_STAFF_MANAGAMENT_NOTIFY = "isTabTaskStaffNotify";

    private static final String KEY_ORDER_SYNC_DATE = "orderSyncDate";
    private static final String KEY_ORDER_NOTIFICATION_COUNT = "orderNotificationCount";

    private static final String KEY_LIST_ROOM_FIRST_STATUS = "listFirstRoomStatus";

    /**
     * Keys for the room status labels, whose getters fall back to fixed labels when nothing is
     * stored.
     */
    private static final String KEY_STATUS_TO_CLEAN = "keyStatusToClean";
    private static final String KEY_STATUS_IN_PROCESS= "keyStatusInProcess";
    private static final String KEY_STATUS_CLEAN = "keyStatusClean";
    private static final String KEY_STATUS_TO_CHECK = "keyStatusToCheck";

    /**
     * Must run before any getter or setter, because both pref and editor are assigned only here.
     */
    public AppSharedPreferences(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }


    /**
     * Overwrites whatever id getDeviceId generated earlier, and the commit makes the new id
     * visible to the next read.
     */
    public void setDeviceID(String id) {
        editor.putString(DEVICE_ID, id);
        editor.commit();

        Log.d(TAG, "Device id date has been successfully setted up");
    }

    /**
     * Returns the stored id and creates one on first use: "and" followed by a random 36-character
     * UUID, 39 characters in all. That write goes through a separate editor with apply(), which
     * updates the in-memory map at once and writes to disk in the background. The getString call
     * that follows therefore already sees the new id, so the "and" + null default (the string
     * "andnull") is not returned on that path.
     */
    public String getDeviceId() {
        // Generate and store a random device id the first time it is requested
        if (pref.getString(DEVICE_ID, null) == null) {
            pref.edit().putString(DEVICE_ID, "and" + UUID.randomUUID().toString()).apply();
        }

        return pref.getString(DEVICE_ID, "and" + null);
    }


    public void setDeviceLanguage(String lang) {
        editor.putString(DEVICE_LANGUAGE, lang);
        editor.commit();

        Log.d(TAG, "Device language data has been successfully setted up");
    }

    /**
     * Returns null until setDeviceLanguage has stored a value.
     */
    public String getDeviceLanguage() {
        return pref.getString(DEVICE_LANGUAGE, null);
    }


    /**
     * Both values go into one commit, so the code and its type always change together.
     */
    public void setCurrentAppCodeVersion(String code, String codeType) {
        editor.putString(CURRENT_APP_VERSION_CODE, code);
        editor.putString(CURRENT_APP_VERSION_CODE_TYPE, codeType);
        editor.commit();

        Log.d(TAG, "Current app version data has been successfully setted up");
    }

    public String getCurrentAppVersionCode() {
        return pref.getString(CURRENT_APP_VERSION_CODE, null);
    }


    /**
     * Writes the whole login record in one commit, so a reader never sees a new user id alongside
     * the old company fields. The primary-account flag and the session-terminated flag are not
     * part of this record and have their own setters. Passing isLoggedIn false stores false but
     * leaves the other fields in place; only clearAllDataFromSharedPreferences removes them.
     */
    public void setUserLoginData(boolean isLoggedIn, String companyId, String companyAddress, String companyCity,
                                 String companyName,
                                 String userId,
                                 String userName,
                                 String password,
                                 String userFirstName,
                                 String userLastName,
                                 String userTypeId,
                                 String imagePath,
                                 String activityId) {

        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.putString(LOGIN_COMPANY_ID, companyId);
        editor.putString(LOGIN_COMPANY_ADDRESS, companyAddress);
        editor.putString(LOGIN_COMPANY_CITY, companyCity);
        editor.putString(LOGIN_COMPANY_NAME, companyName);
        editor.putString(LOGIN_USER_ID, userId);
        editor.putString(LOGIN_USER_NAME, userName);
        editor.putString(LOGIN_USER_PASSWORD, password);
        editor.putString(LOGIN_USER_FIRST_NAME, userFirstName);
        editor.putString(LOGIN_USER_LAST_NAME, userLastName);
        editor.putString(LOGIN_USER_TYPE_ID, userTypeId);
        editor.putString(LOGIN_USER_IMAGE_PATH, imagePath);
        editor.putString(LOGIN_USER_ACTIVITY_ID, activityId);
        editor.commit();

        Log.d(TAG, "Login data has been successfully setted up");
    }

    public void setKeyIsLoginSessionTerminated(boolean isLoginSessionTerminated) {
        editor.putBoolean(KEY_IS_LOGIN_SESSION_TERMINATED, isLoginSessionTerminated);
        editor.commit();

        Log.d(TAG, "login session terminated");
    }

    public boolean getKeyIsLoginSessionTerminated() {
        return pref.getBoolean(KEY_IS_LOGIN_SESSION_TERMINATED, false);
    }


    public void setKeyIsPrimaryAccount(boolean isPrimaryAccount) {
        editor.putBoolean(LOGIN_IS_PRIMARY_ACCOUNT, isPrimaryAccount);
        editor.commit();

        Log.d(TAG, "login isPrimaryAccount set up");
    }

    public boolean getKeyIsPrimaryAccount() {
        return pref.getBoolean(LOGIN_IS_PRIMARY_ACCOUNT, false);
    }


    /**
     * False until setUserLoginData stores true, and false again once logout removes the key.
     */
    public boolean getKeyIsLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Each login getter returns null if setUserLoginData has not run or if logout has removed the
     * key.
     */
    public String getLoginCompanyId() {
        return pref.getString(LOGIN_COMPANY_ID, null);
    }

    public String getLoginCompanyAddress() {
        return pref.getString(LOGIN_COMPANY_ADDRESS, null);
    }

    public String getLoginCompanyCity() {
        return pref.getString(LOGIN_COMPANY_CITY, null);
    }

    public String getLoginCompanyName() {
        return pref.getString(LOGIN_COMPANY_NAME, null);
    }

    public String getLoginUserId() {
        return pref.getString(LOGIN_USER_ID, null);
    }

    public String getLoginUserName() {
        return pref.getString(LOGIN_USER_NAME, null);
    }

    public String getLoginUserPassword() {
        return pref.getString(LOGIN_USER_PASSWORD, null);
    }

    public String getLoginUserFirstName() {
        return pref.getString(LOGIN_USER_FIRST_NAME, null);
    }

    public String getLoginUserLastName() {
        return pref.getString(LOGIN_USER_LAST_NAME, null);
    }

    public String getLoginUserTypeId() {
        return pref.getString(LOGIN_USER_TYPE_ID, null);
    }

    public String getLoginUserImagePath() {
        return pref.getString(LOGIN_USER_IMAGE_PATH, null);
    }

    public String getLoginUserActivityId() {
        return pref.getString(LOGIN_USER_ACTIVITY_ID, null);
    }


    /**
     * Module switches default to false, so a module reads as off both before its flag is stored
     * and after logout removes it.
     */
    public void setModuleOrderManagement(boolean isActive) {
        editor.putBoolean(MODULE_ORDER_MANAGEMENT, isActive);
        editor.commit();

        Log.d(TAG, "Module order data has been successfully setted up");
    }

    public boolean getModuleOrderManagement() {
        return pref.getBoolean(MODULE_ORDER_MANAGEMENT, false);
    }

    public void setModuleStaffManagement(boolean isActive) {
        editor.putBoolean(MODULE_STAFF_MANAGEMENT, isActive);
        editor.commit();

        Log.d(TAG, "Module staff data has been successfully setted up");
    }

    public boolean getModuleStaffManagement() {
        return pref.getBoolean(MODULE_STAFF_MANAGEMENT, false);
    }

    public void setModuleChatManagement(boolean isActive) {
        editor.putBoolean(MODULE_CHAT_MANAGEMENT, isActive);
        editor.commit();

        Log.d(TAG, "Module chat data has been successfully setted up");
    }

    public boolean getModuleChatManagement() {
        return pref.getBoolean(MODULE_CHAT_MANAGEMENT, false);
    }

    /**
     * Serializes the whole list with Gson into one string that replaces the previous list; the
     * add, remove and update helpers below all end here.
     */
    public void setListFirstRoom(List<RoomFirstStatus> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);

        editor.putString(KEY_LIST_ROOM_FIRST_STATUS, json);
        editor.commit();

        Log.d(TAG, "List first room status data has been successfully setted up");
    }

    /**
     * Returns a fresh raw ArrayList parsed from the stored JSON, or null when the key was never
     * set or was removed on logout. Checking contains first maps a missing key to null instead of
     * parsing a missing string. Changes made to the returned list are not saved until it is passed
     * back to setListFirstRoom.
     */
    public ArrayList getListRoomFirstStatus() {
        if (pref.contains(KEY_LIST_ROOM_FIRST_STATUS)) {
            String json = pref.getString(KEY_LIST_ROOM_FIRST_STATUS, null);
            Gson gson = new Gson();
            RoomFirstStatus[] roomFirstStatusArray = gson.fromJson(json, RoomFirstStatus[].class);

            // Arrays.asList gives a fixed-size view of the array, on which add or remove would
            // throw UnsupportedOperationException, so it is copied into an ArrayList that callers
            // can change.
            List<RoomFirstStatus> roomFirstStatusList = Arrays.asList(roomFirstStatusArray);
            return new ArrayList<>(roomFirstStatusList);
        } else {
            return null;
        }
    }

    /**
     * Appends to the end and rewrites the full list, starting a new list when none is stored.
     * There is no duplicate check, so adding the same status twice stores two entries.
     */
    public void addRoomFirstStatus(RoomFirstStatus status) {
        List<RoomFirstStatus> roomFirstStatusList = getListRoomFirstStatus();
        if (roomFirstStatusList == null) {
            roomFirstStatusList = new ArrayList<>();
        }

        roomFirstStatusList.add(status);

        setListFirstRoom(roomFirstStatusList);
    }

    /**
     * ArrayList.remove(Object) drops only the first element equal to status under
     * RoomFirstStatus.equals, and the stored elements are new objects built by Gson. If nothing
     * matches, the unchanged list is still rewritten; if no list is stored, nothing is written.
     */
    public void removeRoomFirstStatus(RoomFirstStatus status) {
        ArrayList roomFirstStatusArrayList = getListRoomFirstStatus();
        if (roomFirstStatusArrayList != null) {
            roomFirstStatusArrayList.remove(status);

            setListFirstRoom(roomFirstStatusArrayList);
        }
    }

    /**
     * Replaces the element at position, which must lie from 0 to size minus 1 (0 to 2 for a
     * three-element list), or ArrayList.set throws IndexOutOfBoundsException. A list must already
     * be stored, because otherwise getListRoomFirstStatus returns null and the set call throws
     * NullPointerException.
     */
    public void updateRoomFirstStatus(int position, RoomFirstStatus status) {
        ArrayList roomFirstStatusArrayList = getListRoomFirstStatus();
        roomFirstStatusArrayList.set(position, status);

        setListFirstRoom(roomFirstStatusArrayList);
    }

    /**
     * Each notify flag is a plain boolean that reads false until set; setting false stores an
     * explicit false instead of removing the key.
     */
    public void setIsModuleOrderManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_MODULE_ORDER_MANAGEMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isModuleOrderManagementNotify data has been successfully setted up");
    }

    public boolean getIsModuleOrderManagementNotify() {
        return  pref.getBoolean(KEY_IS_MODULE_ORDER_MANAGEMENT_NOTIFY, false);
    }

    public void setIsModuleStaffManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_MODULE_STAFF_MANAGEMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isModuleStaffManagementNotify data has been successfully setted up");
    }

    public boolean getIsModuleStaffManagementNotify() {
        return pref.getBoolean(KEY_IS_MODULE_STAFF_MANAGEMENT_NOTIFY, false);
    }

    public void setIsModuleChatManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_MODULE_CHAT_MANAGEMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isModuleChatManagementNotify data has been successfully setted up");
    }

    public boolean getIsModuleChatManagementNotify() {
        return pref.getBoolean(KEY_IS_MODULE_CHAT_MANAGEMENT_NOTIFY, false);
    }


    /**
     * Tab flags pair a setKeyIsTab setter with a getIsTab getter over the same key constant; the
     * task-tab getter leaves Staff out of its name but reads the task-staff key.
     */
    public void setKeyIsTabNewOrderManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_TAB_NEW_ORDER_MANAGEMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isTabNewOrderManagementNotify data has been successfully setted up");
    }

    public boolean getIsTabNewOrderNotify() {
        return pref.getBoolean(KEY_IS_TAB_NEW_ORDER_MANAGEMENT_NOTIFY, false);
    }

    public void setKeyIsTabActiveOrderManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_TAB_ACTIVE_ORDER_MANAGEMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isTabActiveOrderManagementNotify data has been successfully setted up");
    }

    public boolean getIsTabActiveOrderNotify() {
        return pref.getBoolean(KEY_IS_TAB_ACTIVE_ORDER_MANAGEMENT_NOTIFY, false);
    }

    public void setKeyIsTabCompletedOrderManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_TAB_COMPLETED_ORDER_MANAGEMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isTabCompletedOrderManagamentNotify data has been successfully setted up");
    }

    public boolean getIsTabCompletedOrderNotify() {
        return pref.getBoolean(KEY_IS_TAB_COMPLETED_ORDER_MANAGEMENT_NOTIFY, false);
    }

    public void setKeyIsTabTaskStaffManagementNotify(boolean isNotify) {
        editor.putBoolean(KEY_IS_TAB_TASK_STAFF_MANAGAMENT_NOTIFY, isNotify);
        editor.commit();

        Log.d(TAG, "isTabTaskStaffManagementNotify data has been successfully setted up");
    }

    public boolean getIsTabTaskManagementNotify() {
        return pref.getBoolean(KEY_IS_TAB_TASK_STAFF_MANAGAMENT_NOTIFY, false);
    }


    /**
     * Until a label is stored, the four getters return "TO CLEAN", "PROCESS", "CLEAN" and "TO
     * CHECK". Under SharedPreferences.Editor, putString with null acts as remove, so storing null
     * brings the default label back.
     */
    public void setKeyStatusToClean(String keyStatus) {
        editor.putString(KEY_STATUS_TO_CLEAN, keyStatus);
        editor.commit();
        Log.d(TAG, "Key status to clean data has been successfully set up");
    }

    public String getKeyStatusToClean(){
        return pref.getString(KEY_STATUS_TO_CLEAN,"TO CLEAN");
    }

    public void setKeyStatusInProcess(String keyStatus) {
        editor.putString(KEY_STATUS_IN_PROCESS, keyStatus);
        editor.commit();
        Log.d(TAG, "Key status in process data has been successfully set up");
    }

    public String getKeyStatusInProcess(){
        return pref.getString(KEY_STATUS_IN_PROCESS,"PROCESS");
    }

    public void setKeyStatusClean(String keyStatus) {
        editor.putString(KEY_STATUS_CLEAN, keyStatus);
        editor.commit();
        Log.d(TAG, "Key status clean data has been successfully set up");
    }

    public String getKeyStatusClean(){
        return pref.getString(KEY_STATUS_CLEAN,"CLEAN");
    }

    public void setKeyStatusToCheck(String keyStatus) {
        editor.putString(KEY_STATUS_TO_CHECK, keyStatus);
        editor.commit();
        Log.d(TAG, "Key status to check data has been successfully set up");
    }

    public String getKeyStatusToCheck() {
        return pref.getString(KEY_STATUS_TO_CHECK, "TO CHECK");
    }


    /**
     * Removes only the login fields, the order, staff and chat module flags, the order sync date,
     * the order and staff module notify flags, and the room status list. These survive logout:
     * device id, language, app version, chat notify flag, all tab notify flags, status labels,
     * primary-account flag and session-terminated flag.
     */
    public void clearAllDataFromSharedPreferences() {
        editor.remove(KEY_IS_LOGGED_IN);
        editor.remove(LOGIN_COMPANY_ID);
        editor.remove(LOGIN_COMPANY_ADDRESS);
        editor.remove(LOGIN_COMPANY_CITY);
        editor.remove(LOGIN_COMPANY_NAME);
        editor.remove(LOGIN_USER_ID);
        editor.remove(LOGIN_USER_NAME);
        editor.remove(LOGIN_USER_PASSWORD);
        editor.remove(LOGIN_USER_FIRST_NAME);
        editor.remove(LOGIN_USER_LAST_NAME);
        editor.remove(LOGIN_USER_TYPE_ID);
        editor.remove(LOGIN_USER_IMAGE_PATH);
        editor.remove(LOGIN_USER_ACTIVITY_ID);
        editor.remove(MODULE_ORDER_MANAGEMENT);
        editor.remove(MODULE_STAFF_MANAGEMENT);
        editor.remove(MODULE_CHAT_MANAGEMENT);
        editor.remove(KEY_ORDER_SYNC_DATE);
        editor.remove(KEY_IS_MODULE_ORDER_MANAGEMENT_NOTIFY);
        editor.remove(KEY_IS_MODULE_STAFF_MANAGEMENT_NOTIFY);
        editor.remove(KEY_LIST_ROOM_FIRST_STATUS);
        // All removals go through this single commit, so the file is never left with a
        // half-cleared session.
        editor.commit();

        Log.d(TAG, "SharedPreferences clear data on logout");
    }


    public void setKeyOrderSyncDate(String date) {
        editor.putString(KEY_ORDER_SYNC_DATE, date);
        editor.commit();

        Log.d(TAG, "Key order sync date data has been successfully set up");
    }

    /**
     * Unlike the other string getters, this one defaults to an empty string rather than null, so a
     * caller looking for a missing sync date must test for empty, not null.
     */
    public String getKeyOrderSyncDate() {
        return pref.getString(KEY_ORDER_SYNC_DATE, "");
    }
}
