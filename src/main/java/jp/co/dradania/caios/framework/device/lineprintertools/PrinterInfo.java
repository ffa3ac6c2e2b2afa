package jp.co.dradania.caios.framework.device.lineprintertools;

/**
 * <p>CAIOS Framework API（プリンター情報クラス）</p>
 * Line Printer Tool Kitが接続・操作を行うプリンタの情報を保持したクラスです。
 */
public class PrinterInfo {
	public enum ConnectType {
		CONNECTTYPE_BUILDIN,	//	内蔵プリンタ
		CONNECTTYPE_COM,		//	RS-232C接続プリンタ
		CONNECTTYPE_LAN,		//	LAN接続プリンタ
		CONNECTTYPE_UNKNOEN,	//	不明
	};

	public enum DevModel {
		DEVMODEL_UP370,
		DEVMODEL_UP400,
		DEVMODEL_EX841,
		DEVMODEL_UNKNOWN	//	不明
	};

	/**
	 * 通信ポート
	 */
	public enum Port {
		/**
		 * 通信ポート COM1
		 */
		PORT_COM1,
		/**
		 * 通信ポート COM2
		 */
		PORT_COM2,
		/**
		 * 通信ポート COM3
		 */
		PORT_COM3,
		/**
		 * 通信ポート COM4
		 */
		PORT_COM4,
		/**
		 * 通信ポート COM5
		 */
		PORT_COM5,
		/**
		 * 通信ポート COM6
		 */
		PORT_COM6,
		/**
		 * 通信ポート(未定義)
		 */
		PORT_UNKNOEN
	}

	/**
	 * 通信速度
	 */
	public enum BaudRate {
		/**
		 * 通信速度 2400bps
		 */
		BAUDRATE_2400,
		/**
		 * 通信速度 4800bps
		 */
		BAUDRATE_4800,
		/**
		 * 通信速度 9600bps
		 */
		BAUDRATE_9600,
		/**
		 * 通信速度 19200bps
		 */
		BAUDRATE_19200,
		/**
		 * 通信速度 38400bps
		 */
		BAUDRATE_38400,
		/**
		 * 通信速度 115000bps
		 */
		BAUDRATE_115000,
		/**
		 * 通信速度 (未定義)
		 */
		BAUDRATE_UNKNOEN
	}

	/**
	 * データ長
	 */
	public enum BitLen {
		/**
		 * データ長 7bit
		 */
		BITLEN_7,
		/**
		 * データ長 8bit
		 */
		BITLEN_8,
		/**
		 * データ長(未定義)
		 */
		BITLEN_UNKNOEN
	}

	/**
	 * パリティチェック
	 */
	public enum ParityBit {
		/**
		 * パリティチェック なし
		 */
		PARITYBIT_NON,
		/**
		 * パリティチェック 奇数
		 */
		PARITYBIT_ODD,
		/**
		 * パリティチェック 偶数
		 */
		PARITYBIT_EVEN,
		/**
		 * パリティチェック(未定義)
		 */
		PARITYBIT_UNKNOEN
	}

	/**
	 * ストップビット
	 */
	public enum StopBit {
		/**
		 * ストップビット 1bit
		 */
		STOPBIT_1,
		/**
		 * ストップビット 1.5bit
		 */
		STOPBIT_15,
		/**
		 * ストップビット 2bit
		 */
		STOPBIT_2,
		/**
		 * ストップビット(未定義)
		 */
		STOPBIT_UNKNOEN
	}

	/**
	 * フロー制御
	 */
	public enum FlowCntl {
		/**
		 * フロー制御 なし
		 */
		FLOWCNTL_NON,
		/**
		 * フロー制御 XON/OFF
		 */
		FLOWCNTL_XONOFF,
		/**
		 * フロー制御 RS/CS
		 */
		FLOWCNTL_RSCS,
		/**
		 * フロー制御(未定義)
		 */
		FLOWCNTL_UNKNOEN
	}

	/**
	 * ConnectType
	 */
	protected ConnectType mConnectType;

	/**
	 * DevModel
	 */
	protected DevModel mDevModel;

	/**
	 * MACデータ
	 */
	protected byte[] mMac;

	/**
	 * IPデータ
	 */
	protected byte[] mIp;

	/**
	 * No
	 */
	protected int mNo;

	/**
	 * プリンター名
	 */
	protected String mName;

	/**
	 * ポート
	 */
	protected Port mPort;

	/**
	 * ボーレート
	 */
	protected BaudRate mBaudRate;

	/**
	 * ビットレングス
	 */
	protected BitLen mBitLen;

	/**
	 * パリティ
	 */
	protected ParityBit mParityBit;

	/**
	 * ストップビット
	 */
	protected StopBit mStopBit;

	/**
	 * フロー制御
	 */
	protected FlowCntl mFlowCntl;


