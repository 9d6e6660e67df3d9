/*
 * Covers what the phone does when the simulated tag presses its button, when its signal weakens
 * and when it is lost: the alarm, the alarm volume, the notification, the tip dialog, broadcasts
 * and stored places. Each test pairs a fresh Tag and changes the shared ConfigerDataBase settings
 * (onPhoneAlert, extremeEnable, extremeValue, locationEnable) directly. The two tests that need
 * extremeEnable or locationEnable set them before pairing. Camera mode is the isTip flag in the
 * FILENAME preferences.
 */
package no.nordicsemi.pgt.gotcha2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;

import com.zenraren.configer.ConfigerDataBase;
import com.zenraren.configer.LocationDataBase;
import com.zenraren.configer.PGTDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import no.nordicsemi.pgt.nrftoolbox.proximity.PlayAlarm;

/** The tag rings the phone, the out-of-range alert and where the tag was lost. */
@RunWith(RobolectricTestRunner.class)
public class TagAlertTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = app.getSystemService(AudioManager.class);
	private final Tag tag = new Tag();

	@After
	public void stopApp() {
		Host.stopApp();
	}

	/**
	 * The first posted notification, or null when there is none.
	 */
	private Notification notification() {
		List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * The message of the latest alert dialog, but only while it is showing, so a dismissed tip
	 * reads as null.
	 */
	private String tip() {
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		return tip != null && tip.isShowing() ? shadowOf(tip).getMessage().toString() : null;
	}

	private boolean ringing() {
		return PlayAlarm.getInstance(app).getIsFinding();
	}

	/**
	 * Every count here uses this action and extra key; the value passed in is the receive-data
	 * code under test.
	 */
	private int broadcasts(int receiveData) {
		return Host.broadcasts("com.zenraren.camer.BROADCAST_CONNECTION_STATE", "EXTRA_RECEIVE_DATA", receiveData);
	}

	@Test
	public void aPressOnTheTagRingsThePhoneAndTheNextStopsIt() {
		MainScreenTest.pairedScreen(tag);
		// Volume 1, so that raising it to the maximum can be seen.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);

		tag.press();
		assertTrue(ringing());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals("Key is looking for your phone", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Key is looking for your phone", tip());
		// A broadcast on the same action without the code extra must leave the alarm and the tip
		// as they are.
		app.sendBroadcast(new Intent("com.zenraren.camer.BROADCAST_CONNECTION_STATE"));
		Host.idle();
		assertEquals("a broadcast without its code changes nothing", "Key is looking for your phone", tip());

		// The second press stops the alarm and removes both the notification and the tip.
		tag.press();
		assertFalse(ringing());
		assertNull(notification());
		assertNull(tip());
	}

	@Test
	public void theTipsOkStopsTheAlarmAndTheNotificationOpensTheTip() {
		MainScreenTest.pairedScreen(tag);
		tag.press();
		// The notification's saved intent is read before the tip is dismissed.
		Intent open = shadowOf(notification().contentIntent).getSavedIntents()[0];
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(ringing());

		assertEquals(ProximityActivity.class.getName(), open.getComponent().getClassName());
		// Opening the main screen with that intent shows the tip again.
		Robolectric.buildActivity(ProximityActivity.class, open).setup();
		Host.idle();
		assertEquals("Key is looking for your phone", tip());
	}

	@Test
	public void thePhoneStaysSilentAtLevelZeroAndInCameraMode() {
		MainScreenTest.pairedScreen(tag);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
		// With the phone alert at 0, a press leaves the alarm volume at 1.
		ConfigerDataBase.shareConfigerDataBase().onPhoneAlert = 0;
		tag.press();
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		tag.press();
		// After two presses at level 0, one broadcast with code 1 has been sent.
		assertEquals(1, broadcasts(1));

		// In camera mode the press is only handed on, to take a photo.
		app.getSharedPreferences("FILENAME", 0).edit().putBoolean("isTip", true).commit();
		// The phone alert is set back to 2, so only camera mode can be what keeps the phone
		// silent.
		ConfigerDataBase.shareConfigerDataBase().onPhoneAlert = 2;
		tag.press();
		assertFalse(ringing());
		assertNull(notification());
		assertEquals(2, broadcasts(1));
	}

	@Test
	public void twoWeakReadingsRingTagAndPhoneAndBackInRangeUndoesIt() throws Exception {
		ProximityActivity screen = Host.startApp().get();
		// Set before pairing: the distance alert switched on at level 1.
		ConfigerDataBase.shareConfigerDataBase().extremeEnable = 1;
		ConfigerDataBase.shareConfigerDataBase().extremeValue = 1;
		MainScreenTest.pair(screen, tag);

		// The manager reads the signal every second.
		shadowOf(tag.gatt).setRssi(-90);
		// Two reads under the threshold ring the phone and write level 2 to the tag's immediate
		// alert.
		Host.idleUntil(() -> ringing());
		assertArrayEquals(new byte[] { 2 }, tag.immediateAlert.getValue());
		assertEquals("Key is out of range", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Key is out of range", tip());

		// Back in range, the phone writes 0 to the tag and clears the notification and the tip.
		shadowOf(tag.gatt).setRssi(-50);
		Host.idleUntil(() -> !ringing());
		assertArrayEquals(new byte[] { 0 }, tag.immediateAlert.getValue());
		assertNull(notification());
		assertNull(tip());
	}

	@Test
	public void theAlertNeedsTwoReadingsInARowUnderTheLevelAndFiresOncePerCrossing() {
		MainScreenTest.pairedScreen(tag);
		// At level 1 the threshold lies between -82 and -75, judging by the readings below.
		ConfigerDataBase.shareConfigerDataBase().extremeValue = 1;
		tag.rssi(-85);
		tag.rssi(-75);
		tag.rssi(-85);
		// -85, -75, -85 never gives two readings in a row under the threshold, so no code 11.
		assertEquals(0, broadcasts(11));
		tag.rssi(-82);
		tag.rssi(-95);
		// The earlier -85 and this -82 make two in a row, giving one code 11. The -95 that follows
		// does not fire again.
		assertEquals(1, broadcasts(11));
		tag.rssi(-60);
		tag.rssi(-60);
		// Back in range, code 12 is sent once.
		assertEquals(1, broadcasts(12));

		// Level 2 wants readings under -90; level 0 alerts under -70.
		ConfigerDataBase.shareConfigerDataBase().extremeValue = 2;
		// At level 2, -85 is not under -90, so no new alert.
		tag.rssi(-85);
		tag.rssi(-85);
		assertEquals(1, broadcasts(11));
		ConfigerDataBase.shareConfigerDataBase().extremeValue = 0;
		// At level 0 the -85 just before and this -75 are both under -70, which makes two in a row
		// and a second code 11.
		tag.rssi(-75);
		assertEquals(2, broadcasts(11));
	}

	@Test
	public void readingsAreDroppedInCameraMode() {
		MainScreenTest.pairedScreen(tag);
		// In camera mode, readings are dropped before they can count toward an alert.
		app.getSharedPreferences("FILENAME", 0).edit().putBoolean("isTip", true).commit();
		tag.rssi(-99);
		tag.rssi(-99);
		assertEquals(0, broadcasts(11));
		assertFalse(ringing());
	}

	@Test
	public void theLastFixIsStoredWhenTheTagIsLost() {
		ProximityActivity screen = Host.startApp().get();
		ConfigerDataBase.shareConfigerDataBase().locationEnable = 1;
		MainScreenTest.pair(screen, tag);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		Host.idle();
		// A location fix alone stores nothing.
		assertTrue(LocationDataBase.findAll(new PGTDatabaseHelper(app).getReadableDatabase()).isEmpty());

		tag.rssi(-99);
		// Two readings of -99 mark the tag as lost, which stores exactly one row with the last
		// fix's coordinates.
		tag.rssi(-99);
		List<LocationDataBase> stored = LocationDataBase.findAll(new PGTDatabaseHelper(app).getReadableDatabase());
		assertEquals(1, stored.size());
		assertEquals(31.2304, stored.get(0).latitude, 1e-9);
		assertEquals(121.4737, stored.get(0).longitude, 1e-9);
	}
}
