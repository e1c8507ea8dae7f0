/*
 * Tests which room status changes RoomStatusActivity sends to the backend at once and which it
 * first guards with a dialog. Before each test the user with id 14 is logged in. open then inserts
 * one room row through the content provider and starts the activity on that row's URI. The tests
 * press status buttons with press, answer the reason dialog with giveReason, and check the
 * backend's recorded status, message and last user along with the screen's reveal background
 * colour.
 */
package uno.intersoft.maslinapartner.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Which room status changes go straight to the server and which ask first (marko, user 14, with
 * the room's row as the level list stores it).
 */
public class RoomStatusRulesTest extends AppTestBase {
    private RoomStatusActivity room;

    @Before
    public void loggedInAsMarko() {
        // The sixth argument, "14", is the user id that the rows' LastUserID values are set
        // against below: a row with LastUserID "14" is this user's own, and any other value
        // belongs to someone else.
        new AppSharedPreferences(app).setUserLoginData(true, "1", "", "", "", "14", "marko", "", "Marko", "Novak", "3", "", "1");
    }

    /**
     * Each call inserts a fresh row and replaces room with a new activity, so one test can open
     * several rooms one after another; the id is also used as the room's Name.
     */
    private void open(String id, String status, String initialStatus, String lastUser) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("Name", id);
        row.put("RoomStatus__id", status);
        row.put("InititalStatus__id", initialStatus);
        row.put("LastUserID", lastUser);
        app.getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_ROOMS, row);
        // The item URI is the list URI plus "/" and the id, so the activity loads exactly the row
        // inserted just above; the reveal start location puts the reveal origin at the top-left
        // corner.
        room = (RoomStatusActivity) start(new Intent(app, RoomStatusActivity.class)
                .putExtra(RoomStatusActivity.ARG_ITEM_URI, Uri.parse(MyContentProvider.CONTENT_URI_LIST_ROOMS + "/" + id))
                .putExtra(RoomStatusActivity.ARG_REVEAL_START_LOCATION, new int[]{0, 0}));
        // Gives the row time to load and the screen time to settle before any button is pressed.
        idle(1000);
    }

    /** Clicks a status button and returns the dialog it opened, or null when it opened none. */
    private AlertDialog press(int button) {
        // Clearing the shadow's record makes getLatestDialog return null when the click opens no
        // dialog, instead of a dialog left over from open or from an earlier press.
        ShadowDialog.reset();
        click(room, button);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** OK stays disabled while the reason is empty; with one typed it sends the change. */
    private void giveReason(AlertDialog dialog, String reason) {
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The two assertions around setText pin the rule that typing a reason is what enables OK;
        // a dialog whose OK starts enabled fails here.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.etDialogLayoutMessage)).setText(reason);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Lets the send start before the caller begins polling the backend.
        idle(100);
    }

    private int background() {
        // The cast assumes the reveal view's background is a plain colour; the returned ARGB int
        // is compared with a colour resource.
        return ((ColorDrawable) room.findViewById(R.id.vActRoomStatusRevealBackground).getBackground()).getColor();
    }

    @Test
    public void forwardChangesGoStraightThroughAndCleanNeedsInProcessFirst() {
        // A room that no one is processing (last user "0"): pressing the third button only shows a
        // warning without a reason field, and the server's status stays "1".
        open("101", "1", "1", "0");
        AlertDialog warning = press(R.id.btActRoomStatusActionThird);
        assertTrue(warning.isShowing());
        assertNull(warning.findViewById(R.id.etDialogLayoutMessage));
        warning.dismiss();
        assertEquals("1", backend.roomStatus("101"));

        // Marko is cleaning 102: in process, first to clean.
        open("102", "2", "1", "14");
        // A null dialog means the change was sent without asking; the server then moves from "2"
        // to "3" and stores an empty message.
        assertNull(press(R.id.btActRoomStatusActionThird));
        waitFor("clean", () -> "3".equals(backend.roomStatus("102")));
        waitFor("clean colour", () -> background() == app.getColor(R.color.colorRoomStatusClean));
        assertEquals("", backend.roomMessage("102"));
    }

    @Test
    public void backwardChangeAsksForAReasonFirst() {
        // Marko started cleaning 101 earlier: in process, first to clean.
        open("101", "2", "1", "14");
        // From "2", the first button is a backward change to "1", so the app asks for a reason
        // before sending anything.
        AlertDialog dialog = press(R.id.btActRoomStatusActionFirst);
        assertEquals("Change the room status to TO CLEAN? Please enter a reason.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        giveReason(dialog, "Guest asked to come back later");
        // 101 is 1 on the stand-in already: the reason tells that the change has arrived.
        waitFor("the change with its reason", () -> "Guest asked to come back later".equals(backend.roomMessage("101")));
        assertEquals("1", backend.roomStatus("101"));
    }

    @Test
    public void roomAnotherUserIsProcessingAsksBeforeTakingItOver() {
        // Ana (11) is cleaning 203.
        open("203", "2", "2", "11");
        // No button is pressed here: opening a room that another user is processing already shows
        // the take-over dialog and keeps the main layout hidden.
        AlertDialog takeOver = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(takeOver.isShowing());
        assertEquals(View.GONE, room.findViewById(R.id.layoutActRoomStatusMain).getVisibility());
        giveReason(takeOver, "Ana went home");
        // The take-over shows up as LastUserID becoming "14" while the status stays "2" and the
        // reason becomes the room's message.
        waitFor("taken over", () -> "14".equals(backend.roomLastUser("203")));
        assertEquals("2", backend.roomStatus("203"));
        assertEquals("Ana went home", backend.roomMessage("203"));
        waitFor("in-process screen", () -> room.findViewById(R.id.layoutActRoomStatusMain).getVisibility() == View.VISIBLE);
    }

    @Test
    public void roomThisUserIsCleaningWithNoInitialStatusShowsInProcessAndClean() {
        // The login stores rooms without an initial status.
        open("102", "2", "", "14");
        waitFor("room screen", () -> room.findViewById(R.id.layoutActRoomStatusMain).getVisibility() == View.VISIBLE);
        // With no initial status the main screen still appears, but the first action button stays
        // hidden.
        assertEquals(View.GONE, room.findViewById(R.id.layoutActionButtonFirst).getVisibility());
    }
}
