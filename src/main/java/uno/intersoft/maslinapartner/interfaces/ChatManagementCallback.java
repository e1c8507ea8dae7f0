/*
 * Declares chat-screen callbacks: refresh order data at a position, handle a clicked item by View
 * and Uri, show the toolbar.
 */
package uno.intersoft.maslinapartner.interfaces;

import android.net.Uri;
import android.view.View;

public interface ChatManagementCallback {
    void refreshOrdersData(boolean isNewItem, int itemPosition);

    void onChatOrderItemClick(View v, Uri uri);

    void showToolbar();
}
