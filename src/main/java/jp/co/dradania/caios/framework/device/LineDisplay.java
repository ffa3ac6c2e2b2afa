/*
 * Drives a two-line text display through a DeviceCommon channel, following the same open, flag and
 * ioctl pattern as the other device classes here. Text goes out as a 42-byte DISPLAY request: one
 * height byte, one reverse byte, then 20 bytes for each line padded with spaces. The backlight,
 * contrast, power-default and sleep setters each send a few validated bytes. setCurrentCodepage
 * picks the power-default mode, code and table from the JVM default locale, and it opens and
 * closes a connection itself when none is open.
 */
package jp.co.dradania.caios.framework.device;

public class LineDisplay {

	// BCP/AP共通変数定義
	//フラグ
	private int			DevComFlag;
	/**
	 * Valid only after a successful open, while DevComFlag is 1.
	 */
	private DeviceCommon DevCom;
	// コマンド定義
	private static final int DEVICE_CMD_OPEN              = DeviceCommon.DEVICE_CMD_LCD_OPEN;
	private static final int DEVICE_CMD_CLOSE             = DeviceCommon.DEVICE_CMD_LCD_CLOSE;
	private static final int DEVICE_CMD_DISPLAY           = DeviceCommon.DEVICE_CMD_LCD_DISPLAY;
	private static final int DEVICE_CMD_BACKLIGHT		  = DeviceCommon.DEVICE_CMD_LCD_BACKLIGHT;
	private static final int DEVICE_CMD_CONTRAST		  = DeviceCommon.DEVICE_CMD_LCD_CONTRAST;
	private static final int DEVICE_CMD_POWERDEFAULT	  = DeviceCommon.DEVICE_CMD_LCD_POWERDEFAULT;
	private static final int DEVICE_CMD_SLEEP			  = DeviceCommon.DEVICE_CMD_LCD_SLEEP;

	//=============================================================================================
	// 定数定義
	//=============================================================================================

	//==================================== APP,BCP共通定数定義 ===========================================

	//==================================== AP専用定数定義 ===========================================
	// 表示制御
	public static final int LCD_CONTROL_NORMAL         = 0x0000;	// 通常文字表示
	/**
	 * setText treats HEIGHT and REVERSE as bits, so the two can be combined as 0x0003.
	 */
	public static final int LCD_CONTROL_HEIGHT         = 0x0001;	// 2倍角文字表示
	public static final int LCD_CONTROL_REVERSE        = 0x0002;	// 反転文字表示

	// バックライト表示種別
	public static final int LCD_BACKLIGHT_OFF          = 0x0000;	// バックライト消灯
	public static final int LCD_BACKLIGHT_GREEN        = 0x0001;	// バックライト緑点灯
	public static final int LCD_BACKLIGHT_WHITE        = 0x0002;	// バックライト白点灯
	public static final int LCD_BACKLIGHT_EMEGREEN     = 0x0003;	// バックライト赤緑点灯

	// 表示部デフォルト設定(モード)
	public static final int LCD_DEFAULT_MODE_NORMAL    = 0x0000;	// 通常モード
	public static final int LCD_DEFAULT_MODE_ANK       = 0x0001;	// ANKモード
	public static final int LCD_DEFAULT_MODE_JAPAN     = 0x0002;	// 日本語モード
	public static final int LCD_DEFAULT_MODE_CHINA     = 0x0003;	// 中国語モード

