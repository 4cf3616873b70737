/*
 * Robolectric tests that drive the app's screens and check what they do against a MockWebServer
 * bound to the host and port of the api_url resource, so the real Retrofit client reaches it
 * unchanged. Helpers fill and submit the login form, poll the main looper until a dialog or a
 * started activity appears, and read stored preferences. Tests cover the launcher's routing, a
 * successful login, each login error message, the clear icons, the terms link and sharing text as
 * a post. Each answer must be enqueued on the server before the action that triggers its call.
 */
package es.pelvovio.redprofesional;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;

import es.pelvovio.redprofesional.webservices.PreferencesManager;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Robolectric's application; preferences written through it are the ones the screens under
     * test read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // The API's server, at the address the app is set to call
        HttpUrl api = HttpUrl.get(context.getString(R.string.api_url));
        // Binding to the configured host and port rather than a free one means api_url must name
        // an address this machine can listen on.
        server.start(InetAddress.getByName(api.host()), api.port());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static MockResponse answer(int status, String result) {
        // Builds the JSON the Gson models expect; for example answer(0, "token1") gives
        // {"status":0,"result":"token1"}. The result is inserted unescaped, so it must contain no
        // quotes.
        return new MockResponse().setBody("{\"status\":" + status + ",\"result\":\"" + result + "\"}");
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown since the last ShadowDialog.reset; otherwise the text
        // of the latest dialog's standard message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String startedBy(Activity activity) {
        // Takes the next started intent off the shadow's queue, so a second call returns the
        // following one; if nothing was started the intent is null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private LoginActivity logIn(String user, String password) {
        // Clears the latest dialog so waitForAnswer and dialogMessage only see dialogs from this
        // attempt.
        ShadowDialog.reset();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_user_placeholder)).setText(user);
        ((EditText) activity.findViewById(R.id.login_passw_placeholder)).setText(password);
        // Validation messages can appear at once, while server answers need waitForAnswer to idle
        // the looper.
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    private static void waitForAnswer(Activity activity) throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 seconds, stopping once a dialog or a started
        // activity appears; peek leaves the intent queued for startedBy.
        for (int i = 0; i < 1000 && dialogMessage() == null && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            // Runs whatever the network thread has posted to the main looper, so the activity can
            // react to the answer.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String loginShows(String user, String password) throws Exception {
        waitForAnswer(logIn(user, password));
        return dialogMessage();
    }

    private String preference(String key) {
        return PreferencesManager.getPreferenceString(context, key, null);
    }

    @Test
    public void start() throws Exception {
        // Uses the manifest's launcher entry rather than naming a class, so the test follows
        // whichever activity is the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        String opened = startedBy(Robolectric.buildActivity(launcher, launch).setup().get());
        System.out.println("The launcher opened " + opened);
        // With no stored flag the launcher must open the login screen.
        assertEquals(LoginActivity.class.getName(), opened);

        // Once the flag is set, a fresh launch must open the main screen instead.
        PreferencesManager.setPreferenceBoolean(context, "pref_check_login", true);
        assertEquals(MainActivity.class.getName(), startedBy(Robolectric.buildActivity(launcher, launch).setup().get()));
    }

    @Test
    public void logInKeepsTheSessionAndOpensMain() throws Exception {
        // Queued in order: the login answer carrying a session cookie, then the token answer.
        server.enqueue(answer(0, "ok").addHeader("Set-Cookie", "session=abc"));
        server.enqueue(answer(0, "token1"));
        LoginActivity activity = logIn("ana", "secret");
        // Checked right after the click, before any idling, so the progress bar must be visible
        // while the call is pending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        waitForAnswer(activity);
        assertEquals(MainActivity.class.getName(), startedBy(activity));
        // Requests come out in arrival order; the first is the form-encoded login body.
        assertEquals("user=ana&password=secret", server.takeRequest(9, SECONDS).getBody().readUtf8());
        assertEquals("/token", server.takeRequest(9, SECONDS).getPath());
        // Expects the token, the cookie value and the username saved and no password stored; a
        // missing key reads as null, which concatenates as the text null.
        assertEquals("token1 session=abc ana null", preference("auth_token") + " " + preference("cookie_key")
                + " " + preference("username") + " " + preference("password"));
        assertTrue(PreferencesManager.getPreferenceBoolean(context, "pref_check_login", false));
    }

    @Test
    public void logInShowsWhatStopsIt() throws Exception {
        // Empty fields are rejected before any request, so these two attempts consume no queued
        // answer.
        assertEquals(context.getString(R.string.alert_miss_username), loginShows("", "secret"));
        assertEquals(context.getString(R.string.alert_miss_password), loginShows("ana", ""));
        server.enqueue(answer(-1, "wrong"));
        assertEquals(context.getString(R.string.alert_error_user), loginShows("ana", "bad"));
        // Another status, a refused token, a failed call, an HTTP error
        server.enqueue(answer(2, "error"));
        server.enqueue(answer(0, "ok"));
        server.enqueue(answer(1, "refused"));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setResponseCode(500));
        for (int i = 0; i < 4; i++) {
            assertEquals(context.getString(R.string.alert_error_login_unknown), loginShows("ana", "secret"));
            // Expecting an empty string rather than null requires the app to store an empty token
            // after each of these failures.
            assertEquals("", preference("auth_token"));
        }
        // With no active network the app must report a connection error instead of calling the
        // server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.alert_error_connection), loginShows("ana", "secret"));
        // Six requests: one for the wrong password and five for the four failing attempts; the
        // offline attempt adds none.
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void clearIconsShowOnFocusAndEmptyTheirField() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText user = activity.findViewById(R.id.login_user_placeholder);
        View clearUser = activity.findViewById(R.id.image_clear_user);
        user.setText("ana");
        // Focus on a field with text shows its clear icon; clicking the icon empties the field.
        user.requestFocus();
        assertEquals(View.VISIBLE, clearUser.getVisibility());
        clearUser.performClick();
        assertEquals("", user.getText().toString());
        // Moving focus hides the user field's icon and shows the password field's, even though
        // that field is empty.
        activity.findViewById(R.id.login_passw_placeholder).requestFocus();
        assertEquals(View.INVISIBLE, clearUser.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_clear_passw).getVisibility());
    }

    @Test
    public void termsOpenInBrowser() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.termsButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Expects a VIEW intent carrying the terms page address.
        assertEquals(Intent.ACTION_VIEW + " https://mail.example/ayuda/index.html#/terms", browser.getAction() + " " + browser.getDataString());
    }

    private EditPostTextActivity share() {
        // Simulates another app sharing plain text, the way a share action starts this screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hola");
        return Robolectric.buildActivity(EditPostTextActivity.class, send).setup().get();
    }

    @Test
    public void shareTextAsPost() throws Exception {
        // A stored login flag and token let the share screen post without asking to log in.
        PreferencesManager.setPreferenceBoolean(context, "pref_check_login", true);
        PreferencesManager.setPreferenceString(context, "auth_token", "token1");
        server.enqueue(answer(0, "posted"));
        EditPostTextActivity activity = share();
        EditText text = activity.findViewById(R.id.editPostText);
        assertEquals("Hola", text.getText().toString());
        text.setText("Hola red");
        activity.findViewById(R.id.sendButton).performClick();
        // The screen finishes right after the click, before the server answers, yet the request
        // still reaches the server.
        assertTrue(activity.isFinishing());
        // The body is form-encoded, so the space in the edited text is sent as %20.
        assertEquals("token=token1&text=Hola%20red", server.takeRequest(9, SECONDS).getBody().readUtf8());

        activity = share();
        // Cancel also closes the screen.
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }

    private static void tapDialogButton(int button) {
        // Clicks one of the standard dialog buttons and idles the main looper so its handler runs.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareAsksToLogInFirst() {
        EditPostTextActivity activity = share();
        // Without the stored login flag the share screen asks the user to log in first.
        assertEquals(context.getString(R.string.alert_share_login), dialogMessage());
        // button1 is the positive button: it must close the share screen and open the splash,
        // which routes to the login screen.
        tapDialogButton(android.R.id.button1);
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), startedBy(activity));

        activity = share();
        // button2, the negative button, only closes the screen; neither choice sends a request to
        // the server.
        tapDialogButton(android.R.id.button2);
        assertTrue(activity.isFinishing());
        assertEquals(0, server.getRequestCount());
    }
}
