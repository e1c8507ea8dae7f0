/*
 * Binds each basket row of a RecyclerView from a cursor. The basket's status code picks the icon,
 * header colour, title and button labels, and the customer's name, phone, room, creation date and
 * note are copied into the row. A second query through the content resolver gathers the basket's
 * order lines into one text block and takes a delivery time from them. Button clicks go to an
 * OnNewOrderItemClickListener with a URI made from the basket content URI and the row's _id, but
 * only for a primary account; otherwise both buttons are disabled and greyed.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.ExpandableTextView;

public class CursorRecyclerAdapterNewOrder extends CursorRecyclerAdapter<CursorRecyclerAdapterNewOrder.Holder> {

    /**
     * Used for resources and for the content resolver that runs the order-line query, so it must
     * stay usable for as long as rows are bound.
     */
    public Context mContext;
    /**
     * Gets the accept, cancel and dismiss clicks; it is only attached to the buttons when
     * isPrimaryAccount is true.
     */
    private OnNewOrderItemClickListener onNewOrderItemClickListener;
    /**
     * Fixed at construction, so every row of one adapter takes the same branch, both for live
     * buttons and for which title status -1 shows.
     */
    private boolean isPrimaryAccount;

    public CursorRecyclerAdapterNewOrder(boolean isPrimaryAccount, Cursor cursor, Context context, OnNewOrderItemClickListener onNewOrderItemClickListener) {
        super(cursor);
        mContext = context;
        this.onNewOrderItemClickListener = onNewOrderItemClickListener;
        this.isPrimaryAccount = isPrimaryAccount;
    }

    @Override
    public void onBindViewHolder(final Holder viewHolder, Cursor cursor) {
        // Final so the click listeners below can capture it; it becomes the last path segment of
        // the basket URI they pass on.
        final String itemID = cursor.getString(cursor.getColumnIndex("_id"));
        // Captured for the accept listener, which checks it against "-1" at click time to choose
        // dismiss over accept.
        final String currentBasketStatusID = cursor.getString(cursor.getColumnIndex("BasketStatus__id"));

        // Basket status codes: 0 new, 1 accepted, 2 delivered, 3 cancel pending, 4 canceled, -1 dismissed
        switch (cursor.getString(cursor.getColumnIndex("BasketStatus__id"))) {
            // Switching on a String throws NullPointerException if the column is null, and a value
            // outside these cases leaves icon, colour and title as the recycled holder last had
            // them.
            case "0":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_pending);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusPending, null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_pending));
                // Only statuses 0 and 3 show the cancel button and reset both labels; 1, 2 and 4
                // leave button visibility and text as they were on the holder.
                viewHolder.btCancelOrder.setVisibility(View.VISIBLE);
                viewHolder.btCancelOrder.setText(mContext.getString(R.string.cancel));
                viewHolder.btAcceptOrder.setText(mContext.getString(R.string.accept));
                break;

            case "1":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_confirmed);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusConfirmed, null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_confirmed));
                break;

            case "2":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_purchased);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusConfirmed, null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_purchased));
                break;

            case "4":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusCanceled, null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_canceled));
                break;

            case "3":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel_pending);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusPending, null));
                viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_cancel_pending));
                viewHolder.btCancelOrder.setVisibility(View.VISIBLE);
                viewHolder.btCancelOrder.setText(mContext.getString(R.string.cancel));
                viewHolder.btAcceptOrder.setText(mContext.getString(R.string.accept));
                break;

            case "-1":
                viewHolder.imgStatus.setImageResource(R.drawable.ic_cancel);
                viewHolder.layoutHeader.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorStatusPendingDismiss, null));
                if (isPrimaryAccount) {
                    viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_dismiss_pending));
                } else {
                    viewHolder.tvBasketMainTitleStatus.setText(mContext.getResources().getString(R.string.order_status_dismiss));
                }
                // Status -1 hides cancel and relabels accept as dismiss; the accept listener below
                // sends such clicks to onDismissButtonClick instead of onPositiveButtonClick.
                viewHolder.btCancelOrder.setVisibility(View.GONE);
                viewHolder.btAcceptOrder.setText(mContext.getString(R.string.dismiss));
                break;
        }

        viewHolder.tvBasketUserName.setText(cursor.getString(cursor.getColumnIndex("Name")));

        String phone = cursor.getString(cursor.getColumnIndex("Phone"));
        String room = cursor.getString(cursor.getColumnIndex("Room"));

        // Shows "Phone: X | Room: Y" when both are present, only the present one otherwise, and
        // nothing when neither is; null and empty both count as absent.
        if (phone != null && !phone.isEmpty()) {
            if (room != null && !room.isEmpty()) {
                viewHolder.tvBasketUserPhoneRoom.setText("Phone: " + phone + " | " + "Room: " + room);
            } else {
                viewHolder.tvBasketUserPhoneRoom.setText("Phone: " + phone);
            }
        } else {
            if (room != null && !room.isEmpty()) {
                viewHolder.tvBasketUserPhoneRoom.setText("Room: " + room);
            } else {
                viewHolder.tvBasketUserPhoneRoom.setText("");
            }
        }

        viewHolder.tvBasketCreateTime.setText(m1Utils.getDate(cursor.getString(cursor.getColumnIndex("Date"))));

        final String[] projection = {
                "_id",
                "Name",
                "DeliveryTime",
                "DeliveryPlace",
                "Quantity"
        };
        // The basket's _id fills the single placeholder in where, selecting only this basket's
        // order lines.
        final String[] arguments = new String[]{cursor.getString(cursor.getColumnIndex("_id"))};
        String where = "Basket__id = ?";
        String listOrderFromBasketDeliveries = "";
        // Runs on every bind, so a rebound row reads its order lines again from the provider.
        Cursor listDataOrderCursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_ORDERS, projection, where, arguments, null);
        try {
            if (listDataOrderCursor != null) {
                while (listDataOrderCursor.moveToNext()) {
                    listOrderFromBasketDeliveries += listDataOrderCursor.getString(listDataOrderCursor.getColumnIndex("Name"))
                            + "\nQuantity: " + listDataOrderCursor.getString(listDataOrderCursor.getColumnIndex("Quantity"));
                    // A blank-line separator goes between lines only, since on the last row
                    // getPosition equals getCount()-1; lines Tea x2 and Cake x1 give
                    // "Tea\nQuantity: 2\n \nCake\nQuantity: 1".
                    if (listDataOrderCursor.getCount() - 1 != listDataOrderCursor.getPosition()) {
                        listOrderFromBasketDeliveries += "\n \n";
                    }
                }
            }
            // The loop left the cursor past its last row, so moveToFirst rewinds it; it returns
            // false for an empty cursor, which clears the delivery time.
            if (listDataOrderCursor != null && listDataOrderCursor.moveToFirst()) {
                // The delivery time comes from the first order line of the basket; the other lines
                // are not consulted for it. A basket with no lines shows none.
                viewHolder.tvBasketDeliveryDateTime.setText(m1Utils.getDate(listDataOrderCursor.getString(listDataOrderCursor.getColumnIndex("DeliveryTime"))));
            } else {
                viewHolder.tvBasketDeliveryDateTime.setText("");
            }
        } finally {
            // The finally block closes the cursor even when a column read throws.
            if (listDataOrderCursor != null) {
                listDataOrderCursor.close();
            }
        }
        // Stays empty when the query returned null or no lines.
        viewHolder.tvBasketOrders.setText(listOrderFromBasketDeliveries);
        viewHolder.tvBasketNote.setText(cursor.getString(cursor.getColumnIndex("Note")));

        // The Note column must not be null here; a note longer than 36 characters shows the expand
        // toggle, one of 36 or fewer hides it.
        if (cursor.getString(cursor.getColumnIndex("Note")).length() > 36) {
            viewHolder.btToggleChatMessages.setVisibility(View.VISIBLE);
            viewHolder.btToggleChatMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After toggling, an expanded note turns the arrow to 0 degrees and a
                    // collapsed one to 180, over 300 ms; setListener(null) clears any listener
                    // left on the view's shared animator.
                    viewHolder.tvBasketNote.toggle();
                    if (viewHolder.tvBasketNote.isExpanded()) {
                        viewHolder.btToggleChatMessages.animate().withLayer().rotation(0).setDuration(300).setListener(null);
                    } else {
                        viewHolder.btToggleChatMessages.animate().withLayer().rotation(180).setDuration(300).setListener(null);
                    }
                }
            });
        } else {
            viewHolder.btToggleChatMessages.setVisibility(View.GONE);
        }

        if (isPrimaryAccount) {
            viewHolder.btAcceptOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentBasketStatusID.equals("-1")) {
                        // For _id 42 the URI is CONTENT_URI_LIST_BASKET followed by /42; the same
                        // form is used for the positive and negative callbacks.
                        onNewOrderItemClickListener.onDismissButtonClick(Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
                    } else {
                        onNewOrderItemClickListener.onPositiveButtonClick(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
                    }
                }
            });

            viewHolder.btCancelOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewOrderItemClickListener.onNegativeButtonClick(v, Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemID));
                }
            });
        } else {
            // No listeners are set in this branch; the buttons are disabled and given the disabled
            // text colour instead.
            viewHolder.btAcceptOrder.setEnabled(false);
            viewHolder.btCancelOrder.setEnabled(false);
            viewHolder.btAcceptOrder.setTextColor(mContext.getResources().getColor(R.color.colorTextDarkDisabled));
            viewHolder.btCancelOrder.setTextColor(mContext.getResources().getColor(R.color.colorTextDarkDisabled));
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the layout's root parameters apply.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item_new_order, viewGroup, false);
        return new Holder(view);
    }

    /**
     * Field initializers run right after super(itemView) in the constructor, so itemView is
     * already set when each findViewById runs.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public Button btAcceptOrder = itemView.findViewById(R.id.btRowItemOrderAccept);
        public Button btCancelOrder = itemView.findViewById(R.id.btRowItemOrderDecline);
        public ImageButton btToggleChatMessages = itemView.findViewById(R.id.btToggleOrderItemDeliveryChat);
        public TextView tvBasketMainTitleStatus = itemView.findViewById(R.id.tvOrderItemMainTitleStatus);
        public TextView tvBasketCreateTime = itemView.findViewById(R.id.tvOrderItemOrderLastChangeDateTime);
        public TextView tvBasketUserName = itemView.findViewById(R.id.tvItemOrderDeliveryUserName);
        public TextView tvBasketUserPhoneRoom = itemView.findViewById(R.id.tvItemOrderDeliveryUserPhoneRoom);
        public TextView tvBasketDeliveryDateTime = itemView.findViewById(R.id.tvItemOrderDeliveryDate);
        public TextView tvBasketOrders = itemView.findViewById(R.id.tvOrderItemDeliveryItems);
        public ExpandableTextView tvBasketNote = itemView.findViewById(R.id.tvItemOrderDeliveryChat);
        public ImageView imgStatus = itemView.findViewById(R.id.imgItemOrderStatus);
        public RelativeLayout mainLayout = itemView.findViewById(R.id.relLayoutOrderItemRow);
        public LinearLayout layoutHeader = itemView.findViewById(R.id.layoutRowItemOrderHeader);

        public Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns 2 for null or empty text; otherwise it splits on CRLF, LF or CR and counts pieces,
     * so "a\r\nb" gives 2, while split drops trailing empty pieces, so "a\n" gives 1 and "\n"
     * gives 0.
     */
    public static int getLineCount(String text) {
        return (text == null || text.isEmpty()) ? 2 : text.split("\r\n|[\n\r]").length;
    }

    /**
     * Each callback gets the basket URI; the accept and cancel callbacks also get the clicked
     * button.
     */
    public interface OnNewOrderItemClickListener {
        void onPositiveButtonClick(View view, Uri uri);

        void onNegativeButtonClick(View view, Uri uri);

        void onDismissButtonClick(Uri uri);
    }
}
