/*
 * Exercises the login screens in Robolectric: the form LoginActivity shows, its validation
 * messages, the sign-in click, the OAuth sign-in started from the splash screen, a restart with a
 * stored session, and the forgotten-password screen. signedInForm builds the form first and only
 * then signs anna in and records a password, so the form tests act for a user the app knows.
 * Outcomes are read from the application's queue of started activities and from the text of
 * message views, polled with TestSupport.idleUntil for up to 20000 ms because the login and reset
 * requests answer asynchronously.
 */
package com.fenrilix.clouddrive.ui.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.ui.component.DialogActivity;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String ANNA = "anna@partnercloud.example";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /**
     * LoginActivity as the OAuth redirect opens it, with its e-mail/password form; by the time the
     * form is used the code has been exchanged, and anna is the user the app knows.
     */
    private LoginActivity signedInForm() throws Exception {
        // Built before signIn, so its start finds no authorized session and stays on the form
        // rather than going straight on to the file browser, as the second-start test shows it
        // otherwise would.
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.signIn(app, ANNA);
        TestSupport.logUser(ANNA, "Asdf1234");
        return form;
    }

    private static void fill(Activity form, String email, String password) {
        ((EditText) form.findViewById(R.id.et_email)).setText(email);
        ((EditText) form.findViewById(R.id.et_password)).setText(password);
    }

    private void awaitText(TextView view, int text) throws Exception {
        // Compares against the resolved string, since a TextView holds text rather than the
        // resource id; the 20 s limit covers a login or reset round trip.
        TestSupport.idleUntil(() -> view.getText().toString().equals(app.getString(text)), 20000);
    }

    private String nextStartedActivity() throws Exception {
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        // peekNextStartedActivity waits without consuming; getNextStartedActivity then removes the
        // intent, so the next call sees the following start.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheLoginFormOfItsLayoutTag() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);
        // A fragment inflated from the layout tag must be attached to the activity that inflated
        // it.
        assertSame(activity, fragment.getActivity());
        assertTrue(activity.findViewById(R.id.et_email).isShown());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void oauthSignInFromTheSplashScreenStoresTheUserAndOpensTheFileBrowser() throws Exception {
        StandInServer.start();
        Device.installBrowser();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        // Success is judged only by the file browser being reached and anna's address being stored
        // in Settings.
        assertNotNull(Device.launchUntil(FileBrowserActivity.class, activity -> { }));
        assertEquals(ANNA, Settings.getInstance().getUserMail());
    }

    @Test
    public void aSecondAuthorizedStartKeepsTheStoredKey() throws Exception {
        TestSupport.signIn(app, ANNA);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Key and IV are captured after the first start so the second start can be checked not to
        // replace them; new ones would leave anything encrypted with the old pair unreadable.
        byte[] key = Settings.getInstance().getSecret().getEncoded();
        byte[] iv = Settings.getInstance().getIvSpec().getIV();
        // Drops the first start's launches so nextStartedActivity reports only what the second
        // start opened.
        shadowOf(app).clearNextStartedActivities();

        // A stored authorized session goes straight on to the file browser.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(FileBrowserActivity.class.getName(), nextStartedActivity());
        assertTrue(second.isFinishing());

        assertArrayEquals(key, Settings.getInstance().getSecret().getEncoded());
        assertArrayEquals(iv, Settings.getInstance().getIvSpec().getIV());
    }

    @Test
    public void theFormSignsInAKnownUser() throws Exception {
        LoginActivity form = signedInForm();
        fill(form, ANNA, "Anna-2024");
        form.findViewById(R.id.loginButton).performClick();

        assertEquals(FileBrowserActivity.class.getName(), nextStartedActivity());
        // The password typed in the form replaces the one signedInForm recorded.
        assertEquals("Anna-2024", Settings.getInstance().getUserPassword());
    }

    @Test
    public void theFormRefusesEmptyOrBadInputAWrongPasswordAndAnotherUser() throws Exception {
        LoginActivity form = signedInForm();
        TextView message = form.findViewById(R.id.tv_validation_error);
        // Validation runs as the fields change, without a click, and reports the first failing
        // rule: empty address, then malformed address, then empty password.
        fill(form, "", "");
        assertEquals(form.getString(R.string.login__email_cannot_be_empty), message.getText().toString());
        fill(form, "anna", "");
        assertEquals(form.getString(R.string.login__wrong_email), message.getText().toString());
        fill(form, ANNA, "");
        assertEquals(form.getString(R.string.login__password_cannot_be_empty), message.getText().toString());
        // While a validation error shows, the button stays disabled.
        assertFalse(form.findViewById(R.id.loginButton).isEnabled());

        fill(form, ANNA, "Anna-2023");
        form.findViewById(R.id.loginButton).performClick();
        // A well-formed but wrong password for the known user is refused after the request, with
        // the message shown in the same view.
        awaitText(message, R.string.login__wrong_login);

        fill(form, "ben@partnercloud.example", "Ben-2024");
        form.findViewById(R.id.loginButton).performClick();
        // Valid-looking credentials of a user other than the known one do not sign in; a dialog
        // activity is opened instead.
        assertEquals(DialogActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void forgottenPasswordAnswersForAnUnknownAndAKnownAddress() throws Exception {
        LoginActivity form = signedInForm();
        fill(form, ANNA, "");
        form.findViewById(R.id.iv_forgotten_password).performClick();
        // Under Robolectric the click only queues the intent, so the test builds the reset screen
        // from that queued intent itself.
        ForgottenPasswordActivity reset = Robolectric.buildActivity(ForgottenPasswordActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditText email = reset.findViewById(R.id.et_email);
        TextView message = reset.findViewById(R.id.tv_message);
        // The address typed in the login form is carried over to the reset screen.
        assertEquals(ANNA, email.getText().toString());

        email.setText("nobody@partnercloud.example");
        reset.findViewById(R.id.sendButton).performClick();
        // An unknown address gets the failure text; the known address below gets the confirmation
        // text.
        awaitText(message, R.string.login__forgottenPassword_fail);

        email.setText(ANNA);
        reset.findViewById(R.id.sendButton).performClick();
        awaitText(message, R.string.login__forgottenPassword_text);
    }
}
