/*
 * Drives the staff screen end to end against the `backend` server object. Each test logs in,
 * follows the started activities into StaffManagementActivity and waits for lists that load over
 * the network. It then clicks rows and buttons and checks both what the screen shows and the
 * status the server has recorded. `waitFor` polls a condition because every load and request
 * finishes asynchronously, and `rowText` and `clickRow` read and click rows that are already laid
 * out.
 */
package uno.intersoft.maslinapartner.activities;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;
import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

import static org.junit.Assert.assertEquals;

/** The staff module's three jobs, as marko (staff module only) runs them from the staff screen. */
public class StaffManagementTest extends AppTestBase {

    /**
     * Logs in as the module's test user and follows BaseActivity, then StaffManagementActivity, in
     * that order, and returns the staff screen; all but the rotation test begin here.
     */
    private StaffManagementActivity openStaffScreen() {
        login("marko", "marko123");
        follow(BaseActivity.class);
        return follow(StaffManagementActivity.class);
    }

    @Test
    public void staffScreenListsLevelsAndTasksAndAcknowledgesNewTasks() {
        StaffManagementActivity staff = openStaffScreen();
        RecyclerView levels = staff.findViewById(R.id.rvFragLevelTask);
        // The seed gives two levels. The fixed idle after the count lets the RecyclerView lay out
        // its rows, so `findViewHolderForAdapterPosition` in `rowText` finds a holder.
        waitFor("levels", () -> levels.getAdapter().getItemCount() == 2);
        idle(300);
        assertEquals("First floor", rowText(levels, 0, R.id.tvRowItemLevelName));
        // Room status names come from a separate fetch and are kept in shared preferences; "Dirty"
        // appearing there shows that fetch has finished.
        waitFor("room status names", () -> new AppSharedPreferences(app).getKeyStatusToClean().equals("Dirty"));
        RecyclerView tasks = staff.findViewById(R.id.rvFragTask);
        waitFor("tasks", () -> tasks.getAdapter().getItemCount() == 5);
        // Loading the task list moves task 301 from new (2) to received (3) on the server, so the
        // check reads the server's status, not the screen.
        waitFor("new task acknowledged", () -> "3".equals(backend.taskStatus("301")));
    }