	// 表示部デフォルト設定(コード)
	public static final int LCD_DEFAULT_CODE_NORMAL    = 0x0000;	// 通常
	public static final int LCD_DEFAULT_CODE_AMERICA   = 0x0001;	// アメリカ
	public static final int LCD_DEFAULT_CODE_FRANCE    = 0x0002;	// フランス
	public static final int LCD_DEFAULT_CODE_GERMAN    = 0x0003;	// ドイツ
	public static final int LCD_DEFAULT_CODE_ENGLAND   = 0x0004;	// イギリス
	public static final int LCD_DEFAULT_CODE_DENMARK   = 0x0005;	// デンマーク
	public static final int LCD_DEFAULT_CODE_SWEDEN    = 0x0006;	// スウェーデン
	public static final int LCD_DEFAULT_CODE_ITALY     = 0x0007;	// イタリア
	public static final int LCD_DEFAULT_CODE_SPAIN     = 0x0008;	// スペイン
	public static final int LCD_DEFAULT_CODE_JAPAN     = 0x0009;	// 日本
	public static final int LCD_DEFAULT_CODE_NORWAY    = 0x000A;	// ノルウェー
	public static final int LCD_DEFAULT_CODE_DENMARK2  = 0x000B;	// デンマーク２

	// 表示部デフォルト設定(テーブル)
	public static final int LCD_DEFAULT_TABLE_NORMAL   = 0x0000;	// 通常
	public static final int LCD_DEFAULT_TABLE_USA      = 0x0001;	// USA
	public static final int LCD_DEFAULT_TABLE_JAPAN    = 0x0002;	// JAPAN
	public static final int LCD_DEFAULT_TABLE_EURO     = 0x0003;	// EURO
	public static final int LCD_DEFAULT_TABLE_ARABIC   = 0x0004;	// ARABIC
	public static final int LCD_DEFAULT_TABLE_THAI     = 0x0005;	// THAI

	// スリープ制御
	public static final int LCD_SLEEP_OFF              = 0x0001;	// スリープ解除
	public static final int LCD_SLEEP_ON               = 0x0002;	// スリープ設定

	//=============================================================================================
	// コンストラクタ
	//=============================================================================================
	public LineDisplay() {
		// A new instance starts disconnected.
		ldinit();
	}

	//=============================================================================================
	// メソッド
	//=============================================================================================

    /**
     * ld初期化情報
     */
	// ld初期化
    private int ldinit() {
    	// A flag of 0 makes every public operation except open and setCurrentCodepage return
    	// DEVICE_STAT_OPEN.
    	DevComFlag = 0;

    	return 0;
    }

    /**
     * 表示部接続
     * @param	mode 	接続モード atomicnum:IOCAtomic番 remotehostname:"localhost"
     * @return	エラーコード 0:成功 負:エラー
     */
    public int open(int mode, String hostname) {
    	int respons;
    	// Each call replaces the previous DeviceCommon.
    	DevCom = new DeviceCommon();

    	respons = DevCom.open(DEVICE_CMD_OPEN ,mode, hostname);
    	// エラーの場合は、初期化
    	if ( respons != 0 )
    	{
    		// On failure, the flag stays at 0, so later calls see the display as unopened.
    		ldinit();
    		return respons;
    	}
    	DevComFlag = 1;
    	return respons;
    }

