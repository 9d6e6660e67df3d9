/*
 * Shows and edits the alert settings of one connected proximity tag, keeping them in a single
 * configuration row that is loaded or created at start. onCreate runs initData before initView,
 * because initView reads the loaded record. It runs initView before receiveData, because
 * receiveData writes into the views that initView finds. Each widget change writes into that
 * record and republishes it as the static shared instance. onStop copies the switches and seek bar
 * back and updates the database row. A receiver tracks connection state and battery level while
 * the activity exists.
 */
package com.zenraren.configer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import no.nordicsemi.pgt.gotcha2.R;

public class ConfigerAcitivity extends Activity {
	private static final String TAG = "ConfigerAcitivity";

	/**
	 * Intent extra keys read by receiveData; the battery and state extras default to 0 when
	 * absent.
	 */
	public static final String CONNECT_DEVICE_NAME = "CONNECT_DEVICE_NAME";
	public static final String CONNECT_DEVICE_BATTRY = "CONNECT_DEVICE_BATTRY";
	public static final String CONNECT_STATE = "CONNECT_STATE";

	private TextView deviceNameText;
	private TextView batteryText;
	private ImageView signalImage;
	private ConfigerDataBase mConfigerDataBase;

	private SwichView locationEnable;
	private SwichView extremeEnable;

	private MySeekBar mMySeekBar;
	/**
	 * Both actions are sent with no extras, so a receiver has to read the new value from the
	 * shared ConfigerDataBase instance.
	 */
	public static final String BROADCAST_CONFIGER_RSSI = "com.zenraren.configer.BROADCAST_CONFIGER_RSSI";
	public static final String BROADCAST_CONFIGER_LOCATION = "com.zenraren.configer.BROADCAST_CONFIGER_LOCATION";

