/*
 * Binds rows of a room cursor to row_item_room views, colouring each row by its room status and
 * reporting taps as content URIs. The constructor hands the cursor to the base
 * CursorRecyclerAdapter. onCreateViewHolder inflates the layout, and Holder caches its widgets.
 * onBindViewHolder(Holder, Cursor) overrides the base adapter's hook and reads the cursor's
 * current row. That row must carry the _id, Name, RoomStatus__id and RoomStatusName columns.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

public class CursorRecyclerAdapterRoom extends CursorRecyclerAdapter<CursorRecyclerAdapterRoom.Holder> {

    /**
     * Used only to resolve status colours in onBindViewHolder.
     */
    public Context mContext;

    /**
     * Called on every row tap without a null check, so it must be non-null.
     */
    private OnRoomItemClick onRoomItemClick;

    /**
     * Callback for a tapped row; roomUri identifies the room by its _id under
     * MyContentProvider.CONTENT_URI_LIST_ROOMS.
     */
    public interface OnRoomItemClick {
        void onItemClicked(View view, Uri roomUri);
    }

    public CursorRecyclerAdapterRoom(Cursor cursor, Context p_context, OnRoomItemClick onRoomItemClick) {
        super(cursor);

        mContext = p_context;
        this.onRoomItemClick = onRoomItemClick;
    }

    @Override
    public void onBindViewHolder(Holder holder, Cursor cursor) {
        // Kept final so the click listener built below can still read it after this method
        // returns.
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));

        holder.tvRoomName.setText(cursor.getString(cursor.getColumnIndex("Name")));

        final String statusID = cursor.getString(cursor.getColumnIndex("RoomStatus__id"));
        // Status IDs are compared as strings: "1" to "4" pick the to-clean, cleaning, clean and
        // to-check colours, and any other value sets no background. A null ID throws
        // NullPointerException from the string switch.
        switch (statusID) {
            case "1":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusToClean));
                break;
            case "2":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusCleaningInProcess));
                break;
            case "3":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusClean));
                break;
            case "4":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusToCheck));
                break;
        }

        final String statusName = cursor.getString(cursor.getColumnIndex("RoomStatusName"));
        holder.tvRoomStatus.setText(statusName);

        // A new listener is set on every bind so a recycled row reports the item it now shows. For
        // _id "7" the URI is the rooms base URI followed by "/7".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRoomItemClick.onItemClicked(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_ROOMS + "/" + itemID));
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_room, parent, false);

        return new Holder(view);
    }

    /**
     * Caches the row_item_room widgets once per inflated view, so binds skip repeated findViewById
     * lookups.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public LinearLayout mainLayout;
        public TextView tvRoomName, tvRoomStatus;

        public Holder(View view) {
            super(view);

            mainLayout = view.findViewById(R.id.layoutRowItemRoomMain);
            tvRoomName = view.findViewById(R.id.tvRowItemRoomName);
            tvRoomStatus = view.findViewById(R.id.tvRowItemRoomStatus);
        }
    }
}
