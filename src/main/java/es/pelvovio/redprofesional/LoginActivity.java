/*
 * Collects a username and password, checks them with a web login call, then fetches an auth token.
 * If both steps succeed, it stores the token, the session cookie, the username and the logged-in
 * flag, then opens MainActivity in a fresh task. The login click chains two calls on the shared
 * WebServicesManager: on status 0, the web login listener registers the token listener and only
 * then requests the token, so the second request starts only after the first has succeeded. The
 * token listener keeps the first response so its Set-Cookie header can be saved alongside the
 * token. Failures show a one-button dialog through showSimpleDialog, and several of those paths
 * also blank the stored auth_token.
 */
package es.pelvovio.redprofesional;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import es.pelvovio.redprofesional.webservices.DataFromWebLogin;
import es.pelvovio.redprofesional.webservices.PreferencesManager;
import es.pelvovio.redprofesional.webservices.WebServicesManager;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private EditText etUser, etPassword;
    private Button loginButton, termsButton;
    private ImageView ivClearUser, ivClearPassword;
    /**
     * These are held in fields rather than locals so the nested listeners can reuse the values
     * typed at click time. Both go to the token request, and username is saved after success.
     */
    String username;
    String password;

    /**
     * Looked up again on each click. The listeners hide it when a result or an error comes back.
     */
    ImageView progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etPassword = (EditText) findViewById(R.id.login_passw_placeholder);
        etUser = (EditText) findViewById(R.id.login_user_placeholder);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar = (ImageView) findViewById(R.id.progress_bar);
                DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(progressBar);
                // Glide loads a raw resource into the progress ImageView before the view is made
                // visible.
                Glide.with(getBaseContext()).load(R.raw.preload).into(imageViewTarget);
                progressBar.setVisibility(View.VISIBLE);

                username = etUser.getText().toString();
                // An empty pattern matches only the empty string, so "" stops here but a name made
                // only of spaces, such as "  ", passes this check.
                if (username.matches("")) {
                    progressBar.setVisibility(View.GONE);
                    showSimpleDialog(R.string.alert_miss_username);
                    return;
                }
                password = etPassword.getText().toString();
                if (password.matches("")) {
                    progressBar.setVisibility(View.GONE);
                    showSimpleDialog(R.string.alert_miss_password);
                    return;
                }
                // Connectivity is checked first, so an offline device gets the connection dialog
                // without any request being made.
                if (isOnline(getApplicationContext())) {
                    WebServicesManager.getInstance(getApplicationContext()).setOnCallServiceWebLoginListener(new WebServicesManager.OnCallServiceWebLoginListener() {
                        @Override
                        public void onSendWSWebLogin(Call<DataFromWebLogin> call, final Response<DataFromWebLogin> response) {
                            try {
                            progressBar.setVisibility(View.GONE);

                            // A null body makes this throw, which sends control to the catch below
                            // and shows the unknown-error dialog.
                            response.body().getResult();
                            int status = response.body().getStatus();
                            // Status 0 means the web login succeeded and leads on to the token
                            // request. -1 maps to the wrong-user dialog and any other value to the
                            // generic error, and both of those clear the stored token.
                            if (status == 0) {

                                WebServicesManager.getInstance(getApplicationContext()).setOnCallServiceGetAuthTokenListener(new WebServicesManager.OnCallServiceGetAuthTokenListener() {
                                    @Override
                                    public void onSendWSGetAuthToken(Call<DataFromWebLogin> tokenCall, Response<DataFromWebLogin> tokenResponse) {
                                        // A null response or body shows the error but leaves the
                                        // stored token as it was.
                                        if (tokenResponse != null && tokenResponse.body() != null) {
                                             if (tokenResponse.body().getStatus() == 0) {
                                                // The token is saved before the main screen opens.
                                                // EditPostTextActivity later reads this same
                                                // auth_token key when posting shared text.
                                                PreferencesManager.setPreferenceString(getApplicationContext(), "auth_token", tokenResponse.body().getResult());

                                                // The cookie comes from the web login response
                                                manageResponseAndGoToMainScreen(tokenResponse.body().getResult(), response);

                                            } else {
                                                PreferencesManager.setPreferenceString(getApplicationContext(), "auth_token", "");
                                                progressBar.setVisibility(View.GONE);
                                                showSimpleDialog(R.string.alert_error_login_unknown);
                                            }
                                        } else {
                                            showSimpleDialog(R.string.alert_error_login_unknown);
                                        }
                                    }

                                    @Override
                                    public void onFailWSGetAuthToken(Call<DataFromWebLogin> call, Throwable t) {
                                        progressBar.setVisibility(View.GONE);
                                        showSimpleDialog(R.string.alert_error_login_unknown);
                                    }
                                });

                                // Sent only after the token listener above is in place, using the
                                // same credentials that passed the web login.
                                WebServicesManager.getInstance(getApplicationContext()).callServiceGetAuthToken(username, password);

                            } else if (status == -1) {
                                PreferencesManager.setPreferenceString(getApplicationContext(), "auth_token", "");
                                showSimpleDialog(R.string.alert_error_user);
                            } else {
                                PreferencesManager.setPreferenceString(getApplicationContext(), "auth_token", "");
                                showSimpleDialog(R.string.alert_error_login_unknown);
                            }
                            } catch (Exception e){
                                e.printStackTrace();
                                showSimpleDialog(R.string.alert_error_login_unknown);
                            }
                        }

                        @Override
                        public void onFailWSWebLogin(Call<DataFromWebLogin> call, Throwable t) {
                            progressBar.setVisibility(View.GONE);
                            Log.d(TAG, "Unable to submit post to API " + t);
                            PreferencesManager.setPreferenceString(getApplicationContext(), "auth_token", "");
                            showSimpleDialog(R.string.alert_error_login_unknown);
                        }
                    });

                    // The web login listener was registered just before this call, and its
                    // status-0 branch carries the flow on to the token step.
                    WebServicesManager.getInstance(getApplicationContext()).callServiceWebLogin(username, password);

                } else {
                    progressBar.setVisibility(View.GONE);
                    showSimpleDialog(R.string.alert_error_connection);
                }
            }
        });

        // The focus listeners read ivClearUser and ivClearPassword only when focus changes. Those
        // fields are assigned a few statements later in onCreate, before any focus event can
        // arrive.
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Show the "Clear" button
                    ivClearUser.setVisibility(View.VISIBLE);
                } else {
                    // Hide the "Clear" button
                    ivClearUser.setVisibility(View.INVISIBLE);
                }
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Show the "Clear" button
                    ivClearPassword.setVisibility(View.VISIBLE);
                } else {
                    // Hide the "Clear" button
                    ivClearPassword.setVisibility(View.INVISIBLE);
                }
            }
        });

        ivClearUser = (ImageView) findViewById(R.id.image_clear_user);
        ivClearUser.setImageResource(R.drawable.ic_clear_black_36px);
        // The clear icon is tinted with SRC_IN, so its shape keeps the icon's alpha but takes the
        // edit-text colour.
        ivClearUser.setColorFilter(ivClearUser.getContext().getResources().getColor(R.color.colorTextEditText), PorterDuff.Mode.SRC_IN);
        ivClearUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.login_user_placeholder);
                // Cleaning the text
                if (!editText.getText().toString().equals("")) {
                    editText.setText("");
                }
            }
        });

        ivClearPassword = (ImageView) findViewById(R.id.image_clear_passw);
        ivClearPassword.setImageResource(R.drawable.ic_clear_black_36px);
        ivClearPassword.setColorFilter(ivClearPassword.getContext().getResources().getColor(R.color.colorTextEditText), PorterDuff.Mode.SRC_IN);
        ivClearPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.login_passw_placeholder);
                // Cleaning the text
                if (!editText.getText().toString().equals("")) {
                    editText.setText("");
                }
            }
        });

        termsButton = (Button) findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the terms page to whichever app handles ACTION_VIEW for a web address.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://mail.example/ayuda/index.html#/terms"));
                startActivity(i);
            }
        });


    }

    /**
     * Called only from the token listener on success. The cookie is taken from the first (web
     * login) response rather than the token response, and if the header is absent, get returns
     * null and that null is what gets stored.
     */
    private void manageResponseAndGoToMainScreen(String result, Response<DataFromWebLogin> response) {
        String cookie = response.headers().get("Set-Cookie");

        Log.d("ResponsePostWebLog", "Session cookie received");

        PreferencesManager.setPreferenceString(getApplicationContext(), "cookie_key",
                cookie);
        PreferencesManager.setPreferenceString(getApplicationContext(), "username", username);
        // This flag is the one EditPostTextActivity checks before accepting shared text.
        PreferencesManager.setPreferenceBoolean(getApplicationContext(), "pref_check_login", true);
        openMainScreen();
    }

    /**
     * Shows the given string resource under the app name as the title, with a single accept button
     * that only closes the dialog.
     */
    private void showSimpleDialog(int res) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(res).setTitle(R.string.app_name)
                .setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        // 4. Show it
        dialog.show();
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the current task, including this login
        // screen, so pressing back from the main screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Static, so any screen can call it with any Context.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns true only when there is an active network that reports both available and
        // connected. With no active network, getActiveNetworkInfo gives null and the result is
        // false.
        return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
    }


}
