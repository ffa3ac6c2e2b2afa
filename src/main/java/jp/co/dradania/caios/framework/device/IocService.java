/*
 * Wraps one IOC device channel held in a DeviceCommon and turns each request into one or more
 * DeviceCommon.ioctl calls that return the device status code. A successful open creates the
 * channel and sets a connected flag, every other public method returns
 * DeviceCommon.DEVICE_STAT_OPEN while that flag is 0, and close clears it only when the device
 * accepts the close. The firmware downloads writeIOC, writeCG and writeBOOTER take an exclusion
 * lock, stream the image in blocks tagged START, NORMAL or END, wait five seconds and then release
 * the lock. writeIPL wraps a single IPLWRITE command in the same lock. The query methods copy a
 * fixed number of response bytes into the caller's array, and only on a zero status.
 */
package jp.co.dradania.caios.framework.device;

public class IocService {
	//IOC
	private int		DevComFlag;
	/**
	 * Replaced by every call to open. It is only used while DevComFlag is 1, because each
	 * operation checks the flag first.
	 */
	private DeviceCommon	DevCom;

	// BCP/AP共通変数定義
	// コマンド定義
	private static final int DEVICE_CMD_OPEN              = DeviceCommon.DEVICE_CMD_IOC_OPEN;
	private static final int DEVICE_CMD_CLOSE             = DeviceCommon.DEVICE_CMD_IOC_CLOSE;
	private static final int DEVICE_CMD_IPLINIT           = DeviceCommon.DEVICE_CMD_IOC_IPLINIT;
	private static final int DEVICE_CMD_IPLIOC            = DeviceCommon.DEVICE_CMD_IOC_IPLIOC;
	private static final int DEVICE_CMD_IPLCG             = DeviceCommon.DEVICE_CMD_IOC_IPLCG;
	private static final int DEVICE_CMD_IPLBOOTER         = DeviceCommon.DEVICE_CMD_IOC_IPLBOOTER;
	private static final int DEVICE_CMD_IOCRESET          = DeviceCommon.DEVICE_CMD_IOC_IOCRESET;
	private static final int DEVICE_CMD_CHECKIOC          = DeviceCommon.DEVICE_CMD_IOC_CHECKIOC;
	private static final int DEVICE_CMD_CHECKCG           = DeviceCommon.DEVICE_CMD_IOC_CHECKCG;
	private static final int DEVICE_CMD_SETPOWER          = DeviceCommon.DEVICE_CMD_IOC_SETPOWER;
	private static final int DEVICE_CMD_RESETPOWER        = DeviceCommon.DEVICE_CMD_IOC_RESETPOWER;
	private static final int DEVICE_CMD_GETPOWER          = DeviceCommon.DEVICE_CMD_IOC_GETPOWER;
	private static final int DEVICE_CMD_VERSION           = DeviceCommon.DEVICE_CMD_IOC_VERSION;
	private static final int DEVICE_CMD_STATUS            = DeviceCommon.DEVICE_CMD_IOC_STATUS;
	private static final int DEVICE_CMD_GETINDICATION     = DeviceCommon.DEVICE_CMD_IOC_GETINDICATION;
	private static final int DEVICE_CMD_RESETINDICATION   = DeviceCommon.DEVICE_CMD_IOC_RESETINDICATION;
	private static final int DEVICE_CMD_MASKINDICATION    = DeviceCommon.DEVICE_CMD_IOC_MASKINDICATION;
	private static final int DEVICE_CMD_EXCLUSION         = DeviceCommon.DEVICE_CMD_IOC_EXCLUSION;
	private static final int DEVICE_CMD_IOCDCONTROL       = DeviceCommon.DEVICE_CMD_IOCD_CONTROL;
	private static final int DEVICE_CMD_IPLWRITE          = DeviceCommon.DEVICE_CMD_IOC_IPLWRITE;

	//=============================================================================================
	// 定数定義
	//=============================================================================================

	//==================================== APP,BCP共通   ===========================================

	// IPL転送ブロックサイズ
	private static final int IPL_LEN_1296 = 1296;
	/**
	 * Each eighth block is shortened to this size, so one group of eight blocks carries 7 × 1296 +
	 * 1168 = 10240 bytes.
	 */
	private static final int IPL_LEN_1168 = 1168;	// 8ブロック毎の転送サイズ

