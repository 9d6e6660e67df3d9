/*
 * A dialog that tells the user a named device's link was lost. getInstance stores the name in the
 * argument bundle, onCreate reads it back into mName, and onCreateDialog formats it into an alert
 * with the app name as title and one OK button; the remaining overrides only log.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;

import no.nordicsemi.pgt.gotcha2.R;

@SuppressLint("NewApi")
public class LinklossFragment extends DialogFragment {
	private static final String 	TAG = LinklossFragment.class.getName();
	private static final String 	ARG_NAME = "name";
	
	private String mName;

	@SuppressLint("NewApi")
	static public LinklossFragment getInstance(String name) {
		LinklossFragment fragment = new LinklossFragment();
		
		Bundle args = new Bundle();
		args.putString(ARG_NAME, name);
		fragment.setArguments(args);
		Log.v(TAG, "=getInstance=");
		return fragment;
	}

	
	@Override
	@SuppressLint("NewApi")
	public void dismiss() {
		Log.v(TAG, "=dismiss=");
		super.dismiss();
	}


	@Override
	public void onStop() {
		Log.v(TAG, "=onStop=");
		super.onStop();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "=onCreate=");
		
		// Create the fragment through getInstance, or getArguments() returns null here; reading
		// from the arguments keeps the name when the framework re-creates the fragment.
		mName = getArguments().getString(ARG_NAME);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.v(TAG, "=onCreateDialog=");
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.proximity_notification_linkloss_alert, mName))
				.setPositiveButton(android.R.string.ok,  null)
				.create();
	}
}
