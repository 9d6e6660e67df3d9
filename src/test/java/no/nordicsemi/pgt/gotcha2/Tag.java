/*
 * Simulates the tag's side of the link on top of Robolectric's Bluetooth shadows. It builds the
 * GATT services the phone expects, and through the shadow of the phone's latest BluetoothGatt for
 * its MAC it answers connections and fires the callbacks for a drop, a button press and an RSSI
 * reading. connect() must run before drop(), press() or rssi(), because they use the gatt it
 * stores. Each of these ends with Host.idle(), so the app's handlers have run before the test
 * checks anything.
 */
package no.nordicsemi.pgt.gotcha2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

/** The anti-loss tag at the other end of the link: its GATT services, its button and its signal. */
final class Tag {
	static final String MAC = "00:11:22:33:AA:BB";
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
	/**
	 * 16-bit ids on the Bluetooth base UUID: 1802 is Immediate Alert, 1803 Link Loss and 180F the
	 * Battery Service. FFF0 holds the pairing code, the status and the button.
	 */
	final BluetoothGattService immediateAlertService = service("1802"), linkLossService = service("1803"), batteryService = service("180F"), findPhoneService = service("FFF0");
	/**
	 * Both alert services use the standard Alert Level 2A06, starting at 0, and the tests read
	 * back what the phone writes there.
	 */
	final BluetoothGattCharacteristic immediateAlert = characteristic(immediateAlertService, "2A06", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
	final BluetoothGattCharacteristic linkLoss = characteristic(linkLossService, "2A06", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
	/**
	 * Battery Level 80 is what the settings screen shows as "Battery: 80%".
	 */
	final BluetoothGattCharacteristic battery = characteristic(batteryService, "2A19", BluetoothGattCharacteristic.PROPERTY_READ, 80);
	/**
	 * The code 1 to 5 is what pairing saves; on reconnection the phone overwrites it with the
	 * saved code.
	 */
	final BluetoothGattCharacteristic code = characteristic(findPhoneService, "FFF1", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 1, 2, 3, 4, 5);
	/**
	 * Status 1 lets pairing go through; a test sets it to 0 to have pairing refused.
	 */
	final BluetoothGattCharacteristic status = characteristic(findPhoneService, "FFF2", BluetoothGattCharacteristic.PROPERTY_READ, 1);
	final BluetoothGattCharacteristic button = characteristic(findPhoneService, "FFF4", BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	/**
	 * 2902 is the Client Characteristic Configuration descriptor, where the phone writes the value
	 * that turns notifications on.
	 */
	final BluetoothGattDescriptor buttonConfig = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
	/**
	 * Null until connect() answers a call.
	 */
	BluetoothGatt gatt;

	Tag() {
		shadowOf(device).setName("Key");
		button.addDescriptor(buttonConfig);
	}

	private static UUID uuid(String id) {
		// For example "2A06" becomes 00002A06-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	private static BluetoothGattService service(String id) {
		return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	/**
	 * Each int is cast to a byte, which keeps its low 8 bits, so 80 becomes 0x50. With no values
	 * the characteristic holds an empty array.
	 */
	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id, int properties, int... value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id), properties, 0);
		byte[] bytes = new byte[value.length];
		for (int i = 0; i < value.length; i++)
			bytes[i] = (byte) value[i];
		characteristic.setValue(bytes);
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	/** How many times the phone has called the tag. */
	int calls() {
		// One BluetoothGatt is recorded per connection the phone opens to this device, so the size
		// counts the calls.
		return shadowOf(device).getBluetoothGatts().size();
	}

	/** The tag answers the phone's latest call and offers its services. */
	void connect() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Only the latest call is answered; earlier ones stay unanswered.
		gatt = gatts.get(gatts.size() - 1);
		for (BluetoothGattService service : new BluetoothGattService[] { immediateAlertService, linkLossService, batteryService, findPhoneService })
			shadowOf(gatt).addDiscoverableService(service);
		// Without this the phone's request for button notifications would not be accepted.
		shadowOf(gatt).allowCharacteristicNotification(button);
		shadowOf(gatt).notifyConnection(MAC);
		Host.idle();
	}

	/** The tag drifts away: the link times out. */
	void drop() {
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8 /* GATT_CONN_TIMEOUT */, BluetoothProfile.STATE_DISCONNECTED);
		Host.idle();
	}

	/** A press on the tag's button: a notification on 0xFFF4. */
	void press() {
		// Each press sends value 1; the phone tells a ringing press from a stopping one by its own
		// state.
		button.setValue(new byte[] { 1 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
		Host.idle();
	}

	/** The tag's signal as the phone reads it. */
	void rssi(int rssi) {
		// The reading is reported as a successful read, just as the phone's own periodic read
		// would be.
		shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
		Host.idle();
	}
}
