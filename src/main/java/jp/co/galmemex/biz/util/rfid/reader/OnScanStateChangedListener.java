package jp.co.galmemex.biz.util.rfid.reader;

import jp.co.galmemex.biz.util.rfid.tag.Tag;

/**
 * スキャン状態変化リスナー
 */
public interface OnScanStateChangedListener {
    /**
     * スキャンされた直後に呼び出される。<br>
     * 未解析の場合、tag引数はnullとなる。
     *
     * @param epc EPC
     * @param tag タグ詳細（未解析の場合、null）
     * @param manualData 読み込んだデータ
     * @param rssi 信号強度
     */
    public void onTagScanned(String epc, Tag tag, String manualData, float rssi);

    /**
     * スキャントリガの状態が変化したタイミングで呼び出される。
     * @param pressed トリガが押されている場合<tt>true</tt>
     */
    public void onScanTriggerStateChanged(boolean pressed);


    /**
     * スキャナーのイベントを報告します。
     *
     * @param keyCode キーコード
     */
    public void onScannerEvent(String keyCode);

    /**
     * バーコードが読み込まれたときに呼び出される。
     *
     * @param len data長さ
     * @param data バイト
     */
    public void onReadBarcode(int len, byte[] data);
}
