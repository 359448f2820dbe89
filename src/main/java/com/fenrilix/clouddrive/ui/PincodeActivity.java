/*
 * Runs a four-digit pin screen for one of four flows (unlock, activate, deactivate, change) as a
 * small state machine. onCreate reads the flow from the launching intent, then either restores the
 * step, typed digits and pending new pin from the saved bundle or starts at the flow's first step.
 * All ten digit buttons share one listener that fills the four circle indicators and, on the
 * fourth digit, passes the pin to processCurrentState. That method checks it against the pin in
 * Settings, moves to the next step or saves a new pin, and ends the screen through finish, which
 * also updates PincodeAppLock.
 */
package com.fenrilix.clouddrive.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.service.PincodeAppLock;

/**
 * Implements an application-wide lock with a 4-digit pincode, activation, deactivation and unlock behavior.
 * 
 * In UNLOCK mode the user cannot leave the screen with the back button until the correct pincode is entered.
 * <p>
 * CHANGE is internally handled as DEACTIVATE followed by entering a new pincode.
 * <p>
 * The pin activation state is controlled by {@link com.fenrilix.clouddrive.Settings}.
 * On successfully completed ACTIVATE, DEACTIVATE  or CHANGE flows, settings are updated internally.  
 */
public class PincodeActivity extends AppCompatActivity {
	
	/**
	 * createIntent writes the chosen Flow under this key and onCreate reads it back.
	 */
	private static final String EXTRASKEY__ACTIVITY_FLOW = "ACTIVITY_FLOW";
	
	/**
	 * Written in onSaveInstanceState and read in onCreate, so typed digits, the current step and
	 * the first new-pin entry survive the activity being recreated.
	 */
	private static final String BUNDLEKEY__ACTIVITY_STATE = "ACTIVITY_STATE";
	private static final String BUNDLEKEY__ENTERED_PINCODE = "ENTERED_PINCODE";
	private static final String BUNDLEKEY__NEW_PINCODE = "NEW_PINCODE";

	/**
	 * Set as the result only when a correct pin is entered in the UNLOCK step.
	 */
	public static final int RESULT__USER_IS_LOGGED = 3;

	/**
	 * Steps within a flow: CHANGE goes DEACTIVATE, ENTER_NEW, ENTER_NEW_AGAIN; ACTIVATE starts at
	 * ENTER_NEW; UNLOCK and DEACTIVATE finish after one check.
	 */
	private enum FlowState {
		UNLOCK,
		DEACTIVATE,
		ENTER_NEW,
		ENTER_NEW_AGAIN,
	}

	public enum Flow {
		UNLOCK,
		ACTIVATE,
		DEACTIVATE,
		CHANGE
	}
	
	/**
	 * A button's index here equals its digit; onCreate stores the index as the view tag and the
	 * listener reads it back as the digit typed.
	 */
	private final int[] pincodeButtonResIdArray = {
			R.id.zeroButtonTV,
			R.id.oneButtonTV,
			R.id.twoButtonTV,
			R.id.threeButtonTV,
			R.id.fourButtonTV,
			R.id.fiveButtonTV,
			R.id.sixButtonTV,
			R.id.sevenButtonTV,
			R.id.eightButtonTV,
			R.id.nineButtonTV
	};
	
	private TextView hintTV;
	/**
	 * One circle per digit position; image level 1 shows a typed digit and 0 an empty slot.
	 */
	private ImageView circlesIVarray[] = new ImageView[4];
	
	private Flow flow = Flow.UNLOCK; 
	private FlowState currentState = FlowState.UNLOCK;
	
	private String enteredPin = ""; 
	/**
	 * Holds the first entry of the new pin between ENTER_NEW and ENTER_NEW_AGAIN.
	 */
	private String newPincode = null;
	
	private PincodeButtonOnClickListener commonPincodeButtonOnClickListener = new PincodeButtonOnClickListener();


	public static Intent createIntent(Context callerContext, Flow flow) {
		Intent intent = new Intent(callerContext, PincodeActivity.class);
		intent.putExtra(EXTRASKEY__ACTIVITY_FLOW, flow); 
		return intent;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pincode);
		
		// Initialize settings if needed
		Settings.getInstance();
		if (getIntent() != null) {
			flow = (Flow) getIntent().getSerializableExtra(EXTRASKEY__ACTIVITY_FLOW);
		}

		if (savedInstanceState != null) {
			enteredPin = savedInstanceState.getString(BUNDLEKEY__ENTERED_PINCODE);
			currentState = (FlowState) savedInstanceState.getSerializable(BUNDLEKEY__ACTIVITY_STATE);
			newPincode = savedInstanceState.getString(BUNDLEKEY__NEW_PINCODE);
		} else {
			currentState = getInitialStateForFlow(flow);
		}

		hintTV = (TextView) findViewById(R.id.hintTV);
		hintTV.setText(getHintForState(currentState));	
		
		circlesIVarray[0] = (ImageView) findViewById(R.id.circleOneIV);
		circlesIVarray[1] = (ImageView) findViewById(R.id.circleTwoIV);
		circlesIVarray[2] = (ImageView) findViewById(R.id.circleThreeIV);
		circlesIVarray[3] = (ImageView) findViewById(R.id.circleFourIV);
		// Refills circles for digits restored from the bundle, e.g. a saved "27" fills the first
		// two.
		for(int i = 0 ; i< enteredPin.length(); i++) {
			circlesIVarray[i].setImageLevel(1);
		}

