/*
 * Binds each basket row of a compact notification list from a cursor. The row header shows room
 * and customer name, the status code picks icon, header colour and status text, and a per-row
 * query through the content resolver joins the basket's order lines into one comma-separated line.
 * Tapping anywhere on the row passes the basket URI, made from the basket content URI and the
 * row's _id, to an OnBasketNotifyItemClick. Holder looks up its views once in its constructor,
 * from the layout that onCreateViewHolder inflates.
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
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

public class CursorRecyclerAdapterNotify extends CursorRecyclerAdapter<CursorRecyclerAdapterNotify.Holder> {
    public Context mContext;
    /**
     * Must not be null, because the row click calls it without a check.
     */
    private OnBasketNotifyItemClick onBasketNotifyItemClick;

    public CursorRecyclerAdapterNotify(Cursor cursor, Context context, OnBasketNotifyItemClick onBasketNotifyItemClick) {
        super(cursor);
        mContext = context;
        this.onBasketNotifyItemClick = onBasketNotifyItemClick;
    }

    @Override
    public void onBindViewHolder(final Holder viewHolder, Cursor cursor) {
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));

        String roomAndName = cursor.getString(cursor.getColumnIndex("Room"));

        // String concatenation writes a null column as the text null; Room 12 and Name Guest give
        // "12 - Guest".
        roomAndName += " - " + cursor.getString(cursor.getColumnIndex("Name"));

        viewHolder.tvOrderRoom.setText(roomAndName);

        // Basket status codes: 0 new, 1 accepted, 2 delivered, 3 cancel pending, 4 canceled
        switch (cursor.getString(cursor.getColumnIndex("BasketStatus__id"))) {
            case "0":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_pending);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusPending, null));
                viewHolder.tvOrderStatus.setText(mContext.getResources().getString(R.string.order_status_pending));

                break;

            case "1":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_confirmed);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusConfirmed, null));
                viewHolder.tvOrderStatus.setText(mContext.getResources().getString(R.string.order_status_confirmed));
                break;

            case "2":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_purchased);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusPurchased, null));
                viewHolder.tvOrderStatus.setText(mContext.getResources().getString(R.string.order_status_purchased));
                break;

            case "4":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusCanceled, null));
                viewHolder.tvOrderStatus.setText(mContext.getResources().getString(R.string.order_status_canceled));
                break;

            case "3":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel_pending);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusPending, null));
                viewHolder.tvOrderStatus.setText(mContext.getResources().getString(R.string.order_status_cancel_pending));
                break;
        }

        final String[] projection = {
                "_id",
                "Name",
                "DeliveryTime",
                "DeliveryPlace",
                "Quantity"
        };
        // Order lines are matched on Basket__id equal to this row's _id.
        final String[] arguments = new String[]{cursor.getString(cursor.getColumnIndex("_id"))};

        String where = "Basket__id = ?";
        Cursor listDataOrderCursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_ORDERS, projection, where, arguments, null);

        // Starts with one space, so an empty basket shows a single space and lines Tea x2 and Cake
        // x1 show " Tea x2, Cake x1".
        String listOrderFromBasketDeliveries = " ";
        try {
            if (listDataOrderCursor != null) {
                while (listDataOrderCursor.moveToNext()) {
                    listOrderFromBasketDeliveries += listDataOrderCursor.getString(listDataOrderCursor.getColumnIndex("Name")) +
                            " x" +
                            listDataOrderCursor.getString(listDataOrderCursor.getColumnIndex("Quantity"));
                    // The comma goes after every line but the last, where getPosition equals
                    // getCount()-1.
                    if (listDataOrderCursor.getCount() - 1 != listDataOrderCursor.getPosition()) {
                        listOrderFromBasketDeliveries += ", ";
                    }
                }
            }
        } finally {
            // Closed in finally so a failing column read still releases the cursor.
            if (listDataOrderCursor != null) {
                listDataOrderCursor.close();
            }
        }
        viewHolder.tvOrderItems.setText(listOrderFromBasketDeliveries);

        // Each bind replaces the previous listener, so a recycled row reports the basket it now
        // shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBasketNotifyItemClick.onBasketItemClick(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row; the parent supplies layout
        // parameters.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item_order_notify, viewGroup, false);
        return new Holder(view);
    }

    public class Holder extends RecyclerView.ViewHolder {
        public LinearLayout layoutHeader;
        public ImageView imgStatus;
        public TextView tvOrderRoom, tvOrderStatus, tvOrderItems;

        /**
         * Views are looked up once here and reused on every rebind of this holder.
         */
        public Holder(View itemView) {
            super(itemView);
            layoutHeader = itemView.findViewById(R.id.layoutRowItemOrderNotifyHeader);
            imgStatus = itemView.findViewById(R.id.imgItemOrderNotifyStatus);
            tvOrderRoom = itemView.findViewById(R.id.tvOrderNotifyItemDeliveryRoom);
            tvOrderStatus = itemView.findViewById(R.id.tvItemOrderNotifyDeliveryStatus);
            tvOrderItems = itemView.findViewById(R.id.tvOrderNotifyItemDeliveryItems);
        }
    }

    public interface OnBasketNotifyItemClick{
        void onBasketItemClick(View view, Uri uri);
    }
}
