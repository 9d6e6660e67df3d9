package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import no.nordicsemi.pgt.nrftoolbox.profile.BleManager;
import no.nordicsemi.pgt.nrftoolbox.profile.BleProfileService;

/**
 * Keeps the connection to the tag through ProximityManager. It starts the phone-side GATT server,
 * ProximityBlueService, and takes the disconnect action of the manager's notification.
 */
public class ProximityService extends BleProfileService implements ProximityManagerCallbacks {
	private ProximityManager mProximityManager;
	private final ProximityBinder mBinder = new ProximityBinder();

	public class ProximityBinder extends LocalBinder {
		/** Connects with the saved code. */
		public void connect(final Context context, final BluetoothDevice device) {
			setDevice(device);
			mProximityManager.connect(context, device);
		}

		/** Pairs: reads the code from the tag. */
		public void pairConnect(final Context context, final BluetoothDevice device) {
			setDevice(device);
			mProximityManager.pairConnect(context, device);
		}

		/** Connects with the saved code, or pairs again if the tag refuses it. */
		public void connectOrPair(final Context context, final BluetoothDevice device) {
			setDevice(device);
			mProximityManager.connectOrPair(context, device);
		}

		/** Rings the tag at the on-tag alert level. */
		public void startImmediateAlert() {
			mProximityManager.writeImmediateAlertOn();
		}

		public void stopImmediateAlert() {
			mProximityManager.writeImmediateAlertOff();
		}
	}

	private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			mProximityManager.disconnect2();
		}
	};

	@Override
	protected BleManager<?> initializeManager() {
		mProximityManager = new ProximityManager(this);
		mProximityManager.setGattCallbacks(this);
		return mProximityManager;
	}

	@Override
	protected LocalBinder getBinder() {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mDisconnectActionBroadcastReceiver, new IntentFilter(ProximityManager.ACTION_DISCONNECT));
		startService(new Intent(this, ProximityBlueService.class));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mDisconnectActionBroadcastReceiver);
		super.onDestroy();
	}
}
