/*
 * Shows Room objects in row_item_room views, colouring each row by status and passing the tapped
 * Room to a listener. onCreateViewHolder inflates the layout, and MyViewHolder caches its widgets.
 * onBindViewHolder fills them from the Room at each position, and getItemCount follows the list
 * size. Status IDs are matched as the strings "1" to "4", as in the cursor-based room adapter, but
 * the values are read through Room getters instead of columns.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.models.Room;

public class RoomRecyclerAdapter extends RecyclerView.Adapter<RoomRecyclerAdapter.MyViewHolder> {

    private List<Room> listRooms;
    /**
     * Used to resolve status colours in onBindViewHolder.
     */
    private Context mContext;

    /**
     * Called on every row tap without a null check, so it must be non-null.
     */
    private OnRoomItemClickListener onRoomItemClickListener;

    /**
     * Callback that receives the tapped Room object itself along with the clicked view.
     */
    public interface OnRoomItemClickListener {
        void onItemClicked (Room room, View view);
    }

    public RoomRecyclerAdapter(Context context, List<Room> roomList, OnRoomItemClickListener onRoomItemClickListener) {

        this.listRooms = roomList;
        this.mContext = context;
        this.onRoomItemClickListener = onRoomItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_room, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final Room room = listRooms.get(position);

        // String.valueOf turns a null name into the text "null" instead of throwing.
        holder.tvRoomName.setText(String.valueOf(room.getName()));

        final String statusID = room.getStatusID();
        // Status "1" to "4" select the to-clean, cleaning, clean and to-check colours and also set
        // the status text. For any other ID neither the colour nor the text is set, and a null ID
        // throws NullPointerException.
        switch (statusID) {
            case "1":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusToClean));
                holder.tvRoomStatus.setText(room.getStatusName());
                break;
            case "2":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusCleaningInProcess));
                holder.tvRoomStatus.setText(room.getStatusName());
                break;
            case "3":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusClean));
                holder.tvRoomStatus.setText(room.getStatusName());
                break;
            case "4":
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRoomStatusToCheck));
                holder.tvRoomStatus.setText(room.getStatusName());
                break;
        }

        // Set again on every bind so the listener holds the Room for this position, captured
        // through the final local above.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onRoomItemClickListener.onItemClicked(room, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listRooms.size();
    }

    /**
     * Caches the row_item_room widgets of one inflated view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mainLayout;
        public TextView tvRoomName, tvRoomStatus;

        public MyViewHolder(View view) {
            super(view);

            mainLayout = view.findViewById(R.id.layoutRowItemRoomMain);
            tvRoomName = view.findViewById(R.id.tvRowItemRoomName);
            tvRoomStatus = view.findViewById(R.id.tvRowItemRoomStatus);
        }
    }
}
