/*
 * Lists the baskets whose BasketStatus__id is 5 as conversations. The list is seeded by a
 * synchronous ContentResolver query, then refreshed by a CursorLoader registered under id 19.
 * onLoadFinished swaps each delivered cursor into the adapter, shows an empty-state message when
 * there are no rows, and may request the host's toolbar. Row clicks and pull-to-refresh go to the
 * host through ChatManagementCallback, which is held between onAttach and onDetach. The host ends
 * a refresh through dismissRefreshLayout.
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
import uno.intersoft.maslinapartner.activities.ChatManagementActivity;
import uno.intersoft.maslinapartner.interfaces.ChatManagementCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.VerticalSpaceItemDecoration;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterChatOrder;

public class DirectChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created before initLoader, since the loader callbacks swap cursors into it.
     */
    private CursorRecyclerAdapterChatOrder mAdapter;

    private AppSharedPreferences sharedPreferences;
    private AppController appController;
    /**
     * The host activity, cast in onAttach and nulled in onDetach.
     */
    private ChatManagementCallback chatManagementCallback;


    private RecyclerView rvActiveOrders;
    private TextView tvStatusMessage;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    public DirectChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direct_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up before populateChatOrderRecyclerView, which configures the list and the swipe
        // layout.
        rvActiveOrders = view.findViewById(R.id.rvFragDirectChat);
        tvStatusMessage = view.findViewById(R.id.tvStatusLabel);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutFragActiveOrder);

        // Set once; onLoadFinished only toggles whether it is visible.
        tvStatusMessage.setText(getString(R.string.no_conversations));

        populateChatOrderRecyclerView();
    }


    /**
     * Seeds the adapter from an immediate query so conversations show at once, then sets up the
     * RecyclerView, starts loader 19 and wires pull-to-refresh. It runs once for each created
     * view.
     */
    private void populateChatOrderRecyclerView(){
        String[] fieldsOrderList = {
                "_id",
                "Date",
                "Name",
                "BasketStatus__id",
                "Notify",
                "Note"
        };
        // The single ? is bound to args[0], so status 5 is passed as an argument rather than
        // written into the SQL.
        String whereClause = "BasketStatus__id" + " = ?";
        String[] args = new String[]{
                "5"
        }; // basket status for direct chats


        String sortOrder = "Date" + " " + "DESC";

        // Runs on the calling thread during view setup, so rows are present before the loader
        // delivers.
        Cursor orderCursor = getActivity()
                .getContentResolver()
                .query(MyContentProvider.CONTENT_URI_LIST_BASKET, fieldsOrderList, whereClause, args, sortOrder);

        // A row click is forwarded with its view and Uri to the host's onChatOrderItemClick.
        mAdapter = new CursorRecyclerAdapterChatOrder(orderCursor, getActivity().getApplicationContext(), new CursorRecyclerAdapterChatOrder.ChatOrderListener() {
            @Override
            public void onChatOrderItemClick(View orderItemView, Uri orderUri) {
                chatManagementCallback.onChatOrderItemClick(orderItemView, orderUri);
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // The list's size does not depend on its content, so the RecyclerView can skip
        // re-measuring itself when the adapter changes.
        rvActiveOrders.setHasFixedSize(true);
        rvActiveOrders.setLayoutManager(mLayoutManager);
        rvActiveOrders.addItemDecoration(new VerticalSpaceItemDecoration(5));
        rvActiveOrders.setItemAnimator(new DefaultItemAnimator());
        rvActiveOrders.setAdapter(mAdapter);

        // Id 19 identifies this loader in the activity's LoaderManager; an existing loader with
        // that id is reused together with its last cursor.
        getActivity().getSupportLoaderManager().initLoader(19, null, this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This passes the fragment id, not the loader id 19. The spinner stays on until the
                // host calls dismissRefreshLayout.
                chatManagementCallback.refreshOrdersData(true, ChatManagementActivity.ID_DIRECT_CHAT_FRAGMENT);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sharedPreferences = new AppSharedPreferences(context);
        // Throws ClassCastException unless the application object is an AppController.
        appController = (AppController) getActivity().getApplicationContext();


        // A host lacking ChatManagementCallback is rejected at attach time with a
        // RuntimeException.
        if (context instanceof ChatManagementCallback)
            chatManagementCallback = (ChatManagementCallback) context;
        else{
            throw new RuntimeException(context.toString() + " must implement ChatManagementCallback");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        chatManagementCallback = null;
    }

    /**
     * Can run before attachment or before the view exists, hence the null checks. When
     * m1Utils.isRecyclerScrollable reports false, the host is asked to show its toolbar.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && chatManagementCallback != null){
            if (rvActiveOrders != null && !m1Utils.isRecyclerScrollable(rvActiveOrders))
                chatManagementCallback.showToolbar();
        }
    }

    /**
     * The projection here has no Date column, yet Date still orders the rows, because SQL can sort
     * on a column that is not selected. The loader runs the query again when its cursor reports a
     * content change.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] fieldsOrderList = {
                "_id",
                "Name",
                "BasketStatus__id",
                "Notify",
                "Note"
        };
        String whereClause = "BasketStatus__id" + " = ?";
        String[] whereArgs = new String[]{
                "5"
        };


        String sortOrder = "Date" + " " + "DESC";
        return new CursorLoader(getActivity(),
                MyContentProvider.CONTENT_URI_LIST_BASKET,
                fieldsOrderList, whereClause, whereArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only a non-null cursor with zero rows shows the message and asks for the toolbar; a null
        // cursor takes the list branch.
        if (data != null && data.getCount() < 1){
            tvStatusMessage.setVisibility(View.VISIBLE);
            rvActiveOrders.setVisibility(View.GONE);

            // Guards against a load finishing after onDetach.
            if (chatManagementCallback != null)
                chatManagementCallback.showToolbar();
        }else{
            tvStatusMessage.setVisibility(View.GONE);
            rvActiveOrders.setVisibility(View.VISIBLE);
        }

        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }

    /**
     * Has no effect until onViewCreated has assigned the swipe layout; otherwise it stops the
     * pull-to-refresh spinner.
     */
    public void dismissRefreshLayout(){
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }
}