	//==================================== AP専用定数定義 ===========================================
	// IPL転送種別
	public static final int DEVICE_IOC_IPLTYPE_IOC     = 0x0001;	// IOCファームウェア(IOC write)
	/**
	 * writeIPL sends these values as a single byte. checkIPL accepts only the IOC and CG values.
	 */
	public static final int DEVICE_IOC_IPLTYPE_CG      = 0x0002;	// CGファームウェア(CG write)
	public static final int DEVICE_IOC_IPLTYPE_BOOTER  = 0x0003;	// ブートローダ(prog bootloader)

	// IOCDTYPE
	public static final int IOCD_TYPE_STOP             = 0x0002;
	/**
	 * iocdControl sends the type as the first input byte and the data value as the second.
	 */
	public static final int IOCD_TYPE_VERSION          = 0x0004;
	public static final int IOCD_TYPE_LOGLEVEL         = 0x0005;
	public static final int IOCD_TYPE_LOGSIZE          = 0x0006;
	public static final int IOCD_TYPE_CONTRAST         = 0x0007;

	// IOCDDATA
	public static final int IOCD_DATA_NORMAL           = 0x0000;

	// ログレベル定義
	public static final int IOCD_LOGLEVEL_DEBUG        = 0x0001;
	public static final int IOCD_LOGLEVEL_DETAIL       = 0x0002;
	public static final int IOCD_LOGLEVEL_INFO         = 0x0003;
	public static final int IOCD_LOGLEVEL_WARNING      = 0x0004;
	public static final int IOCD_LOGLEVEL_ERROR        = 0x0005;

	// ログファイルサイズ定義
	public static final int IOCD_LOGSIZE_10K           = 0x0001;
	public static final int IOCD_LOGSIZE_100K          = 0x0002;
	public static final int IOCD_LOGSIZE_1M            = 0x0003;
	public static final int IOCD_LOGSIZE_10M           = 0x0004;
	public static final int IOCD_LOGSIZE_100M          = 0x0005;
	/**
	 * The code for 5M is 6, which comes after 100M, so these values do not rise with file size.
	 */
	public static final int IOCD_LOGSIZE_5M            = 0x0006;

	//=============================================================================================
	// コンストラクタ
	//=============================================================================================
	public IocService() {
		// A new instance starts disconnected, so open must succeed before any other method does
		// real work.
		iocinit();
	}

    /**
     * ioc初期化情報
     */
	// ioc初期化
    private int iocinit() {
    	// A flag of 0 means not connected. Each public method except open returns DEVICE_STAT_OPEN
    	// while it is 0.
    	DevComFlag = 0;

    	return 0;
    }

    /**
     * ioc接続
     * @param	mode	接続モード atomicnum:IOCAtomic番 remotehostname:"localhost"
     * @return	エラーコード 0:成功 負:エラー
     */
    public int open(int mode, String hostname) {
    	int respons;
    	// A fresh DeviceCommon is created on every call, so calling open twice replaces the
    	// earlier channel object.
    	DevCom = new DeviceCommon();

    	respons = DevCom.open(DEVICE_CMD_OPEN ,mode, hostname);
    	// エラーの場合は、初期化
    	if ( respons != 0 )
    	{
    		// A failed open leaves the flag at 0, so the later operations keep refusing to use the
    		// unopened channel.
    		iocinit();
    		return respons;
    	}

    	// The flag is set only after DeviceCommon.open returns 0.
    	DevComFlag = 1;
    	return respons;
    }

    /**
     * ioc切断
     * @return	エラーコード 0:成功 負:エラー -3:IOC未接続
     */
	public int close(){
		int respons;

		// DEVICE_STAT_OPEN is the common return for "not connected" across this class.
		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		respons = DevCom.close(DEVICE_CMD_CLOSE);

		// If the device rejects the close, the flag stays at 1, so close can be retried and the
		// other operations still run.
		if ( respons == 0 ) {
			iocinit();
		}
		return respons;
	}
	
