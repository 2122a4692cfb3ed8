package com.dorbefen.locationmanager.config.util;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * desiredAccuracy translation between CoreLocation-style accuracy values
 * (0, -1, -2, 10, 100, 1000, 3000) and Android location priorities
 * (100, 102, 104, 105).
 */
public final class AccuracyTranslator
{
	private AccuracyTranslator() {}

	/**
	 * CoreLocation-style value => Android priority.
	 * 0/-1/-2 => 100, 100 => 104, 1000/3000 => 105, else (10) => 102;
	 * values not on the CoreLocation scale pass through as-is.
	 */
	public static int toAndroid(int androidOrCL)
	{
		if (!isCLValue(androidOrCL)) {
			// not a CoreLocation value — pass through
			return androidOrCL;
		}
		switch (androidOrCL) {
			case 0:
			case -1:
			case -2:
				return 100;
			case 100:
				return 104;
			case 10:
				return 102;
			case 1000:
			case 3000:
				return 105;
			default:
				return 102;
		}
	}

	/**
	 * Echoes values that already are Android priorities, otherwise
	 * translates them with {@link #toAndroid}.
	 */
	public static int toAndroidSafe(int androidOrCL)
	{
		// 100 is both a CoreLocation value and an Android priority, and here it counts as Android.
		// So toAndroidSafe(100) is 100, while toAndroid(100) is 104.
		return isAndroidPriority(androidOrCL) ? androidOrCL : toAndroid(androidOrCL);
	}

	/**
	 * Android priority => CoreLocation-style value.
	 * Values already on the CoreLocation scale pass through unchanged.
	 */
	public static int toCL(int androidOrCL)
	{
		if (isCLValue(androidOrCL)) {
			// already on the CL scale — pass through
			return androidOrCL;
		}
		switch (androidOrCL) {
			case 100:
				return 0;
			case 104:
				return 100;
			case 105:
				return 1000;
			default:
				return 10;
		}
	}

	/**
	 * Android priority => CoreLocation-style value.
	 * CoreLocation values that are not also Android priorities pass through;
	 * anything unmapped (including 100) yields -1.
	 */
	public static int toCLFromAndroid(int androidPriority)
	{
		// 100 counts on both scales, so it skips this early return and falls to the switch
		// default. toCLFromAndroid(100) therefore yields -1.
		if (isCLValue(androidPriority) && !isAndroidPriority(androidPriority)) {
			return androidPriority;
		}
		switch (androidPriority) {
			case 104: return 100;
			case 102: return 10;
			case 105: return 1000;
			default: return -1;
		}
	}

	/**
	 * When enableClTranslate is set, maps the value onto an Android priority:
	 * 0/-1/-2 => 100, 100 => 104, 1000/3000 => 105, anything else => 102.
	 * Otherwise the value is returned unchanged.
	 */
	public static int translateIfNeeded(int desiredAccuracy, boolean enableClTranslate)
	{
		// This logs on every call, including calls where translation is off.
		TSLog.logger.debug("*** Translate: " + desiredAccuracy + ", useCL: " + enableClTranslate);

		// With translation off, the value is returned even if it is not a valid Android priority.
		if (!enableClTranslate) {
			return desiredAccuracy;
		}
		// Unlike toAndroid, this does not check isCLValue first. Any unlisted value, such as 102
		// or 50, becomes 102.
		switch (desiredAccuracy) {
			case 0:
			case -1:
			case -2:
				return 100;
			case 100:
				return 104;
			case 1000:
			case 3000:
				return 105;
			default:
				return 102;
		}
	}

	/** Android location request priorities. */
	public static boolean isAndroidPriority(int value)
	{
		return value == 100
				|| value == 102
				|| value == 104
				|| value == 105;
	}

	/** Values on the CoreLocation accuracy scale. */
	public static boolean isCLValue(int value)
	{
		return value == 0
				|| value == -1
				|| value == -2
				|| value == 10
				|| value == 100
				|| value == 1000
				|| value == 3000;
	}
}
