/*
 * Shows the images of one folder in a grid with section headers, and lets the user open an item
 * for preview or select several and share them. A DataLoader reads the items from ImageGalleryDBA
 * on every resume and after each upload into the same folder. It sorts them when ascending order
 * is chosen and builds headerIndex, which MarginDecoration reads to place cells within each
 * section. A successful download for this folder marks the matching item as downloaded and
 * refreshes the grid. The selection mode, the map of selected items, the ordering and the header
 * map are saved and restored when the activity is recreated.
 */
package com.fenrilix.clouddrive.ui.folders.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.ImageGalleryDBA;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.NotEnoughSpaceOnDeviceException;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.service.events.DownloadFileResponse;
import com.fenrilix.clouddrive.service.events.ImageGalleryDownloadRequest;
import com.fenrilix.clouddrive.service.events.StopGalleryDownloadProcessor;
import com.fenrilix.clouddrive.service.events.UploadingSuccessfullyFinished;
import com.fenrilix.clouddrive.ui.ProgressCenter;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItem;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItemComparator;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewIntentFactory;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.IntentUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ImageGalleryActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ImageGalleryActivity.LoaderResult>, GalleryItemSelectedListener {
    /**
     * Intent extra with the folder id, read in onCreate, by the loader, by both bus handlers and
     * when downloads are stopped.
     */
    public static final String EXTRA_PARENT_ID = "EXTRA_PARENT_ID";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String BUNDLEKEY__ORDERING = "BUNDLEKEY__ORDERING";
    private static final String BUNDLEKEY_IS_SELECTION_MODE = "BUNDLEKEY_IS_SELECTION_MODE";
    /**
     * Key under which the whole map of selected internal names to content Uris is saved, not a
     * position.
     */
    private static final String BUNDLEKEY__SELECTED_ITEM_POSITION = "BUNDLEKEY__SELECTED_ITEM_POSITION";
    private static final String BUNDLEKEY__HEADER_INDEX = "BUNDLEKEY__HEADER_INDEX";
    /**
     * Minimum cell width in dp. The column count is the screen width divided by this, truncated,
     * so 1080 px at 3x density gives 1080 / 300 = 3 columns.
     */
    private static final int MIN_COLUMNS_WIDTH = 100;
    /**
     * Gap between cells in dp, converted to px in onCreate and split in half on each inner side of
     * a cell by MarginDecoration.
     */
    private static final int MIN_DIVIDER_WIDTH = 5;

    /**
     * Posts a StopGalleryDownloadProcessor for one folder on the B bus. It is run on the thread
     * pool from cleanupResources.
     */
    private static class StopDownloading implements Runnable
    {
        private final String folderId;
        public StopDownloading(String folderId)
        {
            this.folderId = folderId;
        }
        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new StopGalleryDownloadProcessor(folderId));
        }
    }

    /**
     * Marks the first non-header item whose internalName matches as downloaded, working in the
     * background on the adapter's own item objects. It then refreshes the grid on the main thread,
     * but only if an item matched.
     */
    private class RefreshDataTask extends AsyncTask<Void, Void, Boolean>
    {
        List<GalleryItem> items;
        String internalName;
        Context context;

        public RefreshDataTask(Context context, List<GalleryItem> items, String internalName) {
            this.items = items;
            this.internalName = internalName;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null list means the adapter holds no data yet, so there is nothing to mark.
            if( items == null )
                return false;
            for (GalleryItem item : items) {
                if(!item.isHeader() && internalName.equals(item.getVirtualFile().internalName))
                {
                    item.getVirtualFile().downloaded = true;
                    // Only the first match is marked. A later item with the same internal name is
                    // left unchanged.
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean needUpdate) {
            if(needUpdate && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts an ImageGalleryDownloadRequest for the folder on the B bus. onCreate posts it only
     * when there is no saved state.
     */
    private static class ImageGalleryDownloadRequestTask implements Runnable
    {
        private String folderId;
        public ImageGalleryDownloadRequestTask(String id)
        {
            folderId = id;
        }

        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new ImageGalleryDownloadRequest(folderId));
        }
    }

    /**
     * Runs when the ordering button is toggled. It sorts a copy of the shown items, rebuilds the
     * header map for the new order and hands both to the adapter.
     */
    private class SortItemsTask extends AsyncTask<Void, Void, LoaderResult>
    {
        List<GalleryItem> items;
        GalleryItemComparator comparator;

        public SortItemsTask(List<GalleryItem> items, GalleryItemComparator comparator) {
            // A copy is sorted, so the adapter's list does not change while the grid reads it.
            this.items = new ArrayList<>(items);
            this.comparator = comparator;
        }

        @Override
        protected LoaderResult doInBackground(Void... params) {
            // The header map depends on list order, so it is rebuilt only after the sort.
            Collections.sort(items, comparator);
            LoaderResult result = new LoaderResult();
            result.itemList = items;
            return DataLoader.locateHeaders(result);
        }

        @Override
        protected void onPostExecute(LoaderResult result) {
            // headerIndex is replaced before the adapter gets the new list, so MarginDecoration's
            // next layout pass reads a map that matches that list.
            headerIndex = result.headersLocation;
            if(adapter != null) {
                // The current selection keys go along with the re-sorted list. Sorting never
                // changes selectedItems itself.
                adapter.setData(result.itemList, selectedItems.keySet());
            }
        }
    }

    private Bus bus = BusProvider.getInstance();
    private ViewFlipper toolbarModeFlipper;
    private ImageGalleryWithHeadersAdapter adapter;
    private View mainHolder;
    /**
     * For each list position, this holds -1 for a header or else the position of the nearest
     * header before it. It stays null until a load or sort finishes or saved state restores it.
     */
    private int[] headerIndex;

    /**
     * Loads the folder's gallery items, headers included, off the main thread, then applies the
     * ordering it was created with.
     */
    private static class DataLoader extends AsyncTaskLoader<LoaderResult>
    {
        private final String parentId;
        private int ordering;

        private DataLoader(Context context, String parentId, int ordering)
        {
            super(context);
            this.parentId = parentId;
            this.ordering = ordering;
        }

        @Override
        public LoaderResult loadInBackground()
        {
            LoaderResult result = new LoaderResult();
            result.itemList = ImageGalleryDBA.getGalleryItemsWithSections(getContext(), parentId);
            // The database returns ordering 0; ordering 1 is sorted here, before the headers are
            // located in the list.
            if( ordering == GalleryItemComparator.ORDERING_ASCENDING )
            {
                Collections.sort(result.itemList, new GalleryItemComparator(ordering));
            }
            return locateHeaders(result);
        }

        /**
         * Fills in the header map of the result's list, in the list's current order.
         */
        static LoaderResult locateHeaders(LoaderResult result)
        {
            result.headersLocation = new int[result.itemList.size()];
            int i = 0;
            int lastHeader = 0;
            for(GalleryItem item:result.itemList)
            {
                if( item.isHeader() )
                {
                    result.headersLocation[i] = -1;
                    lastHeader = i;
                } else
                {
                    result.headersLocation[i] = lastHeader;
                }
                i++;
            }
            return result;
        }
    }

    /**
     * Items in display order, plus a header map with one entry per item.
     */
    public static class LoaderResult
    {
        List<GalleryItem> itemList;
        int[] headersLocation;
    }

    /**
     * Builds the launch intent. onGalleryItemSelected later passes the writable flag on to the
     * preview and reads it as true if the extra is missing.
     */
    public static Intent createIntent(Context context, String parentId, String parentName, boolean writable)
    {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra(EXTRA_PARENT_ID, parentId);
        intent.putExtra(EXTRA_NAME, parentName);
        intent.putExtra("EXTRA_IS_WRITABLE", writable);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        String parentId;
        // The download request is posted only on a fresh start, so recreation after a rotation
        // does not post it again.
        if( savedInstanceState == null )
        {
            parentId = getIntent().getStringExtra(EXTRA_PARENT_ID);
            FenriLixThreadPool.post(new ImageGalleryDownloadRequestTask(parentId));
        }
        mainHolder = findViewById(R.id.mainHolder);

        TextView tv_folderName = (TextView) findViewById(R.id.tv_folder_name);
        tv_folderName.setText(getIntent().getStringExtra(EXTRA_NAME));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        Resources resource = getResources();
        DisplayMetrics displayMetrics = resource.getDisplayMetrics();
        float dividerSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_DIVIDER_WIDTH, displayMetrics);
        float minImageSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_COLUMNS_WIDTH, displayMetrics);
        float screenWidth = getScreenWidth();
        // The column count truncates. For example, 1080 px at 3x density gives 1080 / 300 = 3
        // columns, and the leftover width goes into larger cells.
        final int columns = (int)(screenWidth/minImageSizeInPx);
        RecyclerView.ItemDecoration itemDecoration = new MarginDecoration(columns, dividerSizeInPx);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);

        final GridLayoutManager     gridLayoutManager =
                new GridLayoutManager(getApplicationContext(), columns);
        // Headers take every column, so each section starts on its own row. Image cells take one
        // column each.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if( adapter == null )
                    return 0;
                return adapter.isHeader(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Cells fill the width after the gaps. With 1080 px, 3 columns and a 15 px gap, each cell
        // is (1080 - 2 * 15) / 3 = 350 px.
        int imageSize = (int)((screenWidth - (columns-1)*dividerSizeInPx)/columns);
        adapter = new ImageGalleryWithHeadersAdapter(getApplicationContext(), imageSize, this);
        recyclerView.setAdapter(adapter);

        // Selection mode, ordering, selection and header map are restored, so the grid draws the
        // earlier state before onResume reloads the items.
        if( savedInstanceState != null )
        {
            isInSelectionMode = savedInstanceState.getBoolean(BUNDLEKEY_IS_SELECTION_MODE, false);
            ordering = savedInstanceState.getInt(BUNDLEKEY__ORDERING, 0);
            HashMap<String, Uri> savedSelectedItems = (HashMap<String, Uri>) savedInstanceState.getSerializable(BUNDLEKEY__SELECTED_ITEM_POSITION);
            if( savedSelectedItems != null )
            {
                // The default empty map is kept when none was saved, so selectedItems is never
                // null.
                selectedItems = savedSelectedItems;
            }
            adapter.setIsSelectorShowed(isInSelectionMode);
            adapter.setSelected(selectedItems.keySet());
            headerIndex = savedInstanceState.getIntArray(BUNDLEKEY__HEADER_INDEX);
        }

        toolbarModeFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // The flipper's next child is the selection toolbar, and showPrevious returns to the
        // normal one, so every entry into and exit from selection mode flips it once.
        if(isInSelectionMode) {
            toolbarModeFlipper.showNext();
        }

        // Leaves selection mode, drops every selected item and flips back to the normal toolbar.
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isInSelectionMode = false;
                selectedItems.clear();
                adapter.setIsSelectorShowed(isInSelectionMode);
                adapter.notifyDataSetChanged();
                toolbarModeFlipper.showPrevious();
            }
        });

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the selected Uris. One Uri goes out with ACTION_SEND as a single stream,
                // several go out with ACTION_SEND_MULTIPLE as a list, and none shows a toast
                // instead.
                ArrayList<Uri> uris = null;
                if( adapter == null )
                    uris = null;
                else
                    uris = new ArrayList<>(selectedItems.values());
                if( uris != null && uris.size() > 0)
                {
                    Intent intent = new Intent();
                    if( uris.size() == 1 )
                    {
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        intent.setType("image/*");
                    } else
                    {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        intent.setType("image/*");
                    }
                    // Lets the receiving app read the content Uris built by getUriFromData.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // verify the intent will resolve to at least one activity
                    if (IntentUtils.isIntentAvailable(ImageGalleryActivity.this, intent)) {
                        PincodeAppLock.getInstance().setExtendedTimeout();
                        startActivity(intent);
                    } else {
                        Toast.makeText(ImageGalleryActivity.this, R.string.intent_unavailable, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(ImageGalleryActivity.this, R.string.gallery_no_selected, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton b_categorization = (ImageButton)findViewById(R.id.ib_toolbar_action_categorization);
        // The button's drawable level shows the current ordering, including one restored from
        // saved state.
        b_categorization.setImageLevel(ordering);
        b_categorization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Switches between the comparator's two constants. The new value is also what
                // onResume and the upload handler pass to the next load.
                ordering = (ordering == GalleryItemComparator.ORDERING_DESCENDING)
                        ? GalleryItemComparator.ORDERING_ASCENDING : GalleryItemComparator.ORDERING_DESCENDING;
                // With no list yet there is nothing to sort, but the icon still changes and the
                // next load uses the new ordering.
                List<GalleryItem> items = (adapter == null) ? null : adapter.getList();
                if( items != null )
                {
                    // A copy of the adapter's list is sorted off the main thread; the adapter gets
                    // it in onPostExecute.
                    SortItemsTask task =
                            new SortItemsTask(items,
                                    new GalleryItemComparator(ordering));
                    task.execute((Void) null);
                }
                ImageButton b_categorization = (ImageButton) view;
                b_categorization.setImageLevel(ordering);
            }
        });

        findViewById(R.id.ib_toolbar_action_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enters selection mode with nothing selected yet, unlike a long press, which
                // selects the pressed item.
                isInSelectionMode = true;
                adapter.setIsSelectorShowed(true);
                adapter.notifyDataSetChanged();
                toolbarModeFlipper.showNext();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers on the bus and reloads from the database on every resume, adding the current
        // ordering to a copy of the intent extras. forceLoad is needed because AsyncTaskLoader
        // does not start loading on its own.
        bus.register(this);
        Bundle bundle = new Bundle(getIntent().getExtras());
        bundle.putInt(BUNDLEKEY__ORDERING, ordering);
        getSupportLoaderManager().restartLoader(0, bundle, this).forceLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(BUNDLEKEY__ORDERING, ordering);
        savedInstanceState.putBoolean(BUNDLEKEY_IS_SELECTION_MODE, isInSelectionMode);
        savedInstanceState.putSerializable(BUNDLEKEY__SELECTED_ITEM_POSITION, selectedItems);
        // headerIndex is skipped while it is null, and onCreate then restores null from the
        // missing key.
        if(headerIndex != null) {
            savedInstanceState.putIntArray(BUNDLEKEY__HEADER_INDEX, headerIndex);
        }
    }

    @Override
    protected void onPause()
    {
        bus.unregister(this);
        ProgressCenter.unregisterAllProgressReceivers();
        super.onPause();
    }

    /**
     * True while taps toggle items for sharing. The share toolbar button or a long press sets it,
     * and cancel or back clears it.
     */
    public boolean isInSelectionMode = false;
    /**
     * Keyed by internalName, so a second tap on the same item finds and removes it. The values are
     * the Uris that the share intent sends.
     */
    private HashMap<String, Uri> selectedItems = new HashMap<>();

    @Override
    public void onBackPressed()
    {
        // The first back press only leaves selection mode. The next one cleans up and closes the
        // activity.
        if( isInSelectionMode )
        {
            isInSelectionMode = false;
            toolbarModeFlipper.showPrevious();
            selectedItems.clear();
            adapter.setIsSelectorShowed(isInSelectionMode);
            adapter.notifyDataSetChanged();
        } else
        {
            cleanupResources();
            super.onBackPressed();
        }
    }

    /**
     * Runs only from onBackPressed, so leaving the activity any other way neither clears the
     * gallery folder nor stops downloads.
     */
    private void cleanupResources() {
        FileUtils.cleanupGalleryFolder();
        FenriLixThreadPool.post(new StopDownloading(getIntent().getStringExtra(EXTRA_PARENT_ID)));
    }

    /**
     * Spaces the grid cells using headerIndex. A cell's column is how far it sits past its section
     * header, modulo the column count.
     */
    private class MarginDecoration extends RecyclerView.ItemDecoration
    {
        private final int spanCount;
        private final int padding;

        private MarginDecoration(int spanCount, float padding) {
            this.spanCount = spanCount;
            // Each side gets half the gap, truncated, so two neighbouring cells together make up
            // about the full divider. For example, 15 px becomes 7 px per side.
            this.padding = (int)(padding/2f);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Before any data is loaded there is no map, so no offsets are set.
            if( headerIndex == null )
                return;
            int position = parent.getChildAdapterPosition(view);
            // Headers get no offsets.
            if( headerIndex[position] == -1)
                return;
            // Example with 3 columns and a header at 4: position 5 gives (5 - 4 - 1) % 3 = 0, the
            // first column, with right padding only. Position 7 gives 2, the last column, with
            // left padding only, and position 6 gets both sides.
            int elementOrder = (position - headerIndex[position] - 1)% spanCount;
            if (elementOrder == 0) {
                outRect.right = padding;
            } else if (elementOrder == spanCount-1) {
                outRect.left = padding;
            } else {
                outRect.right = padding;
                outRect.left = padding;
            }
            outRect.top = padding;
            outRect.bottom = padding;
        }
    }

    /**
     * Starts at 0. The ordering button toggles it, onSaveInstanceState saves it, and each load and
     * sort receives it.
     */
    private int ordering = 0;

    /**
     * Width in pixels of the default display in its current orientation.
     */
    private int getScreenWidth()
    {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Builds the stable content Uri from share id, parent id, internal name and public name, in
     * that path order. These are the Uris stored in selectedItems and shared.
     */
    private Uri getUriFromData(RfVirtualFile data) {
        return CloudDriveContract.VirtualFiles.CONTENT_URI_STABLE.buildUpon()
                .appendPath(data.shareId)
                .appendPath(data.parentId)
                .appendPath(data.internalName)
                .appendPath(data.publicName)
                .build();
    }

    @Subscribe
    public void onDownloadFileResponse(DownloadFileResponse response)
    {
        // Only a response without an exception whose parent id equals this folder's marks an item
        // downloaded. Other failures are ignored, except a full device.
        String parentId = getIntent().getExtras().getString(EXTRA_PARENT_ID, "");
        if( response.getException() == null && parentId.equals(response.getParentId()) ) {
            // The task works on the adapter's current list, so the change lands on the items
            // already on screen.
            RefreshDataTask task = new RefreshDataTask(getApplicationContext(), adapter.getList(), response.getInternalName());
            task.execute((Void) null);
        } else if( (response.getException() instanceof NotEnoughSpaceOnDeviceException)) {

            // The action does nothing itself, because Snackbar hides itself when its action is
            // clicked. The indefinite bar therefore stays until the user taps OK.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View v) {                    }
            };

            Snackbar.make(mainHolder, R.string.error__no_space, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string._ok, listener).show();
        }
    }
    @Subscribe
    public void onUploadingSuccessfullyFinished(UploadingSuccessfullyFinished response)
    {
        String parentId = getIntent().getExtras().getString(EXTRA_PARENT_ID, "");
        // An upload into this folder triggers a full reload with the current ordering, in the same
        // way as onResume.
        if( parentId.equals(response.getParentId()) )
        {
            Bundle bundle = new Bundle(getIntent().getExtras());
            bundle.putInt(BUNDLEKEY__ORDERING, ordering);
            getSupportLoaderManager().restartLoader(0, bundle, this).forceLoad();
        }
    }

    @Override
    public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        // The args are the intent extras plus the ordering, as built by onResume and
        // onUploadingSuccessfullyFinished.
        String parentId = args.getString(EXTRA_PARENT_ID);
        int ordering = args.getInt(BUNDLEKEY__ORDERING, 0);
        return new DataLoader(this, parentId, ordering);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
        // The header map is set before the data, so the decoration and the list agree on the next
        // layout pass.
        headerIndex = data.headersLocation;
        adapter.setData(data.itemList, selectedItems.keySet());
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult> loader) {
        adapter.setData(null);
    }

    @Override
    public void onGalleryItemSelected(RfVirtualFile data)
    {
        if( isInSelectionMode )
        {
            if (selectedItems.containsKey(data.internalName)) {
                selectedItems.remove(data.internalName);
            } else {
                selectedItems.put(data.internalName, getUriFromData(data));
            }
            adapter.notifyDataSetChanged();
        } else
        {
            startActivity(PreviewIntentFactory.createIntent(this, data, 
                    (ordering == GalleryItemComparator.ORDERING_DESCENDING)
                            ? VirtualFilesDBA.ORDER_BY__CREATION_TIME_DESC : VirtualFilesDBA.ORDER_BY__CREATION_TIME_ASC,
                    false,
                    getIntent().getBooleanExtra("EXTRA_IS_WRITABLE", true)));
        }
    }

    @Override
    public void onGalleryItemLongClick(RfVirtualFile data)
    {
        if( isInSelectionMode ) {
            if (selectedItems.containsKey(data.internalName)) {
                selectedItems.remove(data.internalName);
            } else {
                selectedItems.put(data.internalName, getUriFromData(data));
            }
            adapter.notifyDataSetChanged();
        } else
        {
            isInSelectionMode = true;
            selectedItems.put(data.internalName, getUriFromData(data));
            adapter.setIsSelectorShowed(true);
            adapter.notifyDataSetChanged();
            toolbarModeFlipper.showNext();
        }
    }
}
