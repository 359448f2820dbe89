package com.fenrilix.clouddrive.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.widget.ProgressBar;

import com.fenrilix.clouddrive.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Tracks progress of download and upload operations and notifies changes to
 * registered {@link ProgressReceiver}s and to a single {@link ProgressListener}.
 * Notifications are posted on the main thread. In case you need cancellation 
 * option, please implement also onCancelled().
 * <p/>
 * NOTE: don't forget to use unregister functions onPause.
 * @see ProgressListener
 * @see ProgressReceiver
 */
public class ProgressCenter {
	
	private static final int PROGRESS_TYPE__INIT = 0;
	private static final int PROGRESS_TYPE__DOWNLOAD = 1;
	private static final int PROGRESS_TYPE__UPLOAD = 2;
	
	private static ProgressCenter instance;
	/**
	 * Progress per item id; entries are removed once an update arrives with completed set.
	 */
	private HashMap<String, Progress> progressMap = new HashMap<String, Progress>();
	/**
	 * Weak references, so a registered view is not kept alive by this singleton.
	 */
	private HashMap<String, WeakReference<ProgressReceiver>> receiverMap = new HashMap<String, WeakReference<ProgressReceiver>>();
	private WeakReference<ProgressListener> progressListenersRef;
	private Handler mainThreadHandler;
	
	
	/**
	 * Private constructor should be used to avoid instantiation from other places
	 */
	private ProgressCenter() {
		mainThreadHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Updates progress of newly started or already registered download operation
	 * 
	 * @param fileItemId of file to update
	 *            The file is not tracked if it is unknown and at the
	 *            same time the update operation is complete.
	 * @param value
	 *            percentage of updated progress.
	 * @param completed
	 *            completes the operation and removes it from pending progress.
	 */
	public static void updateDownload(String fileItemId, int value, boolean completed) {
		update(PROGRESS_TYPE__DOWNLOAD, fileItemId, value, completed);
	}

	/**
	 * Updates progress of newly started or already registered upload operation
	 * 
	 * @param originalLocalPath of file to update
	 *            The file is not tracked if it is unknown and at the
	 *            same time the update operation is complete.
	 * @param value
	 *            percentage of updated progress.
	 * @param completed
	 *            completes the operation and removes it from pending progress.
	 */
	public static void updateUpload(String originalLocalPath, int value, boolean completed) {
		update(PROGRESS_TYPE__UPLOAD, originalLocalPath, value, completed);
	}

	/**
	 * Updates progress and data storage
	 * 
	 * @param progressType 
	 * 				Type of progress
	 * @param fileItemId 
	 * 				fileItemId of file to update registered
	 * 			 	The file is not tracked if it is unregistered and at the
	 *            	same time the update operation is complete.
	 * @param value
	 *           	percentage of updated progress.
	 * @param completed
	 *            	completes the operation and removes it from pending progress.
	 */
	private synchronized static void update(int progressType, String fileItemId, int value, boolean completed) {

		if (instance == null) {
			instance = new ProgressCenter();
		}
		
		// Update progress data in memory
		Progress progress = completed ? instance.progressMap.remove(fileItemId) : instance.progressMap.get(fileItemId);
		if (progress == null) {
			progress = new Progress(progressType, value);
			// A finished operation that was never tracked is reported but not stored.
			if (!completed) { // For unknown operations that already finished it is possible
				instance.progressMap.put(fileItemId, progress);
			}
		} else {
			progress.type = progressType;
			progress.value = value;
		}

		// Update progress bar
		WeakReference<ProgressReceiver> weakReference = completed ? instance.receiverMap.remove(fileItemId) : instance.receiverMap.get(fileItemId);
		if (weakReference != null) {
			final ProgressReceiver progressReceiver = weakReference.get();
			if (progressReceiver != null) {
				ProgressBar progressBar = progressReceiver.getProgressBar();
				// The bar's tag must still match the id, so a recycled view bound to another item
				// gets no updates.
				if (progressBar != null && fileItemId.equals(progressBar.getTag(R.id.TAG__PROGRESS_CENTER))) {
					final boolean isComplete = completed;
					final int progressValue = value; 
					instance.mainThreadHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (progressType == PROGRESS_TYPE__DOWNLOAD) {
								progressReceiver.onDownloadProgress(progressValue, isComplete);
							} else {
								progressReceiver.onUploadProgress(progressValue, isComplete);
							}
						}
					});
				} else if (!completed) { // No need to keep references for cleaned
											// progress bars
					instance.receiverMap.remove(fileItemId);
				}
			} else if (!completed) { // No need to keep references for removed
										// receivers
				instance.receiverMap.remove(fileItemId);
			}
		}

		// Notify listeners
		ProgressListener listener = instance.progressListenersRef == null ? null : 
				instance.progressListenersRef.get();
		if (listener != null) {
			final ProgressListener progressListener = listener;
			final boolean isComplete = completed;
			final int progressValue = value;
			instance.mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					// Every type other than DOWNLOAD, including INIT, is reported as an upload.
					if (progressType == PROGRESS_TYPE__DOWNLOAD) {
						progressListener.onDownloadProgress(progressValue, isComplete);
					} else {
						progressListener.onUploadProgress(progressValue, isComplete);
					}

				}
			});
		}
	}

	/**
	 * Cancels progress update of {@link ProgressBar} and removes {@link Progress} 
	 * from stack.
	 */
	public synchronized static void cancel(String filePath) {
		if (instance == null) {
			return;
		}

		// Check if we have download progress
		Progress progress = instance.progressMap.remove(filePath);
		// Check if we have progress bar
		WeakReference<ProgressReceiver> weakReference = instance.receiverMap.remove(filePath);
		ProgressReceiver progressReceiver = weakReference == null ? null : weakReference.get();
		ProgressBar progressBar = progressReceiver == null ? null : progressReceiver.getProgressBar();
		// onCancelled is sent only if the bar is still bound to this path.
		if (progressBar != null && filePath.equals(progressBar.getTag(R.id.TAG__PROGRESS_CENTER))) {
			final ProgressReceiver finalProgressReceiver = progressReceiver;
			instance.mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					finalProgressReceiver.onCancelled();
				}
			});
		}
		
		// Notify listeners
		ProgressListener listener = instance.progressListenersRef == null ? null : 
				instance.progressListenersRef.get();
		if (progress != null && listener != null) {
			final ProgressListener progressListener = listener;
			final Progress progressCanceled = progress;
			instance.mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					if (progressCanceled.type == PROGRESS_TYPE__DOWNLOAD) {
						// Listeners see a cancel as completion with value 0.
						progressListener.onDownloadProgress(0, true);
					} else {
						progressListener.onUploadProgress(0, true);
					}
					
				}
			});
		}
	}

	/**
	 * Registers {@link ProgressReceiver}. Progress will be assigned
	 * to {@link ProgressBar} returned from {@link ProgressReceiver},
	 * {@link ProgressReceiver#onAdded()} will be sent and, if progress is
	 * already known, the current download or upload progress as well.
	 * 
	 * @param fileItemId of file to track
	 * @param progressReceiver listener to receive all operations
	 */
	public synchronized static void register(final String fileItemId, final ProgressReceiver progressReceiver) {
		if (instance == null) {
			instance = new ProgressCenter();
		}
		final Progress progress = instance.progressMap.get(fileItemId);
		// Tagging the bar and replaying the known value run on the main thread because they touch
		// views.
		instance.mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				progressReceiver.getProgressBar().setTag(R.id.TAG__PROGRESS_CENTER, fileItemId);
				progressReceiver.onAdded();
				if (progress != null) {
					if (progress.type == PROGRESS_TYPE__DOWNLOAD) {
						progressReceiver.onDownloadProgress(progress.value, false);
					} else {
						progressReceiver.onUploadProgress(progress.value, false);
					}
				}
			}
		});
		// Registering the same id again replaces the previous receiver.
		instance.receiverMap.put(fileItemId, new WeakReference<>(progressReceiver));
	}

	/**
	 * Registers listener to receive progress for all operations
	 * 
	 * @param progressListener
	 *            listener to set, replacing the previous one
	 */
	public synchronized static void register(ProgressListener progressListener) {
		if (instance == null) {
			instance = new ProgressCenter();
		}

		instance.progressListenersRef = new WeakReference<>(progressListener);
	}

	/**
	 * Unregisters progress listeners.
	 */
	public static void unregisterProgressListener() {
		if (instance != null && instance.progressListenersRef != null) {
			// Clearing the reference stops notifications; the listener is not swapped for null.
			instance.progressListenersRef.clear();
		}
	}

	/**
	 * Unregisters all receivers from operations that can potentially return progress
	 * notifications.
	 */
	public synchronized static void unregisterAllProgressReceivers() {
		if (instance != null) {
			instance.receiverMap.clear();
		}
	}

	/**
	 * @see #PROGRESS_TYPE__INIT
	 * @see #PROGRESS_TYPE__DOWNLOAD
	 * @see #PROGRESS_TYPE__UPLOAD
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ PROGRESS_TYPE__INIT, PROGRESS_TYPE__DOWNLOAD, PROGRESS_TYPE__UPLOAD })
	public @interface ProgressType {
	}

	/**
	 * Progress object to link type with value.
	 */
	private static class Progress {
		int type = PROGRESS_TYPE__INIT;
		int value;

		public Progress(@ProgressType int type, int value) {
			super();
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * Listener to receive progress of all operations.
	 */
	public interface ProgressListener {
		/**
		 * Progress check function
		 * 
		 * @param value
		 *            current value in percent
		 * @param completed
		 *            flag that indicates that download is done
		 */
		void onDownloadProgress(int value, boolean completed);

		/**
		 * Progress check function
		 * 
		 * @param value
		 *            current value in percent
		 * @param completed
		 *            flag that indicates that upload is done
		 */
		void onUploadProgress(int value, boolean completed);
	}
	
	/**
	 * Interface definition. 
	 * Implement it to register {@link ProgressBar} for tracking.
	 */
	public interface ProgressReceiver extends ProgressListener {

		/**
		 * Triggered once while {@link ProgressReceiver} is added to stack
		 */
		public void onAdded();

		/**
		 * Triggered once when progress is cancelled before completion
		 */
		public void onCancelled();

		/**
		 * Returns {@link ProgressBar} that has been registered for item of
		 * interest.
		 * 
		 * @return {@link ProgressBar} to be used for any visual effect
		 */
		public ProgressBar getProgressBar();

	}

}
