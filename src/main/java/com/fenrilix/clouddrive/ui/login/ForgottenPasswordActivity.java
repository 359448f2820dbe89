/*
 * Lets the user ask for a password reset by email in two bus round trips. Send posts the email as
 * a PrimaryDomainRequest. A PrimaryDomainResponse with a domain builds the application's
 * password-reset service and posts a PasswordResetRequest. The PasswordResetResponse then sets the
 * final message. The send button is enabled only while the device is connected and the email
 * passes validation. The bus handlers are registered only between onResume and onPause, so
 * responses that arrive while the screen is paused do not reach it. Cancel, back and a successful
 * reset each destroy the reset service.
 */
package com.fenrilix.clouddrive.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.events.ConnectionChangedEvent;
import com.fenrilix.clouddrive.service.events.PasswordResetRequest;
import com.fenrilix.clouddrive.service.events.PasswordResetResponse;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainRequest;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainResponse;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.squareup.otto.Subscribe;

public class ForgottenPasswordActivity extends AppCompatActivity {

    /**
     * Intent extra whose value pre-fills the email field when the screen is first created.
     */
    public static final String EXTRASKEY__EMAIL = "EXTRASKEY__EMAIL";
    private MainThreadBus bus = BusProvider.getInstance();
    private EditText emailET;
    private Button sendButton;
    private TextView validationMessage;
    private LinearLayout resettingProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgotten_password);

        emailET = (EditText) findViewById(R.id.et_email);
        sendButton = (Button) findViewById(R.id.sendButton);
        validationMessage = (TextView) findViewById(R.id.tv_message);
        resettingProgress = (LinearLayout) findViewById(R.id.resetting_progress);

        // extract email from extras and set it in the edit text
        if (savedInstanceState == null) {
            // The extra is applied only on first creation, so after recreation the text the user
            // was editing is not overwritten.
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRASKEY__EMAIL)) {
                String email = intent.getStringExtra(EXTRASKEY__EMAIL);
                emailET.setText(email);
            }
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CloudDriveApplication) ForgottenPasswordActivity.this.getApplication()).destroyPasswordResetService();
                finish();
            }
        });

    }

    private void resetPassword() {
        // Disabling send stops a second request while one is pending. Every failure branch below
        // enables it again.
        sendButton.setEnabled(false);
        resettingProgress.setVisibility(View.VISIBLE);
        validationMessage.setVisibility(View.GONE);
        // The email is read again once the domain arrives, so that later read supplies the address
        // put in the reset request.
        bus.post(new PrimaryDomainRequest(emailET.getText().toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
        // Each edit runs validation again, so the button and message follow the text as it is
        // typed.
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateEmail();
            }
        });
        // Connectivity events sent while the screen was paused were missed, so the current state
        // is read directly here.
        switchOfflineMode(CommonUtils.isConnected(this));
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    private void validateEmail() {
        if (TextUtils.isEmpty(emailET.getText())) {
            validationMessage.setText(R.string.login__email_cannot_be_empty);
            validationMessage.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailET.getText()).matches()) {
            validationMessage.setText(R.string.login__wrong_email);
            validationMessage.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
        } else {
            validationMessage.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        }
    }

    private void switchOfflineMode(boolean isConnected) {
        // Being offline overrides a valid email. When online, the button state is left to email
        // validation.
        sendButton.setEnabled(isConnected);
        if (!isConnected) {
            validationMessage.setText(R.string.login__forgottenPassword_offline);
            validationMessage.setVisibility(View.VISIBLE);
        } else {
            validateEmail();
        }
    }

    @Subscribe
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        switchOfflineMode(event.isConnected());
    }


    @Subscribe
    public void onPasswordResetResponse(PasswordResetResponse response) {
        // A null message means no usable reply came back, which is handled below as a
        // communication failure.
        if (response.getPasswordResetMessage() != null) {
            resettingProgress.setVisibility(View.INVISIBLE);
            // Only this exact message text counts as success. Any other text shows the failure
            // message and allows a retry.
            if ("101:Ok".equals(response.getPasswordResetMessage().message)) {
                validationMessage.setText(R.string.login__forgottenPassword_text);
                validationMessage.setVisibility(View.VISIBLE);
                // After success the button is hidden and the field locked, so no further request
                // can be sent from this screen.
                sendButton.setVisibility(View.GONE);
                emailET.setEnabled(false);
                ((CloudDriveApplication) getApplication()).destroyPasswordResetService();

            } else {
                validationMessage.setText(R.string.login__forgottenPassword_fail);
                validationMessage.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setEnabled(true);
            }
        } else {
            // Same recovery as the other failure paths: hide progress, show the error and let the
            // user send again.
            resettingProgress.setVisibility(View.INVISIBLE);
            validationMessage.setText(R.string._communication_failed);
            validationMessage.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);

        }

    }

    @Subscribe
    public void onPrimaryDomainLoaded(PrimaryDomainResponse response) {
        // A lookup error ends the flow before any reset service is built.
        if (response.getError() != null) {
            resettingProgress.setVisibility(View.INVISIBLE);
            validationMessage.setText(R.string._communication_failed);
            validationMessage.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        } else {
            String primaryDomain = response.getPrimaryDomain();
            if (primaryDomain != null) {
                ((CloudDriveApplication) getApplication()).buildPasswordResetService(primaryDomain);
                bus.post(new PasswordResetRequest(emailET.getText().toString()));
            } else {
                // A reply with no error but no domain is treated as a communication failure.
                resettingProgress.setVisibility(View.INVISIBLE);
                validationMessage.setText(R.string._communication_failed);
                validationMessage.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back drops the reset service, just as cancel does.
        super.onBackPressed();
        ((CloudDriveApplication) getApplication()).destroyPasswordResetService();
    }

}
