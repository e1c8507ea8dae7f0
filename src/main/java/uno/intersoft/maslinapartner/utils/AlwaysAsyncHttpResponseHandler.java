package uno.intersoft.maslinapartner.utils;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Response handler bound to the main looper, so onSuccess/onFailure always run on the main
 * thread, even when the request is started from a thread without a looper (an AsyncTask or the
 * WebSocket thread).
 */
public abstract class AlwaysAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    public AlwaysAsyncHttpResponseHandler() {
        super(Looper.getMainLooper());
    }
}
