package uno.intersoft.maslinapartner.activities;

import android.app.Activity;
import android.content.Intent;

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
        new AppSharedPreferences(app).setUserLoginData(true, "1", "", "", "", "14", "marko", "", "Marko", "Novak", "3", "", "1");
    }

    private TaskDetailsActivity open(String id, String status) {
        Task task = new Task(id, "Task " + id, "", "Reception", "", status, "False");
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
}
