/*
 * Reads magnetic card track data through a DeviceCommon channel, following the same open, flag and
 * close pattern as the other device classes here. One DATAREAD ioctl fills a 256-byte response,
 * which readData splits into three fixed-size track arrays placed back to back. Unlike the
 * int-returning methods elsewhere, readData reports only true or false.
 */
package jp.co.dradania.caios.framework.device;

public class Mcr {
	//=============================================================================================
	// 変数定義
	//=============================================================================================

	//フラグ
	private int		DevComFlag;
	/**
	 * Used only while DevComFlag is 1, after a successful open.
	 */
	private DeviceCommon	DevCom;

	// コマンド定義
	private static final int DEVICE_CMD_OPEN              = DeviceCommon.DEVICE_CMD_MCR_OPEN;
	private static final int DEVICE_CMD_CLOSE             = DeviceCommon.DEVICE_CMD_MCR_CLOSE;
	private static final int DEVICE_CMD_READ              = DeviceCommon.DEVICE_CMD_MCR_DATAREAD;


	//==================================== APP,BCP共通定数定義 ==============================================
	// 読取りデータ格納サイズ
	public static final int MCR_LEN_TRACK1             = 78;			// トラック１：読取りデータ格納サイズ
	public static final int MCR_LEN_TRACK2             = 39;			// トラック２：読取りデータ格納サイズ
	/**
	 * The three track lengths add up to 78 + 39 + 71 = 188 bytes, which fits in the 256-byte
	 * response buffer.
	 */
	public static final int MCR_LEN_TRACK3             = 71;			// トラック３：読取りデータ格納サイズ

	//=============================================================================================
	// コンストラクタ
	//=============================================================================================
	public Mcr() {
		mcrinit();
	}

	//=============================================================================================
	// メソッド
	//=============================================================================================
    /**
     * Mcr初期化情報
     */
	// Mcr初期化
    private int mcrinit() {
    	DevComFlag = 0;

    	return 0;
    }

    /**
     * Mcr接続
     * @param	mode 接続モード atomicnum:IOCAtomic番
     * @return	エラーコード 0:成功 負:エラー
     */
    public int open(int mode, String hostname) {
    	int respons;
    	DevCom = new DeviceCommon();

    	respons = DevCom.open(DEVICE_CMD_OPEN ,mode, hostname);
    	// エラーの場合は、初期化
    	if ( respons != 0 )
    	{
    		mcrinit();
    		return respons;
    	}
    	// The flag is set only when the open succeeds. A failed open leaves the reader unusable
    	// until open is called again.
    	DevComFlag = 1;
    	return respons;
    }

    /**
     * Mcr切断
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int close(){
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		respons = DevCom.close(DEVICE_CMD_CLOSE);

		// A rejected close leaves the flag at 1.
		if ( respons == 0 ) {
			mcrinit();
		}

		return respons;
	}

    /**
     * カード読取り/保持
     * @return	true:成功 false:失敗
     */
    public boolean readData(byte[] track1,byte[] track2,byte[] track3) {
		int respons;

		// Not being connected and a device error both come back as false, so the caller cannot
		// tell them apart.
		if ( DevComFlag == 0){
			return false;
		}

    	byte[] in  = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_256];

    	respons = DevCom.ioctl(DEVICE_CMD_READ ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 0, out);
		if ( respons != 0 ){
			return false;
		}

		// Track 1 is response bytes 0 to 77. track1 must hold at least 78 bytes.
		for (int i=0; i < MCR_LEN_TRACK1; i++ ){
			track1[i] = out[i];
		}

		for (int i=0; i < MCR_LEN_TRACK2; i++ ){
			// Track 2 is response bytes 78 to 116. track2 must hold at least 39 bytes.
			track2[i] = out[i+MCR_LEN_TRACK1];
		}

		for (int i=0; i < MCR_LEN_TRACK3; i++ ){
			// Track 3 is response bytes 117 to 187. track3 must hold at least 71 bytes.
			track3[i] = out[i+MCR_LEN_TRACK1+MCR_LEN_TRACK2];
		}

		return true;
	}

}
