/*
 * Shows image previews one at a time above a horizontal strip of images from the same parent
 * folder, with a top toolbar for file actions. onCreate adds the first picture fragment, tagged
 * with the file's internal name. When onPreviewLoaded is called, loader 0 queries ImageGalleryDBA
 * with the intent's parent id and order and fills the strip. Picking a strip item swaps the
 * fragment and updates currentFileInternalName, which is also kept through saved state. A
 * handler-posted HideToolbarsTask slides both bars away after a period without touches, and the
 * RecyclerView's tag records whether they are hidden.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.ImageGalleryDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.folders.BaseVirtualFileActionActivity;
import com.fenrilix.clouddrive.ui.folders.gallery.GalleryItemSelectedListener;
import com.fenrilix.clouddrive.ui.folders.options.OptionsActivity;
import com.fenrilix.clouddrive.ui.widget.IconFontView;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activity to view pictures.
 */
public class PreviewSlideActivity extends BaseVirtualFileActionActivity implements LoaderManager.LoaderCallbacks<List<RfVirtualFile>>, GalleryItemSelectedListener, PreviewFragmentListener {

    /**
     * Delay in milliseconds before HideToolbarsTask runs; every touch, selection or finished load
     * restarts it.
     */
    private static final int HIDE_TOOLBARS_TIMEOUT = 5000;
    /**
     * Request code for the Options screen; a deletion result from it finishes this activity as
     * well.
     */
    public static final int REQUEST_CODE__OPTIONS = 699;

    private RecyclerView recyclerView;
    private ImageGalleryAdapter adapter;
    private View topToolbar;
    private IconFontView deleteIcon;
    private IconFontView renameIcon;
    private IconFontView linkIcon;

    /**
     * Progress bar view.
     */
    private ProgressBar dataLoadingProgressbar;

    /**
     * Name showed in title bar.
     */
    private TextView titleTV;

