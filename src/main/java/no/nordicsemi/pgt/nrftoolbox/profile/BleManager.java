package no.nordicsemi.pgt.nrftoolbox.profile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Connects to one device and reports to its callbacks.
 */
public interface BleManager<E extends BleManagerCallbacks> {

	public void setGattCallbacks(E callbacks);

	/** Connects with the code saved at the last pairing. */
	public void connect(Context context, BluetoothDevice device);

	/** Connects and pairs: the code is read from the device. */
	public void pairConnect(Context context, BluetoothDevice device);

	/** Connects with the saved code, reading it from the device again if it is refused. */
	public void connectOrPair(Context context, BluetoothDevice device);

	public void disconnect();

	/** Disconnects on the user's request: no reconnection follows. */
	public void disconnect2();

	public void closeBluetoothGatt();
}
