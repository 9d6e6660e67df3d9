/*
 * Runs the proximity tag screen: it starts and binds ProximityService, reconnects on binding to
 * the address saved as paired, and on device selection picks connectOrPair or pairConnect through
 * the binder. Connection callbacks switch the lock image and find-me button, and the find-me
 * button toggles the service's immediate alert. Alert tips come from two paths, a broadcast
 * carrying EXTRA_RECEIVE_DATA codes and, on each start, PlayAlarm's last playAlarmType; both show
 * or dismiss the ShowTip dialog. Every start also loads or seeds the configer settings row and
 * publishes it through ConfigerDataBase.
 */
package no.nordicsemi.pgt.gotcha2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import no.nordicsemi.pgt.API;
import no.nordicsemi.pgt.nrftoolbox.profile.BleProfileService;
import no.nordicsemi.pgt.nrftoolbox.profile.BleProfileServiceReadyActivity;
import no.nordicsemi.pgt.nrftoolbox.proximity.LinklossFragment;
import no.nordicsemi.pgt.nrftoolbox.proximity.PlayAlarm;
import no.nordicsemi.pgt.nrftoolbox.proximity.ProximityManager;
import no.nordicsemi.pgt.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.pgt.nrftoolbox.proximity.ShowTip;
import no.nordicsemi.pgt.nrftoolbox.utility.DebugLogger;

@SuppressLint("NewApi")
public class ProximityActivity extends BleProfileServiceReadyActivity<ProximityService.ProximityBinder> {
	private static final String IMMEDIATE_ALERT_STATUS = "immediate_alert_status";
	private Button mFindMeButton;
	private boolean isImmediateAlertOn = false;
	private ImageView mLockImage;
	private final static String TAG = "ProximityActivity";
	private AlertDialog alert;
	private LinklossFragment dialog;
	/**
	 * True only between onStart and onStop, so onLinklossOccur shows its tip just while the screen
	 * is visible.
	 */
	private boolean isApper;
	/**
	 * Null until onServiceConnected runs; onDeviceSelected calls through it, so a selection needs
	 * the binding to have completed.
	 */
	private ProximityService.ProximityBinder iBinder;

