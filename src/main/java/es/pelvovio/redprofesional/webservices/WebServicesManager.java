/*
 * Process-wide singleton that builds one Retrofit client on the api_url string resource with Gson
 * conversion and runs the three web calls asynchronously. Callers first register a listener for a
 * call type, then start that call. Each call captures the listener registered at that moment and
 * hands it either the raw response or the failure. Any HTTP answer, error codes included, arrives
 * through the send callback; connection errors and bodies Gson cannot parse arrive through the
 * fail callback.
 */
package es.pelvovio.redprofesional.webservices;

import android.content.Context;

import es.pelvovio.redprofesional.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WebServicesManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static WebServicesManager instance;

    private WebServicesApi api;
    /**
     * Each slot holds one listener; setting a new one replaces the old. A listener must be set
     * before its matching call starts, since the callbacks invoke it without a null check.
     */
    private OnCallServiceWebLoginListener onCallServiceWebLoginListener;
    private OnCallServiceGetAuthTokenListener onCallServiceGetAuthTokenListener;
    private OnCallServicePostText onCallServicePostText;

    public interface OnCallServiceWebLoginListener {
        void onSendWSWebLogin(Call<DataFromWebLogin> call, Response<DataFromWebLogin> response);
        void onFailWSWebLogin(Call<DataFromWebLogin> call, Throwable t);
    }

    public interface OnCallServiceGetAuthTokenListener {
        void onSendWSGetAuthToken(Call<DataFromWebLogin> call, Response<DataFromWebLogin> response);
        void onFailWSGetAuthToken(Call<DataFromWebLogin> call, Throwable t);
    }

    public interface OnCallServicePostText {
        void onSendWSPostText(Call<DataFromPostText> call, Response<DataFromPostText> response);
        void onFailWSPostText(Call<DataFromPostText> call, Throwable t);
    }

    /**
     * Private so only getInstance builds it; Retrofit requires the api_url value to end in a slash
     * so the relative paths in WebServicesApi resolve under it.
     */
    private WebServicesManager(Context context) {
        api = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WebServicesApi.class);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; once it exists, the context
     * argument is ignored.
     */
    public static synchronized WebServicesManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebServicesManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setOnCallServiceWebLoginListener(OnCallServiceWebLoginListener listener) {
        onCallServiceWebLoginListener = listener;
    }

    public void setOnCallServiceGetAuthTokenListener(OnCallServiceGetAuthTokenListener listener) {
        onCallServiceGetAuthTokenListener = listener;
    }

    public void setOnCallServicePostText(OnCallServicePostText listener) {
        onCallServicePostText = listener;
    }

    public void callServiceWebLogin(String username, String password) {
        // The listener is read when the call starts, so replacing it afterwards does not redirect
        // this call's answer.
        final OnCallServiceWebLoginListener listener = onCallServiceWebLoginListener;
        // enqueue returns at once; Retrofit runs the request on its own thread and, on Android,
        // delivers both callbacks on the main thread.
        api.webLogin(username, password).enqueue(new Callback<DataFromWebLogin>() {
            @Override
            public void onResponse(Call<DataFromWebLogin> call, Response<DataFromWebLogin> response) {
                // Reached for every HTTP answer; for non-2xx codes the body is null, so the
                // listener must check the response before reading it.
                listener.onSendWSWebLogin(call, response);
            }

            @Override
            public void onFailure(Call<DataFromWebLogin> call, Throwable t) {
                // Reached for connection errors, timeouts and bodies that cannot be parsed.
                listener.onFailWSWebLogin(call, t);
            }
        });
    }

    public void callServiceGetAuthToken(String username, String password) {
        // Same pattern as the login call, using the token listener captured now.
        final OnCallServiceGetAuthTokenListener listener = onCallServiceGetAuthTokenListener;
        api.getAuthToken(username, password).enqueue(new Callback<DataFromWebLogin>() {
            @Override
            public void onResponse(Call<DataFromWebLogin> call, Response<DataFromWebLogin> response) {
                listener.onSendWSGetAuthToken(call, response);
            }

            @Override
            public void onFailure(Call<DataFromWebLogin> call, Throwable t) {
                listener.onFailWSGetAuthToken(call, t);
            }
        });
    }

    public void callServicePostText(String token, String text) {
        // Same pattern again, using the post listener captured now.
        final OnCallServicePostText listener = onCallServicePostText;
        api.postText(token, text).enqueue(new Callback<DataFromPostText>() {
            @Override
            public void onResponse(Call<DataFromPostText> call, Response<DataFromPostText> response) {
                listener.onSendWSPostText(call, response);
            }

            @Override
            public void onFailure(Call<DataFromPostText> call, Throwable t) {
                listener.onFailWSPostText(call, t);
            }
        });
    }
}
