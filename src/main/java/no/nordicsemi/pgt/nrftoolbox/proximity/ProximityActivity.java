/*
 * Screen for a connected proximity tag, with ProximityService named as the service class for the
 * base activity. On every start it loads the alert settings from the database and publishes them
 * as the shared ConfigerDataBase. It shows the connection state through a lock image and the Find
 * Me button's enabled state. Alert tips reach ShowTip by three routes: notification extras, the
 * PlayAlarm singleton's playAlarmType when opened from inside the app, and a broadcast receiver
 * that is live only between onStart and onStop. The Find Me button toggles an immediate alert on
 * the service, and that state survives re-creation through the saved-instance bundle.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenraren.camer.CameraAcitity;
import com.zenraren.configer.ConfigerDataBase;
import com.zenraren.configer.PGTDatabaseHelper;

import java.util.ArrayList;
import java.util.UUID;

import no.nordicsemi.pgt.gotcha2.R;
import no.nordicsemi.pgt.nrftoolbox.profile.BleProfileService;
import no.nordicsemi.pgt.nrftoolbox.profile.BleProfileServiceReadyActivity;
import no.nordicsemi.pgt.nrftoolbox.utility.DebugLogger;

@SuppressLint("NewApi")
public class ProximityActivity extends BleProfileServiceReadyActivity<ProximityService.ProximityBinder> {
	/**
	 * Bundle key for isImmediateAlertOn. It is written in onSaveInstanceState and read in
	 * onRestoreInstanceState.
	 */
	private static final String IMMEDIATE_ALERT_STATUS = "immediate_alert_status";
	
	private Button mFindMeButton;
	private ImageView mLockImage;
	/**
	 * Decides whether a Find Me press starts or stops the immediate alert; link loss clears it.
	 */
	private boolean isImmediateAlertOn = false;
	
	private AlertDialog alert;
	
	private LinklossFragment dialog;
	
	private static final String TAG = "ProximityActivity";
	/**
	 * True from onStart until onStop; a link loss shows its tip only while it is set.
	 */
	private boolean isApper;
	
	private ConfigerDataBase mConfigerDataBase;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			onServiceBinded((ProximityService.ProximityBinder) service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	
	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feature_proximity);
		setGUI();
		// If this is the first call, the PlayAlarm singleton keeps this activity's application
		// context.
		PlayAlarm.getInstance(this);
		Log.i(TAG, "进入了 nrftoolbox 的 ProximiyActivity方法");
	}
	
	/**
	 * No binder state is kept; onFindMeClicked reaches the service through getService() instead.
	 */
	@Override
	protected void onServiceBinded(final ProximityService.ProximityBinder binder) {
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onStart() {
		Log.v(TAG, "onStart ");
		
		// Loads and publishes the shared config before super.onStart. PlayAlarm and
		// ProximityManager read the shared instance.
		initData();
		isApper = true;
		super.onStart();
		// Registered here and unregistered in onStop, so broadcasts only change the tip while the
		// activity is started.
		IntentFilter filter = new IntentFilter("com.zenraren.camer.BROADCAST_CONNECTION_STATE");
		Log.v(TAG , "filter= "+filter);
		this.registerReceiver(receiveBroadcastReceiver, filter);
		
		//由notify来的。
		Intent i = getIntent();
		// From a notification, the name extra is shown as the message as-is. The in-app path
		// instead formats the device name into a string resource.
		boolean isNotify = i.getBooleanExtra("EXTRA_NOTIFY", false);
		String name = i.getStringExtra("EXTRA_NOTIFY_STRING");
		
		Log.v(TAG, "name = " + name + " isNotify =" + isNotify);

		if (isNotify) { //是由Notify来的
			ShowTip.getInstance().showTip(this, R.string.app_name, name);
		} else { //应用内跳转进来的
			name = getDeviceName();
			int receiveData = PlayAlarm.getInstance(this).playAlarmType;
			// playAlarmType picks the tip: 1 shows the find alert, 11 and 21 show the link-loss
			// alert, and 2 and 12 dismiss it. A value of 0 or any other value leaves the tip
			// unchanged.
			if (receiveData == 1) {
				ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_find_alert, name));
			} else if (receiveData == 2) {
				ShowTip.getInstance().dismiss();
			} else if (receiveData == 11) {
				//断开链接alert展示
				ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
			} else if (receiveData == 12) {
				ShowTip.getInstance().dismiss();
			} else if (receiveData == 21) {
				ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
			}
		}
		//获完之后，该置false
		i.putExtra("EXTRA_NOTIFY", false);

	}
	@Override
	protected void onStop() {
		isApper = false;
		super.onStop();
		// Pairs with the registerReceiver call in onStart; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiveBroadcastReceiver);
		ShowTip.getInstance();
		
	}

	private BroadcastReceiver receiveBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no branch and is ignored. Unlike the onStart
			// path, 21 is not handled here.
			int receiveData = intent.getIntExtra("EXTRA_RECEIVE_DATA", -1);
			String name = intent.getStringExtra("DEVICE_NAME");
			Log.v(TAG, "354 receiveData=" + receiveData);
			
			if (receiveData == 1) {
				ShowTip.getInstance().showTip(ProximityActivity.this, R.string.app_name, getString(R.string.proximity_notification_find_alert, name));

			} else if (receiveData == 2) {
				ShowTip.getInstance().dismiss();
				
			} else  if (receiveData == 11) {
				//断开链接alert展示
				ShowTip.getInstance().showTip(ProximityActivity.this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));

			} else if (receiveData == 12) {
				ShowTip.getInstance().dismiss();
			}
		}
	};
	
	private void initData() {
		PGTDatabaseHelper mPGTDatabaseHelper = new PGTDatabaseHelper(this);
		SQLiteDatabase db = mPGTDatabaseHelper.getReadableDatabase();
		// On first run the table is empty, so a default row is stored with both alert settings at
		// 2 and the other options off. Otherwise the first stored row is used.
		if (ConfigerDataBase.getCount(db) == 0) {
			mConfigerDataBase = new ConfigerDataBase();
			mConfigerDataBase.tableId = 0;
			mConfigerDataBase.onPhoneAlert = 2;
			mConfigerDataBase.onTagAlert = 2;
			mConfigerDataBase.extremeEnable = 0;
			mConfigerDataBase.extremeValue = 0;
			mConfigerDataBase.locationEnable = 0;
			// The insert needs a writable database; the readable one served only for the count.
			db = mPGTDatabaseHelper.getWritableDatabase();
			mConfigerDataBase.insertSelf(db);
		} else {
			ArrayList<ConfigerDataBase> list = ConfigerDataBase.findAll(db);
			// With no rows, mConfigerDataBase keeps its value from an earlier start (null on the
			// first), and that value is what gets published.
			if (list.size() > 0) {
				mConfigerDataBase = list.get(0);
			}
		}
		ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);
	}
	
	private void setGUI() {
		// set GUI
		mFindMeButton = (Button) findViewById(R.id.action_findme);
		mLockImage = (ImageView) findViewById(R.id.imageLock);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IMMEDIATE_ALERT_STATUS, isImmediateAlertOn);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isImmediateAlertOn = savedInstanceState.getBoolean(IMMEDIATE_ALERT_STATUS);
		
		// The saved state is applied only while connected: the lock opens and the button reads
		// Silent Me again if the alert was on.
		if (isDeviceConnected()) {
			showOpenLock();
			if (isImmediateAlertOn) {
				showSilentMeOnButton();
			}
		}
	}
	
	@Override
	protected void onServiceUnbinded() {
		
	}
	
	@Override
	protected Class<? extends BleProfileService> getServiceClass() {
		return ProximityService.class;
	}
	
	@Override
	protected int getAboutTextId() {
		return R.string.proximity_about_text;
	}
	
	@Override
	protected int getDefaultDeviceName() {
		return R.string.proximity_default_name;
	}
	
	@Override
	protected UUID getFilterUUID() {
		// Returned to the base activity as the UUID that device filtering uses.
		return ProximityManager.LINKLOSS_SERVICE_UUID;
	}
	
	/**
	 * This method is called when FindMe button has been pressed
	 * @param view
	 */
	public void onFindMeClicked(View view) {
		// With Bluetooth off, the base class dialog is shown. While disconnected, a press is only
		// logged. Otherwise the label, the service call and the flag change together, so the label
		// always matches isImmediateAlertOn.
		if (isBLEEnabled()) {
			if (!isDeviceConnected()) {
				Log.v(TAG, "==is disconnect==");
			} else {
				if (!isImmediateAlertOn) {
					showSilentMeOnButton();
					getService().startImmediateAlert();
					isImmediateAlertOn = true;
				} else {
					showFindMeOnButton();
					getService().stopImmediateAlert();
					isImmediateAlertOn = false;
				}
			}
		} else {
			showBLEDialog();
		}
	}

	//进入照相页面
	public void onCamerCliked(View view) {
		Intent intent  = new Intent(this, CameraAcitity.class);
		startActivity(intent);
	}
	
	@Override
	protected void setDefaultUI() {
		// runOnUiThread lets this be called from any thread; it runs at once when already on the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFindMeButton.setText(R.string.proximity_action_findme);
				mLockImage.setImageResource(R.drawable.proximity_lock_closed);
			}
		});
		
	}

	@Override
	public void onServicesDiscovered(boolean optionalServicesFound) {
		// do nothing
	}
	
	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		// Opening the lock also dismisses any tip still shown, such as a link-loss alert.
		showOpenLock();
	}
	
	
	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();
		showClosedLock();
		
	}
	
	@Override
	public void onBondingRequired() {
		showClosedLock();
	}
	
	@Override
	public void onBonded() {
		showOpenLock();
	}
	
	@Override
	public void onLinklossOccur() {
		// Closes the lock, clears the immediate-alert flag and resets the button text. It then
		// shows the link-loss tip only while the activity is started. A null device name falls
		// back to the default name resource.
		super.onLinklossOccur();
		Log.i(TAG, "285--------进入了子Activity 的  这个方法没有的呀====");
		showClosedLock();
		resetForLinkloss();
		
		DebugLogger.w(TAG, "Linkloss occur");
		String deviceName = getDeviceName();
		if (deviceName == null) {
			deviceName = getString(R.string.proximity_default_name);
		}
		if (isApper) {
			showLinklossDialog(deviceName);
		}
	}
	
	private void resetForLinkloss() {
		isImmediateAlertOn = false;
		setDefaultUI();
	}
	
	private void showFindMeOnButton() {
		mFindMeButton.setText(R.string.proximity_action_findme);
	}
	
	private void showSilentMeOnButton() {
		mFindMeButton.setText(R.string.proximity_action_silentme);
	}
	
	private void showOpenLock() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "337------>在这里改变  信号量的图标(打开)");
				mFindMeButton.setEnabled(true);
				mLockImage.setImageResource(R.drawable.proximity_lock_open);
				// Dismissing here clears a find or link-loss tip as soon as the device connects or
				// bonds.
				ShowTip.getInstance().dismiss();
			}
		});
	}
	
	private void showClosedLock() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "354------>在这里改变  信号量的图标(关闭)");
				// Disabling the button blocks Find Me presses until a connect or bond opens the
				// lock again.
				mFindMeButton.setEnabled(false);
				mLockImage.setImageResource(R.drawable.proximity_lock_closed);
			}
		});
	}
	
	private void showLinklossDialog(String name) {
		// Uses the same message as the broadcast branch for 11, so both routes give identical
		// link-loss tips.
		ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
	}
	
}
