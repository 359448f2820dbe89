/*
 * Shows one file preview in a fragment below a toolbar with share, rename, public link, delete and
 * options actions. onCreate reads the name, type and writable flag from the launching intent and
 * wires the toolbar. On first creation only, it adds one preview fragment chosen by type and
 * tagged TAG__PREVIEW_FRAGMENT. The overridden base-class methods then update the title, toggle
 * the action icons and react to deletion. Leaving by back or by deletion clears the gallery folder
 * unless EXTRAS_CLEAN_UP is false, and stops the audio service for audio previews.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.AudioPlayService;
import com.fenrilix.clouddrive.ui.folders.BaseVirtualFileActionActivity;
import com.fenrilix.clouddrive.ui.folders.options.OptionsActivity;
import com.fenrilix.clouddrive.ui.widget.IconFontView;
import com.fenrilix.clouddrive.utils.FileUtils;

public class PreviewActivity extends BaseVirtualFileActionActivity implements PreviewFragmentListener {

    public static final int REQUEST_CODE__OPTIONS = 661;
    public static final String TAG__PREVIEW_FRAGMENT = "TAG__PREVIEW_FRAGMENT";

    private TextView titleTV;
    /**
     * Delete, rename and link are kept as fields so the enable and disable overrides can toggle
     * them; share is never toggled.
     */
    private IconFontView deleteIcon;
    private IconFontView renameIcon;
    private IconFontView linkIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        String fileName = getIntent().getStringExtra("EXTRAS_FILE_NAME");
        // A missing type falls back to PREVIEW__NOT_SUPPORTED, which matches no branch below, so
        // no fragment is added and only the toolbar shows.
        @PreviewIntentFactory.PreviewType int type = getIntent().getIntExtra("EXTRAS_TYPE", PreviewIntentFactory.PREVIEW__NOT_SUPPORTED);

        titleTV = (TextView) findViewById(R.id.tv_folder_name);
        titleTV.setText(fileName);

        // Defaults to false, so an intent without this flag hides rename and delete.
        final boolean isWritable = getIntent().getBooleanExtra("EXTRA_IS_WRITABLE", false);

        findViewById(R.id.ib_toolbar_action_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The internal name is read from the intent at click time, so Options always
                // targets the file this screen was opened with.
                startActivityForResult(OptionsActivity.createIntent(PreviewActivity.this,
                        getIntent().getStringExtra("EXTRAS_INTERNAL_NAME"), isWritable), REQUEST_CODE__OPTIONS);
            }
        });

        IconFontView shareIcon = (IconFontView) findViewById(R.id.ib_toolbar_action_share);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVirtualFile();
            }
        });

        renameIcon = (IconFontView) findViewById(R.id.ib_toolbar_action_rename);
        renameIcon.setVisibility(isWritable ? View.VISIBLE : View.GONE);
        renameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameVirtualFile();
            }
        });

        linkIcon = (IconFontView) findViewById(R.id.ib_toolbar_action_link);
        linkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPublicLink();
            }
        });

        deleteIcon = (IconFontView) findViewById(R.id.ib_toolbar_action_delete);
        deleteIcon.setVisibility(isWritable ? View.VISIBLE : View.GONE);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVirtualFiles();
            }
        });

        // On recreation the FragmentManager restores the fragment itself; adding one here again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            if (type == PreviewIntentFactory.PREVIEW__IMAGE_ZOOM) {
                fragment = new PictureZoomPreviewFragment();
            } else if (type == PreviewIntentFactory.PREVIEW__IMAGE_WITHOUT_ZOOM) {
                fragment = new PicturePreviewFragment();
            } else if (type == PreviewIntentFactory.PREVIEW__VIDEO) {
                fragment = new VideoPreviewFragment();
            } else if (type == PreviewIntentFactory.PREVIEW__AUDIO) {
                fragment = new AudioPreviewFragment();
            }

            if (fragment != null) {
                // The fragment receives every extra of the launching intent, including
                // EXTRAS_FILE_URI and EXTRAS_FILE_NAME.
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment, TAG__PREVIEW_FRAGMENT)
                        .commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A delete reported by Options ends this preview as well.
        if (requestCode == REQUEST_CODE__OPTIONS && resultCode == OptionsActivity.RESULT_CODE__DELETED) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Defaults to true, so intents built without EXTRAS_CLEAN_UP, such as the one from
        // createAudioPreviewIntent, also clear the folder.
        if (getIntent().getBooleanExtra("EXTRAS_CLEAN_UP", true)) {
            FileUtils.cleanupGalleryFolder();
        }
        // Only audio previews send the stop intent from AudioPlayService.getStopIntent.
        if (getIntent().getIntExtra("EXTRAS_TYPE", PreviewIntentFactory.PREVIEW__NOT_SUPPORTED) == PreviewIntentFactory.PREVIEW__AUDIO) {
            startService(AudioPlayService.getStopIntent(this));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDisableVirtualFileActions() {
        // Share is left out here and stays usable while the other three actions are disabled.
        deleteIcon.setEnabled(false);
        renameIcon.setEnabled(false);
        linkIcon.setEnabled(false);
    }

    @Override
    protected void onEnableVirtualFileActions() {
        deleteIcon.setEnabled(true);
        renameIcon.setEnabled(true);
        linkIcon.setEnabled(true);
    }

    @Override
    protected void onVirtualFileDeleted(RfVirtualFile virtualFile) {
        // After deletion the file is gone, so this does the same clean-up and audio stop as back
        // navigation, then returns RESULT_CODE__DELETED to the caller before finishing.
        Toast.makeText(this, virtualFile.isFile
                ? R.string.options__delete_file_successs
                : R.string.options__delete_folder_success, Toast.LENGTH_LONG)
                .show();
        if (getIntent().getBooleanExtra("EXTRAS_CLEAN_UP", true)) {
            FileUtils.cleanupGalleryFolder();
        }
        if (getIntent().getIntExtra("EXTRAS_TYPE", PreviewIntentFactory.PREVIEW__NOT_SUPPORTED) == PreviewIntentFactory.PREVIEW__AUDIO) {
            startService(AudioPlayService.getStopIntent(this));
        }
        setResult(RESULT_CODE__DELETED);
        finish();
    }

    @Override
    protected void onVirtualFileLoaded(RfVirtualFile virtualFile) {
        // The loaded record's public name replaces the name from the intent, so the title follows
        // the record as currently loaded.
        if (virtualFile != null) {
            titleTV.setText(virtualFile.publicName);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG__PREVIEW_FRAGMENT);
            // Only an audio fragment is given the name; other fragment types are left as they are.
            if (fragment != null && fragment instanceof AudioPreviewFragment) {
                ((AudioPreviewFragment) fragment).setFileName(virtualFile.publicName);
            }
        }
    }

    /**
     * Does nothing here; PreviewSlideActivity uses this callback to start its gallery loader.
     */
    @Override
    public void onPreviewLoaded() {

    }

    /**
     * Taps are ignored here because this screen never hides its toolbar.
     */
    @Override
    public void onImageTap() {

    }

    /**
     * Nothing to do here when a public link is confirmed.
     */
    @Override
    public void onPublicLinkConfirmed() {

    }

    @Override
    protected void onCannotShareNotDownloadedFile() {
        Toast.makeText(this, R.string.options__file_is_not_dowloaded, Toast.LENGTH_SHORT).show();
    }
}
