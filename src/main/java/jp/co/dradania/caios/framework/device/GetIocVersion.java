package jp.co.dradania.caios.framework.device;

/**
 * Caches the IOC firmware, character pattern and IPL codes and versions in static fields, all
 * filled by one readVersion call. Each getter repeats the read while its field is still null and
 * returns "" if the read fails.
 */
public class GetIocVersion {

	public static int SOFTWAREVERSION_32CHAR = 0x12f6;

	/*
	 * IOC firmware code
	 */
	private static int sSoftwareCodeInt = 0;

	/*
	 * IOC firmware code
	 */
	private static String sSoftwareCode = null;

	/*
	 * IOC firmware version
	 */
	private static String sSoftwareVersion = null;

	/*
	 * Character pattern code
	 */
	private static String sFontCode = null;

	/*
	 * Character pattern version
	 */
	private static String sFontVersion = null;

	/*
	 * IPL code
	 */
	private static String sBooterCode = null;

	/*
	 * IPL version
	 */
	private static String sBooterVersion = null;

	/**
	 * The method that gets the IOC firmware code
	 *
	 * @return The IOC firmware code (4 characters).
	 */
	public static String getIocSoftwareCode() {
		if (sSoftwareCode == null) {
			readVersion();
			if (sSoftwareCode == null) {
				return "";
			}
		}
		return sSoftwareCode;
	}

	/**
	 * The method that gets the IOC firmware code
	 *
	 * @return The IOC firmware code Integer type is stored.
	 */
	public static int getIocSoftwareCodeInt() {
		// 0 also means "not read yet", so a code that parses to 0 or is not numeric triggers a
		// device read on every call.
		if (sSoftwareCodeInt == 0) {
			readVersion();
		}
		return sSoftwareCodeInt;
	}

	/**
	 * The method that gets the IOC software version
	 *
	 * @return The IOC software version
	 */
	public static String getIocSoftwareVersion() {
		if (sSoftwareVersion == null) {
			readVersion();
			if (sSoftwareVersion == null) {
				return "";
			}
		}
		return sSoftwareVersion;
	}

	/**
	 * The method that gets the IOC character pattern code
	 *
	 * @return The IOC character pattern code (4 characters).
	 */
	public static String getIocFontCode() {
		if (sFontCode == null) {
			readVersion();
			if (sFontCode == null) {
				return "";
			}
		}
		return sFontCode;
	}

	/**
	 * The method that gets the IOC character pattern version
	 *
	 * @return The IOC character pattern version
	 */
	public static String getIocFontVersion() {
		if (sFontVersion == null) {
			readVersion();
			if (sFontVersion == null) {
				return "";
			}
		}
		return sFontVersion;
	}

	/**
	 * The method that gets the IOC IPL code
	 *
	 * @return The IOC IPL code (4 characters).
	 */
	public static String getIocBooterCode() {
		if (sBooterCode == null) {
			readVersion();
			if (sBooterCode == null) {
				return "";
			}
		}
		return sBooterCode;
	}

	/**
	 * The method that gets the IOC IPL version
	 *
	 * @return The IOC IPL version
	 */
	public static String getIocBooterVersion() {
		if (sBooterVersion == null) {
			readVersion();
			if (sBooterVersion == null) {
				return "";
			}
		}
		return sBooterVersion;
	}

	/**
	 * The method that reads the version created based on the data obtained from
	 * getVersion method
	 */
	public static void readVersion() {
		// The 30-byte reply is six fields: software code and version at 0 and 4, font at 10 and
		// 14, IPL at 20 and 24. Codes are 4 bytes and versions 6. Strings are decoded with the
		// platform default charset.
		byte[] version = new byte[30];

		IocService iocService = new IocService();
		iocService.open(DeviceCommon.DEVICE_MODE_COMMON, null);
		int status = iocService.getVersion(version);
		iocService.close();

		if (status == DeviceCommon.DEVICE_STAT_SUCCESS) {
			sSoftwareCode = new String(version, 0, 4);
			sSoftwareVersion = new String(version, 4, 6);
			try {
				// A non-numeric code leaves sSoftwareCodeInt at its previous value, while the
				// string fields are still updated.
				sSoftwareCodeInt = Integer.parseInt(sSoftwareCode);
			} catch (Exception e) {
			}
			sFontCode = new String(version, 10, 4);
			sFontVersion = new String(version, 14, 6);
			sBooterCode = new String(version, 20, 4);
			sBooterVersion = new String(version, 24, 6);
		} else {
			// Clearing every field makes each getter try the read again on its next call.
			sSoftwareCodeInt = 0;
			sSoftwareCode = null;
			sSoftwareVersion = null;
			sFontCode = null;
			sFontVersion = null;
			sBooterCode = null;
			sBooterVersion = null;
		}
	}
}