    @Test
    public void levelOpensRoomsAndAForwardChangeShowsInTheList() {
        StaffManagementActivity staff = openStaffScreen();
        RecyclerView levels = staff.findViewById(R.id.rvFragLevelTask);
        waitFor("levels", () -> levels.getAdapter().getItemCount() == 2);
        idle(300);
        // The first level opens RoomListActivity, which lists that level's four rooms; the first
        // of them starts as Dirty.
        clickRow(levels, 0);
        RoomListActivity rooms = follow(RoomListActivity.class);
        RecyclerView list = rooms.findViewById(R.id.rvActRoomList);
        waitFor("rooms", () -> list.getAdapter().getItemCount() == 4);
        idle(300);
        assertEquals("Dirty", rowText(list, 0, R.id.tvRowItemRoomStatus));
        clickRow(list, 0);
        RoomStatusActivity room = follow(RoomStatusActivity.class);
        waitFor("room screen", () -> room.findViewById(R.id.layoutActRoomStatusMain).getVisibility() == View.VISIBLE);
        // The second action button is the forward step. Room 101 goes to status 2 on the server,
        // and the reveal background takes the in-process colour.
        click(room, R.id.btActRoomStatusActionSecond);
        waitFor("in process", () -> "2".equals(backend.roomStatus("101")));
        waitFor("in-process colour", () -> ((ColorDrawable) room.findViewById(R.id.vActRoomStatusRevealBackground).getBackground())
                .getColor() == app.getColor(R.color.colorRoomStatusCleaningInProcess));
        // `back()` returns the activity now in front, which must be the room list that opened the
        // room screen.
        assertEquals(rooms, back());
        // The list's loader reloads the changed row once the list is back in front.
        waitFor("Cleaning in the list", () -> list.findViewHolderForAdapterPosition(0) != null
                && "Cleaning".equals(rowText(list, 0, R.id.tvRowItemRoomStatus)));
        // Besides the text, the row's background colour must match the in-process colour shown on
        // the room screen.
        assertEquals(app.getColor(R.color.colorRoomStatusCleaningInProcess),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
    }

    @Test
    public void taskOpensDetailsWhereAcceptAndCompleteGoToTheServer() throws Exception {
        StaffManagementActivity staff = openStaffScreen();
        ((ViewPager) staff.findViewById(R.id.vpActStaffManagement)).setCurrentItem(1);
        RecyclerView tasks = staff.findViewById(R.id.rvFragTask);
        waitFor("tasks", () -> tasks.getAdapter().getItemCount() == 5);
        idle(300);
        // Opening task 302 (received, 3) fails while the server is down: the no-network panel offers a retry.
        backend.stop();
        clickRow(tasks, 1);
        TaskDetailsActivity details = follow(TaskDetailsActivity.class);
        Button action = details.findViewById(R.id.btActTaskDetaillMainAction);
        waitFor("no-network panel", () -> details.findViewById(R.id.layoutActTaskDetailsNoNetwork).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.try_again), action.getText().toString());
        // Starting the server again reloads the seed, so task 302 is back at received (3).
        // Assigning it to `backend` makes the later status checks read the new instance.
        backend = BackendStandIn.start(BackendStandIn.sslContext("Conscrypt"));
        idle(500);
        click(details, R.id.btActTaskDetaillMainAction);
        // Each click moves task 302 one step: 3 to 4, 4 to 5, 5 to 6. The button label follows as
        // try again, accept, complete and ok, and both must agree before the next click.
        waitFor("opened (4)", () -> "4".equals(backend.taskStatus("302")) && action.getText().toString().equals(app.getString(R.string.accept)));
        idle(500);
        click(details, R.id.btActTaskDetaillMainAction);
        waitFor("accepted (5)", () -> "5".equals(backend.taskStatus("302")) && action.getText().toString().equals(app.getString(R.string.complete)));
        idle(500);
        click(details, R.id.btActTaskDetaillMainAction);
        waitFor("completed (6)", () -> "6".equals(backend.taskStatus("302")) && action.getText().toString().equals(app.getString(R.string.ok)));
        assertEquals(staff, back());
        // The final status must also have reached the local content provider: the row for task 302
        // holds 6 in `TaskStatus__id`.
        Cursor row = app.getContentResolver().query(Uri.parse(MyContentProvider.CONTENT_URI_LIST_TASK + "/302"), new String[]{"TaskStatus__id"}, null, null, null);
        row.moveToFirst();
        assertEquals("6", row.getString(0));
        row.close();
    }

    @Test
    public void rotatingTheStaffScreenBeforeItsListsArriveEndsBothLevelFetches() {
        login("marko", "marko123");
        follow(BaseActivity.class);
        // Toasts counted before the staff screen opens, so only the two fetch toasts are compared
        // below.
        int toasts = ShadowToast.shownToastCount();
        // The stand-in answers under its own lock, so here only after the staff screen has been
        // rotated: the first level list's fetch ends after that list is gone.
        synchronized (backend) {
            follow(StaffManagementActivity.class);
            // Recreating the newest controller stands for a rotation; it starts a second level
            // fetch while the first is still held.
            controllers.get(controllers.size() - 1).recreate();
        }
        // One toast per level fetch, the first screen's and the recreated screen's, shows that
        // both fetches ended.
        waitFor("both level fetches' toasts", () -> ShadowToast.shownToastCount() == toasts + 2);
    }

    /**
     * Works only on a row that is laid out; otherwise the view holder is null and the call throws.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * The short idle after the click lets the click start its activity before the caller follows
     * it.
     */
    private void clickRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }
}
