/*
 * Shows baskets whose status id is 0, 3 or -1 as a newest-first list of new orders, and passes
 * accept, cancel, dismiss and pull-to-refresh actions to the hosting activity through
 * OrderManagementCallback. onAttach must run first, because it stores the callback and preferences
 * that populateNewOrderRecyclerView reads when called from onViewCreated. That method fills the
 * adapter from a synchronous content-provider query and then starts loader 1. The loader's cursor
 * replaces that first cursor in onLoadFinished, which also switches between the list and the
 * empty-state message. The activity ends the refresh spinner by calling dismissRefreshLayout.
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
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterNewOrder;
import uno.intersoft.maslinapartner.views.ui_widgets.LvCircleDark;
import uno.intersoft.maslinapartner.views.ui_widgets.StickyHeaderLayoutManager;

public class NewOrdersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView rvNewOrders;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView tvStatusMessage;
    /**
     * Created in populateNewOrderRecyclerView; onLoadFinished and onLoaderReset dereference it, so
     * they rely on the view having been created first.
     */
    private CursorRecyclerAdapterNewOrder mAdapter;
    private LvCircleDark lvCircle;

    private OrderManagementCallback orderManagementCallback;

    private AppSharedPreferences sharedPreferences;
    private StickyHeaderLayoutManager layoutManager;

    private AppController appController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_new, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvNewOrders = view.findViewById(R.id.rvFragNewOrderListOrd);
        tvStatusMessage = view.findViewById(R.id.tvFragNewOrderStatusMessage);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutFragNewOrder);

        // Set here before any data arrives, so the message is ready whenever onLoadFinished shows
        // it for an empty result.
        tvStatusMessage.setText(getString(R.string.no_new_order));

        populateNewOrderRecyclerView();
    }

    private void populateNewOrderRecyclerView() {
        // Projection, selection, arguments and sort order match onCreateLoader exactly; if one
        // changes without the other, the first list shown differs from the one the loader
        // delivers.
        String[] PROJECTION = new String[] {
                "_id",
                "Date",
                "Name",
                "Phone",
                "Room",
                "BasketStatus__id",
                "Notify",
                "Note"};

        String selection = "BasketStatus__id in (? , ?, ?)";
        String[] selectionArgs = {"0", "3", "-1"};

        String sortOrder = "Date DESC";

        // This main-thread query gives the adapter rows at once; its cursor is closed later, when
        // onLoadFinished swaps it out.
        Cursor cursor = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, PROJECTION, selection, selectionArgs, sortOrder);

        // sharedPreferences was set in onAttach; each button passes the clicked item's Uri
        // straight to the matching callback method.
        mAdapter = new CursorRecyclerAdapterNewOrder(sharedPreferences.getKeyIsPrimaryAccount(), cursor, getActivity().getApplicationContext(), new CursorRecyclerAdapterNewOrder.OnNewOrderItemClickListener() {
            @Override
            public void onPositiveButtonClick(View view, Uri newOrderUri) {
                orderManagementCallback.onNewOrderAccept(view, newOrderUri);
            }

            @Override
            public void onNegativeButtonClick(View view, Uri newOrderUri) {
                orderManagementCallback.onNewOrderCancel(view, newOrderUri);
            }

            @Override
            public void onDismissButtonClick(Uri newOrderUri) {
                orderManagementCallback.onNewOrderDismiss(newOrderUri);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        rvNewOrders.setHasFixedSize(true);
        rvNewOrders.setLayoutManager(linearLayoutManager);
        rvNewOrders.addItemDecoration(new VerticalSpaceItemDecoration(48));
        rvNewOrders.setItemAnimator(new DefaultItemAnimator());
        rvNewOrders.setAdapter(mAdapter);

        // Loader id 1 lives in the activity's LoaderManager, not the fragment's, so an existing
        // loader with that id is reused rather than created again.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks the activity to reload with this fragment's tag; the spinner keeps turning
                // until dismissRefreshLayout is called.
                orderManagementCallback.refreshOrdersData(true, OrderManagementActivity.TAG_NEW_ORDER_FRAGMENT);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sharedPreferences = new AppSharedPreferences(context);
        appController = (AppController) getActivity().getApplicationContext();

        // Fails fast with a RuntimeException when the host does not implement
        // OrderManagementCallback, since every click and refresh goes through it.
        if (context instanceof OrderManagementCallback) {
            orderManagementCallback = (OrderManagementCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OrderManagementCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host is not kept after detach; setUserVisibleHint and onLoadFinished
        // null-check it for this reason.
        orderManagementCallback = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // On becoming visible, the toolbar is shown when the list cannot scroll. The null checks
        // cover calls made before onAttach or onViewCreated.
        if (isVisibleToUser) {
            if (orderManagementCallback != null && rvNewOrders != null) {
                if(!m1Utils.isRecyclerScrollable(rvNewOrders))
                    orderManagementCallback.showToolbar();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] PROJECTION = new String[] {
                "_id",
                "Date",
                "Name",
                "Phone",
                "Room",
                "BasketStatus__id",
                "Notify",
                "Note"};

        String selection = "BasketStatus__id in (? , ?, ?)";
        String[] selectionArgs = {"0", "3", "-1"};

        String sortOrder = "Date DESC";

        return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_LIST_BASKET, PROJECTION, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only a cursor with zero rows shows the message, hides the list and shows the toolbar; a
        // null cursor falls to the else branch and leaves the list visible.
        if (data != null && data.getCount() < 1) {
            tvStatusMessage.setVisibility(View.VISIBLE);
            rvNewOrders.setVisibility(View.GONE);
            if (orderManagementCallback!=null)
                orderManagementCallback.showToolbar();
        } else {
            tvStatusMessage.setVisibility(View.GONE);
            rvNewOrders.setVisibility(View.VISIBLE);
        }
        // Closes the cursor it replaces: at first the synchronous query's, which nothing else closes.
        Cursor oldCursor = mAdapter.swapCursor(data);
        // The identity check keeps open a cursor that is delivered again and is already in the
        // adapter.
        if (oldCursor != null && oldCursor != data)
            oldCursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is only detached here, not closed; closing the loader's own cursors is left
        // to the loader.
        mAdapter.swapCursor(null);
    }

    /**
     * The null check lets the activity call this before the view exists.
     */
    public void dismissRefreshLayout() {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }
}