    /**
     * IPL初期化
     * @return	エラーコード 0:成功 負:エラー
     */
	public int initIPL() {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// The command carries no payload because the input length passed is 0. The buffers exist
		// only to fill the ioctl signature.
		byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	// IPL初期化
    	respons = DevCom.ioctl(DEVICE_CMD_IPLINIT ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	return respons;
    }

	/**
	 * WriteIOC
	 * writeIOC	IOCファームウェアのダウンロード
	 * @param	data		IOCファーム
	 * @param	data_size	IOCファーム容量
	 * @return	エラーコード 0:成功 負:エラー -3:IOC未接続
	 */
	public int writeIOC(byte[] data,int data_size) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[IPL_LEN_1296];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte flag;
		int block_size,size,pos;
		int line;

		// A value of 1 in the single input byte takes the exclusion lock before the download. If
		// taking the lock fails, the method returns at once, with no transfer, no wait and no
		// release.
		in[0] = 0x01;
		respons = DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);
		if ( respons != 0 ){
			return respons;
		}

		// The transfer length is the smaller of data_size and the array length, so a data_size
		// that is too large cannot read past the array. If data_size is 0 or negative, the loop is
		// skipped, the five-second wait and the release still happen, and 0 is returned.
		block_size = data_size;
		if (data.length < block_size) {
			block_size = data.length;
		}
		pos = 0;
		line = 1;

		// Worked example with 12000 bytes. Block 1 is START with 1296 bytes. Blocks 2 to 7 are
		// NORMAL with 1296 bytes each, so pos reaches 9072. Block 8 is END with 1168 bytes, so pos
		// reaches 10240. Block 9 is NORMAL with 1296 bytes, so pos reaches 11536. Block 10 is END
		// with the last 464 bytes.
		while ( pos < block_size ) {
			if ( pos  == 0 ) {
				// The first block is tagged START. If the whole image fits into one block, it is
				// tagged START and END together and sent in one call.
				if ( block_size > IPL_LEN_1296) {
					flag = DeviceCommon.DEVICE_FLAG_START;
					size = IPL_LEN_1296;
				} else {
					flag = DeviceCommon.DEVICE_FLAG_START | DeviceCommon.DEVICE_FLAG_END;
					size = block_size;
				}
			} else {
				if ((block_size - pos) > IPL_LEN_1296) {
					// Each eighth block, while more than one full block remains, is cut to 1168
					// bytes and tagged END, which closes a 10240-byte group. The next block is
					// then tagged NORMAL, not START. This method also waits one second here before
					// that block is sent.
					if ((line % 8) == 0) {
						flag = DeviceCommon.DEVICE_FLAG_END;
						size = IPL_LEN_1168;
						// 1秒待機
						sleep(1);
					} else {
						flag = DeviceCommon.DEVICE_FLAG_NORMAL;
						size = IPL_LEN_1296;
					}
				} else {
					flag = DeviceCommon.DEVICE_FLAG_END;
					size = block_size - pos;
				}
			}

			//サイズ分コピー
			System.arraycopy(data, pos, in, 0, size);

			// The in buffer holds 1296 bytes, and size never exceeds 1296, so the copy above
			// always fits.
			respons = DevCom.ioctl(DEVICE_CMD_IPLIOC ,flag, in, size, out);
			// The first non-zero status stops the download, and that status becomes the return
			// value.
			if ( respons != 0 ) {
				break;
			}

			pos = pos + size;
			line++;
		}
		// 5秒待機
		sleep(5);

