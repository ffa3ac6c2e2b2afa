package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>CAIOS Framework API（レシートプリンター デバイス基底クラス）</p>
 * レシート・プリンタのデバイスのI/Oに関するクラスです。
 */
public abstract class LinePrinterDeviceBase {

	/**
	 * <p>コマンド成功</p>
	 */
	public static final int RESULT_SUCCESS = 100;

	/**
	 * <p>一般的なエラー</p>
	 */
	public static final int RESULT_ERROR = 101;

	/**
	 * <p>オープンされていない</p>
	 */
	public static final int RESULT_UNOPENED = 102;

	/**
	 * <p>紙詰まり</p>
	 */
	public static final int RESULT_PAPERJAM = 103;

	/**
	 * <p>用紙切れ</p>
	 */
	public static final int RESULT_PAPEREMPTY = 104;

	/**
	 * <p>ヘッドオープン</p>
	 */
	public static final int RESULT_HEADOPEN = 105;

	/**
	 * <p>サーマルヘッド オーバーヒート</p>
	 */
	public static final int RESULT_OVERHEAT = 106;

	/**
	 * <p>プリンター電源電圧エラー</p>
	 */
	public static final int RESULT_VPERROR = 107;

	/**
	 * <p>オフライン(設定)エラー</p>
	 */
	public static final int RESULT_OFFLINE = 108;

	/**
	 * <p>接続エラー</p>
	 */
	public static final int RESULT_CONNECTERR = 109;

	/**
	 * <p>外部端末通信エラー</p>
	 */
	public static final int RESULT_SECURITYERR = 110;

	/**
	 * <p>I/Fパラメータエラー</p>
	 */
	public static final int RESULT_PARAMERR = 111;

	/**
	 * <p>プリンタービジー(他のアプリケーションで占有中)</p>
	 */
	public static final int RESULT_BUSY = 112;

	/**
	 * <p>カッターエラー</p>
	 */
	public static final int RESULT_CUTTERERR = 113;

	/**
	 * <p>プリンター電源停止</p>
	 */
	public static final int RESULT_POWERDOWN = 114;

	/**
	 * <p>プリンターバッファフル</p>
	 */
	public static final int RESULT_BUFFERFULL = 115;


	/* String型コード体系 */

	/**
	 * 文字コード種別(４３７　USA)
	 */
	public static final int CHARACTERSET_USA = 0;
	/**
	 * 文字コード種別(FRANCE)
	 */
	public static final int CHARACTERSET_FRANCE = 1;
	/**
	 * 文字コード種別(GERMANY)
	 */
	public static final int CHARACTERSET_GERMANY = 2;
	/**
	 * 文字コード種別(UK)
	 */
	public static final int CHARACTERSET_UK = 3;
	/**
	 * 文字コード種別(DENMARK)
	 */
	public static final int CHARACTERSET_DENMARK = 4;
	/**
	 * 文字コード種別(SWEDEN)
	 */
	public static final int CHARACTERSET_SWEDEN = 5;
	/**
	 * 文字コード種別(ITALY)
	 */
	public static final int CHARACTERSET_ITALY = 6;
	/**
	 * 文字コード種別(SPAIN)
	 */
	public static final int CHARACTERSET_SPAIN = 7;
	/**
	 * 文字コード種別(JAPAN)
	 */
	public static final int CHARACTERSET_JAPAN = 8;
	/**
	 * 文字コード種別(NORWAY)
	 */
	public static final int CHARACTERSET_NORWAY = 9;
	/**
	 * 文字コード種別(DENMARK2)
	 */
	public static final int CHARACTERSET_DENMARK2 = 10;
	/**
	 * 文字コード種別(SPAIN2)
	 */
	public static final int CHARACTERSET_SPAIN2 = 11;
	/**
	 * 文字コード種別(LATIN AMERICA)
	 */
	public static final int CHARACTERSET_LATINAMERICA = 12;
	/**
	 * 文字コード種別(KOREA)
	 */
	public static final int CHARACTERSET_KOREA = 13;

