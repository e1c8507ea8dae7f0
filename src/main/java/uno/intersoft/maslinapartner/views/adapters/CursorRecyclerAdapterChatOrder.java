/*
 * RecyclerView adapter with one row per direct-chat basket, relying on CursorRecyclerAdapter to
 * move the cursor before each bind. Each bind fills the name and note, shows the unread marker
 * from Notify, and attaches a click that passes the basket's URI to the listener given at
 * construction.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

/**
 * Binds direct-chat basket rows from a cursor with the columns _id, Name, Notify and Note. A click
 * reports the basket's content URI.
 */
public class CursorRecyclerAdapterChatOrder extends CursorRecyclerAdapter<CursorRecyclerAdapterChatOrder.Holder> {

    private ChatOrderListener chatOrderListener;

    public interface ChatOrderListener {
        void onChatOrderItemClick(View view, Uri uri);
    }

    public CursorRecyclerAdapterChatOrder(Cursor cursor, Context mContext, ChatOrderListener chatOrderListener) {
        super(cursor);

        this.chatOrderListener = chatOrderListener;
    }

    @Override
    public void onBindViewHolder(Holder holder, Cursor cursor) {
        // The id is copied into a final local during the bind, so the click handler keeps this
        // row's id after the shared cursor moves to other positions.
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));

        holder.tvName.setText(cursor.getString(cursor.getColumnIndex("Name")));
        holder.tvNote.setText(cursor.getString(cursor.getColumnIndex("Note")));

        // "1".equals also copes with a null Notify, which hides the marker like "0" or any other
        // value.
        if ("1".equals(cursor.getString(cursor.getColumnIndex("Notify")))) {
            holder.vUnread.setVisibility(View.VISIBLE);
        } else {
            holder.vUnread.setVisibility(View.GONE);
        }

        // A new listener is set on every bind because recycled holders show other rows and must
        // not keep an old id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is appended as a path segment, e.g. id 42 gives CONTENT_URI_LIST_BASKET
                // followed by /42.
                chatOrderListener.onChatOrderItemClick(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_chat_order, parent, false);

        return new Holder(view);
    }

    public class Holder extends RecyclerView.ViewHolder {

        public TextView tvName, tvNote;
        public View vUnread;

        public Holder(View view) {
            super(view);

            tvName = view.findViewById(R.id.tvRowItemChatOrderName);
            tvNote = view.findViewById(R.id.tvRowItemChatOrderNote);
            vUnread = view.findViewById(R.id.vRowItemChatOrderUnread);
        }
    }
}
