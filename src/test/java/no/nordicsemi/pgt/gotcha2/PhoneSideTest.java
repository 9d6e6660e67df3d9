/*
 * Exercises the GATT server that ProximityBlueService runs on the phone, by feeding it write
 * requests through Robolectric's server shadow as if they came from the tag, and also checks the
 * link-loss dialog fragment. startServer() reaches the server through a private field and waits
 * for its services. The link-loss service only appears after the immediate-alert service's
 * onServiceAdded callback has been fired, so the steps there must run in that order. write()
 * always targets the immediate-alert service's Alert Level characteristic.
 */
package no.nordicsemi.pgt.gotcha2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import no.nordicsemi.pgt.nrftoolbox.proximity.LinklossFragment;
import no.nordicsemi.pgt.nrftoolbox.proximity.PlayAlarm;
import no.nordicsemi.pgt.nrftoolbox.proximity.ProximityBlueService;

/** The phone-side GATT server and the link-loss dialog. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSideTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tag's MAC; startServer names it Key, which is why the texts read "Key ...".
	 */
	private final BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Tag.MAC);
	private BluetoothGattServer server;
	private BluetoothGattCharacteristic alertLevel;

	@Before
	public void startServer() throws Exception {
		shadowOf(tag).setName("Key");
		Host.startApp();
		// Read by reflection, because the tests need the server instance itself to feed it
		// requests.
		server = ReflectionHelpers.getField(Host.blueService, "mBluetoothGattServer");
		Host.idleUntil(() -> server.getService(ProximityBlueService.IMMEIDIATE_ALERT_SERVICE_UUID) != null);
		BluetoothGattService immediateAlert = server.getService(ProximityBlueService.IMMEIDIATE_ALERT_SERVICE_UUID);
		// 2A06 is the standard Alert Level characteristic on the Bluetooth base UUID.
		alertLevel = immediateAlert.getCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb"));
		// Until the first add is confirmed, only the immediate-alert service exists.
		assertEquals(null, server.getService(ProximityBlueService.LINKLOSS_SERVICE_UUID));
		// Firing the callback by hand stands in for the stack's confirmation, which is what lets
		// the service add the link-loss one.
		shadowOf(server).getGattServerCallback().onServiceAdded(0, immediateAlert);
		Host.idleUntil(() -> server.getService(ProximityBlueService.LINKLOSS_SERVICE_UUID) != null);
	}

	@After
	public void stopApp() {
		Host.stopApp();
	}

	private void write(byte... value) {
		// Request id 1, not a prepared write, no response needed, offset 0.
		shadowOf(server).notifyOnCharacteristicWriteRequest(tag, 1, alertLevel, false, false, 0, value);
		Host.idle();
	}

	private int broadcasts() {
		// Every test here passes the receive-data action, its extra key and 2.
		return Host.broadcasts(ProximityBlueService.BROADCAST_RECEIVE_DATA, ProximityBlueService.EXTRA_RECEIVE_DATA, 2);
	}

	@Test
	public void aRemoteAlertLevelRingsThePhoneAndZeroStopsIt() {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Level 2 rings the phone and posts a notification naming the tag.
		write((byte) 2);
		assertTrue(PlayAlarm.getInstance(app).getIsFinding());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Key is looking for your phone", shown.extras.getString(Notification.EXTRA_TEXT));

		// Level 0 stops the alarm and removes the notification. Both writes are counted, so two
		// broadcasts in all.
		write((byte) 0);
		assertFalse(PlayAlarm.getInstance(app).getIsFinding());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(2, broadcasts());
	}

	@Test
	public void anEmptyWriteIsIgnoredAndCameraModeOnlyPassesTheWriteOn() {
		// An empty value produces no broadcast at all.
		write();
		assertEquals(0, broadcasts());
		// The isTip flag in the FILENAME preferences is camera mode: a level-2 write is then only
		// broadcast and does not ring.
		app.getSharedPreferences("FILENAME", 0).edit().putBoolean("isTip", true).commit();
		write((byte) 2);
		assertFalse(PlayAlarm.getInstance(app).getIsFinding());
		assertEquals(1, broadcasts());
	}

	@Test
	public void theLinkLossLevelIsAnsweredAndStoredWithoutRinging() {
		// The link-loss service uses the same Alert Level UUID as the immediate alert.
		BluetoothGattCharacteristic linkLoss = server.getService(ProximityBlueService.LINKLOSS_SERVICE_UUID).getCharacteristic(alertLevel.getUuid());
		// Request id 2 with responseNeeded true: exactly one response must be sent and the value
		// kept, with no ringing and no broadcast.
		shadowOf(server).notifyOnCharacteristicWriteRequest(tag, 2, linkLoss, false, true, 0, new byte[] { 1 });
		Host.idle();
		assertEquals(1, shadowOf(server).getResponses().size());
		assertArrayEquals(new byte[] { 1 }, linkLoss.getValue());
		assertFalse(PlayAlarm.getInstance(app).getIsFinding());
		assertEquals(0, broadcasts());
	}

	@Test
	public void theLinkLossDialogNamesTheTag() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The fragment gets only the tag's name and must put it into the dialog's message.
		LinklossFragment.getInstance("Key").show(activity.getFragmentManager(), "linkloss");
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Tag Finder", shadowOf(dialog).getTitle().toString());
		assertEquals("Key is out of range", shadowOf(dialog).getMessage().toString());
	}
}
