/*
 * Stand-in for Baidu's location SDK (not served by any registry here): how fixes are asked for.
 * Only the scan span has an effect: the LocationClient stand-in always asks Android's GPS provider,
 * passes its fixes on unconverted and gives them no address.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;

	public void setLocationMode(LocationMode mode) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	/** Milliseconds between fixes. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
