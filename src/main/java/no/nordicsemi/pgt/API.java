/*
 * Names the SharedPreferences file connect_device and its keys: the paired device's MAC, five
 * numbered code entries, and the is_pair flag that ProximityActivity checks before using the MAC.
 */
package no.nordicsemi.pgt;

public class API {

	public static final String SP_NAME_CONNECT = "connect_device";

	public static final String SP_CONNECT_MAC = "mac";// mac地址;

	public static final String SP_CONNECT_CODE_01 = "code1";// 01码

	public static final String SP_CONNECT_CODE_02 = "code2";// 02码

	public static final String SP_CONNECT_CODE_03 = "code3";// 03码

	public static final String SP_CONNECT_CODE_04 = "code4";// 04码

	public static final String SP_CONNECT_CODE_00 = "code0";// 00码

	// 是否配对
	public static final String SP_CONNECT_IS_PAIR = "is_pair";

}