	/**
	 * Posts the text change to the UI thread, so it is safe to call from any thread; value fills
	 * the battery format string.
	 */
	public void onBatteryValueReceived(final int value) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				batteryText.setText(getString(R.string.battery, value));
			}
		});

	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it delivers updates only between
	 * those two calls.
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "发来了的广播" + action);
			int state;
			if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
				state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE", 0);

				// Only state 1 shows the open lock; states 0, 2, 3 and -1 show the closed lock,
				// and any other value leaves the image unchanged.
				switch (state) {
				case 1: {
					mDeviceName = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_NAME");
					signalImage.setImageResource(R.drawable.proximity_lock_open);

					break;
				}
				case 2:
				case 0:
				case 3:
				case -1:
					signalImage.setImageResource(R.drawable.proximity_lock_closed);
					break;
				default:
					// there should be no such state
					break;
				}
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
				final boolean linklossService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_PRIMARY", false);
				final boolean immediateAlertService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_SECONDARY", false);
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL".equals(action)) {
				final int value = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL", -1);
				// The extra defaults to -1, and 0 is also skipped, so the label keeps its last
				// text unless a positive level arrives.
				if (value > 0)
					onBatteryValueReceived(value);
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR".equals(action)) {
			}

		}
	};
	private String mDeviceName;

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR");
		return intentFilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_configer_layout);
		// 获取数据库
		initData();
		initView();
		// Registered before receiveData so no broadcast sent after the intent values are shown is
		// missed.
		registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
		receiveData();

	}

	private void initData() {
		PGTDatabaseHelper mPGTDatabaseHelper = new PGTDatabaseHelper(this);
		// On an empty table a default row with id 0 is inserted; insertSelf closes the writable
		// database it is given.
		if (ConfigerDataBase.getCount(mPGTDatabaseHelper.getReadableDatabase()) == 0) {
			Log.i(TAG, "127 数据库初始化");
			mConfigerDataBase = new ConfigerDataBase();
			mConfigerDataBase.tableId = 0;
			mConfigerDataBase.onPhoneAlert = 2;
			mConfigerDataBase.onTagAlert = 2;
			mConfigerDataBase.extremeEnable = 0;
			mConfigerDataBase.extremeValue = 1;
			mConfigerDataBase.locationEnable = 0;
			mConfigerDataBase.insertSelf(mPGTDatabaseHelper.getWritableDatabase());

		} else {
			// findAll closes the database after reading; only the first row is used, and its id is
			// later the WHERE key for updatSelf.
			ArrayList<ConfigerDataBase> list = ConfigerDataBase.findAll(mPGTDatabaseHelper.getReadableDatabase());
			if (0 < list.size()) {
				Log.i(TAG, "139  拿出以前的数据库数据");
				mConfigerDataBase = list.get(0);
			}
		}
		// Publishing the record lets shareConfigerDataBase return this same object instead of
		// building its defaults.
		ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);
	}

	/**
	 * Shows the connection data passed in the start intent; a battery of 0 or -1 (including an
	 * absent extra) shows "N/A". For example, state=1 with battery=80 shows the open lock and the
	 * formatted 80.
	 */
	public void receiveData() {
		Intent intent = getIntent();
		String deviceName = intent.getStringExtra(ConfigerAcitivity.CONNECT_DEVICE_NAME);
		Log.v(TAG, "128  deviceName=" + deviceName);
		int battery = intent.getIntExtra(ConfigerAcitivity.CONNECT_DEVICE_BATTRY, 0);
		int state = intent.getIntExtra(ConfigerAcitivity.CONNECT_STATE, 0);

		Log.v(TAG, "132  deviceName=" + deviceName + " battery=" + battery + " state=" + state);
		if (state == 1) {
			signalImage.setImageResource(R.drawable.proximity_lock_open);
			if (battery == -1 || battery == 0) {

				batteryText.setText("N/A");

			} else {
				batteryText.setText(getString(R.string.battery, battery));
			}

		} else {
			signalImage.setImageResource(R.drawable.proximity_lock_closed);
			batteryText.setText("N/A");
		}
		if (deviceName != null) {
			deviceNameText.setText(deviceName);
		}

	}

	RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The tag is 1 for the tag group and 2 for the phone group, as set in initView; the
			// off, low and high buttons map to 0, 1 and 2, matching the index order of the arrays
			// in initView.
			int tag = (Integer) group.getTag();
			if (tag == 1) {
				switch (checkedId) {
				case R.id.off:
					mConfigerDataBase.onTagAlert = 0;
					break;
				case R.id.low:
					mConfigerDataBase.onTagAlert = 1;
					break;
				case R.id.high:
					mConfigerDataBase.onTagAlert = 2;
					break;

				default:
					break;
				}

			} else {
				switch (checkedId) {
				case R.id.phoneOff:
					mConfigerDataBase.onPhoneAlert = 0;
					break;
				case R.id.phoneLow:
					mConfigerDataBase.onPhoneAlert = 1;
					break;
				case R.id.phoneHigh:
					mConfigerDataBase.onPhoneAlert = 2;
					break;

				default:
					break;
				}
				Log.v(TAG, "alert=" + mConfigerDataBase.onTagAlert + "phone alert=" + mConfigerDataBase.onPhoneAlert);
			}
			// Republishing after every change keeps the shared instance current even before onStop
			// saves it.
			ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);
		}
	};

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		PGTDatabaseHelper mPGTDatabaseHelper = new PGTDatabaseHelper(this);
		// Switch state is read from the views here rather than trusted from the record, then saved
		// with the seek bar progress.
		if (extremeEnable.isOn()) {
			mConfigerDataBase.extremeEnable = 1;
		} else {
			mConfigerDataBase.extremeEnable = 0;
		}
		if (locationEnable.isOn()) {
			mConfigerDataBase.locationEnable = 1;
		} else {
			mConfigerDataBase.locationEnable = 0;
		}
		mConfigerDataBase.extremeValue = mMySeekBar.getProgress();
		// The row is updated WHERE id equals tableId, so it relies on the row created or read in
		// initData; updatSelf closes the database.
		mConfigerDataBase.updatSelf(mPGTDatabaseHelper.getWritableDatabase());
		Log.v(TAG, "alert=" + mConfigerDataBase.onTagAlert);
		ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mCommonBroadcastReceiver);
		super.onDestroy();
	}

	private void initView() {
		RadioGroup onTagRadioGroup = (RadioGroup) findViewById(R.id.OnTag);
		int[] tagPlace = { R.id.off, R.id.low, R.id.high };
		int tagvalue = mConfigerDataBase.onTagAlert;
		// The stored value is used as an array index, so it must be 0, 1 or 2. check runs before
		// the listener is attached, so restoring the saved choice does not fire onCheckedChanged.
		onTagRadioGroup.check(tagPlace[tagvalue]);
		// The tag is set before the listener, because the listener unboxes it and would fail on a
		// null tag.
		onTagRadioGroup.setTag(1);
		onTagRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

		RadioGroup onPhoneRadioGroup = (RadioGroup) findViewById(R.id.OnPhone);
		final int[] phonePlace = { R.id.phoneOff, R.id.phoneLow, R.id.phoneHigh };
		int phonevalue = mConfigerDataBase.onPhoneAlert;
		onPhoneRadioGroup.check(phonePlace[phonevalue]);
		onPhoneRadioGroup.setTag(2);
		onPhoneRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

		// 第二个switch
		locationEnable = (SwichView) findViewById(R.id.swichView2);
		locationEnable.setOnInt(mConfigerDataBase.locationEnable);
		locationEnable.setOnChangeValue(new ChangeValueInterface() {

			@Override
			public void changeValue(int value) {
				// The record and the shared instance are updated before the broadcast goes out, so
				// receivers reading the shared instance see the new value.
				mConfigerDataBase.locationEnable = value;
				ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);

				Intent broadcast = new Intent(BROADCAST_CONFIGER_LOCATION);
				sendBroadcast(broadcast);

			}
		});
		// 第一个switch
		extremeEnable = (SwichView) findViewById(R.id.swichView1);
		extremeEnable.setOnInt(mConfigerDataBase.extremeEnable);
		Log.v(TAG, "locationEnable=" + mConfigerDataBase.locationEnable + "==" + mConfigerDataBase.extremeEnable);
		extremeEnable.setOnChangeValue(new ChangeValueInterface() {

			@Override
			public void changeValue(int value) {
				mConfigerDataBase.extremeEnable = value;
				ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);

				Intent broadcast = new Intent(BROADCAST_CONFIGER_RSSI);
				sendBroadcast(broadcast);
				Log.v(TAG, "extremeEnable=" + value);
				// The seek bar is usable only while this switch is on; a value of 0 disables it.
				if (value == 0) {
					mMySeekBar.mSeekBar.setEnabled(false);
				} else {
					mMySeekBar.mSeekBar.setEnabled(true);
				}

			}
		});

		mMySeekBar = (MySeekBar) findViewById(R.id.mySeekBar1);
		mMySeekBar.setProgress(mConfigerDataBase.extremeValue);
		mMySeekBar.setOnChangeValue(new ChangeValueInterface() {

			@Override
			public void changeValue(int value) {
				mConfigerDataBase.extremeValue = value;
				ConfigerDataBase.setshareConfigerDataBase(mConfigerDataBase);

			}
		});
		// Applies the same enable rule once at startup, because changeValue runs only on later
		// changes.
		if (mConfigerDataBase.extremeEnable == 0) {
			mMySeekBar.mSeekBar.setEnabled(false);
		} else {
			mMySeekBar.mSeekBar.setEnabled(true);
		}

		signalImage = (ImageView) findViewById(R.id.signal_image);
		deviceNameText = (TextView) findViewById(R.id.deviceNameText);
		batteryText = (TextView) findViewById(R.id.battery);

		// 跳转按钮
		Button locationBtn = (Button) findViewById(R.id.button1);
		locationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfigerAcitivity.this, LocationListActivity.class);
				
				startActivity(intent);
			}
		});

		TextView versionText = (TextView) findViewById(R.id.versionText);
		versionText.setText("Version number: "+getAppVersionName(this));

		
	}
	
	/**
	 * Returns an empty string when the package lookup throws or the version name is empty, so the
	 * label then shows only its prefix.
	 */
	private String getAppVersionName(Context context) {  
        String versionName = "";  
        try {   
            // ---get the package info---   
            PackageManager pm = context.getPackageManager();  
            PackageInfo packageInfo = pm.getPackageInfo("no.nordicsemi.pgt.gotcha2", 0);  
            versionName = packageInfo.versionName;  
            if (TextUtils.isEmpty(versionName)) {  
                return "";  
            }
        } catch (Exception e) {   
            e.printStackTrace();  
        }   
        return versionName;  
    }  

}
