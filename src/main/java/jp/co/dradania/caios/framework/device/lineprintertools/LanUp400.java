package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * UP400 LAN Device クラス
 */
public class LanUp400 extends DeviceUp400 {

    //============================
    // Fields

    /** IPアドレス */
    private InetAddress mIp;

    /** ポート番号 */
    private int mPort = 0;


    /** 通信SOCKET */
    private Socket mSocket = null;

    /** 送信STREAM */
    private BufferedOutputStream mOut = null;

    /** 受信STREAM */
    private BufferedInputStream mIn = null;

    
    //============================
    // Const
    
    /** 通信タイムアウト値ms */
    private static final int TIMEOUT = 1000;
    /** ステータス取得 タイムアウト時スリープ時間ms */
    private static final int TIMEOUT_SLEEPTIME = 5;
    
    /** ステータス取得 タイムアウト試行回数 */
    private static final int TIMEOUT_MAXCNT = TIMEOUT/TIMEOUT_SLEEPTIME;
    
    /** ESC */
    private static final byte ESC = '\u001B';
    
    /** GS */
    private static final byte GS = '\u001D';
    
    /** DLE */
    private static final byte DEL = '\u0010';
    
    /** EOT */
    private static final byte EOT = '\u0004';

    
    //============================
    // Constractor

    /**
     * コンストラクタ
     */
    public LanUp400(InetAddress ip, int port) {
        super();
        mIp = ip;
        mPort = port;
    }


    //============================
    // Methods public

    /**
     * デバイスをオープンする
     */
    @Override
    public int open() {
        int ret = RESULT_SUCCESS;

        try {
            mSocket = new Socket(mIp, mPort);
            if (mSocket.isConnected()) {
                mOut = new BufferedOutputStream(mSocket.getOutputStream());
                mIn = new BufferedInputStream(mSocket.getInputStream());
                mSocket.setSoTimeout(TIMEOUT);

                ret = openInit();
                if (ret != RESULT_SUCCESS) {
                    // 初期化失敗した場合はオープン失敗でクローズ
                    close();
                }
            }
            else {
                mSocket = null;
                ret = RESULT_CONNECTERR;
            }
        } catch (IOException e) {
            ret = RESULT_CONNECTERR;
        }

        return ret;
    }
    
    /**
     * オープン時基本設定
     */
    protected int openInit() {
        int ret = RESULT_SUCCESS;
        
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // ESC @
        data.write(ESC);
        data.write('@');
        
        // GS a 0
        data.write(GS);
        data.write('a');
        data.write(0);
        
        try  {
            if (mSocket.isConnected()) {
                this.mOut.write(data.toByteArray());
                this.mOut.flush();
            } else {
                ret = RESULT_CONNECTERR;
            }
        } catch (IOException e) {
            ret = RESULT_CONNECTERR;
        }
        
        return ret;
    }
    
    /**
     * 初期化
     */
    public void init() throws IOException {
        write(initCmd());
    }

    /**
     * ストリームをクローズする
     */
    @Override
    public int close() {
        int ret = RESULT_SUCCESS;
        
        if (mSocket == null) {
            Log.e(getClass().getSimpleName(), "The device is not open.");
            return RESULT_UNOPENED;
        }

        if (mOut != null) {
            try {
                mOut.flush();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Stream flush error.");
            }
            try {
                mOut.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Stream close error.");
            }
            mOut = null;
        }

        if (mIn != null) {
            try {
                mIn.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Stream close error.");
            }
            mIn = null;
        }

        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Socket close error.");
        }
        mSocket = null;