    /**
     * 表示部切断
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int close(){
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		respons = DevCom.close(DEVICE_CMD_CLOSE);
		// A rejected close keeps the flag at 1.
		if ( respons == 0 ) {
			ldinit();
		}

		return respons;
	}

    /**
     * 表示部表示クリア
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int clear() {
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in  = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	// A clear is a normal-style display request whose 40 text bytes are all spaces.
    	in[0] = LCD_CONTROL_NORMAL;

    	in[1] = LCD_CONTROL_NORMAL;

    	for (int i=0;	i<40;	i++) {
    		in[2+i] = 0x20;
    	}

		// The length is 2 control bytes plus 2 × 20 characters.
		respons = DevCom.ioctl(DEVICE_CMD_DISPLAY ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 42, out);

		return respons;
	}

    /**
     * 表示部テキスト表示
     * @param	line1	1行目文字列(半角文字列）
     * @param	line2	2行目文字列(半角文字列）
     * @param	control	表示制御 LCD_CONTROL_HEIGHT, LCD_CONTROL_REVERSEの組み合わせ
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int setText(byte[] line1, byte[] line2, int control){
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

    	byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	// Any control value with bit 0 set selects double height. Bits other than 0 and 1 are
    	// ignored.
    	if ((control & LCD_CONTROL_HEIGHT) == 0) {
    		in[0] = LCD_CONTROL_NORMAL;
    	} else {
    		in[0] = LCD_CONTROL_HEIGHT;
    	}

    	if ((control & LCD_CONTROL_REVERSE) == 0) {
    		in[1] = LCD_CONTROL_NORMAL;
    	} else {
    		// The reverse bit is sent to the device as 0x01, not as the 0x0002 used in the control
    		// argument.
    		in[1] = 0x01;
    	}

    	for (int i=0; i<20; i++) {
    		if (line1.length > i) {
    			in[2+i]    = line1[i];
    		} else {
    			in[2+i]    = 0x20;
    		}
    		if (line2.length > i) {
    			in[2+20+i] = line2[i];
    		} else {
    			in[2+20+i] = 0x20;
    		}
    	}

    	respons = DevCom.ioctl(DEVICE_CMD_DISPLAY ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 42, out);

    	return respons;
	}

    /**
     * バックライト設定
     * @param	backlightStatus	0:消燈 1:緑点灯 2:白点灯 3:赤緑点灯
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int setBacklight(int backlightStatus)
	{
		int respons;

		// Unlike IocService, this class checks the connection before validating arguments, so a
		// bad value while disconnected returns DEVICE_STAT_OPEN.
		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// 引数チェック
		switch(backlightStatus){
			// Only the values 0 to 3 pass. Anything else returns DEVICE_STAT_PARAMETER without
			// sending.
			case LCD_BACKLIGHT_OFF:
			case LCD_BACKLIGHT_GREEN:
			case LCD_BACKLIGHT_WHITE:
			case LCD_BACKLIGHT_EMEGREEN:
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

    	byte[] in  = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	in[0] = (byte)backlightStatus;

		respons = DevCom.ioctl(DEVICE_CMD_BACKLIGHT ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		return respons;
	}

    /**
     * コントラスト設定
     * @param	contrastStatus	コントラスト値
     * @return	エラーコード 0:成功 負:エラー
     */
	public int setContrast(int contrastStatus){
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		byte[] in = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// No range check is made. Only the low 8 bits are sent, so 300 goes out as 44.
		in[0] = (byte)contrastStatus;

		respons = DevCom.ioctl(DEVICE_CMD_CONTRAST ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		return respons;
	}

    /**
     * デフォルト設定
     * @param	mode 0:通常モード 1:ANK 2:日本語 3:中国語
     * @param	code 0:通常 1:アメリカ 2:フランス 3:ドイツ 4:イギリス 5:デンマーク 6:スウェーデン 7:イタリア 8:スペイン
     * 			     9:日本 10:ノルウェー 11:デンマーク２
     * @param	table 0:通常 1:US 2:JP 3:EURO 4:ARABIC 5:THAI
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int setPowerDefault(int mode, int code, int table)
	{
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// All three arguments must pass their checks before anything is sent. The first one that
		// fails returns DEVICE_STAT_PARAMETER.
		switch(mode){
			case LCD_DEFAULT_MODE_NORMAL:
			case LCD_DEFAULT_MODE_ANK:
			case LCD_DEFAULT_MODE_JAPAN:
			case LCD_DEFAULT_MODE_CHINA:
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

		switch(code){
			case LCD_DEFAULT_CODE_NORMAL:
			case LCD_DEFAULT_CODE_AMERICA:
			case LCD_DEFAULT_CODE_FRANCE:
			case LCD_DEFAULT_CODE_GERMAN:
			case LCD_DEFAULT_CODE_ENGLAND:
			case LCD_DEFAULT_CODE_DENMARK:
			case LCD_DEFAULT_CODE_SWEDEN:
			case LCD_DEFAULT_CODE_ITALY:
			case LCD_DEFAULT_CODE_SPAIN:
			case LCD_DEFAULT_CODE_JAPAN:
			case LCD_DEFAULT_CODE_NORWAY:
			case LCD_DEFAULT_CODE_DENMARK2:
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}
		switch(table){
			case LCD_DEFAULT_TABLE_NORMAL:
			case LCD_DEFAULT_TABLE_USA:
			case LCD_DEFAULT_TABLE_JAPAN:
			case LCD_DEFAULT_TABLE_EURO:
			case LCD_DEFAULT_TABLE_ARABIC:
			case LCD_DEFAULT_TABLE_THAI:
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

    	byte[] in  = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	// The request is three bytes, in the order mode, code, table.
    	in[0] = (byte)mode;
    	in[1] = (byte)code;
    	in[2] = (byte)table;

		respons = DevCom.ioctl(DEVICE_CMD_POWERDEFAULT ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 3, out);

		return respons;
	}

    /**
     * スリープ制御
     * @param	mode 1:スリープ解除 2:スリープ設定
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */

	public int setSleep(int mode)
	{
		int respons;

		if ( DevComFlag == 0){
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		// 引数チェック
		switch(mode){
			case LCD_SLEEP_OFF:
			case LCD_SLEEP_ON:
				break;
			default:
				return DeviceCommon.DEVICE_STAT_PARAMETER;
		}

    	byte[] in  = new byte[DeviceCommon.DEVICE_BUFLEN_64];
    	byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];

    	in[0] = (byte)mode;

		respons = DevCom.ioctl(DEVICE_CMD_SLEEP ,DeviceCommon.DEVICE_FLAG_NORMAL, in, 1, out);

		return respons;
	}

    /**
     * システムロケールに応じてコードページの自動設定
     * @return	エラーコード 0:成功 負:エラー -3:未接続
     */
	public int setCurrentCodepage()
	{
		int ret = 0;
		boolean openFlag = false;

		// If the display is not open yet, a temporary connection is made in common mode to
		// localhost. A failure to open returns its status at once.
		if (DevComFlag == 0){
			ret = open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
			if(ret != 0) {
				return ret;
			}
			openFlag = true;
		}

		// The choice depends only on the language part of the default locale, such as "ja", and
		// not on the country.
		String localeLang = java.util.Locale.getDefault().getLanguage();
		// A "ja" locale selects the Japanese mode, the Japanese code and the JAPAN table.
		if (localeLang.equals(java.util.Locale.JAPANESE.getLanguage())){
			ret = setPowerDefault(LCD_DEFAULT_MODE_JAPAN, LCD_DEFAULT_CODE_JAPAN, LCD_DEFAULT_TABLE_JAPAN);
		} else if (localeLang.equals(java.util.Locale.CHINESE.getLanguage()) ||
				localeLang.equals(java.util.Locale.TRADITIONAL_CHINESE.getLanguage()) ||
				localeLang.equals(java.util.Locale.KOREAN.getLanguage())) {
			// 中国語・韓国語は繁体字中国語のコード頁を使用する
			ret = setPowerDefault(LCD_DEFAULT_MODE_CHINA, LCD_DEFAULT_CODE_AMERICA, LCD_DEFAULT_TABLE_EURO);
		} else if (localeLang.equals("th")) {
			// A "th" locale keeps ANK mode and the America code but switches to the THAI table.
			ret = setPowerDefault(LCD_DEFAULT_MODE_ANK, LCD_DEFAULT_CODE_AMERICA, LCD_DEFAULT_TABLE_THAI);
		} else {
			// Any other language, including English, gets ANK mode, the America code and the EURO
			// table.
			ret = setPowerDefault(LCD_DEFAULT_MODE_ANK, LCD_DEFAULT_CODE_AMERICA, LCD_DEFAULT_TABLE_EURO);
		}

		// Only a connection opened here is closed, so a display the caller had already opened
		// stays open. The close status is ignored, and the setPowerDefault status is returned.
		if (openFlag) {
			close();
		}
		return ret;
	}
}
