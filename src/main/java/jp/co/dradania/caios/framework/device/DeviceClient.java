/*
 * Sends one device command per call over TCP to a service on the given host and unpacks the reply
 * into the caller's buffer. writeCommand drives the path in order: ChkCommand validates the
 * command and sizes the reply buffer, SetSendData fills the 12-byte header and payload, a port is
 * picked by command group, Execute does the socket round trip, and ChkRecvData checks the reply
 * status and copies its payload. The header is version, command byte, source, flag, then a
 * little-endian fd at offset 4 and a little-endian length at offset 8, with data from offset 12.
 * fdsave and responseLen are written by ChkRecvData and read back through the getters, so they
 * describe the last writeCommand on this instance.
 */
package jp.co.dradania.caios.framework.device;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DeviceClient
{

	/**
	 * fd taken from the reply header of a successful open command; stays 0 for every other
	 * command.
	 */
	private int	fdsave = 0;
	/**
	 * Payload length from the last reply header, stored even when the reply status is an error.
	 */
	private int	responseLen = 0;

	/**
	 * Same value as HDR_POS_DATA; added to both the send and the receive buffer sizes.
	 */
	private static final int	CLIENT_LEN_HDR	= 12;
	/**
	 * Reply payload capacities handed out by ChkCommand: 64 for most commands, 256 for
	 * MCR_DATAREAD and 1300 for COM_DATAREAD.
	 */
	private static final int	CLIENT_LEN_64	= 64;
	private static final int	CLIENT_LEN_256	= 256;
	private static final int	CLIENT_LEN_1300	= 1300;
	
	private static final String MODEL_SDK = "sdk";
	private static final String MODEL_X86 = "generic_x86";
	
	private static final int	HDR_VER_1		= 1;
	private static final int	HDR_SRC_LOCAL	= 0;
	private static final int	HDR_SRC_HOST	= 1;
	/**
	 * In a reply this byte holds the status; in a request the same offset holds the source.
	 */
	private static final int	HDR_POS_STATUS	= 2;
	private static final int	HDR_POS_FD		= 4;
	private static final int	HDR_POS_LENGTH	= 8;
	private static final int	HDR_POS_DATA	= 12;
	
	/**
	 * Inline commands go to 61585, SERV_CONTROL to 61583, and every other command, IOCD_CONTROL
	 * included, to 61582.
	 */
	public static final int	DEVICE_PORT_IOCD	= 61582;
	public static final int	DEVICE_PORT_SERV	= 61583;
	public static final int	DEVICE_PORT_INLINE	= 61585;
	
	/**
	 * True when MODEL or PRODUCT is "sdk" in any case, or MODEL is exactly "generic_x86".
	 */
	public static boolean isAvd(){
		if ((Build.MODEL.equalsIgnoreCase(MODEL_SDK))
			|| (Build.PRODUCT.equalsIgnoreCase(MODEL_SDK))
			|| (Build.MODEL.equals(MODEL_X86))) {
			return true;
		}else{
			return false;
		}
	}

	public int writeCommand(int fd, int cmd, int flag, byte [] cmdData, int cmdLen, byte [] resData, String hostname)
	{
		// On such a build every command reports 0 (SUCCESS) without touching resData, and fdsave
		// stays 0.
		if (isAvd()) {
			return 0;
		}
		else {
			int port;
			int ret = DeviceCommon.DEVICE_STAT_SUCCESS, resLen;
			
			// An unknown command returns PARAMETER before any buffer is allocated or anything is
			// sent.
			if ((resLen = ChkCommand(cmd)) == 0){
				return DeviceCommon.DEVICE_STAT_PARAMETER;
			}
	
			// For example, cmdLen 1 with a 64-byte reply gives a 13-byte send frame and a 76-byte
			// receive buffer; a negative cmdLen throws here.
			byte []send = new byte[cmdLen + CLIENT_LEN_HDR];
			byte []recv = new byte[resLen + CLIENT_LEN_HDR];
			
			// Fails only when a non-open command comes with fd 0.
			if (!SetSendData(fd, cmd, flag, cmdData, cmdLen, send, hostname)){
				return DeviceCommon.DEVICE_STAT_PARAMETER;
			}
			
			switch (cmd){
			case DeviceCommon.DEVICE_CMD_INLINE_CONTROL:
			case DeviceCommon.DEVICE_CMD_INLINE_CLOSE:
			case DeviceCommon.DEVICE_CMD_INLINE_OPEN:
				port = DEVICE_PORT_INLINE;
				break;
			case DeviceCommon.DEVICE_CMD_SERV_CONTROL:
				port = DEVICE_PORT_SERV;
				break;
			default:
				port = DEVICE_PORT_IOCD;
				break;
			}

			// SOCKET or SYSTEM from Execute is passed back unchanged, and the reply is not parsed.
			ret = Execute(send, recv, hostname, port);
			if (ret != 0){
				return ret;
			}
	
			// Result is the reply status byte, or BUFFOVER when the payload does not fit.
			ret = ChkRecvData(cmd, recv, resLen, resData);
			return ret;
		}
	}

	public int getfdsave()
	{
		return fdsave;
	}

	public int getresponseLen()
	{
		return responseLen;
	}

	/**
	 * Returns the reply payload capacity for a known command; 0 marks the command as unsupported.
	 */
	private int ChkCommand(int cmd)
	{
		int resLen;
		switch (cmd){
		case DeviceCommon.DEVICE_CMD_DRAWER_OPEN:
		case DeviceCommon.DEVICE_CMD_DRAWER_CLOSE:
		case DeviceCommon.DEVICE_CMD_DRAWER_SET:
		case DeviceCommon.DEVICE_CMD_DRAWER_STATUS:
		case DeviceCommon.DEVICE_CMD_LCD_OPEN:
		case DeviceCommon.DEVICE_CMD_LCD_CLOSE:
		case DeviceCommon.DEVICE_CMD_LCD_DISPLAY:
		case DeviceCommon.DEVICE_CMD_LCD_BACKLIGHT:
		case DeviceCommon.DEVICE_CMD_LCD_CONTRAST:
		case DeviceCommon.DEVICE_CMD_LCD_POWERDEFAULT:
		case DeviceCommon.DEVICE_CMD_LCD_SLEEP:
		case DeviceCommon.DEVICE_CMD_MCR_OPEN:
		case DeviceCommon.DEVICE_CMD_MCR_CLOSE:
		case DeviceCommon.DEVICE_CMD_IBUTTON_OPEN:
		case DeviceCommon.DEVICE_CMD_IBUTTON_CLOSE:
		case DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD:
		case DeviceCommon.DEVICE_CMD_COM_COM1_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM2_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM3_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM4_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM5_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM6_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_CLOSE:
		case DeviceCommon.DEVICE_CMD_COM_CONNECT:
		case DeviceCommon.DEVICE_CMD_COM_DISCONNECT:
		case DeviceCommon.DEVICE_CMD_COM_DATAWRITE:
		case DeviceCommon.DEVICE_CMD_COM_ENDSTATUS:
		case DeviceCommon.DEVICE_CMD_COM_IOWRITE:
		case DeviceCommon.DEVICE_CMD_COM_IOREAD:
		case DeviceCommon.DEVICE_CMD_COM_STATUS:
		case DeviceCommon.DEVICE_CMD_PRINT_OPEN:
		case DeviceCommon.DEVICE_CMD_PRINT_CLOSE:
		case DeviceCommon.DEVICE_CMD_PRINT_PRINT:
		case DeviceCommon.DEVICE_CMD_PRINT_GRAPHIC:
		case DeviceCommon.DEVICE_CMD_PRINT_STATUS:
		case DeviceCommon.DEVICE_CMD_PRINT_ENDSTATUS:
		case DeviceCommon.DEVICE_CMD_PRINT_BUFCLEAR:
		case DeviceCommon.DEVICE_CMD_PRINT_INIT:
		case DeviceCommon.DEVICE_CMD_PRINT_EXCLUSION:
		case DeviceCommon.DEVICE_CMD_IOC_OPEN:
		case DeviceCommon.DEVICE_CMD_IOC_CLOSE:
		case DeviceCommon.DEVICE_CMD_IOC_IPLINIT:
		case DeviceCommon.DEVICE_CMD_IOC_IPLIOC:
		case DeviceCommon.DEVICE_CMD_IOC_IPLCG:
		case DeviceCommon.DEVICE_CMD_IOC_CHECKIOC:
		case DeviceCommon.DEVICE_CMD_IOC_CHECKCG:
		case DeviceCommon.DEVICE_CMD_IOC_SETPOWER:
		case DeviceCommon.DEVICE_CMD_IOC_RESETPOWER:
		case DeviceCommon.DEVICE_CMD_IOC_GETPOWER:
		case DeviceCommon.DEVICE_CMD_IOC_VERSION:
		case DeviceCommon.DEVICE_CMD_IOC_STATUS:
		case DeviceCommon.DEVICE_CMD_IOC_GETINDICATION:
		case DeviceCommon.DEVICE_CMD_IOC_RESETINDICATION:
		case DeviceCommon.DEVICE_CMD_IOC_MASKINDICATION:
		case DeviceCommon.DEVICE_CMD_IOC_EXCLUSION:
		case DeviceCommon.DEVICE_CMD_IOC_IPLBOOTER:
		case DeviceCommon.DEVICE_CMD_IOC_IOCRESET:
		case DeviceCommon.DEVICE_CMD_IOC_IPLWRITE:
		case DeviceCommon.DEVICE_CMD_IOCD_CONTROL:
		case DeviceCommon.DEVICE_CMD_SERV_CONTROL:
		case DeviceCommon.DEVICE_CMD_INLINE_CONTROL:
		case DeviceCommon.DEVICE_CMD_INLINE_CLOSE:
		case DeviceCommon.DEVICE_CMD_INLINE_OPEN:
			resLen = CLIENT_LEN_64;
			break;
		case DeviceCommon.DEVICE_CMD_MCR_DATAREAD:
			resLen = CLIENT_LEN_256;
			break;
		case DeviceCommon.DEVICE_CMD_COM_DATAREAD:
			resLen = CLIENT_LEN_1300;
			break;
		default:
			resLen = 0;
			break;
		}
		
		return resLen;
	}


	/**
	 * Open commands are the only ones allowed to go out with fd 0 and the only ones whose reply fd
	 * is kept.
	 */
	private boolean ChkOpenCommand(int cmd)
	{
		switch (cmd){
		case DeviceCommon.DEVICE_CMD_DRAWER_OPEN:
		case DeviceCommon.DEVICE_CMD_LCD_OPEN:
		case DeviceCommon.DEVICE_CMD_MCR_OPEN:
		case DeviceCommon.DEVICE_CMD_IBUTTON_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM1_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM2_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM3_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM4_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM5_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM6_OPEN:
		case DeviceCommon.DEVICE_CMD_PRINT_OPEN:
		case DeviceCommon.DEVICE_CMD_IOC_OPEN:
		case DeviceCommon.DEVICE_CMD_INLINE_OPEN:
			return true;
		default:
			return false;
		}
	}


	private boolean SetSendData(int fd, int cmd, int flag, byte [] cmdData, int cmdLen, byte [] send, String hostname)
	{
		
		int	i;
	
		send[0] = HDR_VER_1;						// Version
		// Commands above 0x7F, such as 0xFE, become negative bytes, but the low eight bits are
		// sent unchanged.
		send[1] = (byte)cmd;						// API classification Category
		if (hostname.equals("localhost")){
			send[2] = HDR_SRC_LOCAL;				// Source	0:local
		}else{
			send[2] = HDR_SRC_HOST;					// Source	1:remote host
		}
		send[3] = (byte)flag;						// start & end flag
		// The check runs after bytes 0 to 3 are written; on failure the partly filled frame is
		// simply dropped.
		if ((!ChkOpenCommand(cmd)) && (fd == 0)){
			return false;
		}
		// Little-endian, so fd 5 is written as 05 00 00 00.
		setInteger(send, HDR_POS_FD, fd);			// File descriptor
		setInteger(send, HDR_POS_LENGTH, cmdLen);	// Length of send data
		// cmdData must hold at least cmdLen bytes or this copy throws
		// ArrayIndexOutOfBoundsException.
		for (i = 0; i < cmdLen; i++){				// Send data
			send[i + HDR_POS_DATA] = cmdData[i];
		}
		return true;
	}


	/**
	 * Uses one connection per command: writes the whole frame, reads until the reply header and
	 * the payload length it gives are in (or the buffer is full), then closes. Returns SOCKET if
	 * the peer closes before sending anything, and SYSTEM on any I/O error, after which the socket
	 * is closed too.
	 */
	private int Execute(byte [] send, byte [] recv, String hostname, int port)
	{
		// Becomes SUCCESS as soon as any reply byte arrives.
		int ret = DeviceCommon.DEVICE_STAT_SOCKET;
	
		try (Socket socket = new Socket(hostname, port)) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
	
			if (socket != null && socket.isConnected()) {
				out.write(send);
			}	
	
			int total = 0;
			while (socket != null && socket.isConnected()) {
				// Reads at offset total, so replies split over several reads are joined in recv.
				int len = in.read(recv, total, recv.length - total);
				if (len > 0) {
					ret = DeviceCommon.DEVICE_STAT_SUCCESS;
					total += len;
					// With a 76-byte buffer, a header length of 5 stops the loop at 17 bytes, and
					// a header length of 100 stops it at 76, the buffer size.
					if (total >= HDR_POS_DATA
						&& total >= Math.min(recv.length, HDR_POS_DATA + getInteger(recv, HDR_POS_LENGTH))) {
						break;
					}
				}
				// Peer closed the connection without a response
				if (len < 0) {
					break;
				}
			}
		} catch (IOException e) {
			return DeviceCommon.DEVICE_STAT_SYSTEM;
		}
		return ret;
	}


	/**
	 * The status byte is sign-extended, so a device status of 0xF6 comes back as -10, the same
	 * value as DEVICE_STAT_BUFFOVER.
	 */
	private int ChkRecvData(int cmd, byte [] recv, int resLen, byte [] resData)
	{
		int	i;
		int	ret = recv[HDR_POS_STATUS];
		// Stored before the status check, so the caller can still read it after an error reply.
		responseLen = getInteger(recv, HDR_POS_LENGTH);
		if (ret == 0){
			if (ChkOpenCommand(cmd)){
				// fdsave is set before the length check, so it keeps the new fd even when BUFFOVER
				// is returned.
				fdsave = getInteger(recv, HDR_POS_FD);
			}
			// For MCR_DATAREAD (resLen 256), a reply length of 300 returns BUFFOVER; a null
			// resData does the same.
			if ((responseLen < 0) || (responseLen > resLen) || (responseLen > recv.length - HDR_POS_DATA)
				|| (resData == null) || (responseLen > resData.length)){
				return DeviceCommon.DEVICE_STAT_BUFFOVER;
			}
			for (i = 0; i < responseLen; i++){
				resData[i] = recv[i + HDR_POS_DATA];
			}
		}
		return ret;
	}


	/**
	 * Writes value least significant byte first: 0x01020304 becomes 04 03 02 01. Always returns
	 * true.
	 */
	private boolean setInteger(byte [] data, int position, int value)
	{
		data[position] = (byte)((value >> 0) & 0xFF);
		data[position + 1] = (byte)((value >> 8) & 0xFF);
		data[position + 2] = (byte)((value >> 16) & 0xFF);
		data[position + 3] = (byte)((value >> 24) & 0xFF);
		return true;
	}


	/**
	 * Reverses setInteger using int arithmetic, so FF FF FF FF reads as -1, and any top byte of
	 * 0x80 or more gives a negative value.
	 */
	private int getInteger(byte [] data, int position)
	{
		return ((data[position] & 0xFF) + (data[position + 1] & 0xFF) * 256 + 
					(data[position + 2] & 0xFF) * 256 * 256 + 
					(data[position + 3] & 0xFF) * 256 * 256 * 256);
	}

}
