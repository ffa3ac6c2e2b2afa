/*
 * Drives a built-in printer through a DeviceCommon handle, with each operation sent as an ioctl
 * that carries a printer command code, a flag, an input buffer with its length, and a 64-byte
 * output buffer. open creates the handle and sets an open flag. Every other method first checks
 * that flag and returns DeviceCommon.DEVICE_STAT_OPEN while it is unset, so open must succeed
 * before anything else is called. writeGraphic sends graphics in chunks of up to 1080 bytes and
 * holds the exclusion right around them.
 */
package jp.co.dradania.caios.framework.device;

/**
 * 内蔵プリンタ操作クラス
 */
public class BuildinPrinter {

	/** 端末共通部リファレンス */
	private DeviceCommon DevCom;

	/** 端末共通部オープンフラグ */
	private int DevComFlag;

	// ＊＊定数＊＊
	//
	/*
	 * デバイス操作コマンド
	 */
	/** Open コマンド */
	private static final int DEVICE_CMD_OPEN 		= DeviceCommon.DEVICE_CMD_PRINT_OPEN;
	/** Close コマンド */
	private static final int DEVICE_CMD_CLOSE 		= DeviceCommon.DEVICE_CMD_PRINT_CLOSE;
	/** 印刷コマンド */
	private static final int DEVICE_CMD_PRINT 		= DeviceCommon.DEVICE_CMD_PRINT_PRINT;
	/** グラフィック出力コマンド */
	private static final int DEVICE_CMD_GRAPHIC 	= DeviceCommon.DEVICE_CMD_PRINT_GRAPHIC;
	/** ステータスコマンド */
	private static final int DEVICE_CMD_STATUS 		= DeviceCommon.DEVICE_CMD_PRINT_STATUS;
	/** 終了判定ステータスコマンド */
	private static final int DEVICE_CMD_ENDSTATUS 	= DeviceCommon.DEVICE_CMD_PRINT_ENDSTATUS;
	/** バッファクリアコマンド */
	private static final int DEVICE_CMD_BUFCLEAR 	= DeviceCommon.DEVICE_CMD_PRINT_BUFCLEAR;
	/** イニシャライズコマンド */
	private static final int DEVICE_CMD_INIT 		= DeviceCommon.DEVICE_CMD_PRINT_INIT;
	/** 排他権コマンド */
	private static final int DEVICE_CMD_EXCLUSION 	= DeviceCommon.DEVICE_CMD_PRINT_EXCLUSION;
	/** プリンタ印刷可能文字長（ドット数） */
	public static final int PRINT_LEN_72576	= 72 * 8 * 126;
	/** プリンタ印刷可能文字長（ドット数） バイト数=135 */
	public static final int PRINT_LEN_1080	= 1080;
	/** プリンタ印刷可能文字長（ドット数） バイト数=27 */
	public static final int PRINT_LEN_216	= 24 * 9;

	// コンストラクタ
	// -----------------------------------------------------------------------
	/** 内蔵プリンタコンストラクタ */
	public BuildinPrinter() {
		// 初期化
		bpinit();
	}

	// ＊＊private＊＊
	// -----------------------------------------------------------------------
	// **内蔵プリンタ初期化処理**
	// オープンフラグをクリア
	private int bpinit()
	{
		// A flag of 0 means not open, and every public method but open checks it.
		DevComFlag = 0;
		return 0;
	}

	// ＊＊Public＊＊
	// -----------------------------------------------------------------------
	/**
	 * 端末共通部オープンを行う.<BR>
	 * 内蔵プリンタのオープンに使用する。
	 * @return 0：正常終了	0以外：異常終了
	 * @param	mode	モード
	 * @param hostname ホスト名
	 */

	public int open(int mode, String hostname) {
		int ret;

		// Each call creates a new DeviceCommon, so the reference from any earlier open is
		// replaced.
		DevCom = new DeviceCommon();

		ret = DevCom.open(DEVICE_CMD_OPEN, mode, hostname);

		// A failed open resets the flag to 0, so later calls are refused even if an earlier open
		// had succeeded.
		if (ret != 0)
			bpinit();
		else
			DevComFlag = 1;
		return ret;
	}

	/**
	 * 端末共通部クローズを行う. クローズ成功時にはオープンフラグをクリアする
	 * @return 0：正常終了	0以外：異常終了\n
	 * 			未オープン時	-3
	 */

	public int close() {
		int ret;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		ret = DevCom.close(DEVICE_CMD_CLOSE);
		// Only a successful close clears the flag; after a failed close the printer still counts
		// as open, so close can be called again.
		if (ret == 0)
			bpinit();
		return ret;
	}

	/**
	 * データを送信する。<BR>
	 * 内蔵プリンタに出力したいデータを転送する.。
	 * @return 0：正常終了	0以外：異常終了
	 * @param	data	送信バッファ
	 * @param dataLen 送信データサイズ（バイト単位）
	 */

	public int print(byte[] data,int dataLen) {
		byte idata[];
		byte odata[];
		int ret;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// The length is clamped to the array, so dataLen 100 with a 40-byte array sends 40 bytes.
		int iLen = dataLen;
		if (data.length < iLen) {
			iLen = data.length;
		}
		idata = new byte[iLen];

		odata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		for (int i = 0; i < iLen; i++) {
			idata[i] = data[i];
		}

		// The whole payload goes in one ioctl with the normal flag, with no splitting as in
		// writeGraphic.
		ret = DevCom.ioctl(DEVICE_CMD_PRINT, DeviceCommon.DEVICE_FLAG_NORMAL, idata, iLen, odata);

		return ret;
	}

