/*
 * Drives ProximityActivity and its services against a simulated Tag on top of Robolectric's
 * Bluetooth shadows. pair() is the path the other test classes reuse: the connect button, one scan
 * result, the first item of the picker dialog, then the tag answering the latest connection.
 * savePair() writes the SharedPreferences entries that a finished pairing leaves behind, so a test
 * can start as if already paired. Host.stopApp() runs after each test. Several checks count the
 * phone's connection attempts through Tag.calls().
 */
package no.nordicsemi.pgt.gotcha2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;

import com.zenraren.configer.ConfigerAcitivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.pgt.nrftoolbox.proximity.ProximityService;

/** The main screen: start, pairing, reconnection, find-me and About. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopApp() {
		Host.stopApp();
	}

	/**
	 * Resource id the lock image's drawable was created from, compared with ic_ble_connect and
	 * ic_ble_un_connect.
	 */
	static int lockImage(ProximityActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.imageLock)).getDrawable()).getCreatedFromResId();
	}

	static Button button(ProximityActivity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	/**
	 * Codes go in argument order under code0, code1 and so on. Pairing stores five of them, as the
	 * check of code0 to code4 shows.
	 */
	private static void savePair(Context context, int... code) {
		SharedPreferences.Editor pair = context.getSharedPreferences("connect_device", 0).edit().putString("mac", Tag.MAC).putBoolean("is_pair", true);
		for (int i = 0; i < code.length; i++)
			pair.putInt("code" + i, code[i]);
		pair.commit();
	}

	/** Starts the app and pairs the tag. */
	static ProximityActivity pairedScreen(Tag tag) {
		return pair(Host.startApp().get(), tag);
	}

	/** Pairs the tag through the main screen's connect button and the scanner's list. */
	static ProximityActivity pair(ProximityActivity activity, Tag tag) {
		button(activity, R.id.action_connect).performClick();
		// The click has to have started exactly one LE scan. That scan is fed the tag with RSSI
		// -50 and an empty scan record.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scan.onLeScan(tag.device, -50, new byte[0]);
		Host.idle();
		// Picks the first device in the picker dialog that the scan result filled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		// The pick makes the phone call the tag, and the tag answers that latest call.
		tag.connect();
		return activity;
	}

	@Test
	public void startsWithItsServicesAClosedLockAndFindMeDisabled() {
		// Without a saved pairing, startup starts ProximityService, shows the open-link lock as
		// closed and leaves find-me disabled.
		ProximityActivity activity = Host.startApp().get();
		assertEquals(ProximityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_ble_un_connect, lockImage(activity));
		assertFalse(button(activity, R.id.action_findme).isEnabled());
		assertEquals("Connect", button(activity, R.id.action_connect).getText().toString());
	}

	@Test
	public void pairsAPickedTagThroughTheCodeHandshake() {
		Tag tag = new Tag();
		ProximityActivity activity = pairedScreen(tag);

		SharedPreferences pair = app.getSharedPreferences("connect_device", 0);
		// Pairing reads the values 1 to 5 from the tag's FFF1 characteristic and saves them as
		// code0 to code4.
		assertEquals(Tag.MAC, pair.getString("mac", null));
		assertTrue(pair.getBoolean("is_pair", false));
		for (int i = 0; i < 5; i++)
			assertEquals(i + 1, pair.getInt("code" + i, 0));
		// The scan must be stopped once a device is picked.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		// The phone turns on notifications for the button characteristic by writing its
		// configuration descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tag.buttonConfig.getValue());
		// Pairing also writes level 2 to the tag's link-loss alert level.
		assertArrayEquals(new byte[] { 2 }, tag.linkLoss.getValue());
		assertEquals(R.drawable.ic_ble_connect, lockImage(activity));
		assertTrue(button(activity, R.id.action_findme).isEnabled());
		assertEquals("Disconnect", button(activity, R.id.action_connect).getText().toString());

		// The settings entry hands on the name, the battery read after pairing and the state.
		activity.onSettingsClicked(null);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigerAcitivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("Key", settings.getStringExtra(ConfigerAcitivity.CONNECT_DEVICE_NAME));
		// 80 is the value the Tag holds in its battery characteristic; connection state 1 stands
		// for connected.
		assertEquals(80, settings.getIntExtra(ConfigerAcitivity.CONNECT_DEVICE_BATTRY, 0));
		assertEquals(1, settings.getIntExtra(ConfigerAcitivity.CONNECT_STATE, 0));
	}

	@Test
	public void aTagNotInPairingModeIsNotSaved() {
		Tag tag = new Tag();
		// Status 0 instead of the default 1 makes the tag refuse pairing.
		tag.status.setValue(new byte[] { 0 });
		ProximityActivity activity = pairedScreen(tag);

		// A toast with this text is shown, nothing is saved and the lock stays closed.
		assertEquals("请先使设备进入到配对状态", ShadowToast.getTextOfLatestToast());
		assertFalse(app.getSharedPreferences("connect_device", 0).getBoolean("is_pair", false));
		assertEquals(R.drawable.ic_ble_un_connect, lockImage(activity));
	}

	@Test
	public void reconnectsASavedTagOnceWithItsSavedCode() {
		// A saved pairing whose code differs from the tag's own 1 to 5, so the write below can be
		// told apart.
		savePair(app, 9, 8, 7, 6, 5);
		Tag tag = new Tag();
		ActivityController<ProximityActivity> screen = Host.startApp();
		// Startup calls the saved tag once, without a scan.
		assertEquals(1, tag.calls());
		tag.connect();
		// On connecting, the phone writes the saved code to the tag, replacing its 1 to 5.
		assertArrayEquals(new byte[] { 9, 8, 7, 6, 5 }, tag.code.getValue());
		assertEquals(R.drawable.ic_ble_connect, lockImage(screen.get()));

		// Coming back to the screen does not call the tag again.
		screen.pause().stop().restart().start().resume();
		Host.idle();
		assertEquals(1, tag.calls());
	}

	@Test
	public void retriesAfterADropUntilDisconnectedByHand() throws Exception {
		Tag tag = new Tag();
		ProximityActivity activity = pairedScreen(tag);
		// The drop closes the lock, and the service then starts a second call on its own.
		tag.drop();
		assertEquals(R.drawable.ic_ble_un_connect, lockImage(activity));
		// Waits for that second call.
		Host.idleUntil(() -> tag.calls() == 2);

		// The retry is answered; then the notification's disconnect action ends the link for good.
		tag.connect();
		assertEquals(R.drawable.ic_ble_connect, lockImage(activity));
		tag.press();
		// The press puts up a notification, and its first action is sent. It must close the link,
		// and after 100 ms and another idle no third call has appeared.
		shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0).actions[0].actionIntent.send();
		Host.idle();
		assertEquals(R.drawable.ic_ble_un_connect, lockImage(activity));
		Thread.sleep(100);
		Host.idle();
		assertEquals(2, tag.calls());

		// So does the main screen's button.
		Host.stopApp();
		// Clears the stale gatt and starts over with a fresh app and Tag. The call count is taken
		// after pairing, as a baseline, rather than assumed.
		tag.gatt = null;
		Tag again = new Tag();
		ProximityActivity screen = pairedScreen(again);
		int calls = again.calls();
		button(screen, R.id.action_connect).performClick();
		Host.idle();
		assertEquals("Connect", button(screen, R.id.action_connect).getText().toString());
		Thread.sleep(100);
		Host.idle();
		assertEquals(calls, again.calls());

		// Connected by hand again, a drop is retried again.
		pair(screen, again);
		again.drop();
		// Plus two: one call from pairing by hand again and one retry after the drop.
		Host.idleUntil(() -> again.calls() == calls + 2);
	}

	@Test
	public void eachNewCallClosesTheOneBeforeAndTheServiceClosesTheLast() {
		savePair(app, 1, 2, 3, 4, 5);
		Tag tag = new Tag();
		ProximityActivity activity = Host.startApp().get();
		// The tag is out of range: neither the call at start nor a retry is answered.
		app.sendBroadcast(new Intent("com.zenraren.camer.BROADCAST_SERVER_STATE"));
		Host.idle();
		assertEquals(2, tag.calls());
		assertTrue(shadowOf(shadowOf(tag.device).getBluetoothGatts().get(0)).isClosed());

		// Picked from the list, the tag is called anew.
		pair(activity, tag);
		// Picking the tag makes a third call, and the second must be closed before it.
		assertTrue(shadowOf(shadowOf(tag.device).getBluetoothGatts().get(1)).isClosed());
		assertEquals(R.drawable.ic_ble_connect, lockImage(activity));

		Host.stopApp();
		// Stopping the app closes the one call that was answered.
		assertTrue(shadowOf(tag.gatt).isClosed());
	}

	@Test
	public void findMeRingsTheTagAndSilentMeStopsIt() {
		Tag tag = new Tag();
		ProximityActivity activity = pairedScreen(tag);
		Button findMe = button(activity, R.id.action_findme);

		// Find me writes level 2 to the tag's immediate alert and relabels the button.
		findMe.performClick();
		Host.idle();
		assertEquals("Silent me", findMe.getText().toString());
		assertArrayEquals(new byte[] { 2 }, tag.immediateAlert.getValue());

		// The second click writes level 0 and puts the label back.
		findMe.performClick();
		Host.idle();
		assertEquals("Find me", findMe.getText().toString());
		assertArrayEquals(new byte[] { 0 }, tag.immediateAlert.getValue());
	}

	@Test
	public void aboutShowsTheAboutText() {
		ProximityActivity activity = Host.startApp().get();
		// The About menu item opens an alert dialog with the about string as its message.
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.proximity_about_text), shadowOf(about).getMessage().toString());
	}
}