	/**
	 * <p>CAIOS Framework API（プリンター情報クラス）
	 */
	public PrinterInfo() {
		// Every field starts at a non-null default, so getters return null only after a setter has
		// been given null.
		mConnectType = ConnectType.CONNECTTYPE_UNKNOEN;
		mDevModel = DevModel.DEVMODEL_UNKNOWN;
		// Six zero bytes keep loops that read MAC indices 0 to 5 in bounds before a real address
		// is set.
		mMac = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		// Four bytes, which is what the sort key in NetworkPrinterInfo reads.
		mIp = new byte[] {0x00, 0x00, 0x00, 0x00};
		mNo = 0;
		// The name starts empty rather than null.
		mName = "";
		mPort = Port.PORT_UNKNOEN;
		mBaudRate = BaudRate.BAUDRATE_UNKNOEN;
		mBitLen = BitLen.BITLEN_UNKNOEN;
		mParityBit = ParityBit.PARITYBIT_UNKNOEN;
		mStopBit = StopBit.STOPBIT_UNKNOEN;
		mFlowCntl = FlowCntl.FLOWCNTL_UNKNOEN;
	}

	/**
	 * <p>  ConnectTypeを取得します。
	 * @return 処理結果
	 */
	public ConnectType getConnectType() {
		return mConnectType;
	}

	/**
	 * <p>  ConnectTypeを設定します。
	 * @param connectType		-
	 */
	public void setConnectType(ConnectType connectType) {
		this.mConnectType = connectType;
	}

	/**
	 * <p>  DevModelを取得します。
	 * @return 処理結果
	 */
	public DevModel getDevModel() {
		return mDevModel;
	}

	/**
	 * <p>  DevModelを設定します。
	 * @param devModel		-
	 */
	public void setDevModel(DevModel devModel) {
		this.mDevModel = devModel;
	}

	/**
	 * <p>  MACを取得します。
	 * @return 処理結果
	 */
	public byte[] getMac() {
		// Returns the stored array itself, so changes made through it alter this object.
		return mMac;
	}

	/**
	 * <p>  MACを設定します。
	 * @param mac		-
	 */
	public void setMac(byte[] mac) {
		// Keeps the caller's array without copying and without checking its length, while
		// NetworkPrinterInfo reads six bytes from it.
		this.mMac = mac;
	}

	/**
	 * <p>  IPを取得します。
	 * @return 処理結果
	 */
	public byte[] getIp() {
		// Returns the stored array itself, as getMac does.
		return mIp;
	}

	/**
	 * <p>  IPを設定します。
	 * @param ip		-
	 */
	public void setIp(byte[] ip) {
		// As with setMac, the array is stored by reference with no length check. The sort key
		// reads four bytes from it.
		this.mIp = ip;
	}

	/**
	 * <p>  Noを取得します。
	 * @return 処理結果
	 */
	public int getNo() {
		return mNo;
	}

	/**
	 * <p>  Noを設定します。
	 * @param no		-
	 */
	public void setNo(int no) {
		// No range check is made. NetworkPrinterInfo passes a sign-extended byte here.
		this.mNo = no;
	}

	/**
	 * <p>  Nameを取得します。
	 * @return 処理結果
	 */
	public String getName() {
		return mName;
	}

	/**
	 * <p>  Nameを設定します。
	 * @param name		-
	 */
	public void setName(String name) {
		// Stored as given; NetworkPrinterInfo passes the name already trimmed.
		this.mName = name;
	}

	/**
	 * <p>  Portを取得します。
	 * @return 処理結果
	 */
	public Port getPort() {
		return mPort;
	}

	/**
	 * <p>  Portを設定します。
	 * @param port		-
	 */
	public void setPort(Port port) {
		this.mPort = port;
	}

	/**
	 * <p>  BaudRateを取得します。
	 * @return 処理結果
	 */
	public BaudRate getBaudRate() {
		return mBaudRate;
	}

	/**
	 * <p>  BaudRateを設定します。
	 * @param baudRate		-
	 */
	public void setBaudRate(BaudRate baudRate) {
		this.mBaudRate = baudRate;
	}

	/**
	 * <p>  BitLenを取得します。
	 * @return 処理結果
	 */
	public BitLen getBitLen() {
		return mBitLen;
	}

	/**
	 * <p>  BitLenを設定します。
	 * @param bitLen		-
	 */
	public void setBitLen(BitLen bitLen) {
		this.mBitLen = bitLen;
	}

	/**
	 * <p>  ParityBitを取得します。
	 * @return 処理結果
	 */
	public ParityBit getParityBit() {
		return mParityBit;
	}

	/**
	 * <p>  ParityBitを設定します。
	 * @param parityBit		-
	 */
	public void setParityBit(ParityBit parityBit) {
		this.mParityBit = parityBit;
	}

	/**
	 * <p>  StopBitを取得します。
	 * @return 処理結果
	 */
	public StopBit getStopBit() {
		return mStopBit;
	}

	/**
	 * <p>  StopBitを設定します。
	 * @param stopBit		-
	 */
	public void setStopBit(StopBit stopBit) {
		this.mStopBit = stopBit;
	}

	/**
	 * <p>  FlowCntlを取得します。
	 * @return 処理結果
	 */
	public FlowCntl getFlowCntl() {
		return mFlowCntl;
	}

	/**
	 * <p>  FlowCntlを設定します。
	 * @param flowCntl		-
	 */
	public void setFlowCntl(FlowCntl flowCntl) {
		this.mFlowCntl = flowCntl;
	}
}
