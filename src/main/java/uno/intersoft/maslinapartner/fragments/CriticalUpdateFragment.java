/*
 * Inflates a fixed critical-update layout and requires its host to implement PreloadingCallback,
 * holding that reference from onAttach until onDetach.
 */
package uno.intersoft.maslinapartner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.interfaces.PreloadingCallback;

public class CriticalUpdateFragment extends Fragment {

    private PreloadingCallback mListener;

    public CriticalUpdateFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_critical_update, container, false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without PreloadingCallback fails at attach time with a RuntimeException.
        if (context instanceof PreloadingCallback)
            mListener = (PreloadingCallback) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnPreloadingCallback");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
