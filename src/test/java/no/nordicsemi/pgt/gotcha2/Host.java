package no.nordicsemi.pgt.gotcha2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenraren.configer.ConfigerDataBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
	public static ProximityService proximityService;
	public static ProximityBlueService blueService;

	/** Starts the launcher activity with the services it starts and binds. */
	public static ActivityController<ProximityActivity> startApp() {
		// The app's singletons outlive a test in Robolectric's sandbox; a new process has none.
		ReflectionHelpers.setStaticField(PlayAlarm.class, "mPlayAlarm", null);
		ReflectionHelpers.setStaticField(ShowTip.class, "mShowTip", null);
		ReflectionHelpers.setStaticField(ConfigerDataBase.class, "mConfigerDataBase", null);
		Application app = RuntimeEnvironment.getApplication();
		proximityService = Robolectric.buildService(ProximityService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximityService.class), proximityService.onBind(null));
		blueService = (ProximityBlueService) createStarted(app, ProximityBlueService.class);
		ActivityController<ProximityActivity> controller = Robolectric.buildActivity(ProximityActivity.class).setup();
		idle();
		return controller;
	}

	/** Creates the service that the app started, as Android would. */
	private static Service createStarted(Application app, Class<? extends Service> serviceClass) {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(serviceClass.getName()))
				return Robolectric.buildService(serviceClass, started).create().get();
		}
		throw new AssertionError(serviceClass.getSimpleName() + " was not started");
	}

	/** Runs what the app posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
