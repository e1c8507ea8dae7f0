/*
 * Shows each basket as an order card in a RecyclerView, built from a basket cursor that the base
 * adapter hands to onBindViewHolder one row at a time. Each bind styles the header from the status
 * code and fills the customer, contact and change-date text. It then runs a second query through
 * the content resolver for that basket's order lines to build the item list and the delivery
 * details. Row and chat-button taps go to the OnOrderItemClickListener with a basket URI built
 * from the row's _id, while Holder caches the row's views once per inflation.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.m1Utils;

public class CursorRecyclerAdapterOrder extends CursorRecyclerAdapter<CursorRecyclerAdapterOrder.Holder> {

    public Context mContext;
    /**
     * Receives row and chat taps; both click handlers call it directly, so it has to be set before
     * any row can be clicked.
     */
    private OnOrderItemClickListener onOrderItemClickListener;

    public CursorRecyclerAdapterOrder(Cursor cursor, Context context, OnOrderItemClickListener onOrderItemClickListener) {
        super(cursor);
        mContext = context;
        this.onOrderItemClickListener = onOrderItemClickListener;

    }

    /**
     * Binds one basket row; most views are set on every path because a recycled holder still shows
     * the previous row's values.
     */
    @Override
    public void onBindViewHolder(Holder viewHolder, Cursor cursor) {



        // Final so the click handlers below can capture it; each bind installs new handlers, so a
        // recycled view reports the id of the row it now shows.
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));

        // Header icon, colour and title depend on the basket status
        switch (cursor.getString(cursor.getColumnIndex("BasketStatus__id"))) {
            // Status codes are read as strings, so cases compare text such as "0"; a code outside
            // these six sets none of the icon, colour or title.
            case "0":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_pending);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(),R.color.colorStatusPending,null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_pending));

                break;
            case "1":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_confirmed);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(),R.color.colorStatusConfirmed,null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_confirmed));

                break;
            case "2":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_purchased);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(),R.color.colorStatusPurchased,null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_purchased));

                break;
            // Cancel-pending reuses the pending header colour and differs from code 0 only by icon
            // and title.
            case "3":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel_pending);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(),R.color.colorStatusPending,null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_cancel_pending));

                break;
            case "4":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(),R.color.colorStatusCanceled,null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_canceled));

                break;
            // Shares the cancel icon with code 4 but has its own colour and title.
            case "-1":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(),R.color.colorStatusPendingDismiss,null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_dismiss_pending));
                break;
        }


        // Notify equal to "1" shows the message badge; any other value hides it with GONE, which
        // also frees its space in the layout.
        if(cursor.getString(cursor.getColumnIndex("Notify")).equals("1")){
            viewHolder.imgNotificationMessage.setVisibility(View.VISIBLE);
        }else{
            viewHolder.imgNotificationMessage.setVisibility(View.GONE);
        }

        // Must run before the delivery-place step below, which appends to whatever text this line
        // leaves.
        viewHolder.tvBasketUserName.setText(cursor.getString(cursor.getColumnIndex("Name")));

        String phone = cursor.getString(cursor.getColumnIndex("Phone"));
        String room = cursor.getString(cursor.getColumnIndex("Room"));

        // Combines whichever of phone and room are present, treating null and empty alike: phone
        // "555" with an empty room gives "Phone: 555", both present give "Phone: 555 | Room: 12",
        // and neither clears the text.
        if ((phone != null && !phone.isEmpty())) {
            if(room != null && !room.isEmpty()){
                viewHolder.tvBasketUserPhoneRoom.setText("Phone: "+cursor.getString(cursor.getColumnIndex("Phone"))+" | Room: "+cursor.getString(cursor.getColumnIndex("Room")));
            }else{
                viewHolder.tvBasketUserPhoneRoom.setText("Phone: "+cursor.getString(cursor.getColumnIndex("Phone")));
            }
        }else if ((room != null && !room.isEmpty())) {
            viewHolder.tvBasketUserPhoneRoom.setText("Room: "+cursor.getString(cursor.getColumnIndex("Room")));
        }else{
            viewHolder.tvBasketUserPhoneRoom.setText("");
        }

        // An empty change date shows "--"; otherwise the raw value is passed through
        // m1Utils.getDate.
        if (!cursor.getString(cursor.getColumnIndex("Date")).isEmpty()) {
            viewHolder.tvBasketLastDateTime.setText(m1Utils.getDate(cursor.getString(cursor.getColumnIndex("Date"))));
        } else
            viewHolder.tvBasketLastDateTime.setText("--");

        // Name and Quantity feed the item list, while DeliveryTime and DeliveryPlace are read only
        // from the first order line.
        String[] columns = new String[]{"_id", "Name",
                "DeliveryTime", "DeliveryPlace", "Quantity"};

        String[] arg = new String[]{cursor.getString(cursor.getColumnIndex("_id"))};

        // Runs one query per bind, selecting order lines whose Basket__id equals this row's _id
        // through the bound placeholder.
        Cursor currCursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_ORDERS, columns, "Basket__id = ?", arg, null);

        String serizesAndQuantity = "";

        try {
            if (currCursor != null) {
                // Joins each line as name, newline and "Quantity: n", adding a blank-line
                // separator only while getPosition is below getCount() - 1; Soup with 2 and Tea
                // with 1 give "Soup\nQuantity: 2\n \nTea\nQuantity: 1".
                while (currCursor.moveToNext()) {
                    serizesAndQuantity = serizesAndQuantity + currCursor.getString(currCursor.getColumnIndex("Name")) + "\nQuantity: " + currCursor.getString(currCursor.getColumnIndex("Quantity"));

                    if ((currCursor.getCount() - 1) != currCursor.getPosition()) {
                        serizesAndQuantity = serizesAndQuantity + "\n \n";
                    }

                }
            }

            // The loop left the cursor past the end, so moveToFirst rewinds it; it returns false
            // when the basket has no lines, which clears the delivery date.
            if ((currCursor != null && currCursor.moveToFirst())) {

                viewHolder.tvBasketDeliveryDateTime.setText(m1Utils.getDate(currCursor.getString(currCursor.getColumnIndex("DeliveryTime"))));

                if (!currCursor.getString(currCursor.getColumnIndex("DeliveryPlace")).isEmpty()) {
                    // Appends " - place" to the name set earlier, so "Guest" becomes "Guest -
                    // Terrace"; the name is reset on each bind, so the suffix is not repeated on
                    // recycled rows.
                    viewHolder.tvBasketUserName.setText(viewHolder.tvBasketUserName.getText().toString() + " - " + currCursor.getString(currCursor.getColumnIndex("DeliveryPlace")));
                }

            } else {
                viewHolder.tvBasketDeliveryDateTime.setText("");
            }
        } finally {
            // Closed in finally so the per-bind cursor is released even if reading a column
            // throws.
            if (currCursor != null)
                currCursor.close();
        }

        viewHolder.tvBasketOrders.setText(serizesAndQuantity);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the id to the basket URI, so _id "42" gives CONTENT_URI_LIST_BASKET
                // followed by "/42".
                onOrderItemClickListener.onOrderItemClick(view, Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
            }
        });


        viewHolder.btNotificationChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same basket URI as the row tap to the chat callback, so the host can
                // tell the two taps apart.
                onOrderItemClickListener.onOrderNotificationClicked(view,Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
            }
        });

    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the row to its parent itself.
     */
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_order, parent, false);
        return new Holder(view);
    }

    /**
     * Each callback gets the tapped view and the basket URI, one for the whole row and one for the
     * chat button.
     */
    public interface OnOrderItemClickListener {
        void onOrderItemClick(View view, Uri uri);

        void onOrderNotificationClicked(View view, Uri uri);
    }

    /**
     * Looks up each child view once when the row is inflated, so onBindViewHolder only assigns
     * values to these public fields.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView tvBasketLastDateTime;
        public TextView tvBasketMainTitleStatus;

        public TextView tvBasketUserName;
        public TextView tvBasketUserPhoneRoom;
        public TextView tvBasketDeliveryDateTime;
        public TextView tvBasketOrders;

        public RelativeLayout btNotificationChat;

        public ImageView imgStatus;
        public ImageView imgNotificationMessage;

        public RelativeLayout mainLayout;
        public LinearLayout layoutHeader;


        public Holder(View itemView) {
            super(itemView);


            tvBasketMainTitleStatus = itemView.findViewById(R.id.tvOrderItemMainTitleStatus);
            tvBasketLastDateTime = itemView.findViewById(R.id.tvOrderItemOrderLastChangeDateTime);
            tvBasketUserName = itemView.findViewById(R.id.tvItemOrderDeliveryUserName);
            tvBasketUserPhoneRoom = itemView.findViewById(R.id.tvItemOrderDeliveryUserPhoneRoom);
            tvBasketDeliveryDateTime = itemView.findViewById(R.id.tvItemOrderDeliveryDate);
            tvBasketOrders = itemView.findViewById(R.id.tvOrderItemDeliveryItems);

            btNotificationChat = itemView.findViewById(R.id.btItemOrderNotification);

            imgStatus = itemView.findViewById(R.id.imgItemOrderStatus);
            imgNotificationMessage = itemView.findViewById(R.id.imgItemOrderNotification);

            mainLayout = itemView.findViewById(R.id.relLayoutOrderItemRow);
            layoutHeader = itemView.findViewById(R.id.layoutRowItemOrderHeader);


        }
    }
}
