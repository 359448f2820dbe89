/*
 * Asks the user for a folder name and requests its creation under a given parent and share, then
 * returns the new folder's ids to the caller. Clicking create first validates the name.
 * createNewFolder then disables the form and posts a SafeCreateFolderRequestTask to a thread pool,
 * which puts a create action on a second bus. The answer is handled by
 * onCreateVirtualFileResponse, which re-enables the form and either finishes with a result or
 * shows an error. The loading flag is kept in the saved state, so a recreated activity keeps the
 * form disabled while a request is pending.
 */
package com.fenrilix.clouddrive.ui.folders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderResponse;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class CreateFolderActivity extends AppCompatActivity {

    private static final int REQUEST_CODE__RENAME_DIALOG = 989;
    /**
     * Characters rejected by the name field's input filter, including carriage return and newline.
     */
    private static final String DISABLED_SPECIAL_CHARS = "/:?\"<>|*\r\n";

    private EditText folderNameET;

    private Button createButton;
    private ProgressBar progressBar;
    private TextView errorMessageTV;

    private Bus bus = BusProvider.getInstance();

    /**
     * True from the moment a create request is posted until a response arrives; it is saved and
     * restored so a recreated activity keeps the form disabled.
     */
    private boolean isLoading = false;

    public static Intent createIntent(Context context, String parentId, String shareId) {
        Intent intent= new Intent(context, CreateFolderActivity.class);
        intent.putExtra("EXTRAS_PARENT_ID", parentId);
        intent.putExtra("EXTRAS_SHARE_ID", shareId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_folder);

        folderNameET = (EditText) findViewById(R.id.edittext);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        errorMessageTV = (TextView) findViewById(R.id.errorMessageTV);

        createButton = (Button) findViewById(R.id.createFolderButton);

        // Restores the flag written in onSaveInstanceState; a fresh start leaves it false.
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean("EXTRA_LOADING_IN_PROGRESS", false);
        }

        // Runs after the views are looked up and after isLoading is restored, so a pending request
        // keeps the controls disabled and the progress bar visible.
        setUIInteractions(!isLoading);

        // Registered here and unregistered in onDestroy, so responses reach this activity only
        // while it exists.
        bus.register(this);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String parentId = getIntent().getStringExtra("EXTRAS_PARENT_ID");
                // When the parent id names an external subshare, the new folder is placed under
                // the share id instead of the given parent.
                if(VirtualFilesDBA.externalSubshareExists(getApplicationContext(), getIntent().getStringExtra("EXTRAS_PARENT_ID"))) {
                    parentId = getIntent().getStringExtra("EXTRAS_SHARE_ID");
                }
                // The trimmed name is used both for validation and for the request; a name made
                // only of spaces trims to empty and is rejected.
                String folderName = folderNameET.getText().toString().trim();
                if(folderName.length() == 0) {
                    folderNameET.setError(getString(R.string._cannot_be_empty));
                    return;
                } else if (!CommonUtils.isConnected(CreateFolderActivity.this)) {
                    errorMessageTV.setVisibility(View.VISIBLE);
                    errorMessageTV.setText(R.string.create_folder_offline);
                    return;
                } else if(DatabaseHelpers.isVirtualFileDuplicate(getApplicationContext(), parentId, folderName)) {
                    String error = String.format(getString(R.string.options__file_duplicate), folderName);
                    folderNameET.setError(error);
                    return;
                }

                createNewFolder(parentId, folderName);
            }
        });

        // Set a Input filters to disable special chars
        InputFilter specialCharsFilter = new InputFilter() {
            // Returning an empty string drops the whole inserted chunk, so pasting "a/b" adds
            // nothing rather than "ab".
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if(DISABLED_SPECIAL_CHARS.contains(Character.toString(source.charAt(i)))) {
                        return "";
                    }
                }
                return null;
            }

        };
        // The special-character filter runs first, then the input is capped at 255 characters.
        folderNameET.setFilters(new InputFilter[]{specialCharsFilter, new InputFilter.LengthFilter(255)});

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", isLoading);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the rename dialog's request code together with RESULT_OK resends the create
        // request, using the current field text and the intent's parent id as given.
        if(requestCode == REQUEST_CODE__RENAME_DIALOG && resultCode == RESULT_OK){
            createNewFolder(getIntent().getStringExtra("EXTRAS_PARENT_ID"), folderNameET.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onCreateVirtualFileResponse(CreateNewFolderResponse createNewFolderResponse) {
        // The form is re-enabled for every response, so the user can retry after an error.
        setUIInteractions(true);
        isLoading = false;
        // A non-null error means the call itself failed; otherwise the journal response code
        // decides the outcome.
        if (createNewFolderResponse.getError() != null) {
            errorMessageTV.setVisibility(View.VISIBLE);
            errorMessageTV.setText(R.string._communication_failed);
        } else {
            FileJournalResponse journalResponse = createNewFolderResponse.getResponse();
            RfVirtualFile createdVirtualFile = journalResponse.getVirtualFile();
            int journalResponseCode = journalResponse.getResponseCode();
            switch (journalResponseCode){
                // SUCCESS and DUPLICATE both return RESULT_OK with the folder's ids, so the caller can
                // open an existing folder of that name as if it had just been created.
                case FileJournalResponse.SUCCESS: // folder created
                    Toast.makeText(this, R.string.create_folder_success, Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK, new Intent()
                            .putExtra("EXTRAS_INTERNAL_NAME", createdVirtualFile.internalName)
                            .putExtra("EXTRAS_FILE_NAME", createdVirtualFile.publicName)
                            .putExtra("EXTRAS_SHARE_ID", createdVirtualFile.shareId));
                    finish();
                    break;
                case FileJournalResponse.DUPLICATE: // a folder with this name already exists
                    Toast.makeText(this, String.format(getString(R.string.create_folder_duplicate),
                            createdVirtualFile.publicName), Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK, new Intent()
                            .putExtra("EXTRAS_INTERNAL_NAME", createdVirtualFile.internalName)
                            .putExtra("EXTRAS_FILE_NAME", createdVirtualFile.publicName)
                            .putExtra("EXTRAS_SHARE_ID", createdVirtualFile.shareId));
                    finish();
                    break;
                // Any other response code keeps the activity open with a generic failure message.
                default:
                    errorMessageTV.setVisibility(View.VISIBLE);
                    errorMessageTV.setText(R.string.create_folder_failed);
                    break;
            }
        }

    }

    private void createNewFolder(String parentId, String folderName) {
        // The flag is set before the task is posted, so a state save in between records the
        // request as pending.
        isLoading = true;
        errorMessageTV.setVisibility(View.GONE);
        setUIInteractions(false);

        // The share id always comes from the intent, while parentId may be the share id swapped in
        // by the click handler.
        RfVirtualFile virtualFile = RfVirtualFile.createNewFolder(getIntent().getStringExtra("EXTRAS_SHARE_ID"), parentId, folderName);
        FenriLixThreadPool.post(new SafeCreateFolderRequestTask(virtualFile));
    }

    /**
     * Disable or Enable user interactions with the UI and set the progress bar state.
     * @param shouldEnable True to enable user interactions, False otherwise.
     */
    private void setUIInteractions(boolean shouldEnable) {
        if(shouldEnable){
            progressBar.setVisibility(View.INVISIBLE);
            folderNameET.setEnabled(true);
            createButton.setEnabled(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            folderNameET.setEnabled(false);
            createButton.setEnabled(false);
        }
    }

    /**
     * Static, so the queued task holds no reference to the activity, only the folder to create.
     */
    private static class SafeCreateFolderRequestTask implements Runnable {
        RfVirtualFile virtualFile;

        public SafeCreateFolderRequestTask(RfVirtualFile virtualFile) {
            this.virtualFile = virtualFile;
        }

        @Override
        public void run() {
            // Posts to the bus from getBBusInstance, not the one this activity registers with; the
            // action carries the prepared folder and the create action code.
            BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(virtualFile, SafeClientApiSimpleAction.ACTION_CREATE));
        }
    }
}
