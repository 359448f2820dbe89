/*
 * Shows a full-screen splash layout for two seconds, then builds an OAuth authorization-code
 * request with AppAuth, hands it to the authorization service and finishes. The request carries
 * acr_values built from a tenant, the device id and platform details. The authorization result
 * goes to whichever activity handles the post-authorization intent action, not back to this one.
 * Destroying the activity cancels the delayed start, so the flow never launches after it.
 */
package com.fenrilix.clouddrive.ui.login;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Holds the delayed start of the flow, which is dropped when this instance is destroyed.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this happens ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAuthFlow();
                // The splash finishes right after launching, because the result arrives through
                // the pending intent instead.
                finish();
            }
        },2000);

    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, including the delayed start.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A method that starts auth flow using AppAuth.
     */
    private void startAuthFlow() {
        Log.e("splash activity", "starting auth flow");

        Uri authEndpoint = Uri.parse("https://auth.filecloud.example/connect/authorize");
        Uri tokenEndpoint = Uri.parse("https://auth.filecloud.example/connect/token");

        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(authEndpoint, tokenEndpoint);

        String clientId = "YOUR_CLIENT_ID";
        Uri redirectUri = Uri.parse("com.fenrilix.clouddrive:/oauth2callback");

        // The "code" response type selects the authorization-code flow.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                config,
                clientId,
                "code",
                redirectUri);

        builder.setAdditionalParameters(createParameterMap());
        builder.setPrompt("select_account");
        builder.setScopes("openid", "profile", "offline_access", "domain_api");
        AuthorizationRequest request = builder.build();

        AuthorizationService authorizationService = new AuthorizationService(this);

        String action = "com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE";

        Intent postAuthorizationIntent = new Intent(action);

        // The request's hash code is used as the request code, so pending intents for different
        // requests are kept apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, request.hashCode(), postAuthorizationIntent, 0);
        authorizationService.performAuthorizationRequest(request, pendingIntent);
        // The service is released right after launching; the response returns through the pending
        // intent rather than through this service.
        authorizationService.dispose();
    }

    /**
     * A method that creates map with additional authorization parameters.
     * @return map with parameters
     */
    private Map<String,String> createParameterMap() {
        Map<String,String> params = new HashMap<>();
        String tenant = "cloudtenant.example";

        SharedPreferences preferences = getSharedPreferences("AuthState", MODE_PRIVATE);
        preferences.getBoolean("KEY_IS_INITIAL_LOGIN", true);
        String deviceId = Settings.getInstance().getDeviceId();

        // %b writes the boolean as true or false; the localAuth flag is true only for a non-empty
        // tenant other than the default literal.
        String local = String.format(Locale.ENGLISH, "localAuth:%b", !TextUtils.isEmpty(tenant) && !tenant.equals("cloudtenant.example"));
        // Builds space-separated key:value pairs; a null device id comes out as the text "null".
        String acrValues = String.format("%s tenant:%s deviceId:%s deviceName:%s deviceType:2 deviceOs:%s",
                local,
                tenant,
                deviceId,
                android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE);
        params.put("acr_values", acrValues);

        return params;
    }
}
