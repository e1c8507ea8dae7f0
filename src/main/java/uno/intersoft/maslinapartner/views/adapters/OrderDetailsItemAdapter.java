/*
 * Lists the services of an order, one row_item_order_services row per BasketOrder, showing its
 * name and quantity. Every bind and count call reads the list it was given, so the list must be
 * non-null and its size sets the row count.
 */
package uno.intersoft.maslinapartner.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.models.BasketOrder;

public class OrderDetailsItemAdapter extends RecyclerView.Adapter<OrderDetailsItemAdapter.MyViewHolder> {

    /**
     * Stored as passed; the adapter reads it but never changes it.
     */
    private List<BasketOrder> servicesList;

    /**
     * Caches the name and quantity views of one inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvServiceName, tvServiceQuantity;

        public MyViewHolder(View view) {
            super(view);

            tvServiceName = view.findViewById(R.id.tvItemOrderServiceServiceName);
            tvServiceQuantity = view.findViewById(R.id.tvItemOrderServiceServiceQuantity);
        }
    }

    public OrderDetailsItemAdapter(List<BasketOrder> serviceList) {
        this.servicesList = serviceList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_order_services, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Each position maps straight to the list element at that index.
        BasketOrder basketOrder = servicesList.get(position);

        holder.tvServiceName.setText(basketOrder.getName());
        holder.tvServiceQuantity.setText(basketOrder.getQuantity());
    }

    @Override
    public int getItemCount() {
        return servicesList.size();
    }
}
