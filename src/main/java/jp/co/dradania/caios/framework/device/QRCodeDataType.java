/*
 * Holds the barcode type name string used for QR code data.
 */
package jp.co.dradania.caios.framework.device;

public class QRCodeDataType {
	//バーコードタイプ
	public static final String BARCODETYPE_OAISO2 = "OAISO2";
}
