/*
 * Entry screen that reads the stored pref_check_login flag, opens the main screen if it is true
 * and the login screen otherwise, then closes itself.
 */
package es.pelvovio.redprofesional;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import es.pelvovio.redprofesional.webservices.PreferencesManager;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged in users go to the main screen, the rest to the login
        if (PreferencesManager.getPreferenceBoolean(this, "pref_check_login", false)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Finishing drops the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
