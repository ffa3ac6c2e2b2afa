/*
 * Drives a cash changer over a serial line through SerialCom. open() connects at 9600 baud, 8 data
 * bits, even parity, one stop bit and no flow control, and sets the flag that the other requests
 * check first. Each request goes through sendChanger: setChangerCommand frames the command (STX,
 * block number, command byte, status, length, parameters, ETX, XOR check byte), the frame is
 * written, the code waits for the write to finish, and recvChanger polls for the reply. A reply is
 * either one control byte mapped to a status code, or a DLE-prefixed frame whose checks must pass
 * before its payload is copied to the caller; the int[] overloads then turn fixed three-digit
 * ASCII fields into numbers. SerCom, SerComFlag and LogFlag are the shared state: open must come
 * first, setLog works only while open, and a successful close resets both flags.
 */
package jp.co.dradania.caios.framework.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Requests return 0 on success or a negative code: DeviceCommon codes for port, parameter, serial
 * and timeout problems, the CHANGER_STAT_ values for refusals from the changer, and -2 when
 * disconnecting fails or sendChanger catches an exception.
 */
public class Changer {

	/**
	 * Is 1 only after open() has both opened and configured the port, and 0 otherwise; each
	 * request method returns DeviceCommon.DEVICE_STAT_OPEN while it is 0, except checkConnect,
	 * which returns false.
	 */
	private int SerComFlag;		/* シリアル通信スレッド起動フラグ */
	/**
	 * Each open() call creates a new one, and every later request goes through that instance.
	 */
	private SerialCom SerCom;
	/**
	 * Is 1 after setLog(CHANGER_LOG_ON) and 0 otherwise; log() writes only when this equals
	 * CHANGER_LOG_ON, so the stored value 1 doubles as the on state.
	 */
	private int LogFlag;		/* Logフラグ */

	/* ステータス */
	public static final int CHANGER_STAT_ETB = -20;				/* 釣銭切れ */
	/**
	 * chk1byteResponse returns the codes from -20 to -30 in this group for the matching single
	 * control byte; CHANGER_STAT_FORMAT also covers any framed reply that fails the checks in
	 * chkChangerResponse.
	 */
	public static final int CHANGER_STAT_EM = -21;				/* 釣銭多すぎ */
	public static final int CHANGER_STAT_LF = -22;				/* レーン失敗 */
	public static final int CHANGER_STAT_BS = -23;				/* 紙幣選択失敗 */
	public static final int CHANGER_STAT_SUB = -24;				/* 払出し失敗 */
	public static final int CHANGER_STAT_CAN = -25;				/* 取消し */
	public static final int CHANGER_STAT_NAK = -26;				/* 伝文エラー */
	public static final int CHANGER_STAT_BEL = -27;				/* どれかの設定でエラーが出る場合 */
	public static final int CHANGER_STAT_DC3 = -28;				/* 排出失敗 */
	public static final int CHANGER_STAT_DC4 = -29;				/* 調整機能開始レポート */
	public static final int CHANGER_STAT_FORMAT = -30;			/* フォーマットエラー */
	/**
	 * This is the number of payload bytes in a status reply. getStatus needs a buffer at least
	 * this long, and recvChanger expects this plus CHANGER_LEN_HEADEND, 57 bytes in all.
	 */
	public static final int CHANGER_LEN_STATUS = 51;

	/* 計数モード */
	public static final int CHANGER_COUNT_START = 1;			/* 計数開始 */
	public static final int CHANGER_COUNT_END = 2;				/* 計数終了 */
	public static final int CHANGER_COUNT_CANCEL = 3;			/* 計数キャンセル */
	public static final int CHANGER_COUNT_STOP = 4;				/* 計数停止 */
	/**
	 * Size of the int[] that readCount(int[]) fills: indexes 0 to 9 hold counts, and 11 and 12
	 * hold reject states, as chgreadCount writes them.
	 */
	public static final int CHANGER_LEN_COUNT_APL = 13;

	/* リジェクト枚数 */
	public static final int CHANGER_REJECT_OFF = 0;				/* リジェクト無し */
	public static final int CHANGER_REJECT_ON = 1;				/* リジェクト有り */
	public static final int CHANGER_REJECT_ERROR = 2;			/* リジェクトエラー */

	/* 計数データ構造 */
	public static final int CHANGER_LEN_COUNT = 35;				/* 計数データ */
	/**
	 * Only the first 30 payload bytes, the ten three-digit count fields, must be ASCII digits; the
	 * remaining five include the reject bytes at 33 and 34, which setReject reads.
	 */
	public static final int CHANGER_LEN_COUNT_CHKNUM = 30;		/* チェックするデータ長 */

	/* 支払金額データ */
	public static final int CHANGER_MAX_PAYMENT = 100000;		/* 支払い金額上限 */
	public static final int CHANGER_LEN_PAYMENT = 5;			/* 支払金額データ長 */

	/* 釣銭状態データ構造 */
	public static final int CHANGER_LEN_CHANGER_APL = 10;
	/**
	 * A changer reply carries 70 payload bytes. chgreadChanger decodes only the first 42 as
	 * fourteen three-digit fields, so only those are checked as digits, and it yields ten values
	 * (CHANGER_LEN_CHANGER_APL).
	 */
	public static final int CHANGER_LEN_CHANGER = 70;			/* 釣銭データ */
	public static final int CHANGER_LEN_CHANGER_CHKNUM = 42;	/* チェックするデータ長 */

	/* ログ出力 */
	public static final int CHANGER_LOG_ON = 1;					/* ログ出力 */
	public static final int CHANGER_LOG_OFF = 2;				/* ログ出力しない */

