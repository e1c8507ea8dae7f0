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
    public void launcherWithNoStoredLoginReachesLoginScreenWithDisabledButton() {
        launch();
        Activity login = follow(LoginActivity.class);
        idle(1500);
        assertNotNull((EditText) login.findViewById(R.id.etActLoginUsername));
        assertNotNull((EditText) login.findViewById(R.id.etActLoginPassword));
        assertEquals(View.VISIBLE, login.findViewById(R.id.linLayoutLoginFields).getVisibility());
        // With both fields empty the button does nothing: no spinner, no request.
        login.findViewById(R.id.relLayoutLoginButton).performClick();
        idle(1000);
        assertEquals(View.GONE, login.findViewById(R.id.lvCircleActLogin).getVisibility());
    }
}
