/*
 * Holds the protocol constants and one device session per instance. open stores the host
 * (localhost when null) and sends the open command, ioctl sends any command through a new
 * DeviceClient carrying the stored fd and host, and close sends the close command and then resets.
 * The fd stays 0 until an ioctl succeeds while it is 0 and DeviceClient reports an fd; after that,
 * every command carries it. Outside an emulator, ioctl before open has a null host and ends in
 * SYSTEM.
 */
package jp.co.dradania.caios.framework.device;

public class DeviceCommon
{
	// Command definition.
	public static final int	DEVICE_CMD_DRAWER_OPEN			= 0x10;
	public static final int	DEVICE_CMD_DRAWER_CLOSE			= 0x11;
	public static final int	DEVICE_CMD_DRAWER_SET			= 0x12;
	public static final int	DEVICE_CMD_DRAWER_STATUS		= 0x13;
	
	public static final int	DEVICE_CMD_LCD_OPEN				= 0x20;
	public static final int	DEVICE_CMD_LCD_CLOSE			= 0x21;
	public static final int	DEVICE_CMD_LCD_DISPLAY			= 0x22;
	public static final int	DEVICE_CMD_LCD_BACKLIGHT		= 0x23;
	public static final int	DEVICE_CMD_LCD_CONTRAST			= 0x24;
	public static final int	DEVICE_CMD_LCD_POWERDEFAULT 	= 0x25;
	public static final int	DEVICE_CMD_LCD_SLEEP			= 0x26;
	
	public static final int	DEVICE_CMD_MCR_OPEN				= 0x30;
	public static final int	DEVICE_CMD_MCR_CLOSE			= 0x31;
	public static final int	DEVICE_CMD_MCR_DATAREAD			= 0x32;
	
	public static final int	DEVICE_CMD_IBUTTON_OPEN			= 0x40;
	public static final int	DEVICE_CMD_IBUTTON_CLOSE		= 0x41;
	public static final int	DEVICE_CMD_IBUTTON_DATAREAD		= 0x42;
	
	public static final int	DEVICE_CMD_COM_COM1_OPEN		= 0x50;
	public static final int	DEVICE_CMD_COM_COM2_OPEN		= 0x51;
	public static final int	DEVICE_CMD_COM_COM3_OPEN		= 0x52;
	public static final int	DEVICE_CMD_COM_COM4_OPEN		= 0x53;
	public static final int	DEVICE_CMD_COM_COM5_OPEN		= 0x54;
	public static final int	DEVICE_CMD_COM_COM6_OPEN		= 0x55;
	public static final int	DEVICE_CMD_COM_CLOSE			= 0x56;
	public static final int	DEVICE_CMD_COM_CONNECT			= 0x57;
	public static final int	DEVICE_CMD_COM_DISCONNECT		= 0x58;
	public static final int	DEVICE_CMD_COM_DATAWRITE		= 0x59;
	public static final int	DEVICE_CMD_COM_DATAREAD			= 0x5A;
	public static final int	DEVICE_CMD_COM_ENDSTATUS		= 0x5B;
	public static final int	DEVICE_CMD_COM_IOWRITE			= 0x5C;
	public static final int	DEVICE_CMD_COM_IOREAD			= 0x5D;
	public static final int	DEVICE_CMD_COM_STATUS			= 0x5E;
	
	public static final int	DEVICE_CMD_PRINT_OPEN			= 0x60;
	public static final int	DEVICE_CMD_PRINT_CLOSE			= 0x61;
	public static final int	DEVICE_CMD_PRINT_PRINT			= 0x62;
	public static final int	DEVICE_CMD_PRINT_GRAPHIC		= 0x63;
	public static final int	DEVICE_CMD_PRINT_STATUS			= 0x64;
	public static final int	DEVICE_CMD_PRINT_ENDSTATUS		= 0x65;
	public static final int	DEVICE_CMD_PRINT_BUFCLEAR		= 0x66;
	public static final int	DEVICE_CMD_PRINT_INIT			= 0x67;
	public static final int	DEVICE_CMD_PRINT_EXCLUSION		= 0x68;
	
