package uno.intersoft.maslinapartner.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shared base of the screens shown before a module screen: PreloadingActivity and LoginActivity.
 */
public class BasePreloadActivity extends AppCompatActivity {
}
