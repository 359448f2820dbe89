/*
 * Lets the user choose how to add files to a folder: take one photo, pick existing files through
 * the system picker, or hand off to the host's camera flow. It then queues the chosen content for
 * upload. On creation, a loader looks up the folder's share id in the database, and when it
 * finishes any quick action from the arguments starts the matching flow automatically. Picker and
 * camera results arrive in onActivityResult, which posts an AddToUploadQueueTask to a thread pool
 * and closes the screen through the listener. The host must implement UploadFragmentListener, and
 * the photo file path and share id survive recreation through saved state.
 */
package com.fenrilix.clouddrive.ui.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.UploadFileFailedException;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.service.upload.UploadsQueue;
import com.fenrilix.clouddrive.ui.events.FailedToAddFileToUploadQueue;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class UploadFragment extends Fragment implements LoaderManager.LoaderCallbacks<String> {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a picker result.
     */
    private static final int REQUEST_TAKE_PHOTO = 245;
    private static final int REQUEST_GET_FILES_FROM_GALLERY = 883;
    /**
     * Saved-state key for the photo target path, which must survive from launching the camera app
     * until its result returns.
     */
    private static final String BUNDLEKEY__CURRENT_PHOTO_FILE = "BUNDLEKEY__CURRENT_PHOTO_FILE";
    private static String BUNDLEKEY__SHARE_ID = "BUNDLEKEY__SHARE_ID";

    private static String ARGS__PARENT_ID = "ARGS__PARENT_ID";
    private static String ARGS__QUICK_ACTION = "ARGS__QUICK_ACTION";

    /**
     * Target file handed to the camera as EXTRA_OUTPUT; the REQUEST_TAKE_PHOTO result is read from
     * here, not from the returned intent.
     */
    private File currentPhotoFile;

    private String parentId;
    /**
     * Null until the loader delivers it, and may stay null if the lookup finds none; a button
     * pressed before then passes null along.
     */
    private String shareId;
    private int quickAction = UploadActivity.QUICK_ACTION__NO_ACTION;

    private UploadFragmentListener listener;

    public static UploadFragment getInstance(String parentId) {
        return getInstance(parentId, UploadActivity.QUICK_ACTION__NO_ACTION);
    }

    /**
     * The quick action is stored only when it differs from no-action; onCreateView reads it back
     * with the same default, so a missing key means no action.
     */
    public static UploadFragment getInstance(String parentId, int quickAction) {
        UploadFragment fragment = new UploadFragment();

        Bundle args = new Bundle();
        args.putString(ARGS__PARENT_ID, parentId);
        if (quickAction != UploadActivity.QUICK_ACTION__NO_ACTION) {
            args.putInt(ARGS__QUICK_ACTION, quickAction);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast enforces the host contract at attach time, and a failure is rethrown with a
            // message naming the context.
            listener = (UploadFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UploadFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        View view = inflater.inflate(R.layout.fragment_upload, container, false);

        //get args
        parentId = getArguments().getString(ARGS__PARENT_ID);
        quickAction = getArguments().getInt(ARGS__QUICK_ACTION, UploadActivity.QUICK_ACTION__NO_ACTION);

        //read bundle
        if (savedInstanceState != null) {
            String currentPhotoFileAbsPath = savedInstanceState.getString(BUNDLEKEY__CURRENT_PHOTO_FILE);
            shareId = savedInstanceState.getString(BUNDLEKEY__SHARE_ID);

            if (currentPhotoFileAbsPath != null) {
                currentPhotoFile = new File(currentPhotoFileAbsPath);
            }
        }

        // A restored share id skips the loader, so onLoadFinished does not fire again and a quick
        // action is not relaunched after recreation. forceLoad is needed because an
        // AsyncTaskLoader does not start loading on its own.
        if (shareId == null) {
            getLoaderManager().initLoader(0, getArguments(), this).forceLoad();
        }

        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        Button existingFiles = (Button) view.findViewById(R.id.btn_existing_files);
        Button fromCamera = (Button) view.findViewById(R.id.btn_from_camera);
        Button takePhoto = (Button) view.findViewById(R.id.btn_take_photo);

        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.takeImagesFromCamera(parentId, shareId);
            }
        });

        existingFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGetFilesFromGalleryIntent();
            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTakePictureIntent();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancel();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the result is not OK and the screen was opened for a quick action, the else branch
        // closes it, because the screen has nothing left to do once that action is abandoned.
        if (resultCode == Activity.RESULT_OK) {
            // Camera path: the photo arrives as a file URI built from currentPhotoFile, so the
            // short constructor skips persistable permission handling.
            if (requestCode == REQUEST_TAKE_PHOTO) {
                //1. take photo via camera
                FenriLixThreadPool.post(new AddToUploadQueueTask(getActivity().getApplicationContext(), Collections.singletonList(Uri.fromFile(currentPhotoFile)), shareId, parentId));
                // The screen closes right after posting; the task holds only the application
                // context, so it keeps running after the fragment is gone.
                listener.cancel();
            } else if (requestCode == REQUEST_GET_FILES_FROM_GALLERY && data != null) {
                //2. get files from gallery
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    List<Uri> uriList = new ArrayList<>();

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        uriList.add(uri);
                    }

                    // Picker URIs are content URIs, so needsPermission is true and each read grant
                    // is taken and released around its add.
                    FenriLixThreadPool.post(new AddToUploadQueueTask(getActivity().getApplicationContext(), uriList, shareId, parentId, true));
                    listener.cancel();
                } else {
                    Uri uri = data.getData();

                    if (uri != null) {
                        FenriLixThreadPool.post(new AddToUploadQueueTask(getActivity().getApplicationContext(), Collections.singletonList(uri), shareId, parentId, true));
                        listener.cancel();
                    }
                }
            }
        } else if (quickAction != UploadActivity.QUICK_ACTION__NO_ACTION) {
            //quick action was not completed - close
            listener.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null values are written; absent keys read back as null in onCreateView, which
        // matches the unset state.
        if (currentPhotoFile != null) {
            outState.putString(BUNDLEKEY__CURRENT_PHOTO_FILE, currentPhotoFile.getAbsolutePath());
        }
        if (shareId != null) {
            outState.putString(BUNDLEKEY__SHARE_ID, shareId);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * A static nested class with no reference to the fragment, so it can run on the pool after the
     * fragment is detached.
     */
    private static class AddToUploadQueueTask implements Runnable {
        private Context context;
        private List<Uri> uriList;
        private String shareId;
        private String parentId;
        /**
         * Set only when needsPermission is true, and it doubles as that flag: both permission
         * helpers return early while it is null.
         */
        private ContentResolver contentResolver;

        public AddToUploadQueueTask(Context context, List<Uri> uriList, String shareId, String parentId) {
            this(context, uriList, shareId, parentId, false);
        }

        public AddToUploadQueueTask(Context context, List<Uri> uriList, String shareId, String parentId, boolean needsPermission) {
            this.context = context;
            this.uriList = uriList;
            this.shareId = shareId;
            this.parentId = parentId;
            if (needsPermission) {
                this.contentResolver = context.getContentResolver();
            }
        }

        @Override
        public void run() {
            // Tracks whether at least one add succeeded, so a sync request is posted only when
            // there is something new.
            boolean hasUploadedNew = false;

            for (Uri uri : uriList) {
                // The read grant is taken before addUpload so the URI can still be read after the
                // picker's temporary grant lapses.
                takePersistableUriPermissionIfNeeded(uri);

                try {
                    UploadsQueue.addUpload(context, uri, null, shareId, parentId);
                    hasUploadedNew = true;
                } catch (UploadFileFailedException e) {
                    BusProvider.getInstance().post(new FailedToAddFileToUploadQueue(e));

                    // Running out of drive space stops the whole batch, while other error codes
                    // are reported and the loop moves on. Release happens here because the break
                    // skips the release after the try.
                    if (e.getErrorCode() == UploadFileFailedException.NO_SPACE_ON_DRIVE) {
                        releasePersistableUriPermissionIfNeeded(uri);
                        //dont try to continue with other attachments
                        break;
                    }
                }
                releasePersistableUriPermissionIfNeeded(uri);
            }

            if (hasUploadedNew) {
                // Posted once after the loop, on the second bus instance, instead of once per
                // file.
                BusProvider.getBBusInstance().post(new UploadFilesRequest());
            }
        }

        /**
         * A SecurityException, for example for a URI whose grant cannot be persisted, is only
         * logged, and the add still goes ahead.
         */
        private void takePersistableUriPermissionIfNeeded(Uri uri) {
            if (contentResolver == null) {
                return;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentResolver.takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (SecurityException e) {
                Timber.w("takePersistableUriPermission failed on SecurityException: uri = %s", uri.toString());
            }
        }

        /**
         * Mirrors the take step so no persistable grant outlives its add; release failures are
         * logged and otherwise ignored.
         */
        private void releasePersistableUriPermissionIfNeeded(Uri uri) {
            if (contentResolver == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    Timber.w("releasePersistableUriPermission failed on SecurityException: uri = %s", uri.toString());
                }
            }
        }
    }

    /**
     * Background lookup of the share id for parentId; a null result is passed as-is to
     * onLoadFinished.
     */
    private static class GetFolderShareIdTask extends AsyncTaskLoader<String> {
        String parentId;

        public GetFolderShareIdTask(Context context, String parentId) {
            super(context);
            this.parentId = parentId;
        }

        @Override
        public String loadInBackground() {
            return DatabaseHelpers.getFolderShareId(getContext(), parentId);
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // args is the fragment's own argument bundle, passed in by initLoader, so the parent id
        // comes from the same place as in onCreateView.
        return new GetFolderShareIdTask(getActivity().getApplicationContext(), args.getString(ARGS__PARENT_ID));
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String shareId) {
        // The quick action is launched only after the share id is known, so the flow it starts
        // already carries it.
        this.shareId = shareId;

        if (quickAction == UploadActivity.QUICK_ACTION__TAKE_PHOTO) {
            // take photo
            startTakePictureIntent();
        } else if (quickAction == UploadActivity.QUICK_ACTION__FROM_EXISTING_FILES) {
            // get files from gallery
            startGetFilesFromGalleryIntent();
        } else if (quickAction == UploadActivity.QUICK_ACTION__FROM_CAMERA) {
            // take images from camera
            listener.takeImagesFromCamera(parentId, this.shareId);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        //do nothing
    }

    /**
     * Returns null until the loader has finished, and also when the folder has no share id.
     */
    public String getShareId() {
        return shareId;
    }

    private void startTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no app handles image capture, nothing is launched and the button does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Assigned before launch so onSaveInstanceState can store the path while the camera
            // app is in front.
            currentPhotoFile = createImageFile();

            if (currentPhotoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void startGetFilesFromGalleryIntent() {
        Intent intent = new Intent();
        // Any MIME type is accepted, so the picker is not limited to images despite the gallery
        // naming.
        intent.setType("*/*");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Opening the picker leaves the app, so the pincode lock timeout is extended so it does
        // not lock during the selection.
        PincodeAppLock.getInstance().setExtendedTimeout();

        // ACTION_OPEN_DOCUMENT is used only when the media documents provider exists; otherwise a
        // chooser wrapping ACTION_GET_CONTENT is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMediaProviderSupported()) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_GET_FILES_FROM_GALLERY);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.upload__select_pictures)),
                    REQUEST_GET_FILES_FROM_GALLERY);
        }
    }

    private boolean isMediaProviderSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent("android.content.action.DOCUMENTS_PROVIDER");
            List<ResolveInfo> infos = getActivity().getPackageManager().queryIntentContentProviders(intent, 0);

            boolean isMediaSupported = false;

            for (ResolveInfo info : infos) {
                // Entries without provider info carry no authority to compare, so they are
                // skipped.
                if (info == null || info.providerInfo == null) {
                    continue;
                }

                // check if document is supported
                String authority = info.providerInfo.authority;
                Uri uri = Uri.parse("content://" + authority);
                String deducedAuthority = uri.getAuthority();

                if ("com.android.providers.media.documents".equals(deducedAuthority)) {
                    isMediaSupported = true;
                    break;
                }
            }

            if (!isMediaSupported) {
                Timber.w("KitKat(or higher) device with no document provider!");
            }

            return isMediaSupported;
        } else {
            return false;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() {
        // Millisecond resolution keeps names distinct between rapid captures. The name has the
        // form "JPEG_" plus yyyyMMdd_HHmmssSSS plus ".jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;

        // Only a path in the public Pictures directory is built here; the file itself is written
        // by the camera app.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(storageDir, imageFileName + ".jpg");
    }

    /**
     * Implemented by the host activity: cancel closes the upload screen, and takeImagesFromCamera
     * hands the camera flow over along with the target folder and share id.
     */
    public interface UploadFragmentListener {
        void cancel();

        void takeImagesFromCamera(String parentId, String shareId);
    }
}
