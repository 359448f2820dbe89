/*
 * Finishes an OpenID authorization with AppAuth. An intent with the authorization-response action
 * has its code exchanged for tokens. The resulting state is stored through AuthStateManager, and
 * the user's settings are set up from the access-token claims. Once authorized, it posts
 * LogInSuccess on the main bus, which this activity handles by opening the file browser and
 * finishing. It also posts LoadDomainsEvent on the second bus. A stored state that is already
 * authorized at creation takes the same path at once. A LogInWithAnotherEmail event opens a
 * confirmation dialog, and a confirmed result is passed to the LoginFragment in the container.
 */
package com.fenrilix.clouddrive.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.service.events.sync.LoadDomainsEvent;
import com.fenrilix.clouddrive.ui.component.DialogActivity;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.login.events.LogInSuccess;
import com.fenrilix.clouddrive.ui.login.events.LogInWithAnotherEmail;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenResponse;

public class LoginActivity extends AppCompatActivity {

    public static final String LOG_TAG = "LoginActivity";
    /**
     * Matches the change-user dialog's result in onActivityResult.
     */
    private static final int REQUESTCODE__CHANGE_USER_DIALOG = 553;
    /**
     * Marks an intent whose response has already been handled, so starting the activity again does
     * not redeem the same code twice.
     */
    private static final String USED_INTENT = "USED_INTENT";
    /**
     * The state read from AuthStateManager on the most recent authorization check.
     */
    AuthState mAuthState;
    private MainThreadBus bus = BusProvider.getInstance();

    private AuthStateManager mAuthStateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuthStateManager = AuthStateManager.getInstance(this);
        // Registered around this call too, so the success event it may post reaches this screen;
        // onResume registers again after it.
        bus.register(this);
        enablePostAuthorizationFlows();
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed dialog switches the user. This assumes the fragment in the container is
        // a LoginFragment.
        if (requestCode == REQUESTCODE__CHANGE_USER_DIALOG && resultCode == Activity.RESULT_OK) {
            LoginFragment fragment = ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            fragment.logWithAnotherUser();
        }
    }

    @Subscribe
    public void onLogInWithAnotherEmail(LogInWithAnotherEmail event) {
        hideSoftInput();
        startActivityForResult(DialogActivity.createIntent(this, R.string.login__change_user_alert), REQUESTCODE__CHANGE_USER_DIALOG);
    }

    @Subscribe
    public void onLogInSuccess(LogInSuccess event) {
        final Intent intent = new Intent(this, FileBrowserActivity.class);
        // The browser is opened with NEW_TASK and CLEAR_TOP, and finish removes this screen, so
        // back does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Records the current time as the last active date before the file browser opens.
        PincodeAppLock.getInstance().storeLastActiveDate();
        startActivity(intent);
        finish();
    }

    private void hideSoftInput() {
        final View view = getCurrentFocus();
        if (view != null) {
            // Hiding is posted to the view's queue, and uses that view's window token to close the
            // keyboard.
            view.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });

        }
    }


    private void handleAuthorizationResponse(@NonNull Intent intent) {
        final AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        // The stored state is replaced only after a successful token exchange, so a failed attempt
        // leaves the previous state in place.
        final AuthState authState = new AuthState(response, error);
        authState.update(response, error);

        if (response != null) {
            Log.i("login activity", "Handled Authorization Response");
            AuthorizationService service = new AuthorizationService(this);
            ClientSecretBasic clientSecret = new ClientSecretBasic("secret");
            // This callback runs after the exchange. The LogInSuccess that
            // enablePostAuthorizationFlows posts from here reaches this activity only if it is
            // registered on the bus at that moment.
            service.performTokenRequest(response.createTokenExchangeRequest(), clientSecret, new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException ex) {
                    // The exchange is over, whatever its result.
                    service.dispose();
                    // A failed exchange is only logged. The user stays on the login screen with no
                    // message.
                    if (ex != null) {
                        Log.w(LOG_TAG, "Token Exchange failed", ex);
                    } else {
                        if (tokenResponse != null) {
                            authState.update(tokenResponse, ex);
                            mAuthStateManager.replace(authState);
                            enablePostAuthorizationFlows();
                            Log.e(LOG_TAG, "Token Response received");
                        }
                    }
                }
            });
        }
    }


    private void enablePostAuthorizationFlows() {
        mAuthState = mAuthStateManager.getCurrent();
        // Without an authorized state, nothing is set up and no event is posted.
        if (mAuthState != null && mAuthState.isAuthorized()) {
            SharedPreferences prefs = getSharedPreferences("AuthState", Context.MODE_PRIVATE);
            // Records that an authorized login has already happened.
            prefs.edit().putBoolean("KEY_IS_INITIAL_LOGIN", false).apply();

            Log.e(LOG_TAG, " user is authorized ");

            JWT jwt = new JWT(mAuthState.getAccessToken());
            Claim primaryDomain = jwt.getClaim("primary_domain");
            Claim deviceId = jwt.getClaim("device_id");
            String login = jwt.getSubject();

            Settings.setPrimaryDomain(primaryDomain.asString());

            // A subject that differs from the stored user mail gets a new encryption key and IV.
            if (!login.equals(Settings.getInstance().getUserMail())) {
                Settings.getInstance().setSecret(EncryptionUtils.generateKey());
                Settings.getInstance().setIvSpec(EncryptionUtils.generateIvSpecs());
            }
            Settings.logNewUser(login, "Asdf1234", deviceId.asString());

            // Builds the domain list with the primary domain first, then the "domains" claim as
            // one string if present. For example, primary "a" and domains "b" give [a, b].
            List<String> domains = new ArrayList<>();
            domains.add(primaryDomain.asString());
            if (jwt.getClaim("domains").asString() != null) {
                domains.add(jwt.getClaim("domains").asString());
            }
            // LogInSuccess goes to the main bus, while the domain list goes to the separate
            // instance from getBBusInstance.
            bus.post(new LogInSuccess());
            BusProvider.getBBusInstance().post(new LoadDomainsEvent(domains));

        } else {
            Log.e(LOG_TAG, " user is unauthorized ");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to this screen with the same launching intent, so
        // checkIntent depends on the USED_INTENT marker.
        if (getIntent() != null) checkIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(LOG_TAG, " received intent: " + intent.getAction());
        // setIntent is not called, so getIntent in onStart still returns the launching intent
        // rather than this one.
        checkIntent(intent);
    }

    private void checkIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Only the authorization-response action is acted on. Other actions are
                    // ignored.
                    case "com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE":
                        if (!intent.hasExtra(USED_INTENT)) {
                            handleAuthorizationResponse(intent);
                            // The intent is marked right after the exchange starts, so a later
                            // onStart skips it whatever the result.
                            intent.putExtra(USED_INTENT, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


}
