/*
 * Shows the baskets whose BasketStatus__id is 1 in a RecyclerView. The list is filled first by a
 * synchronous ContentResolver query in populateActiveOrderRecyclerView, then kept current by a
 * CursorLoader with the same projection, filter and order. Each cursor the loader delivers reaches
 * onLoadFinished, which swaps it into the adapter and switches between the list and an empty-state
 * message. Item clicks, pull-to-refresh and toolbar requests go to the host activity through
 * OrderManagementCallback, which is captured in onAttach and cleared in onDetach. The host ends a
 * refresh by calling dismissRefreshLayout.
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
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterOrder;

public class ActiveOrdersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Built in populateActiveOrderRecyclerView before initLoader runs, because onLoadFinished and
     * onLoaderReset swap their cursors into it.
     */
    private CursorRecyclerAdapterOrder mAdapter;

    private AppSharedPreferences sharedPreferences;
    private AppController appController;
    /**
     * The host activity, cast in onAttach; it is null between onDetach and the next onAttach.
     */
    private OrderManagementCallback orderManagementCallback;


    private RecyclerView rvActiveOrders;
    private TextView tvStatusMessage;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    public ActiveOrdersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_active, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three views must be found before populateActiveOrderRecyclerView runs, since it
        // configures the list and the swipe layout directly.
        rvActiveOrders = view.findViewById(R.id.rvFragOrderListOrd);
        tvStatusMessage = view.findViewById(R.id.tvFragOrderStatusMessage);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutFragActiveOrder);

        // The text is set once here; onLoadFinished only changes whether the message is visible.
        tvStatusMessage.setText(getString(R.string.no_active_order));

        populateActiveOrderRecyclerView();

    }


    /**
     * Wraps an immediate query in the adapter so rows appear without waiting for the loader, then
     * configures the RecyclerView, starts the loader and hooks up pull-to-refresh. It runs once
     * per created view, so each new view gets its own adapter and item decoration.
     */
    private void populateActiveOrderRecyclerView(){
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
        // The ? placeholder is bound to args[0], so the status value is passed as a bound argument
        // and not spliced into the SQL. The same filter is repeated in onCreateLoader so the
        // loader's cursor lists the same rows.
        String whereClause = "BasketStatus__id" + " = ?";
        String[] args = new String[]{
                "1"
        }; // basket status for active orders


        // Evaluates to "Date DESC", so rows with the largest Date value come first, in the same
        // order the loader uses.
        String sortOrder = "Date" + " " + "DESC";

        // Runs on the calling thread during view setup, so the adapter has rows before the
        // loader's first result arrives.
        Cursor orderCursor = getActivity()
                .getContentResolver()
                .query(MyContentProvider.CONTENT_URI_LIST_BASKET, fieldsOrderList, whereClause, args, sortOrder);

        // Both kinds of click are forwarded unchanged, with the row's view and Uri, to the
        // matching host method: a row click to onOrderItemClick and a notification click to
        // onOrderItemChatNotificationItemClick.
        mAdapter = new CursorRecyclerAdapterOrder(orderCursor, getActivity().getApplicationContext(), new CursorRecyclerAdapterOrder.OnOrderItemClickListener() {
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
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on each update.
        rvActiveOrders.setHasFixedSize(true);
        rvActiveOrders.setLayoutManager(mLayoutManager);
        rvActiveOrders.addItemDecoration(new VerticalSpaceItemDecoration(48));
        rvActiveOrders.setItemAnimator(new DefaultItemAnimator());
        rvActiveOrders.setAdapter(mAdapter);

        // Id 2 keys this loader in the activity's LoaderManager, so it must differ from every
        // other loader id used on that activity. If a loader with id 2 already exists, for example
        // after the view is recreated, initLoader reuses it and its last cursor instead of
        // creating a new loader.
        getActivity().getSupportLoaderManager().initLoader(2, null, this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner keeps turning until the host calls dismissRefreshLayout.
                orderManagementCallback.refreshOrdersData(true, OrderManagementActivity.TAG_ACTIVE_ORDER_FRAGMENT);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sharedPreferences = new AppSharedPreferences(context);
        // The cast throws ClassCastException unless the application object is an AppController.
        appController = (AppController) getActivity().getApplicationContext();


        // Enforces the host contract at attach time: a host that does not implement
        // OrderManagementCallback fails here with a RuntimeException, not later on the first
        // click.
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
     * Can be called while paging shows or hides this fragment, including before attachment or
     * before the view exists, so the callback and the RecyclerView are checked for null. When
     * m1Utils.isRecyclerScrollable reports false for the list, the host is asked to show its
     * toolbar.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && orderManagementCallback != null){
            if (rvActiveOrders != null && !m1Utils.isRecyclerScrollable(rvActiveOrders))
                orderManagementCallback.showToolbar();
        }
    }

    /**
     * Describes the background query the LoaderManager runs for id 2. The CursorLoader runs it
     * again whenever the returned cursor reports a content change.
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
        String whereClause = "BasketStatus__id" + " = ?";
        String[] whereArgs = new String[]{
                "1"
        }; // basket status for active orders


        String sortOrder = "Date" + " " + "DESC";
        return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_LIST_BASKET,
                fieldsOrderList, whereClause, whereArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Only a non-null cursor with zero rows shows the empty message; a null cursor falls
        // through to the list branch. For example, 0 rows leaves the message visible, the list
        // gone and the toolbar requested, while 4 rows hides the message and shows the list.
        if (data != null && data.getCount() < 1){
            tvStatusMessage.setVisibility(View.VISIBLE);
            rvActiveOrders.setVisibility(View.GONE);

            // A load can finish after onDetach, when the callback is null.
            if (orderManagementCallback != null)
                orderManagementCallback.showToolbar();
        }else{
            tvStatusMessage.setVisibility(View.GONE);
            rvActiveOrders.setVisibility(View.VISIBLE);
        }

        // Closes the cursor it replaces: at first the synchronous query's, which nothing else closes.
        Cursor oldCursor = mAdapter.swapCursor(data);
        // The identity check stops the cursor that was just installed from being closed when the
        // loader delivers the same cursor again.
        if (oldCursor != null && oldCursor != data)
            oldCursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads from a closed cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Does nothing until onViewCreated has assigned the swipe layout; otherwise it stops the
     * spinner that the pull gesture started.
     */
    public void dismissRefreshLayout(){
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }
}