        return ret;
    }

    /**
     * UP400オーバーライド
     */
    @Override
    public void write(byte[] data) throws IOException {
        if (mOut == null) {
            mLastError = RESULT_UNOPENED;
            throw new IOException("The device is not open.");
        }
        // 印字データ無しの場合は、空印字を回避して外部制御処理を継続
        if (data.length == 0){
            return;
        }
        
        // プリンター状態チェック(接続状態)
        int sts = getStatus();
        if (sts != RESULT_SUCCESS){
            mLastError = sts;
            throw new IOException("Device status error.");
        }
        
        if (mSocket.isConnected()) {
            this.mOut.write(data);
            this.mOut.flush();
        } else {
            mLastError = RESULT_CONNECTERR;
            throw new IOException("Device connect error.");
        }
    }

    /**
     * ステータス取得
     */
    @Override
    public int getStatus() {
        
        if (mOut == null) {
            Log.e(getClass().getSimpleName(), "The device is not open.");
            return RESULT_UNOPENED;
        }

        int ret = RESULT_SUCCESS;
        do {
            // 1.プリンターステータス
            ret = getPrinterStatus();
            if(ret == RESULT_SUCCESS){
                break;
            }
            if(ret != RESULT_OFFLINE){
                ret = RESULT_ERROR;
                break;
            }
            
            // 2.オフラインステータス
            ret = getOfflineStatus();
            if(ret == RESULT_PAPEREMPTY){
                // 4.用紙センサーステータス
                getPaperStatus();
                break;
            }
            if(ret == RESULT_BUSY){
                break;
            }
            if(ret != RESULT_ERROR){
                ret = RESULT_OFFLINE;
                break;
            }
            
            // 3.エラーステータス
            ret = getErrorStatus();
            if(ret == RESULT_ERROR){
                ret = RESULT_OFFLINE;
            }
        } while(false);

        return ret;
    }
    
    /**
     * ステータス取得１：プリンターステータス
     */
    protected int getPrinterStatus() {
        if (mOut == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        
        int ret = RESULT_SUCCESS;
        
        // ステータス取得コマンド送信
        ByteArrayOutputStream buf_cmd = new ByteArrayOutputStream();
        // DLE EOT 1 (プリンターステータスの転送)
        buf_cmd.write(DEL);
        buf_cmd.write(EOT);
        buf_cmd.write(1);
        try {
            if (mSocket.isConnected()) {
                this.mOut.write(buf_cmd.toByteArray());
                this.mOut.flush();
            } else {
                return RESULT_CONNECTERR;
            }
            
            int cnt = 0;
            while (true) {
                byte[] buf = new byte[10];
                int readlen = this.mIn.read(buf);
                if (readlen > 0) {
                    if ((buf[0] & 0x08) != 0) {
                        ret = RESULT_OFFLINE;
                    }
                    break;
                }
                cnt++;
                if(cnt >= TIMEOUT_MAXCNT){
                    ret = RESULT_CONNECTERR;
                    break;
                }
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            ret = RESULT_ERROR;
        }
        
        return ret;
    }
    
    /**
     * ステータス取得２：オフラインステータス
     */
    protected int getOfflineStatus() {
        if (mOut == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        
        int ret = RESULT_SUCCESS;
        
        // ステータス取得コマンド送信
        ByteArrayOutputStream buf_cmd = new ByteArrayOutputStream();
        // DLE EOT 2 (オフラインステータスの転送)
        buf_cmd.write(DEL);
        buf_cmd.write(EOT);
        buf_cmd.write(2);
        try {
            if (mSocket.isConnected()) {
                this.mOut.write(buf_cmd.toByteArray());
                this.mOut.flush();
            } else {
                return RESULT_CONNECTERR;
            }
            
            int cnt = 0;
            while (true) {
                byte[] buf = new byte[10];
                int readlen = this.mIn.read(buf);
                if (readlen > 0) {
                    if ((buf[0] & 0x08) != 0) {
                        // カバーオープン
                        ret = RESULT_BUSY;
                        break;
                    }
                    if ((buf[0] & 0x04) != 0) {
                        // 用紙が無い
                        ret = RESULT_OFFLINE;
                        break;
                    }
                    if ((buf[0] & 0x20) != 0) {
                        // 用紙が無い(ジャーナル)
                        ret = RESULT_PAPEREMPTY;
                        break;
                    }
                    if ((buf[0] & 0x40) != 0) {
                        // エラー
                        ret = RESULT_ERROR;
                        break;
                    }
                    break;
                }
                cnt++;
                if(cnt >= TIMEOUT_MAXCNT){
                    ret = RESULT_CONNECTERR;
                    break;
                }
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            ret = RESULT_ERROR;
        }
        
        return ret;
    }
    
    /**
     * ステータス取得３：エラーステータス(自動切替器付き)
     */
    protected int getErrorStatus() {
        if (mOut == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        
        int ret = RESULT_SUCCESS;
        
        // ステータス取得コマンド送信
        ByteArrayOutputStream buf_cmd = new ByteArrayOutputStream();
        // DLE EOT 3 (エラーステータスの転送)
        buf_cmd.write(DEL);
        buf_cmd.write(EOT);
        buf_cmd.write(3);
        try {
            if (mSocket.isConnected()) {
                this.mOut.write(buf_cmd.toByteArray());
                this.mOut.flush();
            } else {
                return RESULT_CONNECTERR;
            }
            
            int cnt = 0;
            while (true) {
                byte[] buf = new byte[10];
                int readlen = this.mIn.read(buf);
                if (readlen > 0) {
                    if ((buf[0] & 0x08) != 0) {
                        // Command エラー
                        ret = RESULT_CUTTERERR;
                        break;
                    }
                    if ((buf[0] & 0x20) != 0) {
                        // 用紙が無い(ジャーナル)
                        ret = RESULT_ERROR;
                        break;
                    }
                    if ((buf[0] & 0x40) != 0) {
                        // エラー
                        ret = RESULT_OVERHEAT;
                        break;
                    }
                    break;
                }
                cnt++;
                if(cnt >= TIMEOUT_MAXCNT){
                    ret = RESULT_CONNECTERR;
                    break;
                }
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            ret = RESULT_ERROR;
        }
        
        return ret;
    }
    
    /**
     * ステータス取得４：用紙センサーステータス
     */
    protected int getPaperStatus() {
        if (mOut == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        
        int ret = RESULT_SUCCESS;
        
        // ステータス取得コマンド送信
        ByteArrayOutputStream buf_cmd = new ByteArrayOutputStream();
        // DLE EOT 4 (幅ジャーナル紙近端センサーステータスの転送)
        buf_cmd.write(DEL);
        buf_cmd.write(EOT);
        buf_cmd.write(4);
        try {
            if (mSocket.isConnected()) {
                this.mOut.write(buf_cmd.toByteArray());
                this.mOut.flush();
            } else {
                return RESULT_CONNECTERR;
            }
            
            int cnt = 0;
            while (true) {
                byte[] buf = new byte[10];
                int readlen = this.mIn.read(buf);
                if (readlen > 0) {
                    if ((buf[0] & 0x60) != 0) {
                        // レシートともに用紙が無い
                        ret = RESULT_CUTTERERR;
                        break;
                    }
                    if ((buf[0] & 0x0C) != 0) {
                        // ジャーナルのみに用紙が無い
                        ret = RESULT_OVERHEAT;
                        break;
                    }
                    break;
                }
                cnt++;
                if(cnt >= TIMEOUT_MAXCNT){
                    ret = RESULT_CONNECTERR;
                    break;
                }
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            ret = RESULT_ERROR;
        }
        
        return ret;
    }

    /**
     * DEMO印字
     */
    public int setImage(byte[] buf) {
        int ret = RESULT_SUCCESS;
        if (buf.length == 0) {
            return RESULT_SUCCESS;
        }
        
        try {
            write(buf);
        } catch (IOException e) {
            ret = getLastError();
        }

        return ret;
    }
}