	public static final int	DEVICE_CMD_IOC_OPEN				= 0x70;
	public static final int	DEVICE_CMD_IOC_CLOSE			= 0x71;
	public static final int	DEVICE_CMD_IOC_IPLINIT			= 0x72;
	public static final int	DEVICE_CMD_IOC_IPLIOC			= 0x73;
	public static final int	DEVICE_CMD_IOC_IPLCG			= 0x74;
	public static final int	DEVICE_CMD_IOC_CHECKIOC			= 0x75;
	public static final int	DEVICE_CMD_IOC_CHECKCG			= 0x76;
	public static final int	DEVICE_CMD_IOC_SETPOWER			= 0x77;
	public static final int	DEVICE_CMD_IOC_RESETPOWER		= 0x78;
	public static final int	DEVICE_CMD_IOC_GETPOWER			= 0x79;
	public static final int	DEVICE_CMD_IOC_VERSION			= 0x7A;
	public static final int	DEVICE_CMD_IOC_STATUS			= 0x7B;
	public static final int	DEVICE_CMD_IOC_GETINDICATION	= 0x7C;
	public static final int	DEVICE_CMD_IOC_RESETINDICATION	= 0x7D;
	public static final int	DEVICE_CMD_IOC_MASKINDICATION	= 0x7E;
	public static final int	DEVICE_CMD_IOC_EXCLUSION		= 0x7F;
	public static final int	DEVICE_CMD_IOC_IPLBOOTER		= 0x80;
	public static final int	DEVICE_CMD_IOC_IOCRESET			= 0x81;
	public static final int	DEVICE_CMD_IOC_IPLWRITE			= 0x82;
	
	/**
	 * Control and inline commands sit at the top of the byte range; DeviceClient sends 0xFA to
	 * 0xFC to the inline port and 0xFD to the serv port.
	 */
	public static final int	DEVICE_CMD_IOCD_CONTROL			= 0xFE;
	public static final int	DEVICE_CMD_SERV_CONTROL			= 0xFD;
	
	public static final int	DEVICE_CMD_INLINE_CONTROL		= 0xFC;
	public static final int	DEVICE_CMD_INLINE_CLOSE			= 0xFB;
	public static final int	DEVICE_CMD_INLINE_OPEN			= 0xFA;
	
	
	// Flag definition.
	public static final int	DEVICE_FLAG_NORMAL		= 0x00;
	/**
	 * Flags travel in header byte 3; open sends COMMON for shared mode and NORMAL for exclusive
	 * mode.
	 */
	public static final int	DEVICE_FLAG_START		= 0x01;
	public static final int	DEVICE_FLAG_END			= 0x02;
	public static final int	DEVICE_FLAG_COMMON 		= 0x04;
	
	// Mode definition.
	public static final int	DEVICE_MODE_COMMON		= 0x01;
	public static final int	DEVICE_MODE_EXCLUSIVE	= 0x02;

	// Host definition.
	public static final String DEVICE_HOST_LOCALHOST	= "localhost";

	// Status definition.
	public static final int	DEVICE_STAT_SUCCESS		= 0;						// SUCCESS
	/**
	 * Negative values come from this layer. A reply status byte is passed through as a signed
	 * value, so device-reported codes fall in the same range.
	 */
	public static final int	DEVICE_STAT_PARAMETER	= -1;						// PARAMETER ERROR
	public static final int	DEVICE_STAT_SYSTEM		= -2;						// SYSTEM ERROR
	public static final int	DEVICE_STAT_OPEN		= -3;						// OPEN ERROR
	public static final int	DEVICE_STAT_SOCKET		= -4;						// SOCKET ERROR
	public static final int	DEVICE_STAT_POWER		= -5;						// POWER ERROR
	public static final int	DEVICE_STAT_TIMEOUT		= -6;						// TIMEOUT ERROR
	public static final int	DEVICE_STAT_IOCIOCTL	= -7;						// IOC IOCTL ERROR
	public static final int	DEVICE_STAT_IOCCRC16	= -8;						// IOC CRC16 ERROR
	public static final int	DEVICE_STAT_IOCRESPONSE	= -9;						// IOC RESPONSE ERROR
	public static final int	DEVICE_STAT_BUFFOVER	= -10;						// BUFF OVER ERROR
	public static final int	DEVICE_STAT_PRINTER		= -11;						// PRINTER ERROR
	public static final int	DEVICE_STAT_SERIAL		= -12;						// SERIAL ERROR
	