	/* CompactStringの引数体系 */

	/**
	 * ページモード種別(PC437[USA:Standard Europe])
	 */
	public static final int PAGEMODE_PC437 = 0;
	/**
	 * ページモード種別(Katakana)
	 */
	public static final int PAGEMODE_KANA = 1;
	/**
	 * ページモード種別(PC850[Multilingual])
	 */
	public static final int PAGEMODE_PC850 = 2;
	/**
	 * ページモード種別(PC860[Portuguese])
	 */
	public static final int PAGEMODE_PC860 = 3;
	/**
	 * ページモード種別(PC863[Canadian-French])
	 */
	public static final int PAGEMODE_PC863 = 4;
	/**
	 * ページモード種別(PC865[Nordic])
	 */
	public static final int PAGEMODE_PC865 = 5;
	/**
	 * ページモード種別(PC866[Cyrillic])
	 */
	public static final int PAGEMODE_PC866 = 17;
	/**
	 * ページモード種別(PC852[Latin2])
	 */
	public static final int PAGEMODE_PC852 = 18;
	/**
	 * ページモード種別(PC858[Euro])
	 */
	public static final int PAGEMODE_PC858 = 19;
	/**
	 * ページモード種別(WPC1253[Greek])
	 */
	public static final int PAGEMODE_WPC1253 = 24;
	/**
	 * ページモード種別(PC737[Greek])
	 */
	public static final int PAGEMODE_PC737 = 29;
	/**
	 * ページモード種別(PC862[Hebrew])
	 */
	public static final int PAGEMODE_PC862 = 32;
	/**
	 * ページモード種別(WPC1257[Baltic Rim])
	 */
	public static final int PAGEMODE_WPC1257 = 46;
	/**
	 * ページモード種別(771[KZ-1048])
	 */
	public static final int PAGEMODE_771 = 47;
	/**
	 * ページモード種別(PC720[Arabic])
	 */
	public static final int PAGEMODE_PC720 = 50;
	/**
	 * ページモード種別(TIS620[Thai])
	 */
	public static final int PAGEMODE_TIS620 = 26;

	/**
	 * ページモード種別(USER)
	 */
	public static final int PAGEMODE_USER = 255;

	/**
	 * マルチバイトモード種別(JIS)
	 */
	public static final int MULTICHARMODE_JIS = 0;
	/**
	 * マルチバイトモード種別(JIS Kanji)
	 */
	public static final int MULTICHARMODE_JISKANJI = 1;
	/**
	 * マルチバイトモード種別(Shift JIS)
	 */
	public static final int MULTICHARMODE_SHIFTJIS = 2;
	/**
	 * マルチバイトモード種別(Big5)
	 */
	public static final int MULTICHARMODE_BIG5 = 3;
	/**
	 * マルチバイトモード種別(TIS-620)
	 */
	public static final int MULTICHARMODE_TIS620 = 4;


	/* enum型コード体系 */

	/**
	 * 文字コード種別
	 */
	public enum CharacterSet {
		/**
		 * 文字コード種別(４３７　USA)
		 */
		CHARACTERSET_USA,
		/**
		 * 文字コード種別(FRANCE)
		 */
		CHARACTERSET_FRANCE,
		/**
		 * 文字コード種別(GERMANY)
		 */
		CHARACTERSET_GERMANY,
		/**
		 * 文字コード種別(UK)
		 */
		CHARACTERSET_UK,
		/**
		 * 文字コード種別(DENMARK)
		 */
		CHARACTERSET_DENMARK,
		/**
		 * 文字コード種別(SWEDEN)
		 */
		CHARACTERSET_SWEDEN,
		/**
		 * 文字コード種別(ITALY)
		 */
		CHARACTERSET_ITALY,
		/**
		 * 文字コード種別(SPAIN)
		 */
		CHARACTERSET_SPAIN,
		/**
		 * 文字コード種別(JAPAN)
		 */
		CHARACTERSET_JAPAN,
		/**
		 * 文字コード種別(NORWAY)
		 */
		CHARACTERSET_NORWAY,
		/**
		 * 文字コード種別(DENMARK2)
		 */
		CHARACTERSET_DENMARK2,
		/**
		 * 文字コード種別(SPAIN2)
		 */
		CHARACTERSET_SPAIN2,
		/**
		 * 文字コード種別(LATIN AMERICA)
		 */
		CHARACTERSET_LATINAMERICA,
		/**
		 * 文字コード種別(KOREA)
		 */
		CHARACTERSET_KOREA
	}

