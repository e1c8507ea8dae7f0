/*
 * Shows a list of levels read from a local content provider and refreshes that store from the
 * server. When the view is created, it posts a LevelSelect request with the login company and
 * activity ids. A successful reply is parsed by a background AsyncTask, which writes each level
 * and its rooms through the ContentResolver and then requests the room status names for shared
 * preferences. The list is first filled by a direct query, then kept current by a CursorLoader
 * whose cursors are swapped into the adapter. Tapping a level forwards the view and its URI to the
 * host activity.
 */
package uno.intersoft.maslinapartner.fragments;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.interfaces.StaffManagementCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.Level;
import uno.intersoft.maslinapartner.models.Param;
import uno.intersoft.maslinapartner.models.Room;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.VerticalSpaceItemDecoration;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterLevel;

public class LevelFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private List<Level> listLevels = new ArrayList<>();
    private List<Room> listRooms = new ArrayList<>();
    private RecyclerView rvLevels;
    private StaffManagementCallback staffManagementCallback;
    private TextView tvStatusMessage;
    private Object roomStatusKeys;
    private CursorRecyclerAdapterLevel mAdapter;
    private AppController appController;
    private AppSharedPreferences sharedPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The application context is cast to AppController, so the app's Application class must be
        // AppController. Both this and the preferences wrapper supply the web requests below.
        appController = (AppController) getActivity().getApplicationContext();
        sharedPreferences = new AppSharedPreferences(getActivity().getApplicationContext());

        // A host that does not implement StaffManagementCallback fails here at attach time, not
        // later on the first level tap.
        if (context instanceof StaffManagementCallback) {
            staffManagementCallback = (StaffManagementCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement StaffManagementCallback");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_level, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvLevels = view.findViewById(R.id.rvFragLevelTask);
        tvStatusMessage = view.findViewById(R.id.tvFragLevelStatusMessage);

        // The download only writes to the content provider. What the list shows comes from the
        // query and the loader set up in the next call.
        getLevelsData();
        populateRecyclerViewWithSQLite();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The adapter listener reads this field at click time. Clearing it means the fragment
        // keeps no reference to the detached activity.
        staffManagementCallback = null;
    }

    private void populateRecyclerViewWithSQLite() {
        // The first cursor needs only the id and the label column. The loader later supplies a
        // cursor with every column in its place.
        String[] mProjection = new String[]{
                "_id",
                "Name"
        };

        Cursor mCursor = getActivity().getContentResolver()
                .query(
                        MyContentProvider.CONTENT_URI_LIST_LEVELS,
                        mProjection, null, null, null);

        // Item clicks go straight to the host, which receives the tapped view and the URI the
        // adapter reports for that row.
        mAdapter = new CursorRecyclerAdapterLevel(
                mCursor,
                getActivity().getApplicationContext(),
                new CursorRecyclerAdapterLevel.OnLevelItemClickListener() {
                    @Override
                    public void onItemClicked(View itemView, Uri uri) {
                        staffManagementCallback.onLevelItemClick(itemView, uri);
                    }
                });

        RecyclerView.LayoutManager mLayoutManager
                = new LinearLayoutManager(getActivity().getApplicationContext());

        rvLevels.setLayoutManager(mLayoutManager);
        rvLevels.addItemDecoration(new VerticalSpaceItemDecoration(48));
        rvLevels.setItemAnimator(new DefaultItemAnimator());
        rvLevels.setAdapter(mAdapter);

        // initLoader reuses an existing loader with this id if one exists, so the id must not
        // clash with other loaders on the activity's LoaderManager. When loading finishes,
        // onLoadFinished replaces the directly queried cursor.
        getActivity().getLoaderManager().initLoader(17, null, this);
    }

    public void getLevelsData() {
        if (listLevels.size() > 0) {
            listLevels.clear();
        }

        ArrayList<Param> parameters = new ArrayList<>();
        parameters.add(appController.getParam("COMPANY_ID", sharedPreferences.getLoginCompanyId()));
        parameters.add(appController.getParam("ACTIVITY_ID", sharedPreferences.getLoginUserActivityId()));

        appController.WebRequestNoLang("LevelSelect", parameters, new AlwaysAsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and handed to a background
                // task, so the JSON parse and the many provider inserts run off this callback.
                new AsyncInsertLevelsDataIntoSqlite(new String(responseBody)).execute();
            }

            // A failed request writes nothing, so the list keeps whatever rows are already stored.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
    }

    /**
     * Stores the server's display name for each room status id under its own preference key. Only
     * ids "1" to "4" are kept and other ids are passed over; an empty list leaves the stored names
     * as they were. It is called from the insert task after the levels were written.
     */
    public void getRoomStatusKeys() {
        ArrayList<Param> parameters = new ArrayList<>();
        parameters.add(appController.getParam("ACTIVITY_ID", sharedPreferences.getLoginUserActivityId()));

        appController.WebRequest("RoomStatusSelect", parameters, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Map<String, Object> mResult = m1Utils.JSONtoMAP(new String(responseBody));
                // Only response code "0" is acted on; any other code leaves the preferences
                // unchanged.
                switch (mResult.get("ResponseCode").toString()) {
                    case "0":
                        try {
                            ArrayList<Map<String, String>> rooms = (ArrayList<Map<String, String>>) mResult.get("RoomStatus");
                            if (rooms.size() > 0) {
                                for (int i = 0; i < rooms.size(); i++) {
                                    Map<String, String> loopMap = rooms.get(i);
                                    switch (loopMap.get("ID").toString()) {
                                        case "1": // Check if correct this way!!! !!! !!!
                                            sharedPreferences.setKeyStatusToClean(loopMap.get("Name").toString());
                                            break;
                                        case "2": // Check if correct this way!!! !!! !!!
                                            sharedPreferences.setKeyStatusInProcess(loopMap.get("Name").toString());
                                            break;
                                        case "3": // Check if correct this way!!! !!! !!!
                                            sharedPreferences.setKeyStatusClean(loopMap.get("Name").toString());
                                            break;
                                        case "4": // Check if correct this way!!! !!! !!!
                                            sharedPreferences.setKeyStatusToCheck(loopMap.get("Name").toString());
                                            break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // An entry missing ID or Name throws inside the loop. Entries handled
                            // before it stay saved and the rest are skipped.
                            ex.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Watches the same URI as the first query, but the null projection loads every column.
        return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_LIST_LEVELS,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter switches to the loader's cursor; with CursorLoader, the loader rather than
        // the fragment manages the cursors it delivers.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter must drop its cursor here because the loader is about to release it.
        mAdapter.swapCursor(null);
    }

    /**
     * Parses one LevelSelect reply and writes its levels and rooms. The reply arrives through the
     * constructor, so execute() is called with no arguments and doInBackground ignores params.
     */
    class AsyncInsertLevelsDataIntoSqlite extends AsyncTask<String, String, String> {
        String response;

        protected AsyncInsertLevelsDataIntoSqlite(String response) {
            super();
            this.response = response;
        }

        /**
         * Parse-and-insert time in nanoseconds, written in doInBackground and read in
         * onPostExecute. AsyncTask makes the background write visible on the main thread.
         */
        long dTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            long startTime = System.nanoTime();
            try {
                Map<String, Object> mResult = m1Utils.JSONtoMAP(response);

                // Only ResponseCode "0" is processed. Other codes write nothing but still report
                // the elapsed time.
                switch (mResult.get("ResponseCode").toString()) {
                    case "0":
                        try {
                            ArrayList<Map<String, Object>> level = (ArrayList<Map<String, Object>>) mResult.get("Level");

                            if (level.size() > 0) {
                                for (int i = 0; i < level.size(); i++) {
                                    Map<String, Object> levelMap = level.get(i);
                                    ContentValues mValuesLevelName = new ContentValues();
                                    // Each row carries this flag beside its columns, and _id is
                                    // the server ID, so a repeated download sends the same keys
                                    // again.
                                    mValuesLevelName.put("__sql_insert_or_replace__", true);
                                    mValuesLevelName.put("_id", levelMap.get("ID").toString());
                                    mValuesLevelName.put("Name", levelMap.get("Name").toString());
                                    appController.getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_LEVELS, mValuesLevelName);

                                    // If a level has no Room list, room.size() throws and the
                                    // inner catch ends the loop. Later levels are then not written
                                    // and getRoomStatusKeys is not called.
                                    ArrayList<Map<String, String>> room = (ArrayList<Map<String, String>>) levelMap.get("Room");

                                    for (int ii = 0; ii < room.size(); ii++) {

                                        Map<String, String> loopMap = room.get(ii);

                                        ContentValues mValuesRoomName = new ContentValues();

                                        mValuesRoomName.put("__sql_insert_or_replace__", true);
                                        mValuesRoomName.put("_id", loopMap.get("ID").toString());
                                        mValuesRoomName.put("Name", loopMap.get("Name").toString());
                                        mValuesRoomName.put("LastUserID", loopMap.get("LastUserID").toString());
                                        // StatusID fills both InititalStatus__id and
                                        // RoomStatus__id, so on each download both start equal.
                                        // Level__id links the room to the level inserted just
                                        // above.
                                        mValuesRoomName.put("InititalStatus__id", loopMap.get("StatusID").toString());
                                        mValuesRoomName.put("RoomStatusName", loopMap.get("StatusName").toString());
                                        mValuesRoomName.put("RoomStatus__id", loopMap.get("StatusID").toString());
                                        mValuesRoomName.put("Level__id", levelMap.get("ID").toString());

                                        appController.getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_ROOMS, mValuesRoomName);

                                    }


                                }
                                // Runs only after every level of a non-empty list was written; an
                                // empty Level list skips it.
                                getRoomStatusKeys();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }


            } catch (Exception ex) {
                // The outer catch covers a reply that is not valid JSON or has no ResponseCode;
                // the time is still measured below.
                ex.printStackTrace();
            }

            dTime = System.nanoTime() - startTime;

            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            // Integer division turns nanoseconds into whole milliseconds and truncates: 2,700,000
            // ns shows as "2 ms".
            Toast.makeText(appController, "Time elapsed: " + dTime / 1000000 + " ms.", Toast.LENGTH_SHORT).show();
        }
    }
}