    /**
     * Created while the activity is built on the main thread, so posted tasks run there and may
     * touch views.
     */
    private Handler handler = new Handler();
    /**
     * Created at the end of onCreate; until it exists, postponeToolbarHiding and onImageTap skip
     * scheduling.
     */
    private HideToolbarsTask hideToolbarsTask;
    /**
     * Internal name of the file now shown. It is also the tag of the preview fragment, the target
     * of onFileChanged's refresh and the item the strip scrolls to.
     */
    private String currentFileInternalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_preview);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImageGalleryAdapter(getApplicationContext(), getResources().getDimensionPixelSize(R.dimen.image_preview__horizontal_gallery__height), this);
        // A tag of false means the toolbars are visible; onImageTap and HideToolbarsTask both read
        // and flip this Boolean, so they must agree on its meaning.
        recyclerView.setTag(Boolean.valueOf(false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                postponeToolbarHiding();
                // Returning false leaves the touch to the RecyclerView's own scrolling; the
                // listener only restarts the hide timer.
                return false;
            }
        });

        final boolean isWritable = getIntent().getBooleanExtra("EXTRA_IS_WRITABLE", false);

        titleTV = (TextView) findViewById(R.id.tv_folder_name);
        dataLoadingProgressbar = (ProgressBar) findViewById(R.id.dataLoadingProgressbar);
        topToolbar = findViewById(R.id.toolbar_top);

        findViewById(R.id.ib_toolbar_action_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options opens only once the base class's virtualFile is set, and it uses the
                // loaded record's internal name rather than the intent's.
                if (virtualFile != null) {
                    startActivityForResult(OptionsActivity.createIntent(PreviewSlideActivity.this,
                            virtualFile.internalName, isWritable), REQUEST_CODE__OPTIONS);
                }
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

        // The first fragment is added only on first creation; after recreation the FragmentManager
        // restores it, and only the current name is read back.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            currentFileInternalName = intent.getStringExtra("EXTRAS_INTERNAL_NAME");

            String fileName = intent.getStringExtra("EXTRAS_FILE_NAME");
            if (!TextUtils.isEmpty(fileName)) {
                titleTV.setText(fileName);
            }

            // EXTRAS_FILE_URI is required here; PreviewIntentFactory.createIntent always sets it.
            Uri fileUri = Uri.parse(intent.getStringExtra("EXTRAS_FILE_URI"));

            Fragment fragment;

            // Any type other than PREVIEW__IMAGE_ZOOM, including a missing extra, gets the
            // non-zoom fragment.
            int type = intent.getIntExtra("EXTRAS_TYPE", PreviewIntentFactory.PREVIEW__IMAGE_WITHOUT_ZOOM);
            if (type == PreviewIntentFactory.PREVIEW__IMAGE_ZOOM) {
                fragment = new PictureZoomPreviewFragment();
            } else {
                fragment = new PicturePreviewFragment();
            }

            // Unlike in PreviewActivity, the fragment gets only the file URI, not all intent
            // extras.
            Bundle args = new Bundle();
            args.putString("EXTRAS_FILE_URI", fileUri.toString());
            fragment.setArguments(args);

            // Tagging with the internal name lets onFileChanged find this fragment later.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, currentFileInternalName).commit();
        } else {
            currentFileInternalName = savedInstanceState.getString("EXTRAS_INTERNAL_NAME");
        }

        hideToolbarsTask = new HideToolbarsTask(recyclerView, topToolbar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE__OPTIONS && resultCode == OptionsActivity.RESULT_CODE__DELETED) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that recreation restores which image is current; onCreate reads it back under
        // the same key.
        outState.putString("EXTRAS_INTERNAL_NAME", currentFileInternalName);
    }

    @Override
    public void onBackPressed() {
        // Unlike PreviewActivity, no audio stop is sent here; the gallery folder is cleared unless
        // EXTRAS_CLEAN_UP is false.
        if (getIntent().getBooleanExtra("EXTRAS_CLEAN_UP", true)) {
            FileUtils.cleanupGalleryFolder();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDisableVirtualFileActions() {
        // Share stays enabled; only delete, rename and link are toggled.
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
        Toast.makeText(this, virtualFile.isFile
                ? R.string.options__delete_file_successs
                : R.string.options__delete_folder_success, Toast.LENGTH_LONG)
                .show();
        // Same clean-up as back navigation, then RESULT_CODE__DELETED goes back to the caller
        // before finishing.
        if (getIntent().getBooleanExtra("EXTRAS_CLEAN_UP", true)) {
            FileUtils.cleanupGalleryFolder();
        }
        setResult(RESULT_CODE__DELETED);
        finish();
    }

    @Override
    protected void onVirtualFileLoaded(RfVirtualFile virtualFile) {
        if (virtualFile != null) {
            titleTV.setText(virtualFile.publicName);
        }
    }

    @Override
    protected void onFileChanged() {
        // After the base handling and gallery-folder clean-up, only the fragment tagged with the
        // current internal name is refreshed, and only if it implements SliderFragment.
        super.onFileChanged();
        FileUtils.cleanupGalleryFolder();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFileInternalName);
        if (fragment != null && fragment instanceof SliderFragment) {
            ((SliderFragment) fragment).refresh();
        }
    }

    @Override
    protected void onFolderChanged() {
        super.onFolderChanged();
        FileUtils.cleanupGalleryFolder();
        // restartLoader discards the old loader and builds a new one from the intent extras, so
        // the strip is requeried for the original parent folder. forceLoad is needed because
        // AsyncTaskLoader does not start loading on its own.
        getSupportLoaderManager().restartLoader(0, getIntent().getExtras(), this)
                .forceLoad();
    }

    @Override
    protected void onCannotShareNotDownloadedFile() {
        Toast.makeText(this, R.string.options__file_is_not_dowloaded, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Loader<List<RfVirtualFile>> onCreateLoader(int id, Bundle args) {
        // args is the intent extras passed by initLoader or restartLoader, so parent id and order
        // come from createIntent.
        String parentId = args.getString("EXTRAS_PARENT_ID");
        String orderBy = args.getString("EXTRAS_ORDER_BY");

        return new DataLoader(getApplicationContext(), parentId, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<List<RfVirtualFile>> loader, List<RfVirtualFile> data) {
        // An empty list keeps the adapter's previous items and shows a failure toast; the progress
        // bar is hidden in both cases.
        if (data.size() == 0) {
            Toast.makeText(this, R.string.preview_failed, Toast.LENGTH_LONG).show();
        } else {
            adapter.setData(data, currentFileInternalName);
            // Scrolls to each item whose internal name matches; if the current file is the third
            // of five, scrollToPosition(2) is called.
            int pos = 0;
            for (RfVirtualFile item : data) {
                if (item.internalName.equals(currentFileInternalName)) {
                    recyclerView.scrollToPosition(pos);
                }
                pos++;
            }
            // Starts the hide timer once the strip has content.
            postponeToolbarHiding();
        }
        dataLoadingProgressbar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<RfVirtualFile>> loader) {
        // Empties the adapter because the loader's list is no longer valid.
        adapter.setData(null);
    }

    @Override
    public void onGalleryItemSelected(RfVirtualFile virtualFile) {
        // Any selection restarts the hide timer; picking the image already shown changes nothing
        // else.
        postponeToolbarHiding();
        if (virtualFile.internalName.equals(currentFileInternalName)) {
            return;
        }

        // Uses the same suffix routing as PreviewIntentFactory, but allows image types only; other
        // files and files without a suffix get a failure toast, and the current preview stays.
        String ext = virtualFile.getFileTypeSuffix();
        if (!TextUtils.isEmpty(ext)) {
            ext = ext.toUpperCase(Locale.ROOT);
            Fragment fragment = null;
            if (Arrays.asList(PictureZoomPreviewFragment.SUPPORTED_IMAGE_FILES).contains(ext)) {
                fragment = new PictureZoomPreviewFragment();
            } else if (Arrays.asList(PicturePreviewFragment.SUPPORTED_IMAGE_FILES).contains(ext)) {
                fragment = new PicturePreviewFragment();
            }

            if (fragment != null) {
                // The new name must be set before reloadVirtualFile and the transaction, because
                // it names the record to reload and tags the new fragment.
                currentFileInternalName = virtualFile.internalName;
                titleTV.setText(virtualFile.publicName);

                reloadVirtualFile(currentFileInternalName);

                // Same URI layout as PreviewIntentFactory.createIntent: share id, parent id,
                // internal name, public name.
                Uri uri = CloudDriveContract.VirtualFiles.CONTENT_URI_STABLE.buildUpon()
                        .appendPath(virtualFile.shareId)
                        .appendPath(virtualFile.parentId)
                        .appendPath(virtualFile.internalName)
                        .appendPath(virtualFile.publicName)
                        .build();

                Bundle bundle = new Bundle();
                bundle.putString("EXTRAS_FILE_URI", uri.toString());
                fragment.setArguments(bundle);

                // replace removes the previous image's fragment. commitAllowingStateLoss avoids an
                // IllegalStateException when a selection arrives after onSaveInstanceState, at the
                // risk of losing this change on restore.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, currentFileInternalName).commitAllowingStateLoss();
            } else {
                Toast.makeText(this, R.string.preview_failed, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.preview_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGalleryItemLongClick(RfVirtualFile virtualFile) {
        // ignored
    }

    @Override
    public void onPreviewLoaded() {
        // initLoader reuses loader 0 if it already exists, but forceLoad still requeries on every
        // call, so each finished preview reloads the strip.
        getSupportLoaderManager().initLoader(0, getIntent().getExtras(), this).forceLoad();
    }

    @Override
    public void onImageTap() {
        if (recyclerView == null || topToolbar == null) {
            return;
        }
        Boolean hidden = (Boolean) recyclerView.getTag();
        // Acts only while hidden: a tap shows both bars over 500 ms and restarts the hide delay; a
        // tap while the bars are visible does nothing.
        if (hidden != null && hidden.booleanValue()) {
            if (handler != null && hideToolbarsTask != null) {
                handler.removeCallbacks(hideToolbarsTask);
            }

            //Show
            recyclerView.setTag(Boolean.valueOf(false));
            recyclerView.animate().translationY(0).setDuration(500L).start();
            topToolbar.animate().translationY(0).setDuration(500L).start();

            if (handler != null && hideToolbarsTask != null) {
                handler.postDelayed(hideToolbarsTask, HIDE_TOOLBARS_TIMEOUT);
            }
        }
    }

    /**
     * Cancels any pending hide and schedules a fresh one, so hiding happens HIDE_TOOLBARS_TIMEOUT
     * after the last interaction.
     */
    private void postponeToolbarHiding() {
        if (handler != null && hideToolbarsTask != null) {
            handler.removeCallbacks(hideToolbarsTask);
            handler.postDelayed(hideToolbarsTask, HIDE_TOOLBARS_TIMEOUT);
        }
    }

    /**
     * Static and given the application context so a running load holds no reference to the
     * activity; loadInBackground runs off the main thread.
     */
    private static class DataLoader extends AsyncTaskLoader<List<RfVirtualFile>> {

        private String parentId;
        private String orderBy;

        public DataLoader(Context context, String parentId, String orderBy) {
            super(context);

            this.parentId = parentId;
            this.orderBy = orderBy;
        }

        @Override
        public List<RfVirtualFile> loadInBackground() {
            return ImageGalleryDBA.getGalleryItemsWithoutSections(getContext(), parentId, orderBy);
        }
    }

    /**
     * Static and holding the views through weak references, so a task still queued on the handler
     * does not keep the activity's views alive.
     */
    private static class HideToolbarsTask implements Runnable {
        private WeakReference<RecyclerView> recyclerViewRef;
        private WeakReference<View> topToolbarRef;

        public HideToolbarsTask(RecyclerView recyclerView, View topToolbar) {
            this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
            this.topToolbarRef = new WeakReference<View>(topToolbar);
        }

        public void run() {
            RecyclerView recyclerView = recyclerViewRef.get();
            if (recyclerView != null) {
                Boolean hidden = (Boolean) recyclerView.getTag();
                // Hides only when not already hidden, setting the tag first so that onImageTap
                // knows to show the bars again.
                if (hidden == null || !hidden.booleanValue()) {
                    //Hide
                    recyclerView.setTag(Boolean.valueOf(true));
                    // The strip moves down by its own height and the toolbar up by its own height,
                    // both over 500 ms.
                    recyclerView.animate().translationY(recyclerView.getHeight()).setDuration(500L).start();

                    View topToolbar = topToolbarRef.get();
                    if (topToolbar != null) {
                        topToolbar.animate().translationY(-topToolbar.getHeight()).setDuration(500L).start();
                    }
                }
            }
        }
    }

    /**
     * Nothing to do in this screen when a public link is confirmed.
     */
    @Override
    public void onPublicLinkConfirmed() {
        //do nothing
    }
}