		//排他解除
		in[0] = 0x00;
		// The lock is released whether or not the transfer succeeded. The release status is
		// ignored, so the caller sees only the transfer result.
		DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		return respons;
	}

	/**
	 * WriteCG
	 * writeCG	CGファームウェアのダウンロード
	 * @param	data		CGファーム
	 * @param	data_size	CGファーム容量
	 * @return	エラーコード 0:成功 負:エラー -3:IOC未接続
	 */
	public int writeCG(byte[] data,int data_size) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[IPL_LEN_1296];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte flag;
		int block_size,size,pos;
		int line;

		in[0] = 0x01;
		respons = DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);
		if ( respons != 0 ){
			return respons;
		}

		// The block layout is the same as in writeIOC. The differences are that blocks go out with
		// the IPLCG command and that no one-second pause is taken at each eighth block.
		block_size = data_size;
		if (data.length < block_size) {
			block_size = data.length;
		}
		pos = 0;
		line = 1;

		while ( pos < block_size ) {
			if ( pos  == 0 ) {
				if ( block_size > IPL_LEN_1296) {
					flag = DeviceCommon.DEVICE_FLAG_START;
					size = IPL_LEN_1296;
				} else {
					flag = DeviceCommon.DEVICE_FLAG_START | DeviceCommon.DEVICE_FLAG_END;
					size = block_size;
				}
			} else {
				if ((block_size - pos) > IPL_LEN_1296) {
					// Every eighth block is shortened to 1168 bytes and tagged END, as in
					// writeIOC, but the next block follows without a pause.
					if ((line % 8) == 0) {
						flag = DeviceCommon.DEVICE_FLAG_END;
						size = IPL_LEN_1168;
					} else {
						flag = DeviceCommon.DEVICE_FLAG_NORMAL;
						size = IPL_LEN_1296;
					}
				} else {
					flag = DeviceCommon.DEVICE_FLAG_END;
					size = block_size - pos;
				}
			}

			//サイズ分コピー
			System.arraycopy(data, pos, in, 0, size);

			respons = DevCom.ioctl(DEVICE_CMD_IPLCG ,flag, in, size, out);
			if ( respons != 0 ) {
				break;
			}

			pos = pos + size;
			line++;
		}
		// 5秒待機
		sleep(5);

		//排他解除
		in[0] = 0x00;
		DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		return respons;
	}

	/**
	 * writeBOOTER
	 * writeBOOTER		BOOTERファームウェアのダウンロード
	 * @param	data		BOOTERファーム
	 * @param	data_size	BOOTERファーム容量
	 * @return	エラーコード 0:成功 負:エラー -3:IOC未接続
	 */
	public int writeBOOTER(byte[] data,int data_size) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[IPL_LEN_1296];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte flag;
		int block_size,size,pos;
		int line;

		in[0] = 0x01;
		respons = DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);
		if ( respons != 0 ){
			return respons;
		}

		block_size = data_size;
		if (data.length < block_size) {
			block_size = data.length;
		}
		pos = 0;
		line = 1;

		while ( pos < block_size ) {
			if ( pos  == 0 ) {
				if ( block_size > IPL_LEN_1296) {
					flag = DeviceCommon.DEVICE_FLAG_START;
					size = IPL_LEN_1296;
				} else {
					flag = DeviceCommon.DEVICE_FLAG_START | DeviceCommon.DEVICE_FLAG_END;
					size = block_size;
				}
			} else {
				if ((block_size - pos) > IPL_LEN_1296) {
					// As in writeIOC, the method waits one second before sending each shortened
					// eighth block.
					if ((line % 8) == 0) {
						flag = DeviceCommon.DEVICE_FLAG_END;
						size = IPL_LEN_1168;
						// 1秒待機
						sleep(1);
					} else {
						flag = DeviceCommon.DEVICE_FLAG_NORMAL;
						size = IPL_LEN_1296;
					}
				} else {
					flag = DeviceCommon.DEVICE_FLAG_END;
					size = block_size - pos;
				}
			}

			//サイズ分コピー
			System.arraycopy(data, pos, in, 0, size);

			respons = DevCom.ioctl(DEVICE_CMD_IPLBOOTER ,flag, in, size, out);
			if ( respons != 0 ) {
				break;
			}

			pos = pos + size;
			line++;
		}
		// 5秒待機
		sleep(5);

		//排他解除
		in[0] = 0x00;
		DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);
		//IOCリセット
		if ( respons == 0 )
		{
			// The IOC is reset only after a complete, successful BOOTER transfer. The status of
			// the reset is not returned, so a failed reset still reports success.
			resetIOC();
		}

		return respons;
	}

	/**
	 * writeIPL
	 * writeIPL		IOC/CG/BOOTERファームウェアの一括ダウンロード
	 * @param	type	IPL転送種別
	 * @return	エラーコード 0:成功 負:エラー -1:引数不正 -3:IOC未接続
	 */
	public int writeIPL(int type) {
		int respons;

		// The type is validated before the connection is checked, so a bad type returns
		// DEVICE_STAT_PARAMETER even while disconnected.
		switch(type){
			case DEVICE_IOC_IPLTYPE_IOC:			// IOCファーム(IOC write)
			case DEVICE_IOC_IPLTYPE_CG:				// CGファーム(CG write)
			case DEVICE_IOC_IPLTYPE_BOOTER:			// BOOTERファーム(prog bootloader)
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// The lock is taken as in the block downloads. The five-second wait follows only when the
		// lock succeeds.
		in[0] = 0x01;
		respons = DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);
		if ( respons != 0 ){
			return respons;
		}

		// 5秒待機
		sleep(5);

		// The whole request is this one type byte. No image data is sent by this method.
		in[0] = (byte)type;
		respons = DevCom.ioctl(DEVICE_CMD_IPLWRITE, DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		//排他解除
		in[0] = 0x00;
		// The lock is released whatever status IPLWRITE returned, and the IPLWRITE status is what
		// gets returned.
		DevCom.ioctl(DEVICE_CMD_EXCLUSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		return respons;
	}

    /**
     * IOCリセット
     * @return	エラーコード 0:成功 負:エラー
     */
	public int resetIOC() {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(DEVICE_CMD_IOCRESET ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	return respons;
	}

    /**
     * check_ipl
     * checkIPL		IOC/CGファームコピーの縮退状態の取得
     * @param	type	IPL転送種別
     * @return	エラーコード 0:正常 負:エラー
     */
	public int checkIPL(int type) {
		int setcmd;
		// Only the IOC and CG types map to a check command. The BOOTER type falls to the default
		// branch and returns DEVICE_STAT_PARAMETER.
		switch(type){
			case DEVICE_IOC_IPLTYPE_IOC:			// IOCファーム(IOC write)
				setcmd = DEVICE_CMD_CHECKIOC;
				break;
			case DEVICE_IOC_IPLTYPE_CG:				// CGファーム(CG write)
				setcmd = DEVICE_CMD_CHECKCG;
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		int respons;
    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(setcmd ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	if ( respons == 0 ){
    		// A zero ioctl status is turned into -2 when either of the first two response bytes is
    		// non-zero. For example, out[0]=0 and out[1]=1 gives -2.
    		if ( out[0] != 0 || out[1] != 0 ) {
    			respons = -2;
    		}
    	}
    	return respons;
	}

    /**
     * setPowerMode
     * setPowerMode		低電力モードへの遷移指示
     * @return	エラーコード 0:成功 負:エラー
     */
	public int setPowerMode() {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(DEVICE_CMD_SETPOWER ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	return respons;
	}

    /**
     * resetPowerMode
     * resetPowerMode	低電力モードからの復旧指示
     * @return	エラーコード 0:成功 負:エラー
     */
	public int resetPowerMode() {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(DEVICE_CMD_RESETPOWER ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	return respons;
	}

    /**
     * getPowerMode
     * getPowerMode		低電力状態の取得
     * @param	data	未使用
     * @return	エラーコード 0:成功 負:エラー
     */
	public int getPowerMode(byte[] data) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(DEVICE_CMD_GETPOWER ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);

    	return respons;
	}

    /**
     * getVersion
     * getVersion		IOC/CGファームバージョンの取得
     * @param	data	バージョン
     * @return	エラーコード 0:成功 負:エラー
     */
	public int getVersion(byte[] data) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];


    	respons = DevCom.ioctl(DEVICE_CMD_VERSION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	if ( respons == 0 ){
    		// Exactly 30 response bytes are copied, so data must hold at least 30 bytes or an
    		// ArrayIndexOutOfBoundsException is thrown. On a non-zero status, data is left
    		// untouched.
    		for(int i=0; i < 30; i++ ){
    			data[i] = out[i];
    		}
    	}

    	return respons;
	}

    /**
     * getStatus
     * getStatus		IOCステータスの取得
     * @param	data	ステータス
     * @return	エラーコード 0:成功 負:エラー
     */
	public int getStatus(byte[] data) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(DEVICE_CMD_STATUS ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	if ( respons == 0 ){
    		// Exactly 17 response bytes are copied, so data must hold at least 17 bytes.
    		for(int i=0; i < 17; i++ ){
    			data[i] = out[i];
    		}
    	}
    	return respons;
	}

    /**
     * getIndication
     * getIndication	IOC画面表示状態の取得
     * @param	data	状態
     * @return	エラーコード 0:成功 負:エラー
     */
	public int getIndication(byte[] data) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	respons = DevCom.ioctl(DEVICE_CMD_GETINDICATION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
    	if ( respons == 0 ){
    		// Exactly 5 response bytes are copied, so data must hold at least 5 bytes.
    		for(int i=0; i < 5; i++ ){
    			data[i] = out[i];
    		}
    	}
    	return respons;
	}

    /**
     * resetIndication
     * resetIndication	スーパバイザ画面表示固定状態の解除指示
     * @param data	指示データ
     * byte0		リセット指示
     * byte1-4		リセット指示データ
     * @return	エラーコード 0:成功 負:エラー
     */
	public int resetIndication(byte[] data) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	// The first 5 caller bytes are sent as the request, so data must hold at least 5 bytes.
    	for(int i=0; i < 5; i++ ){
    		in[i] = data[i];
    	}

    	respons = DevCom.ioctl(DEVICE_CMD_RESETINDICATION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 5, out);
    	return respons;
	}

    /**
     * maskIndication
     * maskIndication	スーパバイザ画面表示固定状態のマスク設定通知
     * @param	data	マスク設定指示
     * byte0		マスク設定
     * byte1-4		設定データ
     * @return	エラーコード 0:成功 負:エラー
     */
	public int maskIndication(byte[] data) {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	// The first 5 caller bytes are sent as the mask request, in the same layout that
    	// resetIndication uses.
    	for(int i=0; i < 5; i++ ){
    		in[i] = data[i];
    	}

    	respons = DevCom.ioctl(DEVICE_CMD_MASKINDICATION ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 5, out);
    	return respons;
	}

    /**
     * iocdControl
     * iocdControl	IOCDのステータス制御
     * @param	iocdtype	制御種別：IOCD_TYPE_STOP, IOCD_TYPE_VERSION, IOCD_TYPE_LOGLEVEL, IOCD_TYPE_LOGSIZE, IOCD_TYPE_CONTRAST
     * @param	iocddata	制御データ（iocdtypeによって変更）
     * @param	data		返却データ(IOCD_TYPE_VERSION, IOCD_TYPE_CONTRASTを指定した場合のみ)
     * @return	エラーコード 0:成功 負:エラー
     *
     */
	public int iocdControl(int iocdtype,int iocddata,byte[] data) {
		int respons;

		// Only LOGLEVEL and LOGSIZE check iocddata, against 1 to 5 and 1 to 6. For STOP, VERSION
		// and CONTRAST, any iocddata passes through. Validation runs before the connection check.
		switch(iocdtype){
			case IOCD_TYPE_STOP:			// 終了
			case IOCD_TYPE_VERSION:			// バージョン
			case IOCD_TYPE_CONTRAST:		// コントラスト
				break;
			case IOCD_TYPE_LOGLEVEL:		// ログレベル
				switch(iocddata){
					case IOCD_LOGLEVEL_DEBUG:
					case IOCD_LOGLEVEL_DETAIL:
					case IOCD_LOGLEVEL_INFO:
					case IOCD_LOGLEVEL_WARNING:
					case IOCD_LOGLEVEL_ERROR:
						break;
					default:
						return DeviceCommon.DEVICE_STAT_PARAMETER;
				}
				break;
			case IOCD_TYPE_LOGSIZE:			// ログファイルサイズ
				switch(iocddata){
					case IOCD_LOGSIZE_10K:
					case IOCD_LOGSIZE_100K:
					case IOCD_LOGSIZE_1M:
					case IOCD_LOGSIZE_10M:
					case IOCD_LOGSIZE_100M:
					case IOCD_LOGSIZE_5M:
						break;
					default:
						return DeviceCommon.DEVICE_STAT_PARAMETER;
				}
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	// Both values are cut to their low 8 bits, which holds every validated constant.
    	in[0] = (byte)iocdtype;
    	in[1] = (byte)iocddata;
    	respons = DevCom.ioctl(DEVICE_CMD_IOCDCONTROL ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 2, out);
    	if ( respons == 0 ){
    		int len;
    		switch(iocdtype) {
    			case IOCD_TYPE_VERSION:
    				// The first response byte is the length of the version text that follows it.
    				// The length is clamped to data.length, so a short array receives a truncated
    				// copy. A byte of 0x80 or above reads as negative and copies nothing.
    				len = out[0];
    				if (len > data.length) {
    					len = data.length;
    				}
    				for(int i=0; i < len; i++ ){
    					data[i] = out[i+1];
    				}
    				break;
    			case IOCD_TYPE_CONTRAST:
    				// Contrast returns a single byte, so data needs at least one element.
    				data[0] = out[0];
    				break;
				// For STOP, LOGLEVEL and LOGSIZE, data is never touched and may be of any length.
				default:
    		}
    	}

    	return respons;
	}

    /**
     * Takes whole seconds. An interrupt just ends the wait early, and no exception reaches the
     * caller.
     */
    private void sleep(long sec) {
    	try {
    		Thread.sleep(sec*1000);
    	}	catch(InterruptedException e)
    	{

    	}
    }
}
