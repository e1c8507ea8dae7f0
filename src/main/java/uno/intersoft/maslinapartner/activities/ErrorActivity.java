package uno.intersoft.maslinapartner.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.FullUIMessageFragment;

/**
 * Replaces the task when the socket's entry check refuses this app version. It shows the same
 * critical-update message as PreloadingActivity, and a tap opens the app's store page.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layoutActErrorMessage,
                            FullUIMessageFragment.newInstance(R.drawable.google_play_icon, getString(R.string.critical_message_google_play)))
                    .commit();
        }

        findViewById(R.id.layoutActErrorMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web page is the fallback when no store app handles market links.
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finishAffinity();
            }
        });
    }
}