	/**
	 * ページモード種別
	 */
	public enum PageMode {
		/**
		 * ページモード種別(PC437[USA:Standard Europe])
		 */
		PAGEMODE_PC437,
		/**
		 * ページモード種別(Katakana)
		 */
		PAGEMODE_KANA,
		/**
		 * ページモード種別(PC850[Multilingual])
		 */
		PAGEMODE_PC850,
		/**
		 * ページモード種別(PC860[Portuguese])
		 */
		PAGEMODE_PC860,
		/**
		 * ページモード種別(PC863[Canadian-French])
		 */
		PAGEMODE_PC863,
		/**
		 * ページモード種別(PC865[Nordic])
		 */
		PAGEMODE_PC865,
		/**
		 * ページモード種別(PC866[Cyrillic])
		 */
		PAGEMODE_PC866,
		/**
		 * ページモード種別(PC852[Latin2])
		 */
		PAGEMODE_PC852,
		/**
		 * ページモード種別(PC858[Euro])
		 */
		PAGEMODE_PC858,
		/**
		 * ページモード種別(WPC1253[Greek])
		 */
		PAGEMODE_WPC1253,
		/**
		 * ページモード種別(PC737[Greek])
		 */
		PAGEMODE_PC737,
		/**
		 * ページモード種別(PC862)
		 */
		PAGEMODE_PC862,
		/**
		 * ページモード種別(WPC1257[Baltic Rim])
		 */
		PAGEMODE_WPC1257,
		/**
		 * ページモード種別(771[KZ-1048])
		 */
		PAGEMODE_771,
		/**
		 * ページモード種別(PC720[Arabic])
		 */
		PAGEMODE_PC720,
		/**
		 * ページモード種別(TIS620[Thai])
		 */
		PAGEMODE_TIS620,

		/**
		 * ページモード種別（ユーザーコード)
		 */
		PAGEMODE_USER,
	}

	/**
	 * マルチバイトモード種別
	 */
	public enum MultiCharMode {
		/**
		 * マルチバイトモード種別(JIS)
		 */
		MULTICHARMODE_JIS,
		/**
		 * マルチバイトモード種別(JIS Kanji)
		 */
		MULTICHARMODE_JISKANJI,
		/**
		 * マルチバイトモード種別(Shift JIS)
		 */
		MULTICHARMODE_SHIFTJIS,
		/**
		 * マルチバイトモード種別(Big5)
		 */
		MULTICHARMODE_BIG5,
		/**
		 * マルチバイトモード種別(TIS-620)
		 */
		MULTICHARMODE_TIS620,
	}


	/**
	 * StringのMappingテーブル
	 */
	protected Map<CharacterSet, Integer> mCharacterSetTbl = new HashMap<CharacterSet, Integer>();

	/**
	 * CompactStringのMappingテーブル
	 */
	protected Map<PageMode,      Integer> mPageModeTbl = new HashMap<PageMode, Integer>();

	/**
	 * CompactStringのMappingテーブル
	 */
	protected Map<MultiCharMode, Integer> mMultiCharModeTbl = new HashMap<MultiCharMode, Integer>();

