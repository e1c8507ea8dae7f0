/*
 * Shows Task objects in row_item_task views and passes the tapped Task to a listener. Each row
 * shows a sender initial badge, the sender, name and description, and a high-priority marker.
 * onCreateViewHolder inflates the layout, MyViewHolder caches its widgets, and onBindViewHolder
 * fills them from the Task at each position. The layout and flag handling match the cursor-based
 * task adapter, but values come from Task getters instead of columns.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.models.Task;
import uno.intersoft.maslinapartner.views.ui_widgets.CircularTextView;

public class TaskRecyclerAdapter extends RecyclerView.Adapter<TaskRecyclerAdapter.MyViewHolder> {

    private List<Task> listTasks;
    private Context mContext;
    /**
     * Called on every row tap without a null check, so it must be non-null.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onTaskItemClick(Task task, View view);
    }

    public TaskRecyclerAdapter(Context context, List<Task> tasks, OnItemClickListener listener) {

        this.listTasks = tasks;
        this.mContext = context;
        this.listener = listener;
    }

    /**
     * Caches the row_item_task widgets of one inflated view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public CircularTextView tvImgUserSender;
        public ImageView imgUserSender, imgHighPriority;
        public TextView tvTaskSenderName, tvTaskName, tvTaskDescription;

        public MyViewHolder (View view) {
            super(view);

            tvImgUserSender = view.findViewById(R.id.tvImgRowItemTaskUserSender);
            imgUserSender = view.findViewById(R.id.imgRowItemTaskUserSender);
            imgHighPriority = view.findViewById(R.id.imgRowItemTaskHighPriority);
            tvTaskSenderName = view.findViewById(R.id.tvRowItemTaskMainTitle);
            tvTaskName = view.findViewById(R.id.tvRowItemTaskFirstSubtitle);
            tvTaskDescription = view.findViewById(R.id.tvRowItemTaskSecondSubtitle);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_task, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final Task task = listTasks.get(position);

        // Every badge gets the same sender colour; only its letter changes.
        holder.tvImgUserSender.setSolidColor(ContextCompat.getColor(mContext, R.color.colorChatMessageSender));
        // Takes the first character of getUserSender, so "Sender" gives "S". An empty sender
        // throws StringIndexOutOfBoundsException and a null one NullPointerException.
        String firstLetter = String.valueOf(task.getUserSender().charAt(0));
        holder.tvImgUserSender.setText(firstLetter);

        holder.tvTaskSenderName.setText(String.valueOf(task.getUserSender()));
        holder.tvTaskName.setText(String.valueOf(task.getName()));
        holder.tvTaskDescription.setText(task.getDescription());

        // Only "true" in any letter case shows the marker. GONE is set otherwise so that a
        // recycled row does not keep the marker from an earlier task.
        if (Boolean.parseBoolean(task.getHighPriority())) {
            holder.imgHighPriority.setVisibility(View.VISIBLE);
        } else {
            holder.imgHighPriority.setVisibility(View.GONE);
        }

        // Set again on every bind so the listener captures this position's Task.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onTaskItemClick(task, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listTasks.size();
    }
}
