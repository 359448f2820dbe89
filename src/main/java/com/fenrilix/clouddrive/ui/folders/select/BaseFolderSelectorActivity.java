/*
 * Hosts a folder picker that keeps a shares list at the root and pushes a FoldersSelectFragment
 * onto the back stack for each folder opened. Subclasses supply the cancel and confirm actions.
 * They can also set the confirm label and the empty-folder message, and choose to pre-open the
 * path held by BrowserFolderPath. The confirm and new-folder buttons read the share, parent and
 * name from the FoldersSelectFragment currently in the container, and a created folder comes back
 * through onActivityResult as a new level. Back-stack changes and the isLoading flag decide the
 * folder label, the progress overlay and whether the buttons are enabled, and the flag and label
 * survive recreation.
 */
package com.fenrilix.clouddrive.ui.folders.select;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.ui.folders.BrowserFolderPath;
import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;

public abstract class BaseFolderSelectorActivity extends AppCompatActivity implements
        FragmentManager.OnBackStackChangedListener,
        SelectorFragmentListener {

    private static final String EXTRA_SELECTED_FOLDER_NAME = "EXTRA_SELECTED_FOLDER_NAME";
    /**
     * Request code for CreateFolderActivity, matched in onActivityResult.
     */
    public static final int REQUEST_CODE__CREATE_FOLDER = 991;
    private Button positiveButton;
    private View progressLayoutRL;
    /**
     * Set by subclasses through setInProgress. It is saved and restored so the blocking overlay
     * survives recreation.
     */
    private boolean isLoading = false;

    private TextView currentFolderNameTV;
    private ImageButton newFolderButton;
    protected View mainHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_selector);
        mainHolder = findViewById(R.id.mainHolder);
        progressLayoutRL = findViewById(R.id.progressLayoutRL);
        //Put an onTouchListener to avoid multiple user input
        progressLayoutRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch on the overlay keeps the views beneath it from reacting
                // while it is visible.
                return true;
            }
        });

        currentFolderNameTV = (TextView) findViewById(R.id.tv_label_picked_folder_name);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeButtonClick();
            }
        });

        positiveButton = (Button) findViewById(R.id.okButton);
        positiveButton.setText(getPositiveButtonClickTextResource());
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Does nothing while the shares list is on top, since no folder has been chosen
                // yet.
                if (f != null && f instanceof FoldersSelectFragment) {
                    FoldersSelectFragment foldersSelectFragment = (FoldersSelectFragment) f;
                    onPositiveButtonClick(
                            foldersSelectFragment.getShareId(),
                            foldersSelectFragment.getParentId(),
                            foldersSelectFragment.getFolderName());
                }
            }
        });

        final Context appContext = getApplicationContext();
        newFolderButton = (ImageButton) findViewById(R.id.newFolderButton);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f instanceof FoldersSelectFragment) {
                    FoldersSelectFragment foldersSelectFragment = (FoldersSelectFragment) f;
                    String parentInternalName = foldersSelectFragment.getParentId();
                    String shareId = foldersSelectFragment.getShareId();
                    // The current folder becomes the parent of the new one. The result comes back
                    // through onActivityResult.
                    startActivityForResult(CreateFolderActivity.createIntent(appContext, parentInternalName, shareId), REQUEST_CODE__CREATE_FOLDER);
                }
            }
        });

        // Registered before any navigation, so each later back-stack push or pop refreshes the
        // label and buttons.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Fragments are built only on a fresh start; after recreation the FragmentManager restores
        // them.
        if (savedInstanceState == null) {

            SharesSelectFragment firstFragment = new SharesSelectFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The shares list is added without a back-stack entry, so it stays the bottom level
            // beneath every pushed folder.
            ft.add(R.id.fragment_container, firstFragment);
            ft.commit();

            String folderName = "-";
            boolean folderEnabled = false;
            // Each stored folder gets its own back-stack entry in iteration order, so back walks
            // up the path one level at a time. Example: a path A then B gives shares, A, B, with
            // the label set to B.
            if (useBrowserFolderPath() && !BrowserFolderPath.getInstance().isEmpty()) {
                folderEnabled = true;
                for (BrowserFolderPath.Folder folder : BrowserFolderPath.getInstance()) {
                    ft = getSupportFragmentManager().beginTransaction();
                    FoldersSelectFragment secondFragment = new FoldersSelectFragment();
                    Bundle args = new Bundle();
                    args.putString("EXTRAS_FILE_NAME", folder.getPublicName());
                    args.putString("EXTRAS_SHARE_ID", folder.getShareId());
                    args.putString("EXTRAS_PARENT_ID",
                            (folder.getFileHash() == null ? folder.getFolderId() : folder.getFileHash()));
                    args.putString("EXTRA_DEFAULT_TEXT", getEmptyFolderString());
                    secondFragment.setArguments(args);
                    ft.replace(R.id.fragment_container, secondFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    folderName = folder.getPublicName();

                }
            }


            currentFolderNameTV.setText(folderName);
            // The confirm and new-folder buttons start enabled only when a folder level was
            // pushed, since the shares root has nothing to pick.
            positiveButton.setEnabled(folderEnabled);
            newFolderButton.setEnabled(folderEnabled);
            // Tinting the icon with the button's current text color makes it follow the enabled or
            // disabled look.
            newFolderButton.setColorFilter(positiveButton.getCurrentTextColor());
        } else {
            // On recreation, showProgress reapplies the restored flag to the overlay and buttons.
            isLoading = savedInstanceState.getBoolean("EXTRA_LOADING_IN_PROGRESS", false);
            currentFolderNameTV.setText(savedInstanceState.getString(EXTRA_SELECTED_FOLDER_NAME));
            showProgress(isLoading);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", isLoading);
        outState.putString(EXTRA_SELECTED_FOLDER_NAME,
                currentFolderNameTV.getText().toString());
    }


    /**
     * Needs the layout from onCreate to be set before it is called.
     */
    protected void setTitleText(@StringRes int title) {
        ((TextView) findViewById(R.id.tv_label_pick_folder)).setText(title);
    }


    /**
     * Stores the flag before applying it, so later back-stack changes and recreation show the same
     * state.
     */
    protected void setInProgress(boolean isLoading) {
        this.isLoading = isLoading;
        showProgress(isLoading);
    }


    /**
     * Confirm is enabled only when a FoldersSelectFragment is on top and nothing is loading, and
     * the new-folder button mirrors confirm. With no fragment in the container, the overlay is
     * hidden whatever the flag says.
     */
    private void showProgress(boolean isLoading) {
        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            if (currentFragment instanceof FoldersSelectFragment) {
                positiveButton.setEnabled(!isLoading);
                progressLayoutRL.setVisibility(this.isLoading ? View.VISIBLE : View.GONE);
            } else {
                positiveButton.setEnabled(false);
                progressLayoutRL.setVisibility(this.isLoading ? View.VISIBLE : View.GONE);
            }
            newFolderButton.setEnabled(positiveButton.isEnabled());
            newFolderButton.setColorFilter(positiveButton.getCurrentTextColor());
        } else {
            positiveButton.setEnabled(false);
            progressLayoutRL.setVisibility(View.GONE);

        }
    }


    @Override
    public void onBackStackChanged() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The shares root shows "-". Any other fragment in the container is cast to
        // FoldersSelectFragment and supplies its folder name.
        if (currentFragment instanceof SharesSelectFragment) {
            currentFolderNameTV.setText("-");
        } else {
            FoldersSelectFragment foldersSelectFragment = (FoldersSelectFragment) currentFragment;
            currentFolderNameTV.setText(foldersSelectFragment.getFolderName());
        }
        // Button state depends on which fragment is on top, so it is re-evaluated after every
        // navigation.
        showProgress(isLoading);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries an internal name opens the new folder. A cancelled
        // or incomplete result leaves the picker where it was.
        if (requestCode == REQUEST_CODE__CREATE_FOLDER && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("EXTRAS_INTERNAL_NAME")) {
                String newFolderInternalName = data.getStringExtra("EXTRAS_INTERNAL_NAME");
                String newFolderPublicName = data.getStringExtra("EXTRAS_FILE_NAME");
                String shareId = data.getStringExtra("EXTRAS_SHARE_ID");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                FoldersSelectFragment newFolderFragment = new FoldersSelectFragment();
                Bundle args = new Bundle();
                args.putString("EXTRAS_FILE_NAME", newFolderPublicName);
                args.putString("EXTRAS_SHARE_ID", shareId);
                args.putString("EXTRAS_PARENT_ID", newFolderInternalName);
                args.putString("EXTRA_DEFAULT_TEXT", getEmptyFolderString());
                newFolderFragment.setArguments(args);
                // Pushed as a new level so back returns to its parent. The label is set here at
                // once and again by onBackStackChanged when the transaction runs.
                ft.replace(R.id.fragment_container, newFolderFragment);
                ft.addToBackStack(null);
                ft.commit();
                currentFolderNameTV.setText(newFolderPublicName);
            }
        }
    }


    /**
     * Reached through SelectorFragmentListener when a folder is tapped. It pushes that folder as a
     * new back-stack level, using the same argument keys as the other places that build
     * FoldersSelectFragment.
     */
    @Override
    public void onFolderOpened(String shareId, String internalName, String publicName) {
        FoldersSelectFragment newFolderFragment = new FoldersSelectFragment();
        Bundle args = new Bundle();
        args.putString("EXTRAS_FILE_NAME", publicName);
        args.putString("EXTRAS_SHARE_ID", shareId);
        args.putString("EXTRAS_PARENT_ID", internalName);
        args.putString("EXTRA_DEFAULT_TEXT", getEmptyFolderString());
        newFolderFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFolderFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Can be overridden to display a specialized empty folder message
     */
    protected String getEmptyFolderString() {
        return "";
    }

    @Override
    public void onFileOpened(String shareId, String parentId, String internalName, String publicName) {
        //Do not process the case when a file is opened
    }

    @StringRes
    protected int getPositiveButtonClickTextResource() {
        return R.string._ok;
    }

    protected abstract void onNegativeButtonClick();

    protected abstract void onPositiveButtonClick(String shareId, String parentId, String folderName);

    /**
     * Return true to pre-open the folders stored in BrowserFolderPath on first creation.
     */
    protected boolean useBrowserFolderPath() {
        return false;
    }

    @Override
    public String getVirtualFilesSelection() {
        // Selects rows under the parent bound to the placeholder whose attributes value has the 16
        // bit set.
        return "parent_id=? AND attributes & 16 = 16";

    }
}
