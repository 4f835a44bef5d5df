/*
 * Connects to a CipherLab RFID reader and relays the reader's callbacks to an external service
 * stub as events. connect asks the stub to start a permission activity, checks permissions, and
 * replaces any existing reader connection with a new one. It then polls every 100 ms until another
 * thread calls setConnectResult. The controller is passed as both scan listener and state
 * listener, so tag, trigger and state callbacks come back here and are posted as "ReadTag",
 * "TriggerChanged" and "DeviceStateChanged". mIsConnected is set only by state callbacks and
 * controls whether scans are forwarded, and mIsDisposing mutes state callbacks while a dispose is
 * in progress.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab.api;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.RequestPermissionActivity;
import jp.co.galmemex.biz.util.rfid.cipherlab.reader.CipherLabReaderConnection;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ハードウェアを操作するクラス
 */
public class HardwareController
        implements OnScanStateChangedListener, OnReaderStateChangedListener {

    /** コンポーネントバージョン */
    public static final int VERSION = 1;

    /** stub */
    private final ExternalServiceStub mStub;

    /** context */
    private final Context mContext;

    /** readerConnection */
    private ReaderConnection mReaderConnection = null;

    /** 接続済かどうか */
    private boolean mIsConnected = false;

    /** disposing中かどうか */
    private boolean mIsDisposing = false;

    /** EPC種類を一旦保存する */
    private int mDecodeTagEPCType = 0;

    /** 接続結果 */
    private AtomicReference<Boolean> mConnectResult = new AtomicReference<Boolean>(null);

    /**
     * コンストラクタ。
     * @param stub stub
     */
    public HardwareController(ExternalServiceStub stub) {
    	Log.w("HardwareController", "HardwareController init");
        mContext = stub.getContext();
        mStub = stub;
    }

    /**
     * 接続済かどうかを取得します。
     * @return 接続済かどうか
     */
    public boolean isConnected() {
    	return mIsConnected;
    }

    /**
     * リソースをdisposeします。
     */
    public void dispose() {
        // Set before disconnect so that any state callback arriving while the connection is torn
        // down is dropped by onReaderStateChanged instead of being posted or changing
        // mIsConnected.
        mIsDisposing = true;
        disconnect();
    }

    /**
     * 接続する。
     *
     * 結果はsetConnectResultで設定されるまで待つ。
     *
     * @param internalMode リーダモード
     */
    public void connect(boolean internalMode) {
    	Log.w("HardwareController", "connect");
    	Map<String, Object> param = new HashMap<String, Object>();
        param.put("packageName", "jp.co.galmemex.biz.util.rfid.cipherlab");
        param.put("className", "jp.co.galmemex.biz.util.rfid.RequestPermissionActivity");
        // The permission check below runs straight after this call, so ERR901 is thrown if
        // permissions are not granted by that point.
        mStub.reverseInvoke("startActivityForResult", param);

        if (!RequestPermissionActivity.isAllPermissionGranted(mContext)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR901));
        }

        // A previous dispose leaves this true, which would keep onReaderStateChanged silent for
        // the new connection.
        mIsDisposing = false;

        // The old connection is disposed first, so at most one reader connection is held at a
        // time.
        if (mReaderConnection != null) {
            disconnect();
        }
        mReaderConnection = new CipherLabReaderConnection(mContext, this, this, internalMode);

    	// 接続結果のコールバックを100ms間隔で待つ
        while (mConnectResult.get() == null) {
            Log.d("HardwareController", "Waiting for Callback of MainService.onReceived");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // getAndSet(null) consumes the result, so the next connect waits for a new outcome instead
        // of reusing this one.
        boolean connectResult = mConnectResult.getAndSet(null);
        if(!connectResult) {
        	throw new RuntimeException(mContext.getString(R.string.ERR003));
        }
    }

    /**
     * 接続結果を設定する。
     */
    public void setConnectResult(boolean setResult) {
    	// Releases the polling loop in connect; a value set while no connect is waiting is
    	// consumed by the next connect.
    	mConnectResult.set(setResult);
    }

    /**
     * 接続を切断する。
     */
    public void disconnect() {
        Log.d("HardwareController", "disconnect");
        if (mReaderConnection != null) {
            mReaderConnection.dispose();
        }
        // Cleared so that getReaderConnection(true) throws afterwards and a later connect does not
        // dispose the same connection again.
        mReaderConnection = null;
    }

    // Tag scanned.
    @Override
    public void onTagScanned(String epc, Tag tag, String data, float rssi) {
        // Scans are dropped unless the last state callback reported Connected.
        if (!mIsConnected) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("epc", epc.toUpperCase());
        params.put("rssi", rssi);
        if (data != null) {
            params.put("data", data.toUpperCase());
        }
        // デコード指定時はEPCをデコードした文字列も付与する
        if(mDecodeTagEPCType == 61441){
            // Only when setDecodeTagEPC stored 61441; for example, EPC "414243" yields "ABC". An
            // odd-length or non-hex EPC makes toBytesDecode throw NumberFormatException out of
            // this callback.
            params.put("decodedata", new String(toBytesDecode(epc.toUpperCase())));
        }

        if(tag != null) {
            // The tag adds its own parsed fields; SGTIN96Tag puts them under "detail".
            tag.writeToJSON(params);
        }

        mStub.postEvent("ReadTag", params);
    }

    // Scan trigger state changed.
    @Override
    public void onScanTriggerStateChanged(boolean pressed) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The trigger state is sent as 1 or 0 rather than as a JSON boolean.
            jsonObject.put("pressed", pressed ? 1 : 0);
        } catch (JSONException ignored) {
        }
        EventInfo eventInfo = new EventInfo("TriggerChanged", jsonObject.toString());
        mStub.postEvent(eventInfo);
    }

    // Connection state changed.
    @Override
    public void onReaderStateChanged(RFID_DEVICE_STATE state) {
        if (mIsDisposing)
          return;

        // Any state other than Disconnected or Connected is reported as "Finding" and leaves
        // mIsConnected unchanged.
        String status = "Finding";
        switch (state) {
            case Disconnected:
                mIsConnected = false;
                status = "Disconnected";
                break;
            case Connected:
                mIsConnected = true;
                status = "Connected";
                break;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", status);
        } catch (JSONException ignored) {
        }
        EventInfo eventInfo = new EventInfo("DeviceStateChanged", jsonObject.toString());
        mStub.postEvent(eventInfo);
    }

    /**
     * リーダーコネクションを取得します。<br>
     * 接続が確立されているかどうかを考慮します。
     * @return リーダーコネクション
     * @throws RuntimeException 未接続の場合。
     */
    public CipherLabReaderConnection getReaderConnection() {
        return getReaderConnection(true);
    }

    /**
     * リーダーコネクションを取得します。<br>
     * チェックする場合、接続が確立されていない場合、例外が発生します。
     * @param useCheckConnection 接続状態をチェックするか
     * @return リーダーコネクション
     */
    public CipherLabReaderConnection getReaderConnection(boolean useCheckConnection) {
        // connect assigns mReaderConnection only a CipherLabReaderConnection, so this cast holds
        // for any non-null value.
        CipherLabReaderConnection connection = (CipherLabReaderConnection) this.mReaderConnection;
        if (useCheckConnection && (connection == null || !connection.isConnected())) {
            // A connection that exists but is not connected is released before the exception, so
            // the next call finds null.
            disconnect();
            throw new RuntimeException("接続されていません。");
        }
        return connection;
    }

    /**
     * EPC種類を一旦保存する。
     * @param epcType EPC種類。
     */
    public void setDecodeTagEPC(int epcType){
        Log.d("HardwareController", "setDecodeTagEPC");
        // onTagScanned reads this on every scan to decide whether to add "decodedata".
        mDecodeTagEPCType = epcType;
    }

    /**
     * 16進文字列をバイト列に変換する。表示できない文字は'X'に置き換える。
     * @param data 中身。
     * @return データ
     */
    public static byte[] toBytesDecode(String data) {
        // Reads hex digits two at a time (high nibble first) and skips whitespace anywhere, even
        // between the two nibbles of one byte. Each byte is kept only if it is printable ASCII;
        // for example, "41 7F" gives 'A' and 'X'.
        ByteArrayOutputStream dst = new ByteArrayOutputStream();
        int parity = 0;
        byte current = 0x00;
        for (int i = 0 ; i < data.length() ; i++) {
            int ch = data.charAt(i);
            if (Character.isWhitespace(ch))
                continue;
            byte value;
            if (ch>='0' && ch<='9') {
                value = (byte) (ch-'0');
            } else  if (ch>='A' && ch<='F') {
                value = (byte) (ch-'A'+10);
            } else if (ch>='a' && ch<='f') {
                value = (byte) (ch-'a'+10);
            } else {
                // Any character that is neither hex nor whitespace rejects the whole input.
                throw new NumberFormatException();
            }

            // parity is 0 when a high nibble is next and 1 when a low nibble is.
            if (parity != 0) {
                current |= value;
                // current is a signed byte, so values of 0x80 and above are negative and also
                // become 'X'.
                if (current >= 32 && current <= 126) {
                    dst.write(current);
                } else {
                    dst.write('X');
                }
            } else {
                current = (byte) (value << 4);
            }
            parity ^= 1;
        }
        // An odd count of hex digits leaves a dangling high nibble and is rejected.
        if (parity != 0) {
            throw new NumberFormatException();
        }
        return dst.toByteArray();
    }

    /**
     * Scanner key and barcode events are received but not forwarded.
     */
    @Override
    public void onScannerEvent(String keyCode){
    }

    @Override
    public void onReadBarcode(int type, byte[] data){
    }
}
