package no.nordicsemi.pgt.nrftoolbox.profile;

/**
 * What a BleManager reports about its device.
 */
public interface BleManagerCallbacks {

	public void onDeviceConnected();

	public void onDeviceDisconnected();

	public void onLinklossOccur();

	/**
	 * @param optionalServicesFound true when the Immediate Alert service was found
	 */
	public void onServicesDiscovered(boolean optionalServicesFound);

	public void onBondingRequired();

	public void onBonded();

	public void onBatteryValueReceived(int value);

	public void onError(String message, int errorCode);
}
