/*
 * Screen the splash opens once pref_check_login is set; adds nothing to AppCompatActivity.
 */
package es.pelvovio.redprofesional;

import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
