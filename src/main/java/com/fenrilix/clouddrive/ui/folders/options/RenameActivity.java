/*
 * Shows a rename form as a fragment and closes when that fragment reports back. The four string
 * extras from the launching intent become the fragment's arguments. Both outcomes, a finished
 * rename or a close without change, hide the soft keyboard and finish the activity. Only the
 * success path shows a toast.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;

/**
 * Hosts {@link RenameFragment} to rename a file or folder.
 */
public class RenameActivity extends AppCompatActivity implements
	RenameFragment.OnRenameFragmentListener {

    /**
     * Packs the four strings under the same extra keys that onCreate reads back, so launch intents
     * should be built here to keep the keys in step.
     */
    public static Intent createIntent(Context context, String shareId, String internalName, String fileName, String parentId) {
        Intent intent = new Intent(context, RenameActivity.class);
        intent.putExtra("EXTRAS_SHARE_ID", shareId);
        intent.putExtra("EXTRAS_INTERNAL_NAME", internalName);
        intent.putExtra("EXTRAS_FILE_NAME", fileName);
        intent.putExtra("EXTRAS_PARENT_ID", parentId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would put a second form in the container.
        if (savedInstanceState == null) {
            String fileOldName = getIntent().getStringExtra("EXTRAS_INTERNAL_NAME");
            String shareId = getIntent().getStringExtra("EXTRAS_SHARE_ID");
            String fileName = getIntent().getStringExtra("EXTRAS_FILE_NAME");
            String parentId = getIntent().getStringExtra("EXTRAS_PARENT_ID");
            // Argument order differs from createIntent: the display name goes first and the
            // internal name third.
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, RenameFragment.newInstance(fileName, shareId, fileOldName, parentId))
                .commit();
        }
    }

    @Override
    public void onNameChanged() {
        Toast.makeText(this, R.string.options__rename_success, Toast.LENGTH_SHORT).show();
        hideSoftInput();
        finish();
    }

    @Override
    public void onClosedWithoutChange() {
        hideSoftInput();
        finish();
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to pass.
     */
    private void hideSoftInput() {
        final View view = getCurrentFocus();
        if (view != null) {
            // The hide request is queued on the focused view's message queue instead of running
            // inline.
            view.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) RenameActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }
    }
    
}