	// Buffer definition.
	public static final int	DEVICE_BUFLEN_64	= 64;
	
	public static final int	DEVICE_BUFLEN_256	= 256;


	/**
	 * Null until open; cominit sets it back to null.
	 */
	private String				hostname;
	/**
	 * 0 means no session; sent in every request header.
	 */
	private int					fd;
	/**
	 * Copied from DeviceClient after each ioctl that does not throw.
	 */
	private int					responseLen;


	public DeviceCommon()
	{
		cominit();
	}


	/**
	 * Resets host, fd and responseLen; always returns SUCCESS.
	 */
	private int cominit()
	{
		hostname = null;
		fd = 0;
		responseLen = 0;
		return DEVICE_STAT_SUCCESS;
	}


	/**
	 * An unknown mode returns PARAMETER before any state changes. cmdLen 0 means the cmdData
	 * contents are never sent. On an already open instance, the existing fd is sent and kept,
	 * because ioctl only stores an fd while fd is 0.
	 */
	public int open(int cmd, int mode, String host)
	{

		int flag, ret = DEVICE_STAT_SUCCESS;

		switch (mode){
		case DEVICE_MODE_COMMON:
			flag = DEVICE_FLAG_COMMON;
			break;
		case DEVICE_MODE_EXCLUSIVE:
			flag = DEVICE_FLAG_NORMAL;
			break;
		default:
			return DEVICE_STAT_PARAMETER;
		}

		byte cmdData[] = new byte[DEVICE_BUFLEN_64];
		byte resData[] = new byte[DEVICE_BUFLEN_64];
		
		if (host == null){
			hostname = DEVICE_HOST_LOCALHOST;
		}else{
			hostname = host;
		}

		ret = ioctl(cmd, flag, cmdData, 0, resData);
		if (ret != DEVICE_STAT_SUCCESS){
			// A failed open forgets the host as well, so a later ioctl starts with a null host.
			cominit();
		}
		return ret;
	}


	public int close(int cmd)
	{
		byte cmdData[] = new byte[DEVICE_BUFLEN_64];
		byte resData[] = new byte[DEVICE_BUFLEN_64];
		
		int ret = ioctl(cmd, DEVICE_FLAG_NORMAL, cmdData, 0, resData);
		// Runs whatever the result, so a failed close still drops fd and host.
		cominit();
		return ret;
	}


	/**
	 * A new DeviceClient per call starts its fdsave and responseLen at 0. Any exception, such as
	 * cmdLen larger than cmdData or a null host, becomes SYSTEM and leaves responseLen unchanged.
	 */
	public int ioctl(int cmd, int flag, byte [] cmdData, int cmdLen, byte [] resData)
	{
		
		int ret;

		try{
			DeviceClient DevClient = new DeviceClient();
			ret = DevClient.writeCommand(fd, cmd, flag, cmdData, cmdLen, resData, hostname);
			responseLen = DevClient.getresponseLen();
			
			// Non-open commands report fdsave 0, so only a successful open can change fd here.
			if ((ret == DEVICE_STAT_SUCCESS) && (fd == 0)){
				fd = DevClient.getfdsave();
			}
			DevClient = null;
		}catch (Exception e){
			ret = DEVICE_STAT_SYSTEM;
		}
		return ret;
	}


	/**
	 * Length from the last reply, even an error reply; 0 after open fails or after close.
	 */
	public int getresponseLen()
	{
		return responseLen;
	}

}
