/*
 * Declares order-screen callbacks, mostly taking the clicked View and an order Uri, for refreshing
 * data at a position, opening an order or its chat notification, accepting, cancelling or
 * dismissing a new order, and showing the toolbar.
 */
package uno.intersoft.maslinapartner.interfaces;

import android.net.Uri;
import android.view.View;

public interface OrderManagementCallback {
    void refreshOrdersData(boolean isNewItem, int itemPosition);

    void onOrderItemClick(View v, Uri uri);

    void onOrderItemChatNotificationItemClick(View v, Uri orderUri);

    void onNewOrderAccept(View v, Uri orderUri);

    void onNewOrderCancel(View v, Uri uri);

    void onNewOrderDismiss(Uri orderUri);

    void showToolbar();
}