	/**
	 * 文字コード種別
	 */
	protected CharacterSet mCharacterSet;

	/**
	 * ページモード種別
	 */
	protected PageMode mPageMode;

	/**
	 * マルチバイトモード種別
	 */
	protected MultiCharMode mMulticharMode;

	/**
	 * 改行数
	 */
	protected int mFeedLines;

	/**
	 * ライン長
	 */
	protected int mWidth;

	/**
	 * ライン文字数
	 */
	protected int[] mLineChars;

	/**
	 * 最新のエラー
	 */
	protected int mLastError = LinePrinterDeviceBase.RESULT_SUCCESS;

	/**
	 * バイトコンバータ
	 */
	protected LinePrinterConvertBase mLinePrinterConvert;


	/**
	 * <p>CAIOS Framework API（ラインプリンター デバイス基底クラス）
	 */
	protected LinePrinterDeviceBase()
	{
		// Starting mode before any setter runs. mCharacterSet and mPageMode have no such default
		// and start as null.
		mMulticharMode = MultiCharMode.MULTICHARMODE_JIS;

		// Only the multibyte table is filled here, with enum and int codes matching one to one
		// (JIS is 0 and TIS-620 is 4). The character-set and page-mode tables start empty, so
		// their setters return false until a subclass adds entries.
		mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_JIS, MULTICHARMODE_JIS);
		mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_JISKANJI, MULTICHARMODE_JISKANJI);
		mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_SHIFTJIS, MULTICHARMODE_SHIFTJIS);
		mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_BIG5, MULTICHARMODE_BIG5);
		mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_TIS620, MULTICHARMODE_TIS620);
	}

	/**
	 * <p>  オープン</p>
	 * @return 処理結果
	 */
	public abstract int open();

	/**
	 * <p>  初期化</p>
	 * @throws IOException	I/Oエラー
	 */
	public void init() throws IOException
	{
	}

	/**
	 * <p>  クローズ</p>
	 * @return 処理結果
	 */
	public abstract int close();

	/**
	 * <p>  送信</p>
	 * @param data
	 * @throws IOException	I/Oエラー
	 */
	abstract public void write( byte[] data ) throws IOException;

	/**
	 * <p>  ステータスを取得します。</p>
	 * @return 処理結果
	 */
	public int getStatus()
	{
		// The base device reports success without asking any hardware. Subclasses that can read a
		// real status override this.
		return RESULT_SUCCESS;
	}

	/**
	 * <p>  イメージを設定します。</p>
	 * @param bitmapNumber	ビットマップ番号
	 * @param imagedata	イメージデータ
	 * @return 処理結果
	 */
	public int setImage(int bitmapNumber, byte[] imagedata)
	{
		// The default does nothing and reports success, so the result does not show whether the
		// image was stored.
		return RESULT_SUCCESS;
	}

	/**
	 * <p>  イメージを設定します。</p>
	 * @param imagedata	イメージデータ
	 * @return 処理結果
	 */
	public int setImage(byte[] imagedata)
	{
		// Same do-nothing default as the overload that takes a bitmap number.
		return RESULT_SUCCESS;
	}

	/**
	 * <p>  コンバータを取得します。</p>
	 * @return 処理結果
	 */
	public abstract LinePrinterConvertBase getConverter();

	/**
	 * <p>  ライン文字を取得します。</p>
	 * @return 処理結果
	 */
	public abstract int[] getLineChars();

	/**
	 * <p>  文字コードセットを設定します。</p>
	 * @param charset		-
	 * @return 処理結果
	 */
	public boolean setCharacterSet(int charset)
	{
		// Returns false and leaves mCharacterSet unchanged when no table entry carries this code.
		boolean ret = false;

		// This is a reverse lookup by value. If two entries share a code, whichever the HashMap
		// yields first wins, and its iteration order is unspecified.
		Set<LinePrinterDeviceBase.CharacterSet> set = mCharacterSetTbl.keySet();
		for(LinePrinterDeviceBase.CharacterSet f : set) {
			// The Integer value is unboxed, so this compares numbers rather than references.
			if( mCharacterSetTbl.get(f) == charset ) {
				// Goes through the enum overload so that its table check still applies.
				setCharacterSet(f);
				ret = true;
				break;
			}
		}

		return ret;
	}


	/**
	 * <p>  文字コードセットを設定します。</p>
	 * @param charset		-
	 * @return 処理結果
	 */
	public boolean setCharacterSet(LinePrinterDeviceBase.CharacterSet charset)
	{
		boolean ret = false;

		// Only sets present in the subclass table are stored. Anything else, null included,
		// returns false.
		if( mCharacterSetTbl.get(charset) != null ) {
			mCharacterSet = charset;
			ret = true;
		}

		return ret;
	}

	/**
	 * <p>  ページモードを設定します。</p>
	 * @param mode			-
	 * @return 処理結果
	 */
	public boolean setPageMode(int mode)
	{
		boolean ret = false;

		// The int codes are not the enum ordinals (PAGEMODE_PC866 is 17 but has ordinal 6), so
		// conversion must go through the table.
		Set<LinePrinterDeviceBase.PageMode> set = mPageModeTbl.keySet();
		for(LinePrinterDeviceBase.PageMode f : set) {
			if( mPageModeTbl.get(f) == mode ) {
				setPageMode(f);
				ret = true;
				break;
			}
		}

		return ret;
	}


	/**
	 * <p>  ページモードを設定します。</p>
	 * @param mode			-
	 * @return 処理結果
	 */
	public boolean setPageMode(LinePrinterDeviceBase.PageMode mode)
	{
		boolean ret = false;

		// Same rule as for the character set: modes absent from the table are refused.
		if( mPageModeTbl.get(mode) != null ) {
			mPageMode = mode;
			ret = true;
		}

		return ret;
	}

	/**
	 * <p>  マルチバイトモードを設定します。</p>
	 * @param mode			-
	 * @return 処理結果
	 */
	public boolean setMulticharMode(int mode)
	{
		boolean ret = false;

		Set<LinePrinterDeviceBase.MultiCharMode> set = mMultiCharModeTbl.keySet();
		for(LinePrinterDeviceBase.MultiCharMode f : set) {
			// With the table filled by the constructor, codes 0 to 4 match and any other code
			// returns false.
			if( mMultiCharModeTbl.get(f) == mode ) {
				setMulticharMode(f);
				ret = true;
				break;
			}
		}

		return ret;
	}


	/**
	 * <p>  マルチバイトモードを設定します。</p>
	 * @param mode			-
	 * @return 処理結果
	 */
	public boolean setMulticharMode(LinePrinterDeviceBase.MultiCharMode mode)
	{
		// Unlike the other setters, this one does not consult its table. Any value, null included,
		// is stored and true is returned.
		boolean ret = true;

		mMulticharMode = mode;

		return ret;
	}

	/**
	 * <p>  ライン文字を設定します。</p>
	 * @param chars			-
	 */
	public void setLineChars(int chars)
	{
		// The value goes to mWidth, and mLineChars is left as it was.
		mWidth = chars;
	}

	/**
	 * <p>  最後に発生したエラーを返します。</p>
	 * @return 処理結果
	 */
	public int getLastError()
	{
		// Starts as RESULT_SUCCESS. Nothing in this class changes it, so only subclasses set it.
		return mLastError;
	}

	/**
	 * <p>  フィードラインを取得します。</p>
	 * @return 処理結果
	 */
	public int getFeedLines()
	{
		return mFeedLines;
	}

	/**
	 * <p>  コンバータを設定します。</p>
	 * @param converter				-
	 */
	public void setConverter( LinePrinterConvertBase converter)
	{
		// Stores the reference as given, and null is accepted.
		mLinePrinterConvert = converter;
	}
}