		for (int i = 0; i < pincodeButtonResIdArray.length; i++) {
			TextView tv = (TextView) findViewById(pincodeButtonResIdArray[i]);
			tv.setOnClickListener(commonPincodeButtonOnClickListener);
			tv.setTag(i);
		}
		
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		// In UNLOCK there is no cancel button and onBackPressed does nothing, so the screen only
		// closes after a correct pin.
		if (flow == Flow.UNLOCK) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLEKEY__ENTERED_PINCODE, enteredPin);
		outState.putSerializable(BUNDLEKEY__ACTIVITY_STATE, currentState);
		// Only stored once set; without it onCreate restores null.
		if (newPincode != null) {
			outState.putString(BUNDLEKEY__NEW_PINCODE, newPincode);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		if (flow != Flow.UNLOCK) {
			super.onBackPressed();
		}
	}


	/**
	 * Finishes and stores the last active date in the pincode lock.
	 */
	@Override
	public void finish() {
		// Every exit, including cancel, records the last active date and refreshes the lock.
		super.finish();
		PincodeAppLock.getInstance().storeLastActiveDate();
		PincodeAppLock.getInstance().refresh();
	}

	/** 
	 * Clean digits typed so far 
	 */
	private void cleanPincode() {
		enteredPin = "";
		for (int i = 0; i < 4; i++) {
			circlesIVarray[i].setImageLevel(0);
		}
	}

	/** 
	 * Returns the string identifier used to show a hint for each state in the pincode flow.
	 */
	private static int getHintForState(FlowState state) {
		switch (state) {
			case UNLOCK:
				return R.string.login__pincode_enter;
			case DEACTIVATE:
				return R.string.login__pincode_enter_current;
			case ENTER_NEW:
				return R.string.login__pincode_enter_new;
			case ENTER_NEW_AGAIN:
				return R.string.login__pincode_enter_new_again;
		}
		return R.string.login__pincode_enter;
	}


	private static FlowState getInitialStateForFlow(Flow flow) {
		switch (flow) {
		case UNLOCK:
			return FlowState.UNLOCK;
		case DEACTIVATE:
		case CHANGE:
			return FlowState.DEACTIVATE;
		case ACTIVATE:
			return FlowState.ENTER_NEW;
		}
		return FlowState.UNLOCK;
	}


	/**
	 * Changing step also clears the typed digits, so the next step starts empty.
	 */
	private void changeCurrentState(FlowState newState) {
		currentState = newState;
		hintTV.setText(getHintForState(currentState));
		cleanPincode();
	}


	private void showInvalidPinWarning() {
		cleanPincode();
		Toast.makeText(PincodeActivity.this, R.string.login__pincode_wrong, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Receives the complete four-digit pin. A wrong pin clears the digits and stays in the same
	 * step.
	 */
	private void processCurrentState(String confirmedPin) {
		final Settings settings = Settings.getInstance();
		switch (currentState) {
		case UNLOCK: // Checked correct pin. Just return result
			if (confirmedPin.equals(settings.getPincode())) {
				setResult(RESULT__USER_IS_LOGGED);
				finish();
			} else {
				showInvalidPinWarning();
			}
			break;
		case DEACTIVATE: 
			if (confirmedPin.equals(settings.getPincode())) {
				if (flow == Flow.DEACTIVATE) { // DEACTIVATE result
					settings.setPinActivated(false);
					finish();
				} else { // CHANGE result - Initiate new pincode flow
					changeCurrentState(FlowState.ENTER_NEW);
				}
			} else {
				showInvalidPinWarning();
			}
			break;
		case ENTER_NEW:
			// The first entry is accepted as typed; it becomes the new pin only if ENTER_NEW_AGAIN
			// matches it, otherwise the user retries the second entry against the same value.
			newPincode = confirmedPin;
			changeCurrentState(FlowState.ENTER_NEW_AGAIN);
			break;
		case ENTER_NEW_AGAIN:
			if (confirmedPin.equals(newPincode)) {
				settings.setPinActivated(true);
				settings.setPin(confirmedPin);
				Toast.makeText(this, R.string.login__pincode_saved, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				showInvalidPinWarning();
			}
			break;
		}
	}


	/** 
	 * Shared callback for all pincode buttons.
	 * Validates input and updates the activity step or flow.
	 */
	private class PincodeButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int number;
			
			number = (Integer) v.getTag();
			
			int length;
			if ( enteredPin == null) {
				length = 0;
				
			} else {
				length = enteredPin.length();
			}
			
			// Taps 1, 2, 3, 4 see lengths 0 to 3; on the fourth, enteredPin becomes "1234" and is
			// processed. If four digits are already held, the tap starts a new pin with just this
			// digit and empties the other circles.
			if ( length < 4) {
				circlesIVarray[length].setImageLevel(1);
				enteredPin += String.valueOf(number);
				if (length == 3) {
					processCurrentState(enteredPin);
				}
				
			} else {
				enteredPin = String.valueOf(number);
				circlesIVarray[0].setImageLevel(1);
				for ( int i =1 ; i <= 3 ; i ++) {
					circlesIVarray[i].setImageLevel(0);
				}
			}
		}
	}

}
