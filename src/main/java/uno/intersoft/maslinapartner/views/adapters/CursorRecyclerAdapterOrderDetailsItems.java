/*
 * Lists a basket's order lines in a RecyclerView, showing each cursor row's Name and Quantity
 * columns as plain text. The base adapter passes each row to onBindViewHolder, and Holder looks up
 * the two text views once per inflated row.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;

public class CursorRecyclerAdapterOrderDetailsItems extends CursorRecyclerAdapter<CursorRecyclerAdapterOrderDetailsItems.Holder> {

    public Context mContext;

    public CursorRecyclerAdapterOrderDetailsItems(Cursor cursor, Context context) {
        super(cursor);
        mContext = context;

    }

    @Override
    public void onBindViewHolder(Holder viewHolder, Cursor cursor) {


        // Values are shown as stored, with no label or formatting, unlike the order cards that
        // prefix the quantity.
        viewHolder.tvServiceName.setText(cursor.getString(cursor.getColumnIndex("Name")));
        viewHolder.tvServiceQuantity.setText(cursor.getString(cursor.getColumnIndex("Quantity")));


    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_order_services, parent, false);
        return new Holder(view);
    }



    public class Holder extends RecyclerView.ViewHolder {
       public TextView tvServiceName;
       public TextView tvServiceQuantity;



        public Holder(View itemView) {
            super(itemView);


            tvServiceName = itemView.findViewById(R.id.tvItemOrderServiceServiceName);
            tvServiceQuantity = itemView.findViewById(R.id.tvItemOrderServiceServiceQuantity);

        }
    }
}
