/*
 * Checks what the settings screen shows for the tag, how it follows the service's broadcasts and
 * what it writes to ConfigerDataBase. Values reach the screen three ways: extras from the main
 * screen, broadcasts while it is open, and the stored row read back when it is built again. The
 * first test reads the database only after pause().stop(), so it relies on the save happening by
 * then. The sensitivity bar snaps its raw position to a level from 0 to 2, stored as extremeValue
 * and shown again as the level times 50.
 */
package no.nordicsemi.pgt.gotcha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenraren.configer.ConfigerAcitivity;
import com.zenraren.configer.ConfigerDataBase;
import com.zenraren.configer.MySeekBar;
import com.zenraren.configer.PGTDatabaseHelper;
import com.zenraren.configer.SwichView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen and what it saves in gotcha.db. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopApp() {
		Host.stopApp();
	}

	private static String text(ConfigerAcitivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * Resource id of the signal image's drawable: proximity_lock_open when connected,
	 * proximity_lock_closed otherwise.
	 */
	private static int lock(ConfigerAcitivity settings) {
		return shadowOf(((ImageView) settings.findViewById(R.id.signal_image)).getDrawable()).getCreatedFromResId();
	}

	private static void flip(ConfigerAcitivity settings, int switchId) {
		// The click has to land on the switch view's inner switchBtn for it to toggle.
		settings.findViewById(switchId).findViewById(R.id.switchBtn).performClick();
	}

	/**
	 * setProgress alone does not call onStopTrackingTouch, where the bar snaps and the level is
	 * saved, so the test calls it directly.
	 */
	private static void release(MySeekBar bar, int position) {
		bar.mSeekBar.setProgress(position);
		shadowOf(bar.mSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(bar.mSeekBar);
	}

	@Test
	public void showsTheTagAndSavesEachSettingOnStop() {
		ProximityActivity screen = MainScreenTest.pairedScreen(new Tag());
		screen.onSettingsClicked(null);
		// The main screen's settings intent carries the name, the battery level and the state the
		// screen is checked against.
		ActivityController<ConfigerAcitivity> opened = Robolectric.buildActivity(ConfigerAcitivity.class, shadowOf(screen).getNextStartedActivity()).setup();
		ConfigerAcitivity settings = opened.get();
		assertEquals("Key", text(settings, R.id.deviceNameText));
		assertEquals("Battery: 80%", text(settings, R.id.battery));
		assertEquals(R.drawable.proximity_lock_open, lock(settings));
		assertEquals("Version number: 1.0", text(settings, R.id.versionText));
		// With nothing changed yet, the on-tag alert is set to high.
		assertEquals(R.id.high, ((RadioGroup) settings.findViewById(R.id.OnTag)).getCheckedRadioButtonId());

		settings.findViewById(R.id.low).performClick();
		settings.findViewById(R.id.phoneOff).performClick();
		flip(settings, R.id.swichView1);
		// Position 90 snaps to level 2, which is saved as extremeValue 2.
		release((MySeekBar) settings.findViewById(R.id.mySeekBar1), 90);
		flip(settings, R.id.swichView2);
		// Only after the stop does the test read the database.
		opened.pause().stop();

		ConfigerDataBase saved = ConfigerDataBase.findAll(new PGTDatabaseHelper(app).getReadableDatabase()).get(0);
		// low is stored as 1 and phoneOff as 0; both switches are stored as 1.
		assertEquals(1, saved.onTagAlert);
		assertEquals(0, saved.onPhoneAlert);
		assertEquals(1, saved.extremeEnable);
		assertEquals(2, saved.extremeValue);
		assertEquals(1, saved.locationEnable);

		// Read back when the screen opens again.
		ConfigerAcitivity again = Robolectric.buildActivity(ConfigerAcitivity.class).setup().get();
		assertEquals(R.id.low, ((RadioGroup) again.findViewById(R.id.OnTag)).getCheckedRadioButtonId());
		assertEquals(R.id.phoneOff, ((RadioGroup) again.findViewById(R.id.OnPhone)).getCheckedRadioButtonId());
		assertTrue(((SwichView) again.findViewById(R.id.swichView1)).isOn());
		assertTrue(((SwichView) again.findViewById(R.id.swichView2)).isOn());
		// Level 2 is shown again as 2 × 50 = 100, and the bar is enabled because the distance
		// switch is on.
		assertEquals(100, ((MySeekBar) again.findViewById(R.id.mySeekBar1)).mSeekBar.getProgress());
		assertTrue(((MySeekBar) again.findViewById(R.id.mySeekBar1)).mSeekBar.isEnabled());
	}

	@Test
	public void followsTheServicesConnectionAndBatteryBroadcasts() {
		// Opened without extras, the screen shows no battery reading and a closed lock.
		ConfigerAcitivity settings = Robolectric.buildActivity(ConfigerAcitivity.class).setup().get();
		assertEquals("N/A", text(settings, R.id.battery));
		assertEquals(R.drawable.proximity_lock_closed, lock(settings));

		app.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE").putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE", 1));
		app.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL").putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL", 55));
		// A battery broadcast without its extra leaves the 55 in place.
		app.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL"));
		Host.idle();
		assertEquals(R.drawable.proximity_lock_open, lock(settings));
		assertEquals("Battery: 55%", text(settings, R.id.battery));

		// State -1 closes the lock again.
		app.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE").putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE", -1));
		Host.idle();
		assertEquals(R.drawable.proximity_lock_closed, lock(settings));
	}

	@Test
	public void aConnectedTagWithNoBatteryReadingShowsNA() {
		// A battery level of -1 still shows N/A, even while connected.
		Intent intent = new Intent(app, ConfigerAcitivity.class).putExtra(ConfigerAcitivity.CONNECT_STATE, 1).putExtra(ConfigerAcitivity.CONNECT_DEVICE_BATTRY, -1);
		ConfigerAcitivity settings = Robolectric.buildActivity(ConfigerAcitivity.class, intent).setup().get();
		assertEquals("N/A", text(settings, R.id.battery));
		assertEquals(R.drawable.proximity_lock_open, lock(settings));
	}

	@Test
	public void theSensitivitySnapsToThreeLevels() {
		ConfigerAcitivity settings = Robolectric.buildActivity(ConfigerAcitivity.class).setup().get();
		MySeekBar bar = (MySeekBar) settings.findViewById(R.id.mySeekBar1);
		// Each row is raw position, expected level, expected snapped position. Below 25 snaps to
		// 0, 25 to 74 snaps to 50, and 75 and up snap to 100; 24 and 74 sit on the boundaries.
		int[][] releasedAt = { { 24, 0, 0 }, { 25, 1, 50 }, { 74, 1, 50 }, { 75, 2, 100 } };
		for (int[] release : releasedAt) {
			release(bar, release[0]);
			assertEquals(release[1], bar.getProgress());
			assertEquals(release[2], bar.mSeekBar.getProgress());
			// The level reaches the shared ConfigerDataBase as soon as the bar is released,
			// without waiting for the stop.
			assertEquals(release[1], ConfigerDataBase.shareConfigerDataBase().extremeValue);
		}
		// Off, the distance switch leaves the sensitivity disabled.
		assertFalse(bar.mSeekBar.isEnabled());
		flip(settings, R.id.swichView1);
		assertTrue(bar.mSeekBar.isEnabled());
	}
}
