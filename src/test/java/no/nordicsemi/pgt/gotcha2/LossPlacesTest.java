/*
 * Stores lost-tag places straight into the database, then drives the settings screen, the list of
 * places and the map screen to check what each one shows and hands on. store() writes a row with
 * fixed coordinates through PGTDatabaseHelper. mapOf() builds the intent the map screen reads.
 * tapMarker() taps the map to bring up the marker's bubble. Every test works on the same
 * Application, so rows stored early in a test are the ones the list and the map read later. One
 * test swaps in HarbourGeocoder, so the address lookup has a fixed answer.
 */
package no.nordicsemi.pgt.gotcha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.zenraren.configer.BaseMapDemo;
import com.zenraren.configer.ConfigerAcitivity;
import com.zenraren.configer.LocationDataBase;
import com.zenraren.configer.LocationListActivity;
import com.zenraren.configer.PGTDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The list of places where the tag was lost, and the map of one. */
@RunWith(RobolectricTestRunner.class)
public class LossPlacesTest {
	/**
	 * The context every PGTDatabaseHelper here is opened on, for writes in store() as well as
	 * reads in the checks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The geocoding server's answer for any place. */
	@Implements(Geocoder.class)
	public static class HarbourGeocoder {
		/**
		 * Answers every reverse lookup with one US-locale address, whatever the coordinates or
		 * maxResults. The test can then wait for that exact line to appear in the stored row.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "Harbour Road 1");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Every row gets the same coordinates and only id, time and address differ, so the checks tell
	 * rows apart by address or id. A null address leaves the row for the map screen to fill in.
	 */
	private LocationDataBase store(int id, double time, String address) {
		LocationDataBase place = new LocationDataBase();
		place.tableId = id;
		place.time = time;
		place.latitude = 39.908657;
		place.longitude = 116.397627;
		place.address = address;
		place.insertSelf(new PGTDatabaseHelper(app).getWritableDatabase());
		return place;
	}

	/**
	 * Puts every field of the row under the extra keys that the list's click intent is checked
	 * against in the first test, so the map screen can be opened without going through the list.
	 */
	private static Intent mapOf(LocationDataBase place) {
		return new Intent().putExtra(BaseMapDemo.EXTRA_ID, place.tableId).putExtra(BaseMapDemo.EXTRA_LATITUDE, place.latitude)
				.putExtra(BaseMapDemo.EXTRA_LONGITITUDE, place.longitude).putExtra(BaseMapDemo.EXTRA_TIME, place.time)
				.putExtra(BaseMapDemo.EXTRA_ADDRESS, place.address);
	}

	/** Taps the map where the marker stands and returns the bubble it shows. */
	private static Button tapMarker(BaseMapDemo map, LatLng place) {
		// The MapView is taken as the first child of the content frame, and the bubble further
		// down as the MapView's own first child; both casts depend on that layout.
		MapView view = (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		Point p = view.getMap().getProjection().toScreenLocation(place);
		long now = SystemClock.uptimeMillis();
		// Down and up both land 10 pixels above the screen point projected from the marker's
		// coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
		// Idling the main looper for 100 ms gives the map time to handle the tap and add the
		// bubble before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Button bubble = (Button) view.getChildAt(0);
		// The bubble's bottom must lie at least 47 pixels above the projected marker point.
		assertTrue("the bubble stands above the marker", bubble.getBottom() <= p.y - 47);
		return bubble;
	}

	@Test
	public void theListShowsEachStoredLossAndOpensItsMap() {
		// Two rows with different times: the later one (id 200) must come first in the list, so
		// the list is expected newest first.
		store(100, 1_700_000_000_000.0, "Old Street");
		LocationDataBase newest = store(200, 1_800_000_000_000.0, "New Street");
		ConfigerAcitivity settings = Robolectric.buildActivity(ConfigerAcitivity.class).setup().get();
		// The settings screen's button1 is the way into the list of places.
		settings.findViewById(R.id.button1).performClick();
		Intent open = shadowOf(settings).getNextStartedActivity();
		assertEquals(LocationListActivity.class.getName(), open.getComponent().getClassName());

		LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, open).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// Makes the adapter's rows exist as children, so getChildAt(0) below returns the first
		// row.
		shadowOf(rows).populateItems();
		assertEquals(2, rows.getCount());
		assertEquals("New Street", ((TextView) rows.getChildAt(0).findViewById(R.id.address_text)).getText().toString());
		// The row's time is stored as milliseconds in a double and is expected to show in this
		// pattern, in the default time zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1_800_000_000_000L)),
				((TextView) rows.getChildAt(0).findViewById(R.id.time_text)).getText().toString());

		// Clicking row 0 must pass every field of that row to the map screen, under the same keys
		// mapOf() uses.
		shadowOf(rows).performItemClick(0);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(BaseMapDemo.class.getName(), map.getComponent().getClassName());
		assertEquals(200, map.getIntExtra(BaseMapDemo.EXTRA_ID, 0));
		assertEquals(newest.latitude, map.getDoubleExtra(BaseMapDemo.EXTRA_LATITUDE, 0), 0);
		assertEquals(newest.longitude, map.getDoubleExtra(BaseMapDemo.EXTRA_LONGITITUDE, 0), 0);
		assertEquals(newest.time, map.getDoubleExtra(BaseMapDemo.EXTRA_TIME, 0), 0);
		assertEquals("New Street", map.getStringExtra(BaseMapDemo.EXTRA_ADDRESS));
	}

	@Test
	public void anEmptyTableShowsAnEmptyList() {
		// Without any stored rows and without extras, the list opens with no rows.
		LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class).setup().get();
		assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getCount());
	}

	@Test
	public void theMapMarksThePlaceInItsCoordinatesAndShowsTheAddressOnATap() {
		LocationDataBase place = store(100, 1_700_000_000_000.0, "Old Street");
		LatLng marked = place.getBdLL();
		// gcj02 to BD-09 by the published formula: Tiananmen at BD-09 (39.915, 116.404).
		assertEquals(39.915, marked.latitude, 1e-5);
		assertEquals(116.404, marked.longitude, 1e-5);

		// The map opens from the row's extras alone and shows its stored address in the bubble
		// over the converted point.
		BaseMapDemo map = Robolectric.buildActivity(BaseMapDemo.class, mapOf(place)).setup().get();
		assertEquals("Old Street", tapMarker(map, marked).getText().toString());
	}

	@Test
	@Config(shadows = HarbourGeocoder.class)
	public void aMissingAddressIsLookedUpStoredAndShown() throws Exception {
		// A null address makes the map screen look one up.
		LocationDataBase place = store(100, 1_700_000_000_000.0, null);
		BaseMapDemo map = Robolectric.buildActivity(BaseMapDemo.class, mapOf(place)).setup().get();
		// The lookup goes through the shadowed Geocoder and its answer is written back into the
		// stored row. The test waits until the first row returned by findAll holds it, then
		// expects the bubble to show the same text.
		Host.idleUntil(() -> "Harbour Road 1".equals(LocationDataBase.findAll(new PGTDatabaseHelper(app).getReadableDatabase()).get(0).address));
		assertEquals("Harbour Road 1", tapMarker(map, place.getBdLL()).getText().toString());
	}
}
