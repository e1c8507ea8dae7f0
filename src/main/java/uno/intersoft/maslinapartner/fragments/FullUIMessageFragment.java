/*
 * Shows one full-screen message made of an image resource and a text. Both values go into the
 * fragment's arguments in newInstance, are read back in onCreate and are applied to the two views
 * in onViewCreated. Because they live in the arguments bundle, they are restored when the fragment
 * is recreated.
 */
package uno.intersoft.maslinapartner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uno.intersoft.maslinapartner.R;

public class FullUIMessageFragment extends Fragment {

    private static final String ARG_IMAGE = "argImage";
    private static final String ARG_MESSAGE = "argMessage";


    private int mImg;
    private String mMessage;


    public FullUIMessageFragment() {
        // Required empty public constructor
    }


    /**
     * Callers use this factory rather than the constructor, so both values travel in the arguments
     * bundle.
     */
    public static FullUIMessageFragment newInstance(int imgResId, String message) {
        FullUIMessageFragment fragment = new FullUIMessageFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, imgResId);
        args.putString(ARG_MESSAGE, message);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mImg stays 0 and mMessage stays null, and onViewCreated applies those
        // defaults.
        if (getArguments() != null){
            mImg = getArguments().getInt(ARG_IMAGE);
            mMessage = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_uimessage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imgNoNetwork = view.findViewById(R.id.imgFragMessageIcoNoNetwork);
        TextView tvMsgNoNetwork = view.findViewById(R.id.tvFragMessageMsgNoNetwork);

        // onCreate has already run, so the values read from the arguments are set here.
        imgNoNetwork.setImageResource(mImg);
        tvMsgNoNetwork.setText(mMessage);
    }
}
