/*
 * Lists the baskets whose BasketStatus__id is 2 or 4. The list is seeded by an immediate
 * ContentResolver query, then kept current by a CursorLoader (loader id 3) that uses the same
 * projection, IN filter and Date-descending order. onLoadFinished swaps each delivered cursor into
 * the adapter and toggles between the list and an empty-state message. Row clicks and
 * pull-to-refresh are passed to the host through OrderManagementCallback, which is held from
 * onAttach until onDetach. The host stops the refresh spinner by calling dismissRefreshLayout.
 */
package uno.intersoft.maslinapartner.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.activities.OrderManagementActivity;
import uno.intersoft.maslinapartner.interfaces.OrderManagementCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.VerticalSpaceItemDecoration;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterOrderCompleted;

public class CompletedOrdersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created before initLoader, because the loader callbacks swap cursors into it.
     */
    private CursorRecyclerAdapterOrderCompleted mAdapter;

    private AppSharedPreferences sharedPreferences;
    private AppController appController;
    /**
     * The host activity cast in onAttach; it is null once onDetach has run.
     */
    private OrderManagementCallback orderManagementCallback;

    private RecyclerView rvCompletedOrders;
    private TextView tvStatusMessage;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    public CompletedOrdersFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // populateCompletedOrderRecyclerView uses all three views, so they are looked up first.
        rvCompletedOrders = view.findViewById(R.id.rvFragCompletedOrder);
        tvStatusMessage = view.findViewById(R.id.tvFragCompletedOrderStatusMessage);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutFragCompletedOrder);

        // Set once; later loads only change the message's visibility.
        tvStatusMessage.setText(getString(R.string.no_completed_order));

        populateCompletedOrderRecyclerView();
    }

    /**
     * Fills the adapter from a synchronous query so rows show at once, then configures the
     * RecyclerView, starts loader 3 and wires pull-to-refresh. It runs once for each created view.
     */
    private void populateCompletedOrderRecyclerView(){
        String[] fieldsOrderList = {
                "_id",
                "Date",
                "Name",
                "Phone",
                "Room",
                "BasketStatus__id",
                "Notify",
                "Note"
        };
        // Two placeholders, bound in order to args[0] and args[1]; the number of ? marks must
        // equal the length of args. For example, "2" and "4" make the filter match rows whose
        // status is either value.
        String whereClause = "BasketStatus__id" + " in (? , ?)";
        String[] args = new String[]{
                "2",
                "4"
        }; // basket statuses for completed orders


        // Gives "Date DESC", so the largest Date values come first, the same order onCreateLoader
        // uses.
        String sortOrder = "Date" + " " + "DESC";

        // Runs on the calling thread, so the list has content before the loader's first delivery.
        Cursor orderCursor = getActivity()
                .getContentResolver()
                .query(MyContentProvider.CONTENT_URI_LIST_BASKET, fieldsOrderList, whereClause, args, sortOrder);

        // The listener passes each row's view and Uri straight to the host: a row click to
        // onOrderItemClick and a notification click to onOrderItemChatNotificationItemClick.
        mAdapter = new CursorRecyclerAdapterOrderCompleted(orderCursor, getActivity().getApplicationContext(), new CursorRecyclerAdapterOrderCompleted.OnOrderItemClickListener() {
            @Override
            public void onOrderItemClick(View itemView, Uri orderUri) {
                orderManagementCallback.onOrderItemClick(itemView, orderUri);
            }

            @Override
            public void onOrderNotificationClicked(View itemView, Uri orderUri) {
                orderManagementCallback.onOrderItemChatNotificationItemClick(itemView, orderUri);
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // The RecyclerView's size does not depend on its rows, so it can skip re-measuring itself
        // when the adapter changes.
        rvCompletedOrders.setHasFixedSize(true);
        rvCompletedOrders.setLayoutManager(mLayoutManager);
        rvCompletedOrders.addItemDecoration(new VerticalSpaceItemDecoration(48));
        rvCompletedOrders.setItemAnimator(new DefaultItemAnimator());
        rvCompletedOrders.setAdapter(mAdapter);

        // Id 3 keys this loader in the activity's LoaderManager and must not clash with other ids
        // on that activity, such as 2. An existing loader with the same id is reused together with
        // its last cursor.
        getActivity().getSupportLoaderManager().initLoader(3, null, this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator stays on until the host calls dismissRefreshLayout.
                orderManagementCallback.refreshOrdersData(true, OrderManagementActivity.TAG_COMPLETED_ORDER_FRAGMENT);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sharedPreferences = new AppSharedPreferences(context);
        // Throws ClassCastException if the application object is not an AppController.
        appController = (AppController) getActivity().getApplicationContext();


        // A host without OrderManagementCallback is rejected at attach time with a
        // RuntimeException.
        if (context instanceof OrderManagementCallback)
            orderManagementCallback = (OrderManagementCallback) context;
        else{
            throw new RuntimeException(context.toString() + " must implement OrderManagementCallback");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        orderManagementCallback = null;
    }


    /**
     * May run before attachment or before the view exists, hence the null checks. When
     * m1Utils.isRecyclerScrollable reports false for the list, the host is asked to show its
     * toolbar.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && orderManagementCallback != null){
            if (rvCompletedOrders != null && !m1Utils.isRecyclerScrollable(rvCompletedOrders))
                orderManagementCallback.showToolbar();
        }
    }

    /**
     * Builds the background query for loader 3, repeating the synchronous query's projection,
     * filter, arguments and order. The loader runs it again when its cursor reports a content
     * change.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] fieldsOrderList = {
                "_id",
                "Date",
                "Name",
                "Phone",
                "Room",
                "BasketStatus__id",
                "Notify",
                "Note"
        };
        String whereClause = "BasketStatus__id" + " in (? , ?)";
        String[] whereArgs = new String[]{
                "2",
                "4"
        }; // basket statuses for completed orders


        String sortOrder = "Date" + " " + "DESC";

        return new CursorLoader(getActivity(),
                MyContentProvider.CONTENT_URI_LIST_BASKET,
                fieldsOrderList, whereClause, whereArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only a non-null, empty cursor shows the message; a null cursor takes the list branch.
        // Unlike the active-orders list, this branch does not ask the host for its toolbar.
        if (data != null && data.getCount() < 1){
            tvStatusMessage.setVisibility(View.VISIBLE);
            rvCompletedOrders.setVisibility(View.GONE);
        }else{
            tvStatusMessage.setVisibility(View.GONE);
            rvCompletedOrders.setVisibility(View.VISIBLE);
        }

        // Closes the cursor it replaces: at first the synchronous query's, which nothing else closes.
        Cursor oldCursor = mAdapter.swapCursor(data);
        // Skips closing when the loader hands back the cursor already installed, which would
        // otherwise leave the adapter reading a closed cursor.
        if (oldCursor != null && oldCursor != data)
            oldCursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }

    /**
     * Has no effect until onViewCreated has set the swipe layout; otherwise it stops the spinner
     * that the pull gesture started.
     */
    public void dismissRefreshLayout(){
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

}
