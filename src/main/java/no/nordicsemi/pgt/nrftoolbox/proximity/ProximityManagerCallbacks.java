/*
 * Proximity-specific callback type adding no members to BleManagerCallbacks.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import no.nordicsemi.pgt.nrftoolbox.profile.BleManagerCallbacks;

public interface ProximityManagerCallbacks extends BleManagerCallbacks {
	
}
