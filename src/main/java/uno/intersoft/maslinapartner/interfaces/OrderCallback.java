/*
 * Declares order callbacks for marking an order's chat notification seen and for cancel and
 * complete clicks.
 */
package uno.intersoft.maslinapartner.interfaces;

import android.net.Uri;
import android.view.View;

public interface OrderCallback {
    void setChatSeenNotification(boolean isNotificationSeen, Uri orderUri);

    void onOrderCancelClick(View v);

    void onOrderCompleteClick(View v);
}