	private ConfigerDataBase mConfigerDataBase;

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feature_proximity);
		setGUI();

		PlayAlarm.getInstance(this);

		Log.i(TAG, "进入了 gotcha2 的 ProximiyActivity方法");

		// The service is started before binding with flags 0, so binding does not create it, and
		// it keeps running after onDestroy unbinds.
		Intent intent = new Intent(this, getServiceClass());
		this.startService(intent);
		this.bindService(intent, mServiceConnection, 0);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		Log.v(TAG, "onStart ");
		// Runs on every start, so the shared settings are reloaded each time the screen returns.
		initData();
		isApper = true;
		super.onStart();
		// This receiver is registered here and unregistered in onStop, so broadcasts reach it only
		// while the screen is visible.
		IntentFilter filter = new IntentFilter(
				"com.zenraren.camer.BROADCAST_CONNECTION_STATE");
		Log.v(TAG, "filter= " + filter);
		registerReceiver(receiveBroadcastReceiver, filter);
		Intent intent = getIntent();
		// With EXTRA_NOTIFY set, the given text is shown. Otherwise the last alarm type is
		// replayed with the device's name: 1 is find-me, 11 and 21 are link loss, 2 and 12
		// dismiss the tip.
		boolean isNotify = intent.getBooleanExtra("EXTRA_NOTIFY", false);
		String name = intent.getStringExtra("EXTRA_NOTIFY_STRING");
		Log.v(TAG, "105  name = " + name + " isNotify =" + isNotify);
		if (isNotify) {
			ShowTip.getInstance().showTip(this, R.string.app_name, name);
		} else {
			PlayAlarm alarm = PlayAlarm.getInstance(this);
			name = getDeviceName();

			int receiveData = alarm.playAlarmType;
			if (receiveData == 1) {
				ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_find_alert, name));
			} else if (receiveData == 2) {
				ShowTip.getInstance().dismiss();
			} else if (receiveData == 11) {
				ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
			} else if (receiveData == 12) {
				ShowTip.getInstance().dismiss();
			} else if (receiveData == 21) {
				ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
			}
		}

		// getIntent returns the same stored intent each time, so clearing the flag makes a later
		// onStart replay the alarm type rather than show the old notify text again.
		intent.putExtra("EXTRA_NOTIFY", false);
	}

	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
	}

	@Override
	protected void onStop() {
		isApper = false;
		super.onStop();
		unregisterReceiver(receiveBroadcastReceiver);
		ShowTip.getInstance();
	}

	/**
	 * Seeds the configer table with one default row, id 0, when it is empty; otherwise it takes
	 * the first row returned by findAll. If findAll returns nothing despite a nonzero count, the
	 * previous mConfigerDataBase, null on the first start, is what gets published.
	 */
	private void initData() {
		PGTDatabaseHelper mPGTDatabaseHelper = new PGTDatabaseHelper(this);
		if (ConfigerDataBase.getCount(mPGTDatabaseHelper.getReadableDatabase()) == 0) {
			mConfigerDataBase = new ConfigerDataBase();
			mConfigerDataBase.tableId = 0;
			mConfigerDataBase.onPhoneAlert = 2;
			mConfigerDataBase.onTagAlert = 2;
			mConfigerDataBase.extremeEnable = 0;
			mConfigerDataBase.extremeValue = 1;
			mConfigerDataBase.locationEnable = 0;
			mConfigerDataBase.insertSelf(mPGTDatabaseHelper.getWritableDatabase());
		} else {
			ArrayList<ConfigerDataBase> list = ConfigerDataBase.findAll(mPGTDatabaseHelper.getReadableDatabase());
			if (list.size() > 0) {
				mConfigerDataBase = list.get(0);
			}
		}
		ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);
	}

	private BroadcastReceiver receiveBroadcastReceiver = new BroadcastReceiver() {

		public synchronized void onReceive(Context context, Intent intent) {
			// Missing data reads as -1 and matches no branch, and code 21 is not handled here,
			// unlike in onStart's replay.
			int receiveData = intent.getIntExtra("EXTRA_RECEIVE_DATA", -1);
			String name = intent.getStringExtra("DEVICE_NAME");
			Log.v(TAG, "receiveData=" + receiveData);
			if (receiveData == 1) {
				ShowTip.getInstance().showTip(ProximityActivity.this, R.string.app_name, getString(R.string.proximity_notification_find_alert, name));
			} else if (receiveData == 2) {
				ShowTip.getInstance().dismiss();
			} else if (receiveData == 11) {
				ShowTip.getInstance().showTip(ProximityActivity.this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
			} else if (receiveData == 12) {
				ShowTip.getInstance().dismiss();
			}
		}
	};

	private void setGUI() {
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
		// The lock and button are updated only if the device is still connected; the flag itself
		// is restored either way.
		isImmediateAlertOn = savedInstanceState.getBoolean(IMMEDIATE_ALERT_STATUS);
		if (isDeviceConnected()) {
			showOpenLock();
			if (isImmediateAlertOn) {
				showSilentMeOnButton();
			}
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// onServiceBinded gets the binder as an argument, so its reconnect does not depend on
			// iBinder, which is set just after.
			onServiceBinded((ProximityService.ProximityBinder) service);
			iBinder = (ProximityService.ProximityBinder) service;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onServiceBinded(ProximityService.ProximityBinder binder) {
		SharedPreferences mSP = getSharedPreferences(API.SP_NAME_CONNECT, Context.MODE_PRIVATE);
		boolean isPair = mSP.getBoolean(API.SP_CONNECT_IS_PAIR, false);
		Log.i(TAG, "==============isPair=" + isPair);
		// getRemoteDevice rejects a string that is not a valid Bluetooth address, so whenever
		// is_pair is true a mac entry must also be stored.
		if (isPair) {
			String mac = mSP.getString(API.SP_CONNECT_MAC, "");
			BluetoothManager mBLEManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBLEAapter = mBLEManager.getAdapter();
			BluetoothDevice mBLEDevice = mBLEAapter.getRemoteDevice(mac);

			binder.connect(this,mBLEDevice);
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
		return ProximityManager.LINKLOSS_SERVICE_UUID;
	}

	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
	}

	public void onFindMeClicked(View view) {
		// With Bluetooth off, a dialog asks to enable it; when no device is connected, the click
		// only logs. Otherwise each click alternates between starting and stopping the immediate
		// alert, and isImmediateAlertOn and the button label record which comes next.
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

	public void onCamerCliked(View view) {
		Intent intent = new Intent(this, CameraAcitity.class);
		startActivity(intent);
	}

	@Override
	protected void setDefaultUI() {
		// runOnUiThread lets this be called from any thread, since it changes views.
		runOnUiThread(new Runnable() {

			public void run() {
				mFindMeButton.setText(R.string.proximity_action_findme);
				mLockImage.setImageResource(R.drawable.ic_ble_un_connect);
			}
		});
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
	public void onDeviceConnected() {
		super.onDeviceConnected();
		showOpenLock();
	}

	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();
		showClosedLock();
	}

	@Override
	public void onLinklossOccur() {
		super.onLinklossOccur();
		showClosedLock();
		// Clears the alert flag and restores the default label and icon, so the next find-me click
		// starts an alert again.
		resetForLinkloss();

		DebugLogger.w(TAG, "Linkloss occur");

		// getDeviceName can be null here, in which case the default proximity name is used in the
		// tip.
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

	/**
	 * This and showSilentMeOnButton change the view directly, without runOnUiThread, so they must
	 * only be called on the UI thread, as onFindMeClicked and onRestoreInstanceState do.
	 */
	private void showFindMeOnButton() {
		mFindMeButton.setText(R.string.proximity_action_findme);
	}

	private void showSilentMeOnButton() {
		mFindMeButton.setText(R.string.proximity_action_silentme);
	}

	private void showOpenLock() {
		runOnUiThread(new Runnable() {
			public void run() {
				mFindMeButton.setEnabled(true);
				mLockImage.setImageResource(R.drawable.ic_ble_connect);
				// Dismissing here clears any link-loss tip whenever the lock shows open, as on
				// connect or bond.
				ShowTip.getInstance().dismiss();
			}
		});
	}

	private void showClosedLock() {
		runOnUiThread(new Runnable() {
			public void run() {
				mFindMeButton.setEnabled(false);
				mLockImage.setImageResource(R.drawable.ic_ble_un_connect);
			}
		});
	}

	private void showLinklossDialog(String name) {
		ShowTip.getInstance().showTip(this, R.string.app_name, getString(R.string.proximity_notification_linkloss_alert, name));
	}

	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		Log.v(TAG, ".................  onDeviceSelected ");
		String mac = device.getAddress();
		SharedPreferences mSP = getSharedPreferences(API.SP_NAME_CONNECT, Context.MODE_PRIVATE);
		boolean isPair = mSP.getBoolean(API.SP_CONNECT_IS_PAIR, false);
		// A pairing record with the same MAC goes through connectOrPair; a different device, or no
		// pairing yet, goes through pairConnect. The base class handling runs after the binder
		// call.
		if (isPair) {
			String pairMac = mSP.getString(API.SP_CONNECT_MAC, "");
			if (mac.equals(pairMac)) {
				iBinder.connectOrPair(this, device);
			} else {
				iBinder.pairConnect(this, device);
			}
		} else {
			iBinder.pairConnect(this, device);
		}
		super.onDeviceSelected(device);
	}
}
