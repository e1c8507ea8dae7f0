/*
 * Shows a chat thread as a list that mixes message bubbles with date header rows. getItemViewType
 * reads each ChatMessage's isHeader flag, and onCreateViewHolder inflates row_item_chat or
 * row_item_chat_header to match. onBindViewHolder recomputes that type and casts the holder
 * accordingly before filling it. Normal rows are styled by message type: Ja messages sit at the
 * end with the sent background and light text, and Recepcija messages sit at the start with the
 * received background and dark text. The list is stored as passed, so the caller's later changes
 * to it show up once the adapter is notified.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.models.ChatMessage;

public class OrderDetailsChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes produced by getItemViewType and checked in both onCreateViewHolder and
     * onBindViewHolder, so they must stay distinct.
     */
    public static final int ITEM_TYPE_NORMAL = 0;
    public static final int ITEM_TYPE_HEADER = 1;

    private List<ChatMessage> chatMessageList;
    /**
     * Used by the normal holder to load backgrounds and text colours.
     */
    private Context mContext;

    public OrderDetailsChatAdapter(List<ChatMessage> chatMessageList, Context context) {

        this.chatMessageList = chatMessageList;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than the two constants yields null; getItemViewType only ever
        // returns those two.
        if (viewType == ITEM_TYPE_NORMAL) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat, parent, false);
            return new MyNormalViewHolder(itemView);
        } else if (viewType == ITEM_TYPE_HEADER){

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_header, parent, false);
            return new MyHeaderViewHolder(itemView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type comes from the message at this position, the same source onCreateViewHolder
        // used, which is what makes the casts below match the holder class.
        int itemViewType = getItemViewType(position);

        if (itemViewType == ITEM_TYPE_NORMAL) {

            ((MyNormalViewHolder) holder).bindData(chatMessageList.get(position));
        } else if (itemViewType == ITEM_TYPE_HEADER) {

            ((MyHeaderViewHolder) holder).setHeaderText(chatMessageList.get(position).getDateTime().getFormattedDate());
        }
    }

    @Override
    public int getItemViewType(int position) {

        super.getItemViewType(position);

        // A message with isHeader true becomes a header row that shows only its formatted date;
        // every other message is a bubble.
        if (!chatMessageList.get(position).isHeader) {
            return ITEM_TYPE_NORMAL;
        } else {
            return ITEM_TYPE_HEADER;
        }
    }

    /**
     * Gives callers the message at index; an index outside 0 to size-1 throws from List.get.
     */
    public ChatMessage getItem(int index) {
        return chatMessageList.get(index);
    }

    @Override
    public int getItemCount() {
        return chatMessageList.size();
    }

    /**
     * Holds one bubble row: bgroundLayout carries the bubble drawable, and mainLayout's gravity
     * places the bubble at the start or end.
     */
    public class MyNormalViewHolder extends RecyclerView.ViewHolder {

        public TextView tvChatMessage, tvChatMessageTime;
        public LinearLayout mainLayout, bgroundLayout;

        public MyNormalViewHolder(View itemView) {
            super(itemView);

            tvChatMessage = itemView.findViewById(R.id.tvItemChatMessage);
            tvChatMessageTime = itemView.findViewById(R.id.tvItemChatMessageTime);
            mainLayout = itemView.findViewById(R.id.layMainRowItemChat);
            bgroundLayout = itemView.findViewById(R.id.layChatMessageBground);
        }

        public void bindData(ChatMessage chatMessage) {

            tvChatMessage.setText(chatMessage.getMessage());

            // When there is no date, the time text is not touched.
            if (chatMessage.getDateTime() != null) {
                tvChatMessageTime.setText(chatMessage.getDateTime().getFormattedTime());
            }

            // A null message type throws NullPointerException from the enum switch, and a type
            // other than Ja or Recepcija applies no styling.
            switch (chatMessage.getMessageType()) {
                case Ja:
                    bgroundLayout.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.bg_chat_message_sended, null));
                    tvChatMessage.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextLightPrimary));
                    tvChatMessageTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextLightSecondary));
                    mainLayout.setGravity(Gravity.END);
                    break;
                case Recepcija:
                    bgroundLayout.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.bg_chat_message_received, null));
                    tvChatMessage.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDarkSecondary));
                    tvChatMessageTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDarkSecondary));
                    mainLayout.setGravity(Gravity.START);
                    break;
            }
        }
    }

    /**
     * Header row holding a single label for the date text.
     */
    public class MyHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerLabel;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);

            headerLabel = itemView.findViewById(R.id.tvItemChatHeader);
        }

        public void setHeaderText(String dateTime) {
            headerLabel.setText(dateTime);
        }
    }
}