	/* 計数動作モード */
	public static final int CHANGER_UNIT_PON_CON = 1;					/* 電源ON時、計数開始 */
	public static final int CHANGER_UNIT_POFF_CON = 2;					/* 電源OFF→ON時、計数開始 */
	public static final int CHANGER_UNIT_PON_COFF = 3;					/* 電源ON時、計数停止 */
	public static final int CHANGER_UNIT_POFF_COFF = 4;					/* 電源OFF→ON時、計数停止 */

	/* コマンド */
	public static final int CHANGER_CMD_GETSTATUS = 1;
	public static final int CHANGER_CMD_SETCOUNTMODE = 2;
	public static final int CHANGER_CMD_READCOUNT = 3;
	public static final int CHANGER_CMD_SETPAYMENT = 4;
	public static final int CHANGER_CMD_READCHANGER = 5;
	public static final int CHANGER_CMD_SETUNITMODE = 6;

	/**
	 * These are the framing bytes around a reply payload: DLE, STX, two reply-type bytes, ETX and
	 * BCC. setChangerCommand adds one to it to get the seven fixed bytes of a request.
	 */
	public static final int CHANGER_LEN_HEADEND = 6;

	/**
	 * The object starts closed with logging off; open() must succeed before any request.
	 */
	public Changer() {

		chginit();
	}

	/*****************************************************************************************************/
	/* メソッド名	：chginit																				 */
	/* メソッド説明	：初期化																				 */
	/*****************************************************************************************************/
	private int chginit() {
		// Both flags are reset here, so after a close or a failed open the object counts as closed
		// with logging off.
		SerComFlag = 0;
		LogFlag = 0;

		return 0;
	}

