package no.nordicsemi.pgt.gotcha2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenraren.configer.ConfigerDataBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import no.nordicsemi.pgt.nrftoolbox.proximity.PlayAlarm;
import no.nordicsemi.pgt.nrftoolbox.proximity.ProximityBlueService;
import no.nordicsemi.pgt.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.pgt.nrftoolbox.proximity.ShowTip;

/**
 * Does the host's part that Android would do and Robolectric does not: it creates the services that
 * the app starts or binds, and hands their binders to the bindings.
 */
public final class Host {
	public static ProximityBlueService blueService;
	private static ServiceController<?>[] services = {};

	/** Starts the launcher activity with the services it starts and binds. */
	public static ActivityController<ProximityActivity> startApp() {
		// The app's singletons outlive a test in Robolectric's sandbox; a new process has none.
		ReflectionHelpers.setStaticField(PlayAlarm.class, "mPlayAlarm", null);
		ReflectionHelpers.setStaticField(ShowTip.class, "mShowTip", null);
		ReflectionHelpers.setStaticField(ConfigerDataBase.class, "mConfigerDataBase", null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ServiceController<ProximityService> proximity = Robolectric.buildService(ProximityService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximityService.class), proximity.get().onBind(null));
		ServiceController<? extends Service> blue = createStarted(app, ProximityBlueService.class);
		blueService = (ProximityBlueService) blue.get();
		services = new ServiceController<?>[] { proximity, blue };
		ActivityController<ProximityActivity> controller = Robolectric.buildActivity(ProximityActivity.class).setup();
		idle();
		return controller;
	}

	/** Ends the app's process: its services stop. */
	public static void stopApp() {
		for (ServiceController<?> service : services)
			service.destroy();
		services = new ServiceController<?>[] {};
	}

	/** Creates the service that the app started, as Android would. */
	private static ServiceController<? extends Service> createStarted(Application app, Class<? extends Service> serviceClass) {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(serviceClass.getName()))
				return Robolectric.buildService(serviceClass, started).create();
		}
		throw new AssertionError(serviceClass.getSimpleName() + " was not started");
	}

	/** How many broadcasts of the action the app has sent with the int extra at the value. */
	public static int broadcasts(String action, String extra, int value) {
		int count = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(sent.getAction()) && sent.getIntExtra(extra, -1) == value)
				count++;
		return count;
	}

	/** Runs what the app posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, while the app's other threads work. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
