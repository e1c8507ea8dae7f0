/*
 * Declares one callback for a clicked Room item and its View.
 */
package uno.intersoft.maslinapartner.interfaces;

import android.view.View;

import uno.intersoft.maslinapartner.models.Room;

public interface RoomCallback {
    void onRoomItemClick(Room room, View v);
}