	/*****************************************************************************************************/
	/* メソッド名	：open																					 */
	/* メソッド説明	：ポートオープン																		 */
	/* 	引        数	：comno:COM番号																		 */
	/* 				　mode:送受信モード																	 */
	/* 				　hostname:ホスト名																	 */
	/* 戻        値	：エラーコード																			 */
	/*****************************************************************************************************/
	public int open(int comno, int mode, String hostname) {

		SerCom = new SerialCom();

		int response = SerCom.open(comno, mode, hostname);

		// A nonzero code from SerialCom.open is passed straight back, with both flags cleared.
		if(response != 0) {
			chginit();
			return response;
		}

		// Opening the port is not enough. If this connect step fails, the port is closed again, the
		// object is left closed and -3 is returned.
		boolean result = SerCom.connectCom(SerialCom.SERIAL_BOUDRATE_9600, SerialCom.SERIAL_BITLEN_8, SerialCom.SERIAL_PARITY_EVEN, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON);
		if(result == false) {
			SerCom.close();
			chginit();
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// The flag is set only after both steps succeed, and that is what unlocks the other
		// methods.
		SerComFlag = 1;

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：close																					 */
	/* メソッド説明	：ポートクローズ																		 */
	/* 戻        値	：エラーコード																			 */
	/*****************************************************************************************************/
	public int close() {

		// Closing an object that was never opened is refused with the same code the requests use.
		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// If disconnecting fails, -2 is returned and SerComFlag stays 1, so the object still
		// counts as open and close can be called again.
		boolean result = SerCom.disconnectCom();
		if(result == false) {
			return -2;
		}

		// Only a zero return from SerialCom.close clears the flags; otherwise its code is returned
		// and the state is kept.
		int response = SerCom.close();
		if(response == 0) {
			chginit();
		}

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：checkConnect																			 */
	/* メソッド説明	：接続確認																				 */
	/* 戻        値	：true:接続済						false:未接続										 */
	/*****************************************************************************************************/
	public boolean checkConnect() {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return false;
		}

		// A negative value counts as a read failure and is reported as not connected.
		int control = SerCom.getControl();
		if(control < 0) {
			return false;
		}
		/* 制御線状態のビット0x0002を確認 */
		if((control & SerialCom.SERIAL_IO_DSR) == SerialCom.SERIAL_IO_DSR) {
			return true;
		} else {
			return false;
		}
	}

	/*****************************************************************************************************/
	/* メソッド名	：getStatus																				 */
	/* メソッド説明	：釣銭機ステータス取得																	 */
	/*	引        数	：data:[OUT]ステータス取得領域(CHANGER_LEN_STATUS以上)								 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int getStatus(byte[] data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// The reply payload is copied straight into data, so a shorter buffer is refused before
		// anything is sent.
		if(data.length < CHANGER_LEN_STATUS) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// Mode plays no part in this command; data receives the 51 status bytes only when the
		// result is 0.
		int response = sendChanger(CHANGER_CMD_GETSTATUS, 0, data);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：setCountMode																			 */
	/* メソッド説明	：計数制御																				 */
	/*	引        数	：mode:計数モード																	 */
	/* 						1:計数開始																	 */
	/* 						2:計数終了																	 */
	/* 						3:計数キャンセル															 */
	/* 						4:計数停止																	 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int setCountMode(int mode) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// Invalid modes are refused here, so setChangerCommand never gets a count mode it cannot
		// encode.
		switch(mode) {
			case CHANGER_COUNT_START:	/* 計数開始 */
			case CHANGER_COUNT_END:		/* 計数終了 */
			case CHANGER_COUNT_CANCEL:	/* 計数キャンセル */
			case CHANGER_COUNT_STOP:	/* 計数停止 */
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// Nothing follows the parameters and the expected reply is one byte, so chk1byteResponse
		// decides the result, with ACK giving 0.
		int response = sendChanger(CHANGER_CMD_SETCOUNTMODE, mode, null);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：readCount																				 */
	/* メソッド説明	：計数情報取得（デジタル）																 */
	/*	引        数	：data:[OUT]デジタル取得領域(CHANGER_LEN_COUNT_APL以上)								 */
	/*			 	 data[11]:1000円リジェクト																 */
	/*			 	 data[12]:5000円リジェクト																 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int readCount(int[] data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		if(data.length < CHANGER_LEN_COUNT_APL) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// The raw 35-byte reply lands here first and is decoded only if the request succeeds.
		byte[] bytedata = new byte[CHANGER_LEN_COUNT];

		int response = sendChanger(CHANGER_CMD_READCOUNT, 0, bytedata);
		// On any failure the caller's array is zeroed, so counts from an earlier call never look
		// current.
		if(response == 0) {
			chgreadCount(bytedata, data);
		} else {
			Arrays.fill(data, 0);
		}

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：readCount																				 */
	/* メソッド説明	：計数情報取得（アスキー）																 */
	/*	引        数	：data:[OUT]アスキー取得領域(CHANGER_LEN_COUNT以上)									 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int readCount(byte[] data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		if(data.length < CHANGER_LEN_COUNT) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// This gives the caller the 35 ASCII bytes undecoded; when 0 is returned, bytes 0 to 29
		// are known to be digits.
		int response = sendChanger(CHANGER_CMD_READCOUNT, 0, data);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：setPayment																			 */
	/* メソッド説明	：支払い金額設定																		 */
	/*	引        数	：data:[IN]払出し額データ															 */
	/* 				   data < 100000																	 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int setPayment(int data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// Only the upper bound is tested here; the five-digit encoding below relies on it.
		if(data >= CHANGER_MAX_PAYMENT) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		byte[] bytedata = new byte[CHANGER_LEN_PAYMENT];

		boolean ret;
		// chgByte zero-pads the value to five digits, e.g. 1234 becomes the ASCII bytes "01234".
		ret = chgByte(data, bytedata, CHANGER_LEN_PAYMENT);	/* 払い出し金額 */
		if(ret == false) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		int response = sendChanger(CHANGER_CMD_SETPAYMENT, 0, bytedata);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：setPayment																			 */
	/* メソッド説明	：支払い金額設定																		 */
	/*	引        数	：data:[IN]払出し額データ															 */
	/* 				  0-4:払い出し額(アスキー数字)														 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int setPayment(byte[] data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		if(data.length < CHANGER_LEN_PAYMENT) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		int i;
		// Each of the first five bytes must be an ASCII digit. Bytes after the fifth are ignored,
		// because setChangerCommand copies exactly five.
		for(i = 0; i < CHANGER_LEN_PAYMENT; i++) {
			if((data[i] > (byte) '9') || (data[i] < (byte) '0')) {
				return DeviceCommon.DEVICE_STAT_PARAMETER;
			}
		}

		// The reply to a payment is a single byte, and getResponseTimeout allows about 60 seconds
		// for it.
		int response = sendChanger(CHANGER_CMD_SETPAYMENT, 0, data);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：readChanger																			 */
	/* メソッド説明	：釣銭（金庫）情報取得（デジタル）														 */
	/*	引        数	：data:[OUT]金庫状態デジタル取得領域(CHANGER_LEN_CHANGER_APL以上)					 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int readChanger(int[] data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		if(data.length < CHANGER_LEN_CHANGER_APL) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// This 70-byte ASCII reply buffer is decoded to ten ints only on success.
		byte[] bytedata = new byte[CHANGER_LEN_CHANGER];

		int response = sendChanger(CHANGER_CMD_READCHANGER, 0, bytedata);
		if(response == 0) {
			chgreadChanger(bytedata, data);
		} else {
			// As with readCount, a failure leaves the caller's array all zeros.
			Arrays.fill(data, 0);
		}

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：readChanger																			 */
	/* メソッド説明	：釣銭（金庫）情報取得（アスキー）														 */
	/*	引        数	：data:[OUT]金庫状態取得領域(CHANGER_LEN_CHANGER以上)								 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int readChanger(byte[] data) {

		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		if(data.length < CHANGER_LEN_CHANGER) {
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// In the byte form the caller gets all 70 payload bytes as received, and the first 42 have
		// been checked to be digits.
		int response = sendChanger(CHANGER_CMD_READCHANGER, 0, data);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：setLog																				 */
	/* メソッド説明	：ログ出力の指定																		 */
	/*	引        数	：mode:ログ出力フラグ																 */
	/* 				   CHANGER_LOG_ON	ログ出力 															 */
	/* 				   CHANGER_LOG_OFF	ログ出力しない														 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/* 				  出力先:changer.log																 */
	/*****************************************************************************************************/
	public int setLog(int mode) {

		if(SerComFlag == 0 ) {		/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// Any mode other than ON or OFF is refused and leaves the current logging state unchanged.
		switch(mode) {
			case CHANGER_LOG_ON:
				LogFlag = 1;
				break;

			case CHANGER_LOG_OFF:
				LogFlag = 0;
				break;

			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		return 0;
	}

	/**
	 * Sets how counting behaves at power-up. Like setCountMode, it validates the mode, sends two
	 * ASCII parameter bytes and expects a single-byte reply.
	 */
	public int setUnitMode(int mode) {
		if(SerComFlag == 0 ) {	/* ポートオープン未実施 */
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		switch(mode) {
			case CHANGER_UNIT_PON_CON:	/* 電源ON時、計数開始 */
			case CHANGER_UNIT_POFF_CON:	/* 電源OFF→ON時、計数開始 */
			case CHANGER_UNIT_PON_COFF:	/* 電源ON時、計数停止 */
			case CHANGER_UNIT_POFF_COFF:/* 電源OFF→ON時、計数停止 */
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		// data is null because setChangerCommand reads no payload for this command.
		int response = sendChanger(CHANGER_CMD_SETUNITMODE, mode, null);

		return response;
	}

	/*****************************************************************************************************/
	/* メソッド名	：sendChanger																			 */
	/* メソッド説明	：釣銭機コマンド送信																	 */
	/*	引        数	：command:コマンド種別																 */
	/* 					mode:モード																		 */
	/* 					data:コマンドデータ																 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	public int sendChanger(int command, int mode, byte[] data) {
		try {
			/* ポートオープン未実施 */
			if(SerComFlag == 0 ) {
				return DeviceCommon.DEVICE_STAT_OPEN;
			}

			/* コマンド編集 */
			byte[] cmd = new byte[64];
			int len;
			// A zero length means setChangerCommand did not recognise the command code.
			len = setChangerCommand(command, mode, cmd, data);
			if(len == 0) {
				return DeviceCommon.DEVICE_STAT_PARAMETER;
			}

			/* コマンド送信 */
			int response = SerCom.writeData(cmd, len);
			if(response != 0) {
				log("  writeData Error(serial)!!!");
				return DeviceCommon.DEVICE_STAT_SERIAL;
			}

			// The reply is read only after the serial layer reports the write finished; a nonzero
			// end status ends the request as a serial error.
			response = SerCom.getEndStatus();
			if(response != 0) {
				log("  getEndStatus Error(serial)!!!");
				return DeviceCommon.DEVICE_STAT_SERIAL;
			}

			/* 応答取得 */
			response = recvChanger(command, mode, data);
			return response;
		} catch (Exception e) {
			// Any exception thrown while building, sending or receiving becomes -2 instead of
			// reaching the caller.
			return -2;
		}
	}

	/**
	 * Decodes a count reply. The ten three-digit fields in bytes 0 to 29 go to data[0] to data[9],
	 * e.g. "012" becomes 12, and bytes 33 and 34 become the reject states in data[11] and
	 * data[12]; bytes 30 to 32 and data[10] are not touched.
	 */
	private boolean chgreadCount(byte[] bytedata, int[] data) {

		chgIntArrange(bytedata, 0, 3, data, 10);	/* 3桁ずつ10項目を数値化 */
		data[11] = setReject(bytedata[33]);			/* 千円リジェクト  */
		data[12] = setReject(bytedata[34]);			/* 五千円リジェクト  */

		return true;
	}

	/**
	 * Maps an ASCII reject flag to a CHANGER_REJECT_ value: '0' gives off, '1' gives on, and any
	 * other byte gives error. Masking with 0xff keeps bytes above 0x7f from turning negative.
	 */
	private int setReject(byte data) {
		int ret;
		switch(data & 0x00ff) {
			case '0':
				ret = CHANGER_REJECT_OFF;
				break;
			case '1':
				ret = CHANGER_REJECT_ON;
				break;
			default:
				ret = CHANGER_REJECT_ERROR;
				break;
		}

		return ret;
	}

	/*****************************************************************************************************/
	/* メソッド名	：chgreadChanger																		 */
	/* メソッド説明	：釣銭（金庫）情報取得（アスキー）→（デジタル）											 */
	/*	引        数	：bytedata:[IN]金庫状態取得領域(アスキー)											 */
	/* 				  data:[OUT]金庫状態デジタル取得領域												 */
	/* 戻        値	：true:正常 false:エラー															 */
	/*****************************************************************************************************/
	private boolean chgreadChanger(byte[] bytedata, int[] data) {

		// Fourteen three-digit fields cover payload bytes 0 to 41, the span that chkNum checked.
		int[] tmp = new int[14];
		chgIntArrange(bytedata, 0, 3, tmp, 14);
		int i;

		/* 先頭4項目は tmp[i] と tmp[i+4] の合計 */
		for(i = 0; i < 4; i++) {
			// For example, tmp[0]=10 and tmp[4]=25 give data[0]=35.
			data[i] = tmp[i] + tmp[i+4];
		}

		/* 残りは tmp[i+4] をそのまま */
		for(i = 4; i < 10; i++) {
			// Fields 8 to 13 fill data[4] to data[9], so data needs at least ten entries, which
			// readChanger checks.
			data[i] = tmp[i+4];
		}

		return true;
	}

	/*****************************************************************************************************/
	/* メソッド名	：chgIntArrange																			 */
	/* メソッド説明	：文字を数字の並びに変換															*/
	/*	引        数	：bytedata:[IN]バイトデータエリア*/
	/* 				  data:[OUT]データエリア																	 */
	/* 戻        値	：true:正常 false:エラー															*/
	/*****************************************************************************************************/
	private boolean chgIntArrange(byte[] bytedata, int position, int len, int[] data, int cnt) {

		int i;
		// Field i starts at position + len*i, so with len 3 the fields sit at 0, 3, 6 and so on;
		// cnt fields must fit in both arrays.
		for(i = 0; i < cnt; i++) {
			data[i] = chgInt(bytedata, position + len*i, len);
		}

		return true;
	}

	/**
	 * Parses len bytes at position as a decimal number and returns 0 when they are not a valid
	 * integer instead of failing; e.g. "007" gives 7 and "0a7" gives 0.
	 */
	private int chgInt(byte[] data, int position, int len) {

		int num = 0;
		try {
			// The bytes are decoded with the platform default charset, which reads ASCII digits as
			// themselves.
			String str = new String(data, position, len);
			num = Integer.parseInt(str);
		}catch(Exception e) {
		}

		return num;
	}

	private boolean chgByteArrange(int[] data, byte[] bytedata, int gradelen, int datalen, int max) {

		byte[] tmp = new byte[gradelen];
		int i,pos;
		boolean ret;
		pos = 0;

		for(i = 0; i < datalen; i++) {
			if(data[i] >= max) {
				return false;
			}

			ret = chgByte(data[i], tmp, gradelen);
			if(ret == false) {
				return false;
			}
			System.arraycopy(tmp, 0, bytedata, pos, gradelen);
			pos += gradelen;
		}

		return true;
	}


	/**
	 * Writes data as exactly len zero-padded ASCII digits at the start of bytedata, and refuses a
	 * buffer shorter than len.
	 */
	private boolean chgByte(int data, byte[] bytedata, int len) {

		if(bytedata.length < len) {
			return false;
		}
		// The inner format builds the pattern, e.g. "%05d" for len 5, and the outer one applies it
		// to data.
		String str = String.format(String.format("%%0%dd", len), data);
		byte[] tmp = str.getBytes();
		// Only the first len characters are copied, so the caller must keep data within len
		// digits, as setPayment does with its 99999 limit.
		for(int i = 0; i < len; i++) {
			bytedata[i] = tmp[i];
		}

		return true;
	}

	/*****************************************************************************************************/
	/* メソッド名	：setChangerCommand																	 */
	/* メソッド説明	：釣銭機コマンド作成																	 */
	/*	引        数	：command:コマンド種別																 */
	/* 				　mode:モード																		 */
	/* 				　cmd:コマンドペイロードコピー先													 */
	/* 				  data:コマンドデータ																 */
	/* 戻        値	：コマンドペイロードのサイズ														 */
	/* 				  0:エラー																			 */
	/*****************************************************************************************************/
	private int setChangerCommand(int command, int mode, byte[] cmd, byte[] data) {

		// i counts the parameter bytes after the five fixed header bytes; it sets both the ETX
		// position and the frame length.
		int i = 0;
		int j;
		cmd[0] = 0x02;		/* ＳＴＸ */
		cmd[1] = 0x11;		/* ＢＬＯＣＫ　ＮＵＭＢＥＲ */
		// Every command writes bytes 2 to 4, and cmd[4] is the parameter count as an ASCII digit,
		// e.g. 0x34 for the four bytes of count start.
		switch(command) {
			case CHANGER_CMD_GETSTATUS:		/* ステータス取得 */
				cmd[2] = 0x48;		/* Ｃｏｍｍａｎｄ */
				cmd[3] = 0x30/*'0'*/;		/* 未使用データ */
				cmd[4] = 0x30/*'0'*/;		/* 未使用データ */
				break;
			case CHANGER_CMD_SETCOUNTMODE:	/* 計数モード */
				switch(mode) {
					case CHANGER_COUNT_START:	/* 計数開始 */
						cmd[2] = 0x46;		/* Ｃｏｍｍａｎｄ */
						cmd[3] = 0x30/*'0'*/;		/* Ｓｔａｔｕｓ */
						cmd[4] = 0x34/*'4'*/;		/* データ長 */
						// Count start sends four fixed parameter bytes, so i ends at 4 and the
						// frame is 11 bytes long.
						cmd[5+i++] = 0x35;			/* パラメータ */
						cmd[5+i++] = 0x30;			/* 未使用データ */
						cmd[5+i++] = 0x30;			/* 未使用データ */
						cmd[5+i++] = 0x30;			/* 未使用データ */
						break;
					case CHANGER_COUNT_END:		/* 計数終了 */
					case CHANGER_COUNT_CANCEL:	/* 計数キャンセル */
					case CHANGER_COUNT_STOP:	/* 計数停止 */
						cmd[2] = 0x49;		/* Ｃｏｍｍａｎｄ */
						cmd[3] = 0x30/*'0'*/;		/* Ｓｔａｔｕｓ */
						// The first parameter byte is shared; only the second byte tells end,
						// cancel and stop apart.
						cmd[4] = 0x32;		/* データ長 */
						cmd[5+i++] = 0x3e;			/* パラメータ */
						switch(mode) {
							case CHANGER_COUNT_END:		/* 計数終了 */
								cmd[5+i++] = 0x3e;		/* パラメータ*/
								break;
							case CHANGER_COUNT_CANCEL:	/* 計数キャンセル */
								cmd[5+i++] = 0x3d;		/* パラメータ*/
								break;
							case CHANGER_COUNT_STOP:	/* 計数停止 */
								cmd[5+i++] = 0x3c;		/* パラメータ*/
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case CHANGER_CMD_READCOUNT:		/* 計数データ取得 */
				cmd[2] = 0x6f;		/* Ｃｏｍｍａｎｄ */
				cmd[3] = 0x30/*'0'*/;		/* Ｓｔａｔｕｓ */
				cmd[4] = 0x30/*'0'*/;		/* データ長 */
				break;
			case CHANGER_CMD_SETPAYMENT:	/* 釣銭払い出し金額指定 */
				cmd[2] = 0x21;		/* Ｃｏｍｍａｎｄ */
				cmd[3] = 0x30/*'0'*/;		/* Ｓｔａｔｕｓ */
				cmd[4] = 0x35;		/* データ長 */
				// The five ASCII digits come from data, already checked by the setPayment methods,
				// which makes the frame 12 bytes.
				for(j = 0; j < 5; j++) {
					cmd[5+i++] = data[j];	/* 払い出し金額 */
				}
				break;
			case CHANGER_CMD_READCHANGER:	/* 釣銭情報取得 */
				cmd[2] = 0x22;		/* Ｃｏｍｍａｎｄ */
				cmd[3] = 0x30;		/* Ｓｔａｔｕｓ */
				cmd[4] = 0x30;		/* データ長 */
				break;
			case CHANGER_CMD_SETUNITMODE:
				cmd[2] = 0x62;
				cmd[3] = 0x30;
				cmd[4] = 0x32;
				// The first parameter byte is '1' for the two power OFF→ON modes, and the second
				// is '1' for the two count-stop modes.
				switch(mode) {
					case CHANGER_UNIT_PON_CON:
						cmd[5+i++] = 0x30;
						cmd[5+i++] = 0x30;
						break;
					case CHANGER_UNIT_POFF_CON:
						cmd[5+i++] = 0x31;
						cmd[5+i++] = 0x30;
						break;
					case CHANGER_UNIT_PON_COFF:
						cmd[5+i++] = 0x30;
						cmd[5+i++] = 0x31;
						break;
					case CHANGER_UNIT_POFF_COFF:
						cmd[5+i++] = 0x31;
						cmd[5+i++] = 0x31;
						break;
					default:
						break;
				}
				break;
			default:
				// Unknown command codes return 0, which sendChanger reports as a parameter error.
				return 0;
		}

		// The frame is five header bytes, i parameters, ETX and BCC; for a status request, with i
		// = 0, that is 7.
		int len = CHANGER_LEN_HEADEND + 1 + i;
		cmd[5+i] = 0x03;			/* ＥＴＸ */
		// The check byte XORs cmd[1] up to and including the ETX and leaves out STX; for the
		// status frame 02 11 48 30 30 03 it is 11^48^30^30^03 = 5A.
		cmd[6+i] = getBCC(cmd, 1, len);	/* Ｂｃｃ */

		/* ログ出力 */
		if(LogFlag == CHANGER_LOG_ON) {
			// When logging is on, the whole frame is dumped as hex; i is reused as the loop index
			// once len has been fixed.
			String str = String.format("Command:len=%d data=", len);
			for(i = 0; i < len; i++) {
				str += String.format("%02x ", cmd[i]);
			}
			log(str);
		}

		return len;
	}

	/**
	 * XORs data[pos] through data[len-2]. len is the frame length, so the last byte, where the
	 * check byte itself sits, is never included.
	 */
	private byte getBCC(byte[] data, int pos, int len) {
		byte bcc = 0;

		for(int i = pos; i < (len-1); i++) {
			bcc ^= data[i];
		}

		return bcc;
	}

	/*****************************************************************************************************/
	/* メソッド名	：recvChanger																			 */
	/* メソッド説明	：釣銭機状態取得																		 */
	/*	引        数	：command:コマンド種別																 */
	/* 					mode:モード																		 */
	/* 					data:[OUT]コマンドデータ															 */
	/* 戻        値	：エラーコード																			 */
	/* 				  正常:0	異常:<0																		 */
	/*****************************************************************************************************/
	private int recvChanger(int command, int mode, byte[] data) {

		// 128 bytes holds the longest expected reply, 76 bytes for a changer read, and surplus
		// bytes from a read are cut off before copying.
		byte[] res = new byte[128];	/* 応答バッファ */
		byte[] com = new byte[1300];				/* レシーバー１回読み込み時のバッファ */
		int recvlen = 0;											/* １回の受信長 */
		// This is the expected total length; 1 means the reply is a single control byte.
		int totallen = getResponseLength(command);				/* 全体データ長 */
		int num;

		// This is the number of read-then-sleep rounds, each ending in a 50 ms pause, so 20 rounds
		// give about one second and 1200 about a minute.
		num = getResponseTimeout(command, mode);
		int pos = 0;
		int i;
		int response;
		for (i = 0; i < num; i++) {
			// readData gives the number of bytes read, 0 when nothing arrived, or a negative
			// value, which is treated as a serial error.
			recvlen = SerCom.readData(com);
			if(recvlen > 0) {
				// Clamping to the bytes still expected keeps pos within totallen, so res cannot
				// overflow.
				if (recvlen > (totallen - pos)) {
					recvlen = totallen - pos;
				}
				System.arraycopy(com, 0, res, pos, recvlen);
				pos += recvlen;

				/* 応答終了判定（プロトコルレベル） */
				if(chkRecvEnd(command, res, pos, totallen) == true) {
					/* 応答判定（アプリケーションレベル） */
					if(totallen == 1) {	/* プロトコルのみ（1byte）の応答 */
						// For one-byte replies, the first byte received decides the result.
						response = chk1byteResponse(command, res[0]);
					} else {	/* プロトコル＋アプリ */
						// Framed replies are checked here and their payload is copied into data; a
						// lone control byte that arrives in place of a frame is also handled
						// there.
						response = chkChangerResponse(command, res, pos, totallen, data);
					}
					return response;
				}
			} else if(recvlen != 0) {	/* エラー */
				return DeviceCommon.DEVICE_STAT_SERIAL;
			}

			// The pause also follows a partial read, so a reply split over many reads uses up
			// rounds from the same budget.
			sleep(50);
		}

		/* タイムアウトエラー */
		if(LogFlag == CHANGER_LOG_ON) {
			log("  Response Error(timeout)!!!");
		}
		// This is reached when no complete reply arrived within the allotted rounds, including a
		// DLE frame that stayed short.
		return DeviceCommon.DEVICE_STAT_TIMEOUT;
	}

	/**
	 * Gives the total reply length per command. Data replies add the six framing bytes to their
	 * payload, e.g. 35 + 6 = 41 for a count read; the setting commands and any unknown code expect
	 * one byte.
	 */
	private int getResponseLength(int command) {
		int len;
		switch (command) {
			case CHANGER_CMD_GETSTATUS:
				len = CHANGER_LEN_STATUS+CHANGER_LEN_HEADEND;	/* ステータスデータ+ヘッダ+ETX+BCC */
				break;
			case CHANGER_CMD_SETCOUNTMODE:
			case CHANGER_CMD_SETPAYMENT:
			case CHANGER_CMD_SETUNITMODE:
				len = 1;		/* １ｂｙｔｅの応答のみ */
				break;
			case CHANGER_CMD_READCOUNT:
				len = CHANGER_LEN_COUNT+CHANGER_LEN_HEADEND;		/* 計数データ+ヘッダ+ETX+BCC */
				break;
			case CHANGER_CMD_READCHANGER:
				len = CHANGER_LEN_CHANGER+CHANGER_LEN_HEADEND;	/* 釣銭データ+ヘッダ+ETX+BCC */
				break;
			default:
				len = 1;		/* １ｂｙｔｅの応答のみ */
				break;
		}

		return len;
	}

	/**
	 * Turns a wait in milliseconds into 50 ms polling rounds: 60000 / 50 = 1200 for payments and
	 * for ending, cancelling or stopping a count, and 1000 / 50 = 20 for everything else, count
	 * start included.
	 */
	private int getResponseTimeout(int command, int mode) {
		int num = 0;
		switch(command) {
			case CHANGER_CMD_SETCOUNTMODE:
				switch(mode) {
					case CHANGER_COUNT_END:
					case CHANGER_COUNT_CANCEL:
					case CHANGER_COUNT_STOP:
						/* 計数終了・キャンセル・停止時は60secとする。 */
						num = 1000 * 60;			/* msec */
						num /= 50;	/* 50msec単位 */
						break;
					default:
						num = 1000 * 1;				/* 1sec */
						num /= 50;	/* 50msec単位 */
						break;
				}
				break;
			case CHANGER_CMD_SETPAYMENT:
				/* 釣銭払い出し金額指定は60secとする。 */
				num = 1000 * 60;			/* msec */
				num /= 50;	/* 50msec単位 */
				break;
			default:
				/* それ以外はすべて1sec */
				num = 1000 * 1;				/* 1sec */
				num /= 50;	/* 50msec単位 */
				break;
		}

		return num;
	}

	/**
	 * A reply is complete once all expected bytes are in, or at once if its first byte is not DLE,
	 * because only DLE starts a multi-byte frame; e.g. a NAK byte ends the wait even when 41 bytes
	 * were expected.
	 */
	private boolean chkRecvEnd(int command, byte[] res, int recvlen, int totallen) {
		if((recvlen < totallen) && ((res[0] & 0x00ff) == 0x10)) {
			return false;
		}

		return true;
	}


	/**
	 * Maps a single control byte to 0 for ACK or to a CHANGER_STAT_ code. command is not
	 * consulted, and any byte not listed counts as a format error.
	 */
	private int chk1byteResponse(int command, byte res) {

		int response;
		switch (res & 0x00ff) {
			case 0x06:/* ＡＣＫ */
				response = 0;		/* Ｎｏｒｍａｌ */
				break;
			case 0x07:/* ＢＥＬ */
				response = CHANGER_STAT_BEL;	/* どれかの設定でエラーが出る場合 */
				break;
			case 0x08:/* ＢＳ 紙幣選択失敗 */
				response = CHANGER_STAT_BS;		/* 紙幣選択失敗 */
				break;
			case 0x0a:/* ＬＦ レーン失敗 */
				response = CHANGER_STAT_LF;		/* レーン失敗 */
				break;
			case 0x13:/* ＤＣ３ 排出失敗 */
				response = CHANGER_STAT_DC3;	/* 排出失敗 */
				break;
			case 0x14:/* ＤＣ４ 調整機能開始レポート */
				response = CHANGER_STAT_DC4;	/* 調整機能開始レポート */
				break;
			case 0x15:/* ＮＡＫ 伝文エラー */
				response = CHANGER_STAT_NAK;	/* 伝文エラー */
				break;
			case 0x17:/* ＥＴＢ 釣銭切れ */
				response = CHANGER_STAT_ETB;	/* 釣銭切れ */
				break;
			case 0x18:/* ＣＡＮ 取消し */
				response = CHANGER_STAT_CAN;	/* 取消し */
				break;
			case 0x19:/* ＥＭ 釣銭過多 */
				response = CHANGER_STAT_EM;		/* 釣銭多すぎ */
				break;
			case 0x1a:/* ＳＵＢ 払出し失敗 */
				response = CHANGER_STAT_SUB;	/* 払出し失敗 */
				break;
			default:
				response = CHANGER_STAT_FORMAT;	/* フォーマットエラー */
				break;
		}

		/* ログ出力 */
		if(LogFlag == CHANGER_LOG_ON) {
			String str = String.format("  1byte Response:response=%d", response);
			log(str);
		}

		return response;
	}

	/**
	 * Checks a DLE frame in this order: full length, check byte, STX, ETX, then the two reply-type
	 * bytes that must match the command, and for count and changer reads the digit fields. Any
	 * failure returns CHANGER_STAT_FORMAT, logged if logging is on; data is written only after
	 * every check passes.
	 */
	private int chkChangerResponse(int command, byte[] res, int recvlen, int totallen, byte[] data) {
		int len;
		String str;
		int i;
		int response = CHANGER_STAT_FORMAT;
		int tmp;

		if((res[0] & 0x00ff) == 0x10) {	/* ＤＬＥ：データ付き応答 */
			if(recvlen < totallen) {
				if(LogFlag == CHANGER_LOG_ON) {
					str = String.format("  Response Error(len)!!!:recvlen=%d, totallen=%d", recvlen, totallen);
					log(str);
				}
				return response;
			}
			// The check byte covers res[2] through the ETX, that is, everything after DLE and STX;
			// the mask compares it as an unsigned byte.
			int bcc = ((int)getBCC(res, 2, recvlen)) & 0x000000ff;
			if((res[recvlen-1] & 0x00ff) != bcc) {		/* ＢＣＣ(STX除く）チェック */
				if(LogFlag == CHANGER_LOG_ON) {
					str = String.format("  Response Error(bcc)!!!:bcc=%02x", bcc);
					log(str);
				}
				return response;
			}
			if((tmp = (res[1] & 0x00ff)) != 0x02) {		/* ＳＴＸ */
				if(LogFlag == CHANGER_LOG_ON) {
					str = String.format("  Response Error(STX)!!!:data=%02x", tmp);
					log(str);
				}
				return response;
			}
			if((tmp = (res[recvlen-2] & 0x00ff)) != 0x03) {		/* ＥＴＸ */
				if(LogFlag == CHANGER_LOG_ON) {
					str = String.format("  Response Error(ETX)!!!:data=%02x", tmp);
					log(str);
				}
				return response;
			}

			switch(command) {
				case CHANGER_CMD_GETSTATUS:
					// Each data command has its own pair of reply-type bytes in res[2] and res[3];
					// a reply of another type is refused even when it is well framed.
					if((tmp = (res[2] & 0x00ff)) != 0x33) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					if((tmp = (res[3] & 0x00ff)) != 0x33) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					len = CHANGER_LEN_STATUS;
					break;
				case CHANGER_CMD_READCOUNT:
					if((tmp = (res[2] & 0x00ff)) != 0x32) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(32H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					if((tmp = (res[3] & 0x00ff)) != 0x33) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					len = CHANGER_LEN_COUNT;
					// The payload starts at res[4], so this checks the ten count fields before
					// anything is copied.
					if (!chkNum(res, 4, CHANGER_LEN_COUNT_CHKNUM)) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error:chkNum()!!!:len=%d", len);
							log(str);
						}
						return response;
					}
					break;
				case CHANGER_CMD_READCHANGER:
					if((tmp = (res[2] & 0x00ff)) != 0x34) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(34H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					if((tmp = (res[3] & 0x00ff)) != 0x36) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(36H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					len = CHANGER_LEN_CHANGER;
					if (!chkNum(res, 4, CHANGER_LEN_CHANGER_CHKNUM)) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error:chkNum()!!!:len=%d", len);
							log(str);
						}
						return response;
					}
					break;
				case CHANGER_CMD_SETCOUNTMODE:
				default:
					if((tmp = (res[2] & 0x00ff)) != 0x32) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(32H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					if((tmp = (res[3] & 0x00ff)) != 0x33) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
							log(str);
						}
						return response;
					}
					len = CHANGER_LEN_COUNT;
					if (!chkNum(res, 4, CHANGER_LEN_COUNT_CHKNUM)) {
						if(LogFlag == CHANGER_LOG_ON) {
							str = String.format("  Response Error:chkNum()!!!:len=%d", len);
							log(str);
						}
						return response;
					}
					break;
			}

			/* 応答データ格納 */
			for(i = 0; i < len; i++) {
				// Copies len payload bytes, which must fit in data; the other public methods size
				// data with the matching CHANGER_LEN_ constant.
				data[i] = res[4+i];
			}

			/* 正常終了 */
			response = 0;

			/* ログ出力 */
			if(LogFlag == CHANGER_LOG_ON) {
				str = String.format("  Response SUCCESS:len=%d data=", len);
				for(i = 0; i < len; i++) {
					str += String.format("%02x ", data[i]);
				}
				log(str);
			}
		} else {	/* １ｂｙｔｅのみ */
			// Without a leading DLE, the first byte is read as a control byte, so a refusal such
			// as NAK still gives its own status code.
			response = chk1byteResponse(command, res[0]);
		}

		return response;
	}

	/**
	 * Returns true only when each of the len bytes from pos is an ASCII digit; len 0 passes.
	 */
	private boolean chkNum(byte[] data, int pos, int len) {
		for(int i = pos; i < (len + pos); i++) {
			int num = data[i] & 0x00ff;
			if((num > '9') || (num < '0')) {
				return false;
			}
		}
		return true;
	}

	private boolean setTime(byte[] cmd, int pos) {

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		calendar.setTime(new Date());	/* 現在の日時情報を取得 */
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		String str = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
		byte[] tmp = str.getBytes();

		int i;
		for(i = 0; i < 14; i++) {
			cmd[pos+i] = tmp[i];
		}

		/* ログ出力 */
		if(LogFlag == CHANGER_LOG_ON) {
			str = String.format("  日時：%d年%d月%d日%d時%d分%d秒", year, month, day, hour, minute, second);
			log(str);
		}
		return true;
	}

	/**
	 * Appends one line to changer.log, prefixed with the current Tokyo time as year, month, day,
	 * hour, minute and second digits plus a colon, and opens and closes the file on each call.
	 * Calls while logging is off do nothing, and write failures are only printed, never passed
	 * back.
	 */
	private void log(String msg) {

		if(LogFlag != CHANGER_LOG_ON) {
			return;
		}
		File file = new File("/mnt/sdcard", "changer.log");

		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			calendar.setTime(new Date());	/* 現在の日時情報を取得 */
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);

			String str = String.format("%04d%02d%02d%02d%02d%02d:", year, month, day, hour, minute, second);
			str += msg;

			FileOutputStream outputStream = new FileOutputStream(file, true);
			PrintStream printStream = new PrintStream(outputStream);
			printStream.println(str);
			printStream.close();
			outputStream.close();

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An interrupt cuts the pause short and is swallowed, so the polling loop in recvChanger
	 * carries on.
	 */
	private void sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch(InterruptedException e) {
		}
	}
}
