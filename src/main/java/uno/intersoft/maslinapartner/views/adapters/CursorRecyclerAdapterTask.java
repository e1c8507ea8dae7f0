/*
 * Binds rows of a task cursor to row_item_task views and reports taps as content URIs. Each row
 * shows a circular initial badge, the sender, name and description, and a high-priority marker.
 * The constructor hands the cursor to the base CursorRecyclerAdapter, onCreateViewHolder inflates
 * the layout, and Holder caches its widgets. onBindViewHolder reads the cursor's current row,
 * which must supply the _id, SenderName, Name, Description and HighPriority columns.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.views.ui_widgets.CircularTextView;

public class CursorRecyclerAdapterTask extends CursorRecyclerAdapter<CursorRecyclerAdapterTask.Holder> {

    /**
     * Used to resolve the badge colour in onBindViewHolder.
     */
    public Context mContext;

    /**
     * Called on every row tap without a null check, so it must be non-null.
     */
    private OnTaskItemClickListener onTaskItemClickListener;

    /**
     * Callback for a tapped row; taskUri is MyContentProvider.CONTENT_URI_LIST_TASK with the row's
     * _id appended after a slash.
     */
    public interface OnTaskItemClickListener {
        void onItemClicked(View view, Uri taskUri);
    }

    public CursorRecyclerAdapterTask(Cursor cursor, Context mContext, OnTaskItemClickListener onTaskItemClickListener) {
        super(cursor);

        this.mContext = mContext;
        this.onTaskItemClickListener = onTaskItemClickListener;
    }

    @Override
    public void onBindViewHolder(Holder holder, Cursor cursor) {
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));

        holder.tvImgUserSender.setSolidColor(ContextCompat.getColor(mContext, R.color.colorChatMessageSender));
        // The badge shows the first character of SenderName, so "Sender" gives "S". An empty name
        // throws StringIndexOutOfBoundsException and a null one NullPointerException, so this
        // column must hold non-empty text.
        String userSender = cursor.getString(cursor.getColumnIndex("SenderName"));
        final String firstLetter = String.valueOf(userSender.charAt(0));
        holder.tvImgUserSender.setText(firstLetter);

        holder.tvTaskSenderName.setText(cursor.getString(cursor.getColumnIndex("SenderName")));
        holder.tvTaskName.setText(cursor.getString(cursor.getColumnIndex("Name")));
        holder.tvTaskDescription.setText(cursor.getString(cursor.getColumnIndex("Description")));

        // parseBoolean is true only for "true" in any letter case, so a stored "1" or "yes" hides
        // the marker. The else branch is needed because a recycled row may still show the marker
        // from a previous task.
        if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("HighPriority")))) {
            holder.imgHighPriority.setVisibility(View.VISIBLE);
        } else {
            holder.imgHighPriority.setVisibility(View.GONE);
        }

        // Set again on every bind so the listener carries this row's itemID, not one from a row
        // the holder showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTaskItemClickListener.onItemClicked(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_TASK + "/" + itemID));
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_task, parent, false));
    }

    /**
     * Caches the row_item_task widgets once per inflated view, so binds skip repeated findViewById
     * lookups.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public CircularTextView tvImgUserSender;
        public ImageView imgUserSender, imgHighPriority;
        public TextView tvTaskSenderName, tvTaskName, tvTaskDescription;

        public Holder (View view) {
            super(view);

            tvImgUserSender = view.findViewById(R.id.tvImgRowItemTaskUserSender);
            imgUserSender = view.findViewById(R.id.imgRowItemTaskUserSender);
            imgHighPriority = view.findViewById(R.id.imgRowItemTaskHighPriority);
            tvTaskSenderName = view.findViewById(R.id.tvRowItemTaskMainTitle);
            tvTaskName = view.findViewById(R.id.tvRowItemTaskFirstSubtitle);
            tvTaskDescription = view.findViewById(R.id.tvRowItemTaskSecondSubtitle);
        }
    }
}
