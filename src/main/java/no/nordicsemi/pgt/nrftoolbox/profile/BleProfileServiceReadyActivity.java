/*
 * Base activity that mirrors a BleProfileService on its screen. The final onCreate lets the
 * subclass set its views through onCreateView, then finds the connect button, registers one
 * receiver for the service's five broadcast actions, and binds the service with no flags, so the
 * binding connects only once the service exists. Each broadcast is turned back into the matching
 * callback method; a subclass may override these, and the base versions keep the button label and
 * the last battery value. The connect button checks Bluetooth first, then either disconnects
 * through the binder or opens a scan dialog whose pick goes to onDeviceSelected.
 */
package no.nordicsemi.pgt.nrftoolbox.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.zenraren.configer.ConfigerAcitivity;

import java.util.ArrayList;
import java.util.UUID;

import no.nordicsemi.pgt.gotcha2.R;

/**
 * Base of the screens that work through a BleProfileService. It holds the service's binder, turns
 * the service's broadcasts back into the callbacks, and runs the connect button (scan and pick a
 * device, or disconnect), the settings entry and the About menu.
 */
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends Activity implements BleManagerCallbacks {
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Null until the binding connects, and null again after the service goes away. The disconnect
	 * branch of onConnectClicked uses it unchecked, but it is reached only after isDeviceConnected
	 * found it non-null.
	 */
	private E mService;
	private Button mConnectButton;
	/**
	 * -1 until the first battery broadcast; the settings screen gets it as it is.
	 */
	private int mBatteryValue = -1;

	/**
	 * Only keeps the binder. A subclass that needs onServiceBinded binds the service itself, so the
	 * base neither connects a second time nor again on each return to the screen.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The unchecked cast holds only when getServiceClass names a service whose binder is
			// of type E.
			mService = (E) service;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Android calls this when the service is lost, not on unbindService, so
			// onServiceUnbinded does not run when onDestroy unbinds.
			mService = null;
			onServiceUnbinded();
		}
	};

	private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
				// A missing extra reads as disconnected, and any state other than CONNECTED or
				// LINK_LOSS ends in onDeviceDisconnected.
				final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
				if (state == BleProfileService.STATE_CONNECTED) {
					onDeviceConnected();
				} else if (state == BleProfileService.STATE_LINK_LOSS) {
					onLinklossOccur();
				} else {
					onDeviceDisconnected();
				}
			} else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
				onServicesDiscovered(intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false));
			} else if (BleProfileService.BROADCAST_BOND_STATE.equals(action)) {
				// Only BOND_BONDED leads to onBonded; BOND_BONDING, BOND_NONE or a missing extra
				// all lead to onBondingRequired.
				if (intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
					onBonded();
				} else {
					onBondingRequired();
				}
			} else if (BleProfileService.BROADCAST_BATTERY_LEVEL.equals(action)) {
				// A missing extra gives -1, the same as the value before any reading came.
				onBatteryValueReceived(intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, -1));
			} else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
				onError(intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE), intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
			}
		}
	};

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
		intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
		return intentFilter;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateView(savedInstanceState);
		mConnectButton = (Button) findViewById(R.id.action_connect);
		registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
		// Flag 0 leaves out BIND_AUTO_CREATE, so binding here never creates the service; mService
		// stays null until the service has been made elsewhere.
		bindService(new Intent(this, getServiceClass()), mServiceConnection, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCommonBroadcastReceiver);
		unbindService(mServiceConnection);
	}

	/** Sets the content view and looks up the subclass's views. */
	protected abstract void onCreateView(Bundle savedInstanceState);

	protected abstract void onServiceBinded(E binder);

	protected abstract void onServiceUnbinded();

	protected abstract Class<? extends BleProfileService> getServiceClass();

	protected abstract int getAboutTextId();

	protected abstract int getDefaultDeviceName();

	/** The service that the scan looks for. */
	protected abstract UUID getFilterUUID();

	protected abstract void setDefaultUI();

	protected E getService() {
		return mService;
	}

	protected boolean isDeviceConnected() {
		// Both checks are needed: the binder may be missing, and a bound service may still have no
		// connection.
		return mService != null && mService.isConnected();
	}

	protected String getDeviceName() {
		if (mService != null && mService.getDeviceName() != null)
			return mService.getDeviceName();
		// Falls back to the subclass's default name when no service is bound or the device had no
		// name.
		return getString(getDefaultDeviceName());
	}

	protected boolean isBLEEnabled() {
		final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A phone with no Bluetooth adapter counts as disabled, so the connect button prompts
		// instead of scanning.
		return adapter != null && adapter.isEnabled();
	}

	/** Asks the user to turn Bluetooth on. */
	protected void showBLEDialog() {
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	/** Called with the device picked in the scan dialog; subclasses connect to it. */
	public void onDeviceSelected(final BluetoothDevice device) {
	}

	/** The connect button: scans for a device when disconnected, and disconnects when connected. */
	public void onConnectClicked(final View view) {
		// The Bluetooth check comes first, so with Bluetooth off neither a disconnect nor a scan
		// is tried.
		if (!isBLEEnabled()) {
			showBLEDialog();
		} else if (isDeviceConnected()) {
			mService.disconnect();
		} else {
			showScannerDialog();
		}
	}

	private void showScannerDialog() {
		final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		final ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				// The dialog's list is changed only on the UI thread, whichever thread the scan
				// result comes on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// BluetoothDevice equality compares addresses, so a device that advertises
						// many times is listed once.
						if (!devices.contains(device)) {
							devices.add(device);
							// devices and names grow together, one entry each, so a label's index
							// in names is the device's index in devices.
							names.add((device.getName() != null ? device.getName() : getString(getDefaultDeviceName())) + "\n" + device.getAddress());
						}
					}
				});
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.scanner_title).setAdapter(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// which is the tapped row's index, and it picks the device by the shared order
				// above.
				onDeviceSelected(devices.get(which));
			}
		}).setNegativeButton(R.string.scanner_action_cancel, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// A pick, the cancel button or back all dismiss the dialog, so each of them stops
				// the scan, using the same callback object that started it.
				adapter.stopLeScan(callback);
			}
		}).show();
		// Only advertisements that list the subclass's service UUID reach the callback.
		adapter.startLeScan(new UUID[] { getFilterUUID() }, callback);
	}

	/** The settings entry: opens the settings with the device's name, battery and state. */
	public void onSettingsClicked(final View view) {
		final Intent intent = new Intent(this, ConfigerAcitivity.class);
		intent.putExtra(ConfigerAcitivity.CONNECT_DEVICE_NAME, getDeviceName());
		intent.putExtra(ConfigerAcitivity.CONNECT_DEVICE_BATTRY, mBatteryValue);
		// The state goes as 1 for connected and 0 otherwise, not as a boolean.
		intent.putExtra(ConfigerAcitivity.CONNECT_STATE, isDeviceConnected() ? 1 : 0);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_about) {
			new AlertDialog.Builder(this).setTitle(R.string.action_about).setMessage(getAboutTextId()).setPositiveButton(android.R.string.ok, null).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDeviceConnected() {
		// The label follows the state: disconnect while connected, and connect after a disconnect
		// or a link loss.
		mConnectButton.setText(R.string.action_disconnect);
	}

	@Override
	public void onDeviceDisconnected() {
		mConnectButton.setText(R.string.action_connect);
	}

	@Override
	public void onLinklossOccur() {
		mConnectButton.setText(R.string.action_connect);
	}

	@Override
	public void onBatteryValueReceived(final int value) {
		mBatteryValue = value;
	}

	@Override
	public void onError(final String message, final int errorCode) {
		// A null message prints as "null", since string concatenation allows it.
		Toast.makeText(this, message + " (" + errorCode + ")", Toast.LENGTH_SHORT).show();
	}
}
