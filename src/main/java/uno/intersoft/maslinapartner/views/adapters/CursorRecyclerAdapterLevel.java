/*
 * RecyclerView adapter listing levels from a cursor: the base class moves the cursor to each
 * position, and this class shows the Name column and attaches a click that builds the level's URI
 * from _id. Clicks go to the listener passed at construction.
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
 * Binds level rows from a cursor with at least the columns _id and Name. A click reports the
 * level's content URI.
 */
public class CursorRecyclerAdapterLevel extends CursorRecyclerAdapter<CursorRecyclerAdapterLevel.Holder> {

    private OnLevelItemClickListener onLevelItemClickListener;

    public interface OnLevelItemClickListener {
        void onItemClicked(View itemView, Uri uri);
    }

    public CursorRecyclerAdapterLevel(Cursor cursor, Context mContext, OnLevelItemClickListener onLevelItemClickListener) {
        super(cursor);

        this.onLevelItemClickListener = onLevelItemClickListener;
    }

    @Override
    public void onBindViewHolder(Holder holder, Cursor cursor) {
        // Captured as a final local so the click handler keeps this row's id after the shared
        // cursor moves on.
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));

        holder.tvLevelName.setText(cursor.getString(cursor.getColumnIndex("Name")));

        // Replaced on every bind so a recycled holder reports the row it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the id as a path segment, e.g. _id 5 gives CONTENT_URI_LIST_LEVELS
                // followed by /5.
                onLevelItemClickListener.onItemClicked(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_LEVELS + "/" + itemID));
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's own params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_level, parent, false);

        return new Holder(view);
    }

    public class Holder extends RecyclerView.ViewHolder {

        public TextView tvLevelName;

        public Holder(View view) {
            super(view);

            tvLevelName = view.findViewById(R.id.tvRowItemLevelName);
        }
    }
}
