/*
 * Declares staff-screen callbacks for level and task item clicks, marking the task tab seen, and
 * expanding the toolbar.
 */
package uno.intersoft.maslinapartner.interfaces;

import android.net.Uri;
import android.view.View;

public interface StaffManagementCallback {
    void onLevelItemClick(View v, Uri uri);

    void onTaskItemClick(View v, Uri uri);

    void setTabTaskSeenNotification();

    void expandToolbar();
}
