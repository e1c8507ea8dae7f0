/*
 * Shows one order: its date and status come from a loader on the order's URI, and its line items
 * come from a direct query on the orders list filtered by basket id. The URI arrives through the
 * newInstance arguments and is kept across recreation by onSaveInstanceState; it must be set
 * before onViewCreated, which starts the loader and runs the item query. The status chooses the
 * icon, the label and whether the cancel and complete buttons work. Button taps go to the host,
 * which must implement OrderCallback, and the host can later push a new status through
 * updateOrderStatusUI.
 */
package uno.intersoft.maslinapartner.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.interfaces.OrderCallback;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.DrawableHelper;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterOrderDetailsItems;

public class OrderDetailsFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
	
	private Context mContext;
	private Button btCancelOrder;
	private Button btCompleteOrder;
	private TextView tvMainTitle;
	private TextView tvOrderDate;
	private TextView tvOrderLocation;
	private TextView tvOrderStatus;
	private ImageView imgStatus;
	private LinearLayout layoutButtons;
	private RecyclerView rvOrderServices;
	/**
	 * Both the loader and the item query are built from this URI, so it must be non-null by the
	 * time the view is created.
	 */
	private Uri itemOrderUri;
	/**
	 * Holds the item cursor opened in setUiElements until onDestroyView detaches and closes it.
	 */
	private CursorRecyclerAdapterOrderDetailsItems mAdapter;
	private OrderCallback orderCallback;
	private AppSharedPreferences sharedPreferences;

	public static OrderDetailsFragment newInstance(Uri uri) {
		OrderDetailsFragment fragment = new OrderDetailsFragment();
		Bundle args = new Bundle();
		// Uses the same key that onCreate and onSaveInstanceState read and write, so a recreated
		// fragment finds the URI again.
		args.putParcelable("orderItemUri", uri);
		fragment.setArguments(args);
		return fragment;
	}

	public OrderDetailsFragment(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		// Saved state takes priority over the arguments, so after recreation the URI comes from
		// onSaveInstanceState; with neither source, the URI stays null.
		if(savedInstanceState == null){
			if(arg != null){
				itemOrderUri = arg.getParcelable("orderItemUri");
			}
		}
		else{
			itemOrderUri = savedInstanceState.getParcelable("orderItemUri");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This application context supplies the colors and drawables used by setActionButtons and
		// the status icons, and the content resolver used by setUiElements.
		mContext = getActivity().getApplicationContext();
		btCancelOrder = view.findViewById(R.id.btFragOrderDetailsCancelOrder);
		btCompleteOrder = view.findViewById(R.id.btFragOrderDetailsCompleteOrder);
		imgStatus = view.findViewById(R.id.imgFragOrderDetailsStatusIco);
		layoutButtons = view.findViewById(R.id.layFragOrderDetailsButton);
		tvMainTitle = view.findViewById(R.id.tvFragOrderDetailsMainTitle);
		tvOrderDate = view.findViewById(R.id.tvFragOrderDeliveryDate);
		tvOrderLocation = view.findViewById(R.id.tvFragOrderDetailsDeliveryLocation);
		tvOrderStatus = view.findViewById(R.id.tvFragOrderDetailsStatus);
		rvOrderServices = view.findViewById(R.id.rvActOrderDetailItems);
		// The loader reads the order row and hands it to onLoadFinished, which sets the title,
		// status and buttons; the item list is filled synchronously by setUiElements instead.
		getActivity().getSupportLoaderManager().initLoader(9, null, this);
		setUiElements();
	}
	
	private void setUiElements(){
		String[] projection = {"_id","Name", "DeliveryTime", "DeliveryPlace", "Quantity"};
		// The second path segment of the order URI is used as the basket id. For a path like /x/15
		// the segments are x and 15, so the query matches Basket__id = 15. A URI with fewer than
		// two segments makes get(1) throw.
		String[] selectArgs = {itemOrderUri.getPathSegments().get(1)};
		Cursor cursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_ORDERS, projection, "Basket__id = ?", selectArgs, null);
		if(cursor != null){
			// Delivery time and place are read from the first row, if any, since every row belongs
			// to the same basket. The same cursor then backs the adapter.
			if(cursor.moveToFirst()){
				tvOrderDate.setText(cursor.getString(cursor.getColumnIndex("DeliveryTime")));
				tvOrderLocation.setText(cursor.getString(cursor.getColumnIndex("DeliveryPlace")));
			}
			
			mAdapter = new CursorRecyclerAdapterOrderDetailsItems(cursor, getActivity().getApplicationContext());
			LinearLayoutManager mLayoutManagaer = new LinearLayoutManager(getActivity().getApplicationContext());
			rvOrderServices.setHasFixedSize(true);
			rvOrderServices.setLayoutManager(mLayoutManagaer);
			rvOrderServices.setItemAnimator(new DefaultItemAnimator());
			rvOrderServices.setAdapter(mAdapter);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The items' cursor lives as long as the view; onViewCreated queries it again.
		if(mAdapter != null){
			// The cursor is detached from the adapter before it is closed, so the list does not
			// keep a closed cursor.
			Cursor cursor = mAdapter.swapCursor(null);
			if(cursor != null){
				cursor.close();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		sharedPreferences = new AppSharedPreferences(context);
		// Attaching fails at once unless the host implements OrderCallback, so onClick can use
		// orderCallback without a null check while the fragment is attached.
		if (!(context instanceof OrderCallback)) {
			throw new RuntimeException(context.toString() + " must implement OrderCallback");
		} else {
			orderCallback = (OrderCallback) context;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped here so the detached fragment keeps no reference to the host activity.
		orderCallback = null;
	}
	
	/**
	 * With true, both buttons get light text and this fragment as their listener. With false, the
	 * text is greyed, the listeners are removed and the backgrounds are made transparent, so taps
	 * do nothing.
	 */
	private void setActionButtons(boolean enable){
		if(enable){
			btCompleteOrder.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextLightPrimary));
			btCancelOrder.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextLightPrimary));
			btCompleteOrder.setClickable(true);
			btCancelOrder.setClickable(true);
			btCompleteOrder.setOnClickListener(this);
			btCancelOrder.setOnClickListener(this);
		}
		else{
			btCompleteOrder.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDarkDisabled));
			btCancelOrder.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDarkDisabled));
			btCompleteOrder.setClickable(false);
			btCancelOrder.setClickable(false);
			btCompleteOrder.setOnClickListener(null);
			btCancelOrder.setOnClickListener(null);
			btCompleteOrder.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), android.R.color.transparent));
			btCancelOrder.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), android.R.color.transparent));
		}
	}

	@Override
	public void onClick(View v) {
		// Chooses the callback by the clicked view's id; any other id is ignored.
		switch(v.getId()){
		case R.id.btFragOrderDetailsCancelOrder:
			orderCallback.onOrderCancelClick(v);
			break;
		case R.id.btFragOrderDetailsCompleteOrder:
			orderCallback.onOrderCompleteClick(v);
			break;
		}
		
	}

	/**
	 * Lets the host show a status change without reloading. Only "2" (purchased) and "4"
	 * (canceled) are handled, and both disable the buttons; any other value leaves the screen
	 * unchanged. These icons are set untinted, unlike the ones set in onLoadFinished.
	 */
	public void updateOrderStatusUI(String status){
		switch(status){
		case "2":
			imgStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_purchased, null));
			tvOrderStatus.setText(getResources().getString(R.string.order_status_purchased));
			setActionButtons(false);
			break;
		case "4":
			imgStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cancel, null));
			tvOrderStatus.setText(getResources().getString(R.string.order_status_canceled));
			setActionButtons(false);
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// Only Date and BasketStatus__id from this projection are read in onLoadFinished.
		String[] projection = new String[]{"_id", "Date", "BasketStatus__id","Notify", "Note"};
		return new CursorLoader(getActivity(),itemOrderUri,projection,null,null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first row is read; a null or empty cursor leaves the header as it was inflated.
		if(cursor != null && cursor.moveToFirst()){
			tvMainTitle.setText(cursor.getString(cursor.getColumnIndex("Date")));
			// Each status code from "0" to "4" picks a tinted icon and a label; any other code
			// leaves both unchanged.
			switch(cursor.getString(cursor.getColumnIndex("BasketStatus__id"))){
			case "0" :
				DrawableHelper.withContext(mContext)
						.withColor(R.color.colorStatusPending)
						.withDrawable(R.drawable.ic_pending)
						.tint()
						.applyTo(imgStatus);
				tvOrderStatus.setText(getResources().getString(R.string.order_status_pending));
				setActionButtons(false);
				break;
			case "1" :
				DrawableHelper.withContext(mContext)
						.withColor(R.color.colorStatusConfirmed)
						.withDrawable(R.drawable.ic_confirmed)
						.tint()
						.applyTo(imgStatus);
				tvOrderStatus.setText(getResources().getString(R.string.order_status_confirmed));
				// Working cancel and complete buttons appear only for a confirmed order viewed
				// from the primary account; every other status and account gets them disabled.
				if(sharedPreferences.getKeyIsPrimaryAccount()){
					setActionButtons(true);
				}
				else{
					setActionButtons(false);
				}
				break;
			case "2":
				DrawableHelper.withContext(mContext)
						.withColor(R.color.colorStatusPurchased)
						.withDrawable(R.drawable.ic_purchased)
						.tint()
						.applyTo(imgStatus);
				tvOrderStatus.setText(getResources().getString(R.string.order_status_purchased));
				setActionButtons(false);
				break;
			case "3":
				DrawableHelper.withContext(mContext)
						.withColor(R.color.colorStatusPending)
						.withDrawable(R.drawable.ic_cancel_pending)
						.tint()
						.applyTo(imgStatus);
				tvOrderStatus.setText(getResources().getString(R.string.order_status_cancel_pending));
				setActionButtons(false);
				break;
			case "4":
				DrawableHelper.withContext(mContext)
						.withColor(R.color.colorStatusCanceled)
						.withDrawable(R.drawable.ic_cancel)
						.tint()
						.applyTo(imgStatus);
				tvOrderStatus.setText(getResources().getString(R.string.order_status_canceled));
				setActionButtons(false);
				break;
			}
		}
	}

	/**
	 * No reference to the loader's cursor is kept after onLoadFinished, so nothing needs releasing
	 * here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saved under the key that onCreate reads back; a null URI is not written.
		if(itemOrderUri != null){
			bundle.putParcelable("orderItemUri", itemOrderUri);
		}
		super.onSaveInstanceState(bundle);
	}
}
