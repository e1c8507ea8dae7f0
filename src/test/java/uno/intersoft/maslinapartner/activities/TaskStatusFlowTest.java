/*
 * Opens TaskDetailsActivity directly with a Task parcel and checks how the screen changes the
 * server's task status. Opening a new task marks it received and leaves the other statuses alone.
 * A failed receipt is sent again from the main button, and the changed task handed back survives
 * recreation. The @Before stores a logged-in session, so no login screen is involved, and `open`
 * is the shared entry point.
 */
package uno.intersoft.maslinapartner.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;

import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.models.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task status flow on the details screen (marko, user 14): 2 new, 3 received, 4 waiting for
 * acceptance, 5 in process, 6 finished.
 */
public class TaskStatusFlowTest extends AppTestBase {

    @Before
    public void loggedInAsMarko() {
        // Stores a logged-in session for user 14 so the details screen's requests go out as that
        // user.
        new AppSharedPreferences(app).setUserLoginData(true, "1", "", "", "", "14", "marko", "", "Marko", "Novak", "3", "", "1");
    }

    private TaskDetailsActivity open(String id, String status) {
        Task task = new Task(id, "Task " + id, "", "Reception", "", status, "False");
        // The reveal starts from the screen origin. The 1000 ms idle gives the request made on
        // opening time to finish.
        TaskDetailsActivity details = (TaskDetailsActivity) start(new Intent(app, TaskDetailsActivity.class)
                .putExtra(TaskDetailsActivity.ARG_TASK_ITEM_URI, task)
                .putExtra(TaskDetailsActivity.ARG_TASK_REVEAL_START_LOCATION, new int[]{0, 0}));
        idle(1000);
        return details;
    }

    @Test
    public void openingMovesNewAndReceivedTasksOnAndLeavesTheOthers() {
        open("301", "2");
        waitFor("new task received (3)", () -> "3".equals(backend.taskStatus("301")));

        // Waiting for acceptance (4), in process (5) and finished (6) must stay as they are when
        // opened; the extra idle gives any request time to land before the checks.
        open("303", "4");
        open("304", "5");
        Activity finished = open("305", "6");
        idle(1000);
        assertEquals("4", backend.taskStatus("303"));
        assertEquals("5", backend.taskStatus("304"));
        assertEquals("6", backend.taskStatus("305"));

        // OK on a finished task closes the screen without a changed task for the list.
        finished.findViewById(R.id.btActTaskDetaillMainAction).performClick();
        idle(100);
        assertTrue(finished.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finished).getResultCode());
    }

    @Test
    public void aNewTaskWhoseReceiptFailedIsSentAgainOnRetry() {
        // While down, every HTTP request is answered 503, so receiving task 301 fails and the
        // screen offers a retry.
        backend.setHttpDown(true);
        TaskDetailsActivity details = open("301", "2");
        waitFor("retry offered", () -> details.findViewById(R.id.layoutActTaskDetailsUIResponse).getVisibility() == View.VISIBLE);
        backend.setHttpDown(false);
        click(details, R.id.btActTaskDetaillMainAction);
        waitFor("received (3)", () -> "3".equals(backend.taskStatus("301")));
    }

    @Test
    public void aChangedTaskIsStillReturnedAfterARotation() {
        TaskDetailsActivity details = open("303", "4");
        click(details, R.id.btActTaskDetaillMainAction);
        waitFor("accepted (5)", () -> "5".equals(backend.taskStatus("303"))
                && ((Button) details.findViewById(R.id.btActTaskDetaillMainAction)).getText().toString().equals(app.getString(R.string.complete)));
        // `recreate()` hands back the new activity. Pressing back on it must still return
        // RESULT_OK with the task at status 5, so the changed task is kept across the rotation.
        Activity rotated = controllers.get(controllers.size() - 1).recreate().get();
        rotated.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
        Task returned = shadowOf(rotated).getResultIntent().getParcelableExtra(TaskDetailsActivity.ARG_TASK_ITEM_URI);
        assertEquals("5", returned.getStatusID());
    }
}
