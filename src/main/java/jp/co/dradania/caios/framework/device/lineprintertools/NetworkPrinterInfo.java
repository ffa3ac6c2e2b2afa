/*
 * Finds LAN receipt printers with UDP in two passes. search broadcasts one probe from a socket
 * bound to PORT and turns each valid reply into a PrinterInfo holding the sender's IP and a MAC
 * read from the reply. readInfo then reopens PORT and asks each found printer in turn for its
 * number and name. The list is sorted by number, then by IP. cancel sets a volatile flag that both
 * loops check between receives, so a search may go on for up to one timeout after the call.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>CAIOS Framework API（ネットワークレシートプリンタ用　接続可能プリンタリスト作成）</p>
 * ネットワーク経由で接続しているレシートプリンタの一覧取得を行います。
 */
public class NetworkPrinterInfo {

	static final int PORT = 3289;
	static final int BUFSIZE = 1024;

	private volatile boolean mIsCancel = false;

	// 探索
	public List<PrinterInfo> search() {

		int byteLen;
    	byte srcCmd[];

		DatagramSocket receiveSocket;
		ArrayList<PrinterInfo> printerList = new ArrayList<PrinterInfo>();
		PrinterInfo printerInfo;

		try {
			// If PORT is already bound, for example by another search still running, the caller
			// gets an empty list.
			receiveSocket = new DatagramSocket(PORT);
		}
		catch(SocketException e)
		{
			return printerList;
		}

		try {
			// Each receive waits up to 1000 ms, so collection ends after the first full second
			// with no packet.
			receiveSocket.setSoTimeout(1000);//ミリ秒
			receiveSocket.setBroadcast(true);//ブロードキャストの有効化
		}
		catch(SocketException e)
		{
			receiveSocket.close();
			return printerList;
		}

		try{

			byte[] rcvbuf = new byte[BUFSIZE];

            // ネットワークプリンター探索
	    	byte []sndbuf = {0x54, 0x48, 0x50, 0x52, 0x4E, 0x50, 0x00, (byte)0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

			//Send Packetの準備
			// The system property caios.printer.search.address replaces the broadcast address.
			InetAddress sAddr = InetAddress.getByName(System.getProperty("caios.printer.search.address", "255.255.255.255"));  //ブロードキャスト
			DatagramPacket recvPacket = new DatagramPacket(rcvbuf, rcvbuf.length);
            DatagramPacket sendPacket = new DatagramPacket(sndbuf, sndbuf.length, sAddr, PORT);

            //Send Packetの送信
            receiveSocket.send(sendPacket);

            // 受信
			while( mIsCancel == false ) {
				try{
					receiveSocket.receive(recvPacket);
				}catch(SocketTimeoutException e){
					break;
				}

				byteLen = recvPacket.getLength();

				// パケット長が違う場合は無視
				if( byteLen != 68 ) {
					continue;
				}

				// 未チェックの受信データのコピー
				byte []readBuf = new byte [byteLen];
				// rcvbuf is reused for every receive, so the accepted bytes are copied before the
				// next receive overwrites them.
				System.arraycopy(rcvbuf, 0, readBuf, 0, readBuf.length);

				// コマンドヘッダーチェック
				srcCmd = new byte [] {0x54, 0x48, 0x50, 0x52, 0x4E, 0x70};
				if( commandCheck(readBuf,srcCmd) == false ){
					continue;
				}

				// プリンターリストに結果を登録
				printerInfo = new PrinterInfo();
				printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_LAN);
				// The IP comes from the packet's sender address, not from the reply payload. Each
				// accepted reply adds its own entry, so a printer that answers twice is listed
				// twice.
				printerInfo.setIp(recvPacket.getAddress().getAddress());
				byte macData[] = new byte[6];
				for( int i = 0 ; i < 6 ; i++ ) {
					macData[i] = readBuf[54 + i];
				}
				printerInfo.setMac(macData);
				printerList.add(printerInfo);
			}

			if( mIsCancel == true ) {
				// On cancel, the list comes back unsorted and without names or numbers. The cancel is
				// used up, so a later search runs again.
				mIsCancel = false;
				receiveSocket.close();
				return printerList;
			}

		}
		catch (IOException e) {
			//何もしない
		}

		// ソケットを閉じる
		receiveSocket.close();

		// This also runs after an IOException in the pass above, and its return value is ignored.
		// A cancel during readInfo still leaves the remaining printers unnamed but sorted.
		readInfo(printerList);

		// No・IP順に並び変える
		Collections.sort(printerList, new PrinterInfoComparator());

		return printerList;
	}

