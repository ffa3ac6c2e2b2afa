/*
 * Reads iButton data through one DeviceCommon session opened with IBUTTON_OPEN; DevComFlag marks a
 * successful open and gates close and readData. readData sends DATAREAD and, when bit 0 of the
 * first reply byte is set, copies the first 9 reply bytes into the caller's array.
 */
package jp.co.dradania.caios.framework.device;

public class IButton
{

	// Command definition.
	private static final int	DEVICE_CMD_OPEN		= DeviceCommon.DEVICE_CMD_IBUTTON_OPEN;
	private static final int	DEVICE_CMD_CLOSE	= DeviceCommon.DEVICE_CMD_IBUTTON_CLOSE;
	private static final int	DEVICE_CMD_READ		= DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD;

	// Parameter definition.
	public static final int		IBUTTON_DATA_OFF	= 0;	// Data Off
	public static final int		IBUTTON_DATA_ON		= 1;	// Data On

	// Buffer definition.
	public static final int		IBUTTON_LEN_DATA	= 9;	// I button data length

	private DeviceCommon DevCom;

	private int DevComFlag;

	
	public IButton()
	{
		ibinit();
	}


	private int ibinit()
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
			ibinit();
			return ret;
		}
		DevComFlag = 1;
		return ret;
	}


	/**
	 * A failed close keeps DevComFlag at 1, even though the session fd has already been cleared.
	 */
	public int close()
	{
		if (DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}
		
		
		int ret = DeviceCommon.DEVICE_STAT_SUCCESS;
		
		ret = DevCom.close(DEVICE_CMD_CLOSE);
		if (ret == DeviceCommon.DEVICE_STAT_SUCCESS){
			ibinit();
		}
		return ret;
	}


	public boolean readData(byte [] data)
	{
		if (DevComFlag == 0){
			return false;
		}

		int ret = DeviceCommon.DEVICE_STAT_SUCCESS, cmdLen = 0;

		byte cmd[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte res[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		ret = DevCom.ioctl(DEVICE_CMD_READ, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, cmdLen, res);
		if (ret != DeviceCommon.DEVICE_STAT_SUCCESS){
			return false;
		}
		// data must hold at least 9 bytes, or the copy throws ArrayIndexOutOfBoundsException;
		// data[0] receives the flag byte itself.
		if ((res[0] & IBUTTON_DATA_ON) == 0){
			return false;
		}else{
			for (int i = 0; i < IBUTTON_LEN_DATA; i++){
				data[i] = res[i];
			}
			return true;
		}
	}

}
