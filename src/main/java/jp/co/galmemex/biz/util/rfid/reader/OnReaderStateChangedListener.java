package jp.co.galmemex.biz.util.rfid.reader;

/**
 * リーダーの状態変化リスナー
 */
public interface OnReaderStateChangedListener {
    /**
     * リーダの状態変化イベントを受け取ります。
     *
     * @param state リーダーの状態<br>
     */
    public void onReaderStateChanged(RFID_DEVICE_STATE state);

}