	// 情報設定
	private boolean readInfo(ArrayList<PrinterInfo> printerList)
	{
		DatagramSocket receiveSocket;
		try {
			// The first socket was closed just above, which frees PORT to be bound again here.
			receiveSocket = new DatagramSocket(PORT);
		}
		catch(SocketException e)
		{
			return false;
		}

		try {
			receiveSocket.setSoTimeout(500);//ミリ秒
		}
		catch(SocketException e)
		{
			receiveSocket.close();
			return false;
		}

		for( int c = 0 ; c < printerList.size() ; c++ ) {

			if( mIsCancel == true ) {
				mIsCancel = false;
				receiveSocket.close();
				return false;
			}

			byte[] rcvbuf = new byte[BUFSIZE];
			DatagramPacket recvPacket = new DatagramPacket(rcvbuf, rcvbuf.length);

			// プリンター情報要求
			byte []sndbuf = new byte [148];

			sndbuf[0] = 0x54;				//	T
			sndbuf[1] = 0x48;				//	H
			sndbuf[2] = 0x50;				//	P
			sndbuf[3] = 0x52;				//	R
			sndbuf[4] = 0x4E;				//	N
			sndbuf[5] = 0x51;				//	Q
			sndbuf[6] = 0x03;
			sndbuf[13] = (byte) 0x86;
			byte[] mac = printerList.get(c).getMac();
			for( int i = 0 ; i < 6 ; i++ ) {
				sndbuf[14 + i] = mac[i];
			}

			try {
				//Send Packetの準備
				InetAddress sAddr = InetAddress.getByAddress(printerList.get(c).getIp());
				DatagramPacket sendPacket = new DatagramPacket(sndbuf, sndbuf.length, sAddr, PORT);

				// Sending
				receiveSocket.send(sendPacket);

				// 受信 (a late reply from another printer is dropped, and the wait goes on)
				do {
					receiveSocket.receive(recvPacket);
				} while (!sAddr.equals(recvPacket.getAddress()));
			} catch (IOException e) {
				// On a 500 ms timeout this printer is skipped and keeps its defaults: no 0, an
				// empty name and an unknown model.
				continue;
			}
			if (recvPacket.getLength() != 147){
				continue;
			}

			// コマンドヘッダーチェック
			byte[] recvData = recvPacket.getData();
			byte[] cmd = new byte [] {0x54, 0x48, 0x50, 0x52, 0x4E, 0x71};
			if( commandCheck(recvData,cmd) == false ) {
				continue;
			}

			printerList.get(c).setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);
            // The byte is widened with its sign, so a value above 127 is stored as a negative
            // number. The comparator masks it back with 0xff.
            printerList.get(c).setNo(recvData[16]);
            // Bytes 19 to 146 are decoded with the platform default charset, and trim strips the
            // padding.
            String name = new String(recvData, 19, 128);
            printerList.get(c).setName(name.trim());

        }

		receiveSocket.close();

		return true;

	}

	// 探索キャンセル
	public void cancel() {
		mIsCancel = true;
	}

	// コマンドチェック
	protected boolean commandCheck(byte readBuf[], byte srcCmd[])
	{
		boolean ret = false;

		int c = 0;
		int len = srcCmd.length;

		// The check passes only if every byte of srcCmd matches at the start of readBuf. An empty
		// srcCmd always passes.
		for (c = 0; c < len; c++) {
			if (readBuf[c] != srcCmd[c]) {
				break;
			}
		}

		if (c >= len) {
			ret = true;
		}

		return ret;
	}

	// オーダー並び変え
	private class PrinterInfoComparator implements Comparator<PrinterInfo> {
	    public int compare(PrinterInfo lhs , PrinterInfo rhs){

	    	String str0, str1;
	    	byte[] ip;

	    	ip = lhs.getIp();
	    	str0 = String.format("%03d%03d%03d%03d%03d", lhs.getNo() & 0xff, ip[0] & 0xff, ip[1] & 0xff, ip[2] & 0xff, ip[3] & 0xff);
	    	ip = rhs.getIp();
	    	str1 = String.format("%03d%03d%03d%03d%03d", rhs.getNo() & 0xff, ip[0] & 0xff, ip[1] & 0xff, ip[2] & 0xff, ip[3] & 0xff);

	        return str0.compareTo(str1);
	    }
	}
}
