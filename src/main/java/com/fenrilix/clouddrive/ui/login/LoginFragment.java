/*
 * Drives a sign-in screen: the email and password fields are checked on every edit, and a valid
 * pair can be sent by the button or by the keyboard's done action. Sending works through events on
 * a shared Otto bus. tryToLogin posts a ValidateUserRequest directly when the typed email equals
 * the stored primary domain. Otherwise it posts a PrimaryDomainRequest, and the response handler
 * rebuilds the client gateway service and then posts the ValidateUserRequest. The fragment is
 * subscribed only between onResume and onPause, and one validation message view is reused for
 * offline, input and server errors, shown or hidden by animating its height.
 */
package com.fenrilix.clouddrive.ui.login;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.model.login.UserData;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.ConnectionChangedEvent;
import com.fenrilix.clouddrive.service.events.WipeDeviceRequest;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainRequest;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainResponse;
import com.fenrilix.clouddrive.service.events.login.ValidateUserRequest;
import com.fenrilix.clouddrive.service.events.login.ValidateUserResponse;
import com.fenrilix.clouddrive.ui.login.events.LogInSuccess;
import com.fenrilix.clouddrive.ui.login.events.LogInWithAnotherEmail;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class LoginFragment extends Fragment {
    /**
     * Bundle key used by onSaveInstanceState to save the password visibility and by onCreateView
     * to read it back, so a recreated fragment keeps the choice.
     */
    private static final String EXTRAS__IS_PASSWD_HIDDEN = "EXTRAS__IS_PASSWD_HIDDEN";

    private EditText emailET;
    private EditText passwordET;
    private TextView validationMessage;
    private Button loginButton;
    private ProgressBar progressBar;
    private TextView loggingInMessage;
    private TextView showPasswdTV;

    /**
     * True while the password field masks its text; the show-password toggle and the saved
     * instance state keep it in step.
     */
    private boolean passwordIsHidden = true;
    /**
     * Set by tryToLogin from the field, and reused by logWithAnotherUser to restart the domain
     * lookup, so that method relies on tryToLogin having run first.
     */
    private String userMail;
    private String userPassword;
    private ImageView forgottenPasswordIV;

    private Bus bus = BusProvider.getInstance();

    public LoginFragment() {
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        emailET = (EditText)rootView.findViewById(R.id.et_email);
        passwordET = (EditText)rootView.findViewById(R.id.et_password);
        validationMessage = (TextView)rootView.findViewById(R.id.tv_validation_error);
        loginButton = (Button)rootView.findViewById(R.id.loginButton);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        loggingInMessage = (TextView)rootView.findViewById(R.id.tv_logging_in);

        // Restored before setPasswordVisibility is applied further down, so the view starts in the
        // saved state.
        if(savedInstanceState != null) {
            passwordIsHidden = savedInstanceState.getBoolean(EXTRAS__IS_PASSWD_HIDDEN, true);
        }

        // read email from saved settings if there is
        String savedEmail = Settings.getInstance().getUserMail();
        // With a stored email already filled in, only the password is left to type, so focus moves
        // there.
        if (!TextUtils.isEmpty(savedEmail)) {
            this.emailET.setText(savedEmail);
            this.passwordET.requestFocus();
        }

        showPasswdTV = (TextView)rootView.findViewById(R.id.tv_show_password);
        setPasswordVisibility(!passwordIsHidden);
        showPasswdTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null transformation means the text was visible, so this flips the state:
                // visible (null) gives passwordIsHidden true, then setPasswordVisibility(false)
                // masks the text again.
                passwordIsHidden = passwordET.getTransformationMethod() == null;
                setPasswordVisibility(!passwordIsHidden);
            }
        });

        passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the done action is handled; it returns true even when the button is
                // disabled, so the action counts as consumed and the default editor handling does
                // not run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (loginButton.isEnabled()) {
                        tryToLogin();
                    }
                    return true;
                }
                return false;
            }
        });

        forgottenPasswordIV = (ImageView) rootView.findViewById(R.id.iv_forgotten_password);

        forgottenPasswordIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ForgottenPasswordActivity.class);
                // The typed email is passed on so the next screen can use it; an empty field adds
                // no extra.
                String email = emailET.getText().toString();

                if (!TextUtils.isEmpty(email)) {
                    intent.putExtra(ForgottenPasswordActivity.EXTRASKEY__EMAIL, email);
                }
                startActivity(intent);
            }
        });

        emailET.addTextChangedListener(new LoginTextWatcher());
        passwordET.addTextChangedListener(new LoginTextWatcher());
        // The first enabled state depends only on both fields being non-empty; after that the
        // watchers apply the full validateCredentials check on every edit.
        loginButton.setEnabled(passwordET.length() != 0 && emailET.length() != 0);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bounce is only visual; tryToLogin runs validation again before sending
                // anything.
                animateLoginButton();
                tryToLogin();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connectivity may have changed while paused, so it is checked again here before the bus
        // registration lets events arrive.
        boolean hasInternet = CommonUtils.isConnected(getActivity());
        switchOfflineMode(hasInternet);
        bus.register(this);
    }

    private void switchOfflineMode(boolean hasInternet) {
        // Both controls are enabled whatever the connectivity; being offline only shows the
        // offline message.
        loginButton.setEnabled(true);
        forgottenPasswordIV.setEnabled(true);

        if (!hasInternet) {
            validationMessage.setText(R.string.login__offline);
            slideInAnimation();
        }
        else {
            slideOutAnimation();
        }
    }

    /**
     * Animates login button with bouncing effect
     */
    private void animateLoginButton() {
        Animation bounceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        loginButton.startAnimation(bounceAnimation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRAS__IS_PASSWD_HIDDEN, passwordIsHidden);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the registration in onResume, so responses
        // are not delivered while the fragment is paused.
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Both fields use this watcher; only afterTextChanged acts, turning the button on or off from
     * the validation result.
     */
    private class LoginTextWatcher implements TextWatcher {
        public LoginTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            loginButton.setEnabled(validateCredentials());
        }
    }
    private boolean validateCredentials() {
        if (!CommonUtils.isConnected(getActivity())) {
            switchOfflineMode(false);
            return false;
        }

        if (TextUtils.isEmpty(emailET.getText())) {
            validationMessage.setText(R.string.login__email_cannot_be_empty);
            slideInAnimation();
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailET.getText()).matches()) {
            validationMessage.setText(R.string.login__wrong_email);
            slideInAnimation();
            return false;
        }

        if (TextUtils.isEmpty(passwordET.getText())) {
            validationMessage.setText(R.string.login__password_cannot_be_empty);
            slideInAnimation();
            return false;
        }

        slideOutAnimation();
        return true;
    }

    /**
     * Shows or hides password
     */
    private void setPasswordVisibility(boolean visible) {
        // A null transformation shows plain text; a new PasswordTransformationMethod masks it.
        passwordET.setTransformationMethod(
                !visible ? new PasswordTransformationMethod() : null);
        showPasswdTV.setInputType(visible ? InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        // reset cursor at the end of editor
        int position = passwordET.length();
        Editable editableText = passwordET.getText();
        Selection.setSelection(editableText, position);
    }

    /**
     * Called if the user tries to login with another account.
     */
    public void logWithAnotherUser() {
        // Locks input and shows progress, then clears stored settings and requests a device wipe
        // before looking up the primary domain for the email saved by tryToLogin.
        emailET.setEnabled(false);
        passwordET.setEnabled(false);
        loginButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        loggingInMessage.setVisibility(View.VISIBLE);
        validationMessage.setVisibility(View.GONE);

        wipeDevice();
        bus.post(new PrimaryDomainRequest(userMail));
    }

    /**
     * Clears the stored user settings and requests a device wipe.
     */
    private void wipeDevice() {
        // Local settings are cleared first; the wipe request is then left to bus subscribers.
        Settings.getInstance().clearUsersSettings();
        bus.post(new WipeDeviceRequest());
    }

    /**
     * Re-enables the UI and shows an error message.
     *
     * @param communicationFailed true if communication with the server failed, false if the login was rejected
     */
    private void showErrorMessage(boolean communicationFailed) {
        // enableUIElements already slides the message in, so only its text needs setting after it.
        enableUIElements();

        int errorMessage;
        if (communicationFailed) {
            errorMessage = R.string._communication_failed;
        } else {
            errorMessage = R.string.login__wrong_login;
        }

        validationMessage.setText(errorMessage);
    }

    private void enableUIElements() {
        // INVISIBLE rather than GONE keeps these views' layout space, so the form does not shift.
        progressBar.setVisibility(View.INVISIBLE);
        loggingInMessage.setVisibility(View.INVISIBLE);

        slideInAnimation();

        emailET.setEnabled(true);
        passwordET.setEnabled(true);
        loginButton.setEnabled(true);
    }

    private void slideInAnimation() {
        // Any non-zero height means the message is shown or still growing, and this check stops a
        // second animation from starting. To find the target height, the view is measured with
        // UNSPECIFIED specs to get its natural size while its layout height is still 0. That
        // height is then reached over 1000 ms, with a new layout requested on each frame.
        if (validationMessage.getHeight() != 0)
            return;

        validationMessage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ValueAnimator animator = ValueAnimator.ofInt(0, validationMessage.getMeasuredHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer)valueAnimator.getAnimatedValue();
                validationMessage.getLayoutParams().height = val;
                validationMessage.requestLayout();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible at the start because the view may have been set INVISIBLE or GONE
                // earlier, and the growing height would not be seen.
                validationMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.setDuration(1000);
        animator.start();
    }

    private void slideOutAnimation() {
        // A collapsed view has nothing to hide. Otherwise the height shrinks from its current
        // value to 0 over 500 ms, and the view is then made invisible. Ending at height 0 lets the
        // next slideInAnimation pass its check.
        if (validationMessage.getHeight() == 0) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofInt(validationMessage.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer)valueAnimator.getAnimatedValue();
                validationMessage.getLayoutParams().height = val;
                validationMessage.requestLayout();
            }
        });


        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                validationMessage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.setDuration(500);
        animator.start();
    }

    /**
     * Handles a click on button Login. Method disables other UI elements and runs three steps:
     * 1. Requests server for primary domain.
     * 2. Recreates ClientGatewayService with a new endpoint.
     * 3. Requests ValidateUserData from new endpoint.
     */
    private void tryToLogin() {
        // Validates again because connectivity can drop between the last edit and the tap.
        if (!validateCredentials()) {
            return;
        }

        userMail = emailET.getText().toString();
        userPassword = passwordET.getText().toString();

        slideOutAnimation();

        String registeredUserEmail = Settings.getInstance().getUserMail();

        // A stored email that differs from the typed one stops here after posting
        // LogInWithAnotherEmail; the flow continues only if logWithAnotherUser is called.
        if (!TextUtils.isEmpty(registeredUserEmail) && !registeredUserEmail.equals(userMail)) {
            bus.post(new LogInWithAnotherEmail());
        }
        else {
            validationMessage.setVisibility(View.GONE);
            emailET.setEnabled(false);
            passwordET.setEnabled(false);
            loginButton.setEnabled(false);
            loggingInMessage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            String primaryDomain = Settings.getInstance().getPrimaryDomain();

            userMail = emailET.getText().toString();
            // If the typed email matches the stored primary domain, the lookup is skipped and the
            // user is validated against that domain at once; any other value asks the server for
            // the domain first.
            if (userMail.equals(primaryDomain)) {
                userPassword = passwordET.getText().toString();
                String deviceId = Settings.getInstance().getDeviceId();
                // A missing device id is sent as an empty string. The other arguments are the
                // platform model, a fixed device type, the OS release, an empty value and the
                // domain.
                ValidateUserRequest request = new ValidateUserRequest(userMail, userPassword,
                        deviceId == null ? "" : deviceId,
                        android.os.Build.MODEL,
                        "AndroidPhone",
                        android.os.Build.VERSION.RELEASE,
                        "",
                        primaryDomain);
                bus.post(request);
            } else {
                bus.post(new PrimaryDomainRequest(userMail));
            }
        }
    }

    @Subscribe
    public void onPrimaryDomainLoaded(PrimaryDomainResponse response) {
        // Any transport error shows the communication-failure message. A response with no error
        // but no domain falls to the branch below and shows the rejected-login message.
        if (response.getError() != null) {
            showErrorMessage(true);
            return;
        }

        String primaryDomain = response.getPrimaryDomain();

        if (primaryDomain != null) {
            // store the primary domain and rebuild the client gateway service for it
            ((CloudDriveApplication)getActivity().getApplicationContext()).
                    buildClientGatewayService(primaryDomain);
            Settings.setPrimaryDomain(primaryDomain);

            userMail = emailET.getText().toString();
            userPassword = passwordET.getText().toString();
            String deviceId = Settings.getInstance().getDeviceId();
            ValidateUserRequest request = new ValidateUserRequest(userMail, userPassword,
                    deviceId == null ? "" : deviceId,
                    android.os.Build.MODEL,
                    "AndroidPhone",
                    android.os.Build.VERSION.RELEASE,
                    "",
                    primaryDomain);
            bus.post(request);
        }
        else {
            showErrorMessage(false);
        }
    }

    @Subscribe
    public void onValidateUserResponse(ValidateUserResponse response) {
        // A transport error is reported as a communication failure, before the user data is read.
        if (response.getError() != null) {
            showErrorMessage(true);
            return;
        }

        UserData response_user = response.getUserData();
        // The wipe flag clears stored settings and posts a wipe request before the error code is
        // looked at, so it also happens on a successful login.
        if (response_user.wipe) {
            wipeDevice();
        }

        // 100 means success; -1, 101, 107 and 999 mean the login was rejected
        switch (response_user.getErrorCode()) {
            case UserData.ERROR_CODE_LOGIN_SUCCESS:
                // This local variable hides the field of the same name and holds the previously
                // stored email. A new key and IV are made only when there is none or it differs
                // from the typed email, so the same user keeps the existing encryption material.
                String userMail = Settings.getInstance().getUserMail();
                if (TextUtils.isEmpty(userMail) || !userMail.equals(emailET.getText().toString())) {
                    Settings.getInstance().setSecret(EncryptionUtils.generateKey());
                    Settings.getInstance().setIvSpec(EncryptionUtils.generateIvSpecs());
                }
                // Stores the typed credentials with the device id the server returned, then
                // announces success on the bus.
                Settings.logNewUser(emailET.getText().toString(),
                        passwordET.getText().toString(),
                        response_user.deviceId);
                bus.post(new LogInSuccess());
                break;
            // A code not listed here matches no case, so the disabled form and progress state set
            // by tryToLogin stay as they are.
            case UserData.ERROR_CODE_OTHER:
            case UserData.ERROR_CODE_LOGIN_FAIL:
            case UserData.ERROR_CODE_CLEAR_AND_TRY_AGAIN:
            case UserData.ERROR_CODE_TRY_AGAIN:
                showErrorMessage(false);
                break;
        }
    }

    @Subscribe
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        // Connectivity changes reuse the same path as onResume.
        switchOfflineMode(event.isConnected());
    }
}
