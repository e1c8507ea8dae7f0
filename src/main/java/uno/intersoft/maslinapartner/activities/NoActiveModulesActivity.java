package uno.intersoft.maslinapartner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.fragments.FullUIMessageFragment;

/**
 * Shown when the logged-in account has no active module. The only way on is to log out, since the
 * module flags come from a login.
 */
public class NoActiveModulesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_active_modules);

        // On recreation the fragment manager restores the message fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layoutActNoActiveModulesMessage,
                            FullUIMessageFragment.newInstance(0, getString(R.string.no_active_modules_message)))
                    .commit();
        }

        Button btLogout = findViewById(R.id.btActNoActiveModulesLogout);
        btLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays below LogoutActivity, so Cancel there comes back here.
                startActivity(new Intent(NoActiveModulesActivity.this, LogoutActivity.class));
            }
        });
    }
}
