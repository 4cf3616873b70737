/*
 * Takes plain text shared from another app, lets a logged-in user edit it, and posts it to the
 * server through the shared WebServicesManager. onCreate first reads the stored pref_check_login
 * flag. Without it, a dialog offers to open SplashActivity or to quit, and the shared text is
 * dropped. With it, an incoming ACTION_SEND of text/plain fills the editor, and the send button
 * registers a result listener on WebServicesManager before it issues the post call. The screen
 * then closes at once rather than waiting for the reply.
 */
package es.pelvovio.redprofesional;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.pelvovio.redprofesional.webservices.DataFromPostText;
import es.pelvovio.redprofesional.webservices.PreferencesManager;
import es.pelvovio.redprofesional.webservices.WebServicesManager;

import retrofit2.Call;
import retrofit2.Response;

public class EditPostTextActivity extends AppCompatActivity {

    /**
     * Text taken from EXTRA_TEXT. It only seeds the editor; the text actually posted is whatever
     * the editor holds when send is tapped.
     */
    String sharedText;
    /**
     * Read from preferences under auth_token, with the empty string as the default when nothing is
     * stored.
     */
    String tokenKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editpost);


        // LoginActivity sets this flag to true after a successful login. It defaults to false, so
        // a user who never logged in gets the dialog branch.
        if (!PreferencesManager.getPreferenceBoolean(this, "pref_check_login", false)) {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage(R.string.alert_share_login).setTitle(R.string.app_name)
                    .setPositiveButton(R.string.open_app, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Cerramos esta activity
                            EditPostTextActivity.this.finish();

                            // Abrimos el splash
                            Intent intent = new Intent(EditPostTextActivity.this.getApplicationContext(), SplashActivity.class);
                            // CLEAR_TOP removes any activities above an existing SplashActivity
                            // instance so that it ends up on top of its task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                            EditPostTextActivity.this.startActivity(intent);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Cerramos esta activity
                            EditPostTextActivity.this.finish();
                        }
                    });

            // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();

            // 4. Show it
            dialog.show();

        } else {
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String action = intent.getAction();
            String type = intent.getType();
            final EditText editText = (EditText) findViewById(R.id.editPostText);
            final Button sendButton = (Button) findViewById(R.id.sendButton);
            Button cancelButton = (Button) findViewById(R.id.cancelButton);

            // Only a send with MIME type text/plain is handled. Any other action or type leaves
            // both buttons without listeners, so tapping them does nothing.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    editText.setText(sharedText);
                    tokenKey = PreferencesManager.getPreferenceString(this, "auth_token", "");
                    // Both buttons are wired only inside this branch, so a share with no
                    // EXTRA_TEXT leaves them inert.
                    if (sharedText != null && tokenKey != null) {

                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String postText = editText.getText().toString();

                                // The listener is set on the singleton before callServicePostText,
                                // so the reply reaches this code.
                                WebServicesManager.getInstance(EditPostTextActivity.this.getApplicationContext()).setOnCallServicePostText(new WebServicesManager.OnCallServicePostText() {
                                    @Override
                                    public void onSendWSPostText(Call<DataFromPostText> call, Response<DataFromPostText> response) {
                                        try {
                                            // A missing body makes getResult throw. The catch
                                            // keeps that from crashing the app and only prints the
                                            // trace.
                                            Log.d("ResponsePostSendT", response.body().getResult());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailWSPostText(Call<DataFromPostText> call, Throwable t) {
                                        Log.d("EditPostText", "Unable to submit post to API " + t);
                                    }
                                });

                                // finish follows immediately, so the outcome of the post is only
                                // ever logged by the listener above and never shown to the user.
                                WebServicesManager.getInstance(EditPostTextActivity.this.getApplicationContext()).callServicePostText(tokenKey, postText);
                                EditPostTextActivity.this.finish();//finishing activity

                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditPostTextActivity.this.finish();//finishing activity
                            }
                        });
                    }
                }
            }
        }
    }
}
