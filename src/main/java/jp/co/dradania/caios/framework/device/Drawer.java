/*
 * Drives cash drawers through one DeviceCommon session: open makes a fresh session, setOpen sends
 * a one-byte drawer number with SET, and getStatus sends STATUS and tests one bit of the first
 * reply byte. setOpen and getStatus accept only drawers 1 and 2.
 */
package jp.co.dradania.caios.framework.device;

/**
 * Cash drawer wrapper over DeviceCommon. DevComFlag is set by a successful open and cleared by a
 * successful close. While it is 0, the other calls return OPEN or false without sending anything.
 */
public class Drawer
{
	// Command definition.
	private static final int	DEVICE_CMD_OPEN		= DeviceCommon.DEVICE_CMD_DRAWER_OPEN;
	private static final int	DEVICE_CMD_CLOSE	= DeviceCommon.DEVICE_CMD_DRAWER_CLOSE;
	private static final int	DEVICE_CMD_SET		= DeviceCommon.DEVICE_CMD_DRAWER_SET;
	private static final int	DEVICE_CMD_STATUS	= DeviceCommon.DEVICE_CMD_DRAWER_STATUS;

	// Parameter definition.
	public static final int		DEVICE_DRAWER_NO1			= 1;	// Drawer No.1
	public static final int		DEVICE_DRAWER_NO2			= 2;	// Drawer No.2
	public static final int		DEVICE_DRAWER_NO3			= 3;	// Drawer No.3
	public static final int		DEVICE_DRAWER_NO4			= 4;	// Drawer No.4

	// Status definition.
	public static final int		DEVICE_DRAWER_STATUS_NO1	= 0x01;	// Drawer No.1 Open.
	public static final int		DEVICE_DRAWER_STATUS_NO2	= 0x02;	// Drawer No.2 Open.
	public static final int		DEVICE_DRAWER_STATUS_NO3	= 0x04;	// Drawer No.3 Open.
	public static final int		DEVICE_DRAWER_STATUS_NO4	= 0x08;	// Drawer No.4 Open.

	/**
	 * Replaced on every open; the previous session is not sent a close.
	 */
	private DeviceCommon DevCom;

	private int DevComFlag;


	public Drawer()
	{
		drinit();
	}


	private int drinit()
	{
		DevComFlag = 0;
		return DeviceCommon.DEVICE_STAT_SUCCESS;
	}


	public int open(int mode, String hostname)
	{
		int ret = DeviceCommon.DEVICE_STAT_SUCCESS;
		
		DevCom = new DeviceCommon();
		ret = DevCom.open(DEVICE_CMD_OPEN, mode, hostname);
		if (ret != DeviceCommon.DEVICE_STAT_SUCCESS){
			drinit();
			return ret;
		}
		DevComFlag = 1;
		return ret;
	}


	/**
	 * A failed close leaves DevComFlag at 1, but DeviceCommon.close has already cleared its fd, so
	 * later commands go out with fd 0 and get PARAMETER.
	 */
	public int close()
	{
		if (DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}
		
		int ret = DeviceCommon.DEVICE_STAT_SUCCESS;
		
		ret = DevCom.close(DEVICE_CMD_CLOSE);
		if (ret == DeviceCommon.DEVICE_STAT_SUCCESS){
			drinit();
		}
		return ret;
	}


	public int setOpen(int drawerNo)
	{
		if (DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}
		
		// cmdLen 1 means only cmd[0], the drawer number, is sent.
		int ret = 0, cmdLen = 1;
		
		switch (drawerNo){
			case DEVICE_DRAWER_NO1:
			case DEVICE_DRAWER_NO2:
				byte cmd[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
				byte res[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
				cmd[0] = (byte)drawerNo;
				ret = DevCom.ioctl(DEVICE_CMD_SET, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, cmdLen, res);
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}
		return ret;
	}


	/**
	 * Returns false when the drawer is not open, the number is unsupported, the command fails, or
	 * the bit is clear; the caller cannot tell these apart.
	 */
	public boolean getStatus(int drawerNo)
	{
		if (DevComFlag == 0){
			return false;
		}
		
		int ret = 0, cmdLen = 0;
		byte resStatus;
		
		switch (drawerNo){
			case DEVICE_DRAWER_NO1:
			case DEVICE_DRAWER_NO2:
				byte cmd[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
				byte res[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
				ret = DevCom.ioctl(DEVICE_CMD_STATUS, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, cmdLen, res);
				if (ret != DeviceCommon.DEVICE_STAT_SUCCESS){
					return false;
				}
				// Reached only for drawers 1 and 2, since the outer switch admits no others.
				switch (drawerNo){
					case DEVICE_DRAWER_NO1:
						resStatus = DEVICE_DRAWER_STATUS_NO1;
						break;
					case DEVICE_DRAWER_NO2:
						resStatus = DEVICE_DRAWER_STATUS_NO2;
						break;
					case DEVICE_DRAWER_NO3:
						resStatus = DEVICE_DRAWER_STATUS_NO3;
						break;
					case DEVICE_DRAWER_NO4:
						resStatus = DEVICE_DRAWER_STATUS_NO4;
						break;
					default:
						return false;
				}
				// With res[0] = 0x02, drawer 1 gives false (0x02 & 0x01 = 0) and drawer 2 gives
				// true.
				if ((res[0] & resStatus) == 0){
					return false;
				}else{
					return true;
				}
			default:
				return false;
		}
	}

}
