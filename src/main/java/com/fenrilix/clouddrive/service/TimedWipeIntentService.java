package com.fenrilix.clouddrive.service;

import android.app.IntentService;
import android.content.Intent;

import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.service.events.WipeDeviceRequest;

/**
 * Posts a wipe device request when started.
 */
public class TimedWipeIntentService extends IntentService {

	/**
	 * Sets name of background thread.
	 */
	public TimedWipeIntentService() {
		super("TimedWipe");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The stored wipe time goes with the user's settings, so a later boot sets no alarm.
		Settings.getInstance().clearUsersSettings();
		// Posts on the main thread bus; whatever handles WipeDeviceRequest does the actual wipe.
		BusProvider.getInstance().post(new WipeDeviceRequest());
	}

}
