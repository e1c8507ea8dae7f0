/*
 * With no stored login, launching the app must reach LoginActivity. After a 1.5 s idle the
 * username and password fields must exist and their group must be visible.
 */
package uno.intersoft.maslinapartner.activities;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestBase {

    @Test
    public void launcherWithNoStoredLoginReachesLoginScreen() {
        launch();
        Activity login = follow(LoginActivity.class);
        idle(1500);
        assertNotNull((EditText) login.findViewById(R.id.etActLoginUsername));
        assertNotNull((EditText) login.findViewById(R.id.etActLoginPassword));
        assertEquals(View.VISIBLE, login.findViewById(R.id.linLayoutLoginFields).getVisibility());
    }
}