	/**
	 * グラフィックデータを送信する.<BR>
	 * 内蔵プリンタに出力したいデータを転送する.<BR>
	 * 送信データが1080バイトを超える場合は分割して送信する。
	 * @return 0：正常終了	0以外：異常終了
	 * @param	data	送信バッファ
	 * @param dataLen 送信データサイズ（バイト単位）
	 */

	public int writeGraphic(byte[] data,int dataLen) {
		byte idata[];
		byte odata[];
		int ret;
		int dev_mode;
		int remsize;
		ret = -1;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// One chunk-sized buffer is reused for every chunk and for the exclusion byte.
		idata = new byte[PRINT_LEN_1080];

		odata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		// Sending byte 1 with length 1 asks for the exclusion right; if that fails, nothing is
		// sent and its code is returned.
		idata[0] = 0x01;
		ret = DevCom.ioctl(DEVICE_CMD_EXCLUSION, DeviceCommon.DEVICE_FLAG_NORMAL, idata, 1, odata);
		if (ret != 0) {
			return ret;
		}

		int iLen = dataLen;
		if (data.length < iLen) {
			iLen = data.length;
		}

		// Example with iLen 2500: offset 0 sends 1080 bytes with START, offset 1080 has 1420 left
		// and sends 1080 with NORMAL, and offset 2160 sends the last 340 with END. With 1080 or
		// fewer bytes, a single call goes with START|END. With iLen 0 the loop is skipped and ret
		// keeps the 0 from the exclusion call.
		for (int offset = 0; offset < iLen; offset += remsize) {
			if (offset == 0) {
				/* 送信バイト数判定 */
				if (iLen > PRINT_LEN_1080) {
					dev_mode = DeviceCommon.DEVICE_FLAG_START; /* 分割送信（先頭データ） */
					remsize = PRINT_LEN_1080;
				} else {
					dev_mode = DeviceCommon.DEVICE_FLAG_START | DeviceCommon.DEVICE_FLAG_END; /* 一括送信 */
					remsize = iLen;
				}
			} else {
				/* 送信バイト数判定 */
				/* 分割送信（途中・最終データ） */
				if ((iLen - offset) > PRINT_LEN_1080) {
					dev_mode = DeviceCommon.DEVICE_FLAG_NORMAL; /* 分割送信（途中データ） */
					remsize = PRINT_LEN_1080;
				} else {
					dev_mode = DeviceCommon.DEVICE_FLAG_END; /* 分割送信（最終データ） */
					remsize = iLen - offset;
				}
			}

			// BUFFER全体はPRINT_LEN_1080
			// 送信サイズremsize
			System.arraycopy(data, offset, idata, 0, remsize);
			ret = DevCom.ioctl(DEVICE_CMD_GRAPHIC, dev_mode, idata,
					remsize, odata);
			// The first failing chunk stops the transfer and its code is kept.
			if (ret != 0)
				break;
		}

		// Byte 0 releases the exclusion right; this runs after success or failure, and its result
		// is ignored so that the graphic result is returned.
		idata[0] = 0x00;

		DevCom.ioctl(DEVICE_CMD_EXCLUSION, DeviceCommon.DEVICE_FLAG_NORMAL, idata, 1, odata);
		return ret;

	}

	/**
	 * 状態を取得する.<BR>
	 * デバイスステータスを取得する.<BR>
	 * @return 0：正常終了	0以外：異常終了
	 * @param	data	デバイスステータス
	 */
	public int getStatus(byte[] data) {
		byte idata[];
		byte odata[];
		int ret;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// 送信無し
		idata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		odata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		// Length 0 means no payload. On success, the first 4 reply bytes are copied, so data needs
		// at least 4 elements; on failure data is left untouched.
		ret = DevCom.ioctl(DEVICE_CMD_STATUS, DeviceCommon.DEVICE_FLAG_NORMAL, idata, 0, odata);

		if (ret == 0) {
			for (int i = 0; i < 4; i++) {
				data[i] = odata[i];
			}
		}
		return ret;
	}

	/**
	 * データ送信終了待ちステータスを取得する。
	 * @return 0：正常終了	0以外：異常終了
	 * @param	data	デバイスステータス
	 */
	public int getEndStatus(byte[] data) {
		byte idata[];
		byte odata[];
		int ret;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// 送信無し
		idata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		odata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		// Same exchange as getStatus, but with the end-status command.
		ret = DevCom.ioctl(DEVICE_CMD_ENDSTATUS, DeviceCommon.DEVICE_FLAG_NORMAL, idata, 0, odata);

		if (ret == 0) {
			for (int i = 0; i < 4; i++) {
				data[i] = odata[i];
			}
		}
		return ret;
	}

	/**
	 * 内蔵プリンタの送信バッファクリアを行う.
	 * @return 0：正常終了	0以外：異常終了
	 */
	public int initPrint() {
		byte idata[];
		byte odata[];
		int ret;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// 送信無し
		idata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		odata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		// The buffer-clear command is sent with no payload, and the reply is not read.
		ret = DevCom.ioctl(DEVICE_CMD_BUFCLEAR, DeviceCommon.DEVICE_FLAG_NORMAL, idata, 0, odata);

		return ret;
	}

	// **内蔵プリンターのイニシャライズ（カッター復帰）を行う。**
	public int initCutter() {
		byte idata[];
		byte odata[];
		int ret;

		if (DevComFlag == 0) {
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// 送信無し
		idata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		odata = new byte[DeviceCommon.DEVICE_BUFLEN_64]; // 仕様なし

		// The initialize command is sent with no payload, and only its return code is used.
		ret = DevCom.ioctl(DEVICE_CMD_INIT, DeviceCommon.DEVICE_FLAG_NORMAL, idata, 0, odata);

		return ret;
	}
}
