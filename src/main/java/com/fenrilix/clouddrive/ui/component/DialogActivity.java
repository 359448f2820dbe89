/*
 * Shows a message from a string resource with a confirm button and a cancel button, and reports
 * the choice to whoever started it as RESULT_OK or RESULT_CANCELED. Callers build the launch
 * intent with one of the createIntent overloads and start it for a result. onCreate then reads the
 * extras, fills the layout and wires the two buttons, each of which sets the result and closes the
 * activity.
 */
package com.fenrilix.clouddrive.ui.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;

public class DialogActivity  extends AppCompatActivity {

    private static final String EXTRAS__DIALOG_TEXT = "EXTRAS__DIALOG_TEXT";
    private static final String EXTRAS__POSITIVE_BUTTON_TEXT = "EXTRAS__POSITIVE_BUTTON_TEXT";

    /**
     * Leaves the positive-button extra unset, so onCreate falls back to the standard OK label.
     */
    public static Intent createIntent(Context context, @StringRes int dialogText) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRAS__DIALOG_TEXT, dialogText);
        return intent;
    }

    public static Intent createIntent(Context context, @StringRes int dialogText, @StringRes int positiveButton) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRAS__DIALOG_TEXT, dialogText);
        intent.putExtra(EXTRAS__POSITIVE_BUTTON_TEXT, positiveButton);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // A missing extra yields -1, and any value not above zero is treated as missing, so
        // creation throws before any view is filled.
        int dialogText = getIntent().getIntExtra(EXTRAS__DIALOG_TEXT, -1);
        if (dialogText <= 0) {
            throw new IllegalStateException("Wrong text in dialog activity.");
        }

        TextView dialogTextTV = (TextView) findViewById(R.id.text);
        dialogTextTV.setText(dialogText);

        int positiveButtonText = getIntent().getIntExtra(EXTRAS__POSITIVE_BUTTON_TEXT, -1);
        // The button label is optional: the one-argument overload never sets it, so the label
        // becomes R.string._ok.
        if (positiveButtonText <= 0) {
            positiveButtonText = R.string._ok;
        }

        View okButton = findViewById(R.id.okButton);
        ((Button) okButton).setText(positiveButtonText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so the caller's onActivityResult receives it.
                setResult(RESULT_OK);
                finish();
            }
        });

        View cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
