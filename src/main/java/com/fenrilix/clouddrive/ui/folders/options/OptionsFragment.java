/*
 * Shows the details of one virtual file or folder and forwards every button press to its host
 * through OnOptionsFragmentInteractionListener, keeping no file object of its own. The host fills
 * it by calling refreshData, which sets the name, dates, sync and lock views, decides whether the
 * lock button appears, and restarts a loader that reads sizes from the database off the main
 * thread. The loader returns an OptionItemData, whose formatted size and download percentage
 * update the size and location labels. The host also calls enableActionButtons, which gates the
 * editing buttons on connectivity and on the writable flag from the arguments. Both calls touch
 * views created in onCreateView, so the view must exist first.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OptionsFragment extends Fragment {
    /**
     * Format for the placeholder size shown before the loader delivers; 0 gives "0 MB".
     */
    private static final String MB_SIZE = "%d MB";
    private TextView titleTV;
    private TextView syncObjectTV;
    private TextView sizeTV;
    private ImageView syncStatusIV;
    private Button createPublicLinkButton;
    private Button deleteButton;
    private Button renameButton;
    private Button openWithButton;
    private LinearLayout syncHolderLL;
    private TextView createdTimeTV;
    private TextView changedTimeTV;
    private TextView changedUserTV;
    private TextView fileLocationTV;
    private Button lockButton;
    private LinearLayout lockInfoLL;
    private TextView lockedByTV;

    private OnOptionsFragmentInteractionListener listener;
    /**
     * The pattern gives day-month-year, a bar, then 24-hour time; Locale.US keeps the digits and
     * layout fixed whatever the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss", Locale.US);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnOptionsFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnOptionsFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, container, false);
        titleTV = (TextView) view.findViewById(R.id.titleTV);
        syncObjectTV = (TextView) view.findViewById(R.id.tv_sync_status_label);
        sizeTV = (TextView) view.findViewById(R.id.sizeTV);
        syncStatusIV = (ImageView) view.findViewById(R.id.iv_sync_status);
        createPublicLinkButton = (Button) view.findViewById(R.id.btn_create_link);
        deleteButton = (Button) view.findViewById(R.id.btn_delete);
        renameButton = (Button) view.findViewById(R.id.btn_rename);
        openWithButton = (Button) view.findViewById(R.id.btn_open);
        syncHolderLL = (LinearLayout) view.findViewById(R.id.syncHolderLL);
        createdTimeTV = (TextView) view.findViewById(R.id.tv_created);
        changedTimeTV = (TextView) view.findViewById(R.id.changedTimeTV);
        changedUserTV = (TextView) view.findViewById(R.id.changedUserTV);
        fileLocationTV = (TextView) view.findViewById(R.id.tv_sync_status);
        lockButton = (Button) view.findViewById(R.id.btn_lock_file);
        lockInfoLL = (LinearLayout) view.findViewById(R.id.lockedInfoLL);
        lockedByTV = (TextView) view.findViewById(R.id.tv_locked_by);

        // Placeholders are set only on first creation: a size of "0 MB" and the sync icon at level
        // 0, the not-synced level that refreshData also uses.
        if (savedInstanceState == null) {
            sizeTV.setText(String.format(MB_SIZE, 0));
            syncStatusIV.setImageLevel(0);
        }

        syncStatusIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSyncStatusClick();
            }
        });
        // Link, delete and rename are always made visible; whether they can be pressed is decided
        // by enableActionButtons.
        createPublicLinkButton.setVisibility(View.VISIBLE);
        createPublicLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCreatePublicLinkClick();
            }
        });

        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick();
            }
        });
        openWithButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClick();
            }
        });

        renameButton.setVisibility(View.VISIBLE);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRenameClick();
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLockClick();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void refreshData(RfVirtualFile rfVirtualFile) {
        titleTV.setText(rfVirtualFile.publicName);
        // Image level 1 marks a synced item and level 0 one that is not synced.
        syncStatusIV.setImageLevel(rfVirtualFile.sync ? 1 : 0);

        createdTimeTV.setText(longToFormattedDateString(rfVirtualFile.creationTime));
        changedTimeTV.setText(longToFormattedDateString(rfVirtualFile.lastWriteTime));
        changedUserTV.setText(rfVirtualFile.user);

        if (rfVirtualFile.isFile) {
            syncObjectTV.setText(R.string.options__synchronize_file);
            openWithButton.setVisibility(View.VISIBLE);
            syncHolderLL.setVisibility(View.VISIBLE);
            // For files the location label comes straight from the downloaded flag; for folders it
            // is set later from the loader's progress.
            fileLocationTV.setText(rfVirtualFile.downloaded ? R.string.options__downloaded : R.string.options__cloud);

            lockedByTV.setText(rfVirtualFile.lockedBy);
            lockInfoLL.setVisibility(rfVirtualFile.isLocked ? View.VISIBLE : View.GONE);
            boolean isParentWritable = getArguments().getBoolean("EXTRA_IS_WRITABLE");
            String userMail = Settings.getInstance().getUserMail();

            // Rights are checked on the share itself when the file belongs to a managed share
            String id = rfVirtualFile.parentId;
            // The id checked for rights defaults to the parent folder and switches to the share id
            // only when that share is among the managed shares in the database.
            List<ManagedShare> sharesList = DatabaseHelpers.getAllManagedShares(getActivity());
            for (ManagedShare share : sharesList) {
                if (rfVirtualFile.shareId.equals(share.shareId)) {
                    id = rfVirtualFile.shareId;
                    break;
                }
            }

            // A locked file shows the button only to the user whose mail matches lockedBy,
            // ignoring case, or to an owner or admin of id; an unlocked file shows it when the
            // parent is writable. For example, a file locked by another user and seen by someone
            // with neither owner nor admin rights hides the button, even in a writable folder.
            boolean lockButtonIsVisible =  rfVirtualFile.isLocked ?
                    userMail.equalsIgnoreCase(rfVirtualFile.lockedBy)
                            || DatabaseHelpers.hasOwnerRightsForShare(getContext(), id)
                            || DatabaseHelpers.hasAdminRightsOnShare(getContext(), id)
                    : isParentWritable;

            lockButton.setVisibility(lockButtonIsVisible ? View.VISIBLE : View.GONE);
            lockButton.setText(rfVirtualFile.isLocked ? R.string.options__unlock_file : R.string.options__lock_file);
        } else {
            openWithButton.setVisibility(View.GONE);
            syncHolderLL.setVisibility(View.VISIBLE);
            syncObjectTV.setText(R.string.options__synchronize_folder);
            lockInfoLL.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
        }

        Bundle args = new Bundle();
        args.putBoolean("EXTRAS_IS_FILE", rfVirtualFile.isFile);
        args.putString("EXTRAS_INTERNAL_NAME", rfVirtualFile.internalName);
        args.putString("EXTRAS_SHARE_ID", rfVirtualFile.shareId);
        // restartLoader drops any earlier loader with id 0 so the new arguments take effect, and
        // forceLoad is needed because OptionDataLoader does not start loading by itself.
        getLoaderManager().restartLoader(0, args, optionLoader).forceLoad();
    }

    private LoaderManager.LoaderCallbacks<OptionItemData> optionLoader =
            new LoaderManager.LoaderCallbacks<OptionItemData>() {
                @Override
                public Loader<OptionItemData> onCreateLoader(int id, Bundle args) {
                    boolean isFile = args.getBoolean("EXTRAS_IS_FILE");
                    String internalName = args.getString("EXTRAS_INTERNAL_NAME");
                    String shareId = args.getString("EXTRAS_SHARE_ID");
                    // The application context keeps the loader from holding the activity across
                    // recreation.
                    return new OptionDataLoader(getActivity().getApplicationContext(), isFile, internalName, shareId);
                }

                @Override
                public void onLoadFinished(Loader<OptionItemData> loader, OptionItemData data) {
                    // The size is always updated; the location label changes here only for
                    // folders, where 100 percent reads as downloaded and anything less as cloud.
                    sizeTV.setText(data.getTotalSizeString());
                    if (!data.isFile) {
                        fileLocationTV.setText(data.getProgress() == 100 ? R.string.options__downloaded : R.string.options__cloud);
                    }
                }

                @Override
                public void onLoaderReset(Loader<OptionItemData> loader) {
                }
            };

    /**
     * A null timestamp renders as "???"; without the check, unboxing it for Date would throw.
     */
    private String longToFormattedDateString(Long time) {
        if (time != null)
            return dateFormat.format(new Date(time));
        else return "???";
    }

    private static class OptionDataLoader extends AsyncTaskLoader<OptionItemData> {

        private boolean isFile;
        private String id;
        private String shareId;

        public OptionDataLoader(Context context, boolean isFile, String id, String shareId) {
            super(context);
            this.isFile = isFile;
            this.id = id;
            this.shareId = shareId;
        }

        @Override
        public OptionItemData loadInBackground() {
            // For files alreadyDownloaded stays 0, so their progress is 0, but onLoadFinished
            // ignores progress for files.
            long size = 0;
            long alreadyDownloaded = 0;

            // Files need only their own size; folders query both the downloaded and the total
            // size, keyed by internal name and share id.
            if (isFile) {
                size = DatabaseHelpers.getFileSize(getContext(), id);
            } else {
                alreadyDownloaded = DatabaseHelpers.getFolderAlreadyDownloaded(getContext(), id, shareId);
                size = DatabaseHelpers.getFolderSize(getContext(), id, shareId);
            }
            return new OptionItemData(alreadyDownloaded, size, isFile);
        }
    }

    /**
     * Immutable result of one load; the readable size string is built once in the constructor
     * rather than on each bind.
     */
    public static class OptionItemData {
        private final long alreadyDownloadedSize;
        private final long totalSize;
        private final String totalSizeString;
        private final boolean isFile;

        public OptionItemData(long alreadyDownloadedSize, long totalSize, boolean isFile) {
            this.alreadyDownloadedSize = alreadyDownloadedSize;
            this.totalSize = totalSize;
            this.totalSizeString = FileUtils.readableFileSize(totalSize);
            this.isFile = isFile;
        }

        public String getTotalSizeString() {
            return totalSizeString;
        }

        /**
         * Returns a whole percentage of downloaded over total size, rounded down; a zero total
         * returns 0 to avoid dividing by zero. Any non-zero download that rounds to 0 is raised to
         * 1, so a started download never reads as none: 5 of 1000 bytes gives 500 / 1000 = 0 and
         * then 1, while 999 of 1000 gives 99.
         */
        public int getProgress() {
            if (totalSize == 0) {
                return 0;
            } else {
                // Multiplying by 100 before dividing keeps precision, and doing it in long stops
                // large sizes from overflowing before the cast to int.
                int downloadPercentage = (int) (alreadyDownloadedSize * 100 / totalSize);
                if (alreadyDownloadedSize > 0 && downloadPercentage == 0) {
                    return 1;
                }
                return downloadPercentage;
            }
        }

        public boolean isFile() {
            return isFile;
        }
    }

    /**
     * A button is enabled only when the caller enables actions, the device is connected and the
     * parent is writable; open-with, sync and cancel are left untouched. For example, enable true
     * while offline disables all four.
     */
    public void enableActionButtons(boolean enable) {
        enable = enable && CommonUtils.isConnected(getActivity());
        boolean isParentWritable = getArguments().getBoolean("EXTRA_IS_WRITABLE");
        renameButton.setEnabled(enable && isParentWritable);
        deleteButton.setEnabled(enable && isParentWritable);
        createPublicLinkButton.setEnabled(enable && isParentWritable);
        lockButton.setEnabled(enable && isParentWritable);
    }

    /**
     * Implemented by the host activity, which onAttach checks; each method matches one button or
     * the sync icon.
     */
    public interface OnOptionsFragmentInteractionListener {
        void onCancel();

        void onRenameClick();

        void onCreatePublicLinkClick();

        void onShareClick();

        void onDeleteClick();

        void onSyncStatusClick();

        void onLockClick();
    }
}
