/*
 * Runs the login screen: a one-time intro animation, a login button that turns on only when both
 * fields have text, and a loading sequence on tap. The intro flag is saved in the instance state
 * and read back in onActivityCreated, which runs before onStart, so a re-created screen jumps
 * straight to the final layout. A tap fades the button text, fades in the spinner and then calls
 * the host's tryToLogin. The host must later call stopLoadingAnimation to bring the button back
 * and show its message.
 */
package uno.intersoft.maslinapartner.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.interfaces.PreloadingCallback;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.LVCircle;
import uno.intersoft.maslinapartner.views.ui_widgets.MyLayout;

public class LoginFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private static final String KEY_IS_INTRO_ANIMATION_SHOWN = "isIntroAnimationShown";
    private static final String KEY_IS_KEYBOARD_CLOSED = "isKeyboardClosed";
    /**
     * Tracks whether both fields have text. onTextChanged flips it only on a change, so each
     * colour fade runs once per transition.
     */
    private boolean isLoginButtonEnabled = false;
    /**
     * Set as soon as the intro starts, not when it ends, so a state save during the animation
     * still restores the finished layout.
     */
    private boolean isIntroAnimationShown = false;

    private ImageView imgLogo;
    private LinearLayout layoutLogin;
    private RelativeLayout btLogin;
    private MyLayout layoutMain;
    private TextView tvLoginButton, tvResponseMessage;
    private EditText etUsername, etPassword;
    private TextInputLayout tilUsername, tilPassword;
    private LVCircle lvCircle;
    private PreloadingCallback mListener;


    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a re-created fragment has saved state; the first launch keeps false and plays the
        // intro.
        if (savedInstanceState != null) {
            isIntroAnimationShown = savedInstanceState.getBoolean(KEY_IS_INTRO_ANIMATION_SHOWN);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgLogo = view.findViewById(R.id.imgActLoginLogo);
        layoutLogin = view.findViewById(R.id.linLayoutLoginFields);
        btLogin = view.findViewById(R.id.relLayoutLoginButton);
        layoutMain = view.findViewById(R.id.relLayoutLoginRoot);
        tvLoginButton = view.findViewById(R.id.tvActLogButtonLogin);
        tvResponseMessage = view.findViewById(R.id.tvActLoginMessage);
        etUsername = view.findViewById(R.id.etActLoginUsername);
        etPassword = view.findViewById(R.id.etActLoginPassword);
        lvCircle = view.findViewById(R.id.lvCircleActLogin);

        // The fragment listens to both fields, so an edit in either one re-checks the button
        // state.
        etPassword.addTextChangedListener(this);
        etUsername.addTextChangedListener(this);

        btLogin.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this call must come after it to keep the
        // button off until both fields have text.
        btLogin.setClickable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isIntroAnimationShown) {
            startIntroAnimation();
        } else {
            // Must match the offsets in startIntroAnimation. In portrait the logo sits higher
            // (-500 px instead of -350 px).
            float logoTargetY = -350;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                logoTargetY = -500;
            }

            imgLogo.setTranslationY(logoTargetY);
            imgLogo.setVisibility(View.VISIBLE);

            layoutLogin.setVisibility(View.VISIBLE);
            layoutLogin.setAlpha(1f);

            btLogin.setVisibility(View.VISIBLE);
            btLogin.setAlpha(1f);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PreloadingCallback) {
            mListener = (PreloadingCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PreloadingCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_INTRO_ANIMATION_SHOWN, isIntroAnimationShown);
    }

    private void startIntroAnimation() {
        imgLogo.setVisibility(View.VISIBLE);

        float logoTargetY = -350;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            logoTargetY = -500;
        }

        // The logo waits 200 ms and moves for 700 ms. When it ends at about 900 ms, the fields and
        // button fade to full opacity over 200 ms, finishing at about 1100 ms.
        imgLogo.animate().withLayer()
                .alpha(1f).translationY(logoTargetY)
                .setStartDelay(200).setDuration(700).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                layoutLogin.setVisibility(View.VISIBLE);
                btLogin.setVisibility(View.VISIBLE);

                layoutLogin.animate().withLayer().alpha(1f).setDuration(200).start();
                btLogin.animate().withLayer().alpha(1f).setDuration(200).start();
            }
        }).start();
        isIntroAnimationShown = true;
    }

    @Override
    public void onClick(View v) {
        // Only the login button is handled, and while isLoginButtonEnabled is false its taps do
        // nothing.
        switch (v.getId()) {
            case R.id.relLayoutLoginButton:
                if (isLoginButtonEnabled) {
                    // The button text fades out over 300 ms, then the spinner fades in over 300
                    // ms. Login is attempted only after both fades, about 600 ms after the tap.
                    // Taps are ignored until stopLoadingAnimation.
                    btLogin.setOnClickListener(null);
                    m1Utils.closeSoftKeyboard(getActivity());
                    tvLoginButton.animate().withLayer().alpha(0f).setDuration(300).setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    lvCircle.startAnim();
                                    lvCircle.setAlpha(0f);
                                    lvCircle.setVisibility(View.VISIBLE);
                                    lvCircle.animate().withLayer().alpha(1f)
                                            .setDuration(300)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    proceedWithLogin();
                                                }
                                            }).start();
                                }
                            }).start();
                }
                break;
            default:
                break;
        }
    }

    private void proceedWithLogin() {
        // Both fields are read when the spinner has finished fading in, about 600 ms after the
        // tap, so the text as it stands then is what the host receives.
        mListener.tryToLogin(etUsername.getText().toString(), etPassword.getText().toString());
    }

    /**
     * Called by the host with the server's message. It fades the spinner out, restores the button
     * text and its taps, and shows the message.
     */
    public void stopLoadingAnimation(String response) {
        // Re-attaching the listener also makes the button clickable again. onClick still checks
        // isLoginButtonEnabled, so the button does nothing while a field is empty.
        btLogin.setOnClickListener(this);
        // A ViewPropertyAnimator starts on its own on the next frame. The text fades back only
        // once the spinner is hidden, reversing the 300 + 300 ms sequence in onClick.
        lvCircle.animate().withLayer().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lvCircle.stopAnim();
                lvCircle.setVisibility(View.GONE);

                tvLoginButton.animate().withLayer().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                }).start();

            }
        });
        tvResponseMessage.setText(response);
        // The message becomes VISIBLE only when this 300 ms fade ends. From then on, the next edit
        // in either field fades it out again.
        tvResponseMessage.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tvResponseMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For example, username "a" with an empty password leaves the button off. Typing one
        // password character makes both lengths positive and enables it, and deleting that
        // character disables it again.
        if (etUsername.length() > 0 && etPassword.length() > 0) {
            if (!isLoginButtonEnabled) enableLoginButton();
        } else {
            if (isLoginButtonEnabled) disableLoginButton();
        }

        if (tvResponseMessage.getVisibility() == View.VISIBLE) {
            tvResponseMessage.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE rather than GONE keeps the message's space in the layout.
                    tvResponseMessage.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void enableLoginButton() {
        // Animates the background through setBackgroundColor, going from the disabled colour to
        // the accent colour over 400 ms. ArgbEvaluator blends each ARGB channel separately.
        ObjectAnimator colorFade = ObjectAnimator.ofObject(
                btLogin,
                "backgroundColor",
                new ArgbEvaluator(),
                ResourcesCompat.getColor(getResources(), R.color.colorTextDarkDisabled, null),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null)
        );
        colorFade.setDuration(400);
        colorFade.setRepeatMode(ObjectAnimator.INFINITE);
        colorFade.start();
        // Clickability and the flag change at once while the colour is still fading, so a tap
        // during the 400 ms fade is already accepted.
        btLogin.setClickable(true);
        isLoginButtonEnabled = true;
    }

    private void disableLoginButton() {
        // The reverse of enableLoginButton: accent back to the disabled colour over 400 ms, and
        // taps stop at once.
        ObjectAnimator colorFade = ObjectAnimator.ofObject(
                btLogin,
                "backgroundColor",
                new ArgbEvaluator(),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null),
                ResourcesCompat.getColor(getResources(), R.color.colorTextDarkDisabled, null)
        );
        colorFade.setDuration(400);
        colorFade.setRepeatMode(ObjectAnimator.INFINITE);
        colorFade.start();
        btLogin.setClickable(false);
        isLoginButtonEnabled = false;
    }
}
