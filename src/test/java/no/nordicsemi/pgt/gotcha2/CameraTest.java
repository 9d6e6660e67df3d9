/*
 * Robolectric tests of the camera screen's shutter. JpegCamera stands in for the platform camera:
 * takePicture stops the preview, then posts a small JPEG to the main looper and counts it in
 * shots. openCamera reaches the camera screen from the paired main screen and raises its surface.
 * The tests then click the button or press the tag and wait with Host.idleUntil for files in the
 * gotchaphoto folder of external storage. stopApp destroys the services Host created after each
 * test.
 */
package no.nordicsemi.pgt.gotcha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenraren.camer.CameraAcitity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

import no.nordicsemi.pgt.nrftoolbox.proximity.PlayAlarm;

/** The remote shutter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * As a device does, the camera stops its preview for the shot and hands the jpeg callback a
	 * photo on the thread that opened it.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static and volatile because the test thread reads it in idleUntil. It counts across
		 * tests, so a test compares it against the value it read before clicking.
		 */
		static volatile int shots;
		@RealObject
		private Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			stopPreview();
			// The size and colour matter only in that the bytes must decode as a valid JPEG.
			Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.BLUE);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			// Because the callback is posted, the photo is saved only when the main looper is
			// idled, which Host.idleUntil does between its sleeps.
			new Handler(Looper.getMainLooper()).post(() -> {
				jpeg.onPictureTaken(bytes.toByteArray(), camera);
				shots++;
			});
		}
	}

	@After
	public void stopApp() {
		Host.stopApp();
	}

	private static File[] photos() {
		File[] photos = new File(Environment.getExternalStorageDirectory(), "gotchaphoto").listFiles();
		// listFiles returns null when the folder is missing or is a plain file, as in the second
		// test, and that counts as no photos.
		return photos == null ? new File[0] : photos;
	}

	/** Opens the camera screen from the paired main screen. */
	private static ActivityController<CameraAcitity> openCamera(Tag tag) {
		ProximityActivity screen = MainScreenTest.pairedScreen(tag);
		screen.onCamerCliked(null);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(CameraAcitity.class.getName(), open.getComponent().getClassName());
		// setup runs create, start and resume; the surface is raised after that, because the
		// screen gets its camera through the surface callbacks.
		ActivityController<CameraAcitity> camera = Robolectric.buildActivity(CameraAcitity.class, open).setup();
		surface(camera.get(), true);
		return camera;
	}

	/** The surface comes up, at the size the screen asked for, or goes away, as on a device. */
	private static void surface(CameraAcitity camera, boolean up) {
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 500, 350);
			}
		};
		// Every callback the screen registered on its holder gets the call, as the system would
		// send it.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			if (up)
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
		}
	}

	@Test
	public void theButtonOrAPressOnTheTagSavesAPhotoWhileThePhoneStaysSilent() throws Exception {
		Tag tag = new Tag();
		ActivityController<CameraAcitity> camera = openCamera(tag);

		camera.get().findViewById(R.id.but).performClick();
		// Exactly one file must appear once the posted jpeg callback has run.
		Host.idleUntil(() -> photos().length == 1);
		File photo = photos()[0];
		// Only the pattern is checked: IMAGE_, digits, then .jpg.
		assertTrue(photo.getName().matches("IMAGE_\\d+\\.jpg"));
		byte[] jpeg = java.nio.file.Files.readAllBytes(photo.toPath());
		assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

		// Keeps the second shot at least 5 ms after the first, so the test can expect two separate
		// files.
		Thread.sleep(5);
		tag.press();
		Host.idleUntil(() -> photos().length == 2);
		// While the camera screen is open, a tag press takes a photo and does not start the
		// phone's alarm.
		assertFalse(PlayAlarm.getInstance(app).getIsFinding());

		// Closed, the camera gives the tag's presses back to the alarm.
		camera.pause().stop().destroy();
		// After the screen is destroyed, the same press starts the alarm's finding state.
		tag.press();
		assertTrue(PlayAlarm.getInstance(app).getIsFinding());
	}

	@Test
	public void theCameraWorksAgainAfterTheScreenWasAwayOrAPhotoWasNotSaved() throws Exception {
		CameraAcitity screen = openCamera(new Tag()).get();
		// Home and back: the camera is let go with the surface and opened again with it.
		Camera first = ReflectionHelpers.getField(screen, "camera");
		surface(screen, false);
		// Destroying the surface has to release the camera the screen held.
		assertTrue(shadowOf(first).isReleased());
		surface(screen, true);
		Camera second = ReflectionHelpers.getField(screen, "camera");
		// A new Camera object is open and previewing once the surface is back.
		assertTrue(shadowOf(second).isPreviewing());

		// A file where the photo folder should be: the photo can't be written.
		File folder = new File(Environment.getExternalStorageDirectory(), "gotchaphoto");
		// A plain file named like the folder makes the save fail, so JpegCamera.shots is the only
		// sign that the shot happened.
		assertTrue(folder.createNewFile());
		int shots = JpegCamera.shots;
		screen.findViewById(R.id.but).performClick();
		// Waits on the callback count rather than on a file, since no file can appear.
		Host.idleUntil(() -> JpegCamera.shots == shots + 1);
		// JpegCamera stopped the preview for the shot, so the screen must have restarted it even
		// though the save failed.
		assertTrue(shadowOf(second).isPreviewing());
		assertTrue(folder.delete());
		screen.findViewById(R.id.but).performClick();
		// With the folder free again, the next click saves the first photo, so the failed save
		// left the screen usable.
		Host.idleUntil(() -> photos().length == 1);
	}
}
