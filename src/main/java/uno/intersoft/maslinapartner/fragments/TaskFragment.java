/*
 * Lists the user's tasks from the local content provider and refreshes them from the server. When
 * the view is created, it requests the user's tasks over the web and also fills the list from the
 * provider and starts a loader on the task table. A successful response is parsed on a background
 * thread and written row by row with insert-or-replace. Each task in status 2 is then posted back
 * to the server as status 3, and when the server accepts it the local row is updated to match. The
 * loader's cursors replace the adapter's data and switch between the list and an empty-state
 * message, while item clicks and tab visibility events go to the host's StaffManagementCallback.
 */
package uno.intersoft.maslinapartner.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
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
import uno.intersoft.maslinapartner.models.Task;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.VerticalSpaceItemDecoration;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterTask;

public class TaskFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "fragmentTask";
    private RecyclerView rvTasks;
    private TextView tvStatusMessage;
    private List<Task> listTask = new ArrayList<>();

    /**
     * When this is set, a successful status post also opens that task through the callback, and
     * the flag is cleared after that one use.
     */
    private boolean isTaskStatusReceived = false;
    private StaffManagementCallback staffManagementCallback;
    private CursorRecyclerAdapterTask mAdapter;
    private AppSharedPreferences sharedPreferences;
    /**
     * Runs the web requests and provides the content resolver for the provider writes made by the
     * background task and by the status post.
     */
    private AppController appController;

    public TaskFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getTaskData needs the controller and the preferences, and onViewCreated calls it, so
        // both are set here before any view exists.
        appController = (AppController)getActivity().getApplicationContext();
        sharedPreferences = new AppSharedPreferences(context);
        // Attaching fails at once unless the host implements StaffManagementCallback, which
        // receives item clicks, tab events and toolbar requests.
        if (!(context instanceof StaffManagementCallback)) {
            throw new RuntimeException(context.toString() + " must implement StaffManagementCallback");
        } else {
            staffManagementCallback = (StaffManagementCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_task, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        rvTasks = view.findViewById(R.id.rvFragTask);
        tvStatusMessage = view.findViewById(R.id.tvFragTaskStatusMessage);
        // The web request is asynchronous, so populateRecyclerView first shows only the tasks
        // already stored.
        getTaskData();
        populateRecyclerView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        staffManagementCallback = null;
    }

    /**
     * If the fragment is not yet attached, the callback is null and the event is dropped. The
     * toolbar is expanded when there is no adapter yet or it holds fewer than 5 tasks; for
     * example, with 3 tasks getItemCount() < 5 holds.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (staffManagementCallback != null) {
                staffManagementCallback.setTabTaskSeenNotification();
                if(mAdapter == null || mAdapter.getItemCount() < 5){
                    staffManagementCallback.expandToolbar();
                }
            }
        }
    }

    /**
     * Sends the logged-in user's id to TaskMobileSelect. A failure is ignored, and on success the
     * raw body is passed to the background insert task.
     */
    public void getTaskData() {
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("USER_ID", sharedPreferences.getLoginUserId()));
        appController.WebRequest("TaskMobileSelect", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                new AsyncInsertTaskDataIntoSqlite(new String(responseBody)).execute();
            }
        });
    }

    /**
     * Parses the task response off the UI thread and writes each task to the provider. The JSON is
     * given through the constructor, so execute() is called with no arguments.
     */
    class AsyncInsertTaskDataIntoSqlite extends AsyncTask<String, String, String> {
        String response;
        long timeElapsed;

        protected AsyncInsertTaskDataIntoSqlite(String response) {
            this.response = response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            long startTime = System.nanoTime();
            try {
                Map<String, Object> data = m1Utils.JSONtoMAP(response);
                // Only ResponseCode "0" is processed; any other code writes nothing.
                switch (data.get("ResponseCode").toString()) {
                    case "0":
                        try {
                            // A missing field makes toString throw. Because the loop sits inside
                            // this try, that exception also skips every remaining task.
                            ArrayList<Object> tasks = (ArrayList<Object>) data.get("Task");
                            if (tasks.size() > 0) {
                                for (int i = 0; i < tasks.size(); i++) {
                                    Map<String, Object> taskValue = (Map<String, Object>) tasks.get(i);
                                    ContentValues contentValues = new ContentValues();
                                    // tells the provider to insert or replace an existing row
                                    contentValues.put("__sql_insert_or_replace__",Boolean.TRUE);
                                    contentValues.put("_id", taskValue.get("ID").toString());
                                    contentValues.put("Name", taskValue.get("Name").toString());
                                    contentValues.put("Description", taskValue.get("Description").toString());
                                    contentValues.put("SenderName", taskValue.get("TaskUserSender").toString());
                                    contentValues.put("InsertDate", taskValue.get("InsertDate").toString());
                                    contentValues.put("StartDate", taskValue.get("StartDate").toString());
                                    contentValues.put("TaskStatus__id", taskValue.get("TaskStatusID").toString());
                                    contentValues.put("HighPriority", taskValue.get("HighPriority").toString());
                                    appController.getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_TASK, contentValues);
                                    // tasks in status 2 are reported back to the server as status 3
                                    if (taskValue.get("TaskStatusID").toString().equals("2")) {
                                        // Sent with an empty message and no view. The local row
                                        // changes to status 3 only after the server accepts the
                                        // post.
                                        webPostChangeTaskStatus(taskValue.get("ID").toString(), "3", "", null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeElapsed = System.nanoTime() - startTime;
            return null;
        }
    }

    /**
     * Builds the list from a synchronous provider query, then starts the loader, whose
     * onLoadFinished swaps in fresh cursors and switches the empty message on or off. The click
     * listener passes the item's URI to the host.
     */
    private void populateRecyclerView() {
        String[] taskProjection = {"_id", "Name", "Description", "InsertDate", "StartDate", "HighPriority", "SenderName", "TaskStatus__id"};
        // Uses the same projection as onCreateLoader, so the adapter finds the same columns in
        // either cursor.
        Cursor cursor = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_TASK, taskProjection, null, null, null);
        RecyclerView.LayoutManager mLayoutManager;
        mAdapter = new CursorRecyclerAdapterTask(cursor, getActivity().getApplicationContext(), new CursorRecyclerAdapterTask.OnTaskItemClickListener() {
            @Override
            public void onItemClicked(View view, Uri itemUri) {
                staffManagementCallback.onTaskItemClick(view, itemUri);
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        rvTasks.setHasFixedSize(true);
        rvTasks.setLayoutManager(mLayoutManager);
        rvTasks.addItemDecoration(new VerticalSpaceItemDecoration(48));
        rvTasks.setItemAnimator(new DefaultItemAnimator());
        rvTasks.setAdapter(mAdapter);
        getActivity().getSupportLoaderManager().initLoader(16, null, this);
    }

    /**
     * Posts one task's new status with the logged-in user as receiver and an empty sender.
     */
    private void webPostChangeTaskStatus(final String taskID, final String newTaskStatusID, String message, final View view) {
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("TASK_ID", taskID));
        params.add(appController.getParam("USER_ID_SENDER", ""));
        params.add(appController.getParam("USER_ID_RECEIVER", sharedPreferences.getLoginUserId()));
        params.add(appController.getParam("TASKSTATUS_ID", newTaskStatusID));
        params.add(appController.getParam("Message", message));
        appController.WebRequest("UserTaskInsert", params, new AlwaysAsyncHttpResponseHandler() {
            @Override

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Map<String, Object> data = m1Utils.JSONtoMAP(new String(responseBody));
                    // When ResponseCode is "0", the local row gets the new status; for example,
                    // task 7 posted with "3" ends with TaskStatus__id 3 for _id 7. Other codes and
                    // parse errors leave the row untouched.
                    if (data.get("ResponseCode").toString().equals("0")) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("TaskStatus__id", newTaskStatusID);
                        appController.getContentResolver().update(MyContentProvider.CONTENT_URI_LIST_TASK, contentValues, "_id = ?", new String[]{taskID});
                        if (isTaskStatusReceived) {
                            isTaskStatusReceived = false;
                            // The opened URI is the task table URI followed by "/" and the id; for
                            // example, task 7 gives CONTENT_URI_LIST_TASK + "/7".
                            staffManagementCallback.onTaskItemClick(view, Uri.parse(MyContentProvider.CONTENT_URI_LIST_TASK + "/" + taskID));
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Must match the projection in populateRecyclerView, because the adapter reads the same
        // columns from both cursors.
        String[] taskProjection = {"_id", "Name", "Description", "InsertDate", "StartDate", "HighPriority", "SenderName", "TaskStatus__id"};
        return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_LIST_TASK, taskProjection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor shows the status message in place of the list; a null cursor or one with
        // rows shows the list.
        if (data != null && data.getCount() < 1) {
            tvStatusMessage.setVisibility(View.VISIBLE);
            rvTasks.setVisibility(View.GONE);
        } else {
            tvStatusMessage.setVisibility(View.GONE);
            rvTasks.setVisibility(View.VISIBLE);
        }
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter releases it first.
        mAdapter.swapCursor(null);
    }
}
