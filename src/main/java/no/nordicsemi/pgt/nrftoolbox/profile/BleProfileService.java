/*
 * Turns a BleManager's callbacks into broadcasts and keeps a small state for bound screens.
 * onCreate gets the manager from the subclass's initializeManager, and from then on the manager
 * calls this service's callback methods. Each callback sends one broadcast with its action and
 * extras, and the three connection callbacks also set mConnected. The LocalBinder reads mConnected
 * and mDeviceName and passes a user's disconnect on as disconnect2. setDevice has to run before a
 * connection starts, or the connection-state broadcasts carry a null name.
 */
package no.nordicsemi.pgt.nrftoolbox.profile;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Owns a BleManager and is its callbacks. Each callback is told to the screens by a broadcast, and
 * the binder knows the connection state and the device name.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR";

	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_NAME";
	public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BOND_STATE";
	public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_CODE";

	/**
	 * Values of EXTRA_CONNECTION_STATE. Link loss has its own value, so receivers can tell a lost
	 * link from a plain disconnect.
	 */
	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;

	/**
	 * Set once in onCreate and closed in onDestroy; binder calls go straight to it.
	 */
	private BleManager<?> mBleManager;
	private boolean mConnected;
	/**
	 * Null until setDevice runs; it is sent with every connection-state broadcast.
	 */
	private String mDeviceName;

	public class LocalBinder extends Binder {
		/** Disconnects on the user's request, so the manager does not reconnect. */
		public final void disconnect() {
			mBleManager.disconnect2();
		}

		public final boolean isConnected() {
			return mConnected;
		}

		public final String getDeviceName() {
			return mDeviceName;
		}

		/** Remembers the device that the manager is told to connect to. */
		protected final void setDevice(final BluetoothDevice device) {
			// getName can return null for a device with no known name, and getDeviceName then
			// returns null too.
			mDeviceName = device.getName();
		}
	}

	/** Creates the manager, with this service as its callbacks. */
	protected abstract BleManager<?> initializeManager();

	protected abstract LocalBinder getBinder();

	@Override
	public IBinder onBind(final Intent intent) {
		return getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBleManager = initializeManager();
	}

	@Override
	public void onDestroy() {
		// The GATT link is closed before super.onDestroy, the reverse of onCreate, where the
		// manager is made after super.onCreate.
		mBleManager.closeBluetoothGatt();
		super.onDestroy();
	}

	private void sendConnectionState(final int state) {
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
		broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceConnected() {
		mConnected = true;
		sendConnectionState(STATE_CONNECTED);
	}

	@Override
	public void onDeviceDisconnected() {
		mConnected = false;
		sendConnectionState(STATE_DISCONNECTED);
	}

	@Override
	public void onLinklossOccur() {
		mConnected = false;
		sendConnectionState(STATE_LINK_LOSS);
	}

	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		// The primary service is always reported as found; only the optional Immediate Alert
		// result changes.
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
		sendBroadcast(broadcast);
	}

	@Override
	public void onBondingRequired() {
		// Bonding required goes out as BOND_BONDING. The ready activity maps any value but
		// BOND_BONDED to onBondingRequired.
		sendBroadcast(new Intent(BROADCAST_BOND_STATE).putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
	}

	@Override
	public void onBonded() {
		sendBroadcast(new Intent(BROADCAST_BOND_STATE).putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
	}

	@Override
	public void onBatteryValueReceived(final int value) {
		sendBroadcast(new Intent(BROADCAST_BATTERY_LEVEL).putExtra(EXTRA_BATTERY_LEVEL, value));
	}

	@Override
	public void onError(final String message, final int errorCode) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		sendBroadcast(broadcast);
	}
}
