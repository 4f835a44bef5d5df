package jp.co.galmemex.biz.util.rfid.reader;

/**
 * TECスキャン状態変化リスナー
 */
public interface OnTECScanStateChangedListener {
    /**
     * EPCがロックされたイベントを受け取ります。
     *
     * @param strEPC EPC
     */
    public void onEPCLocked(String strEPC);

    /**
     * EPCの位置が変更するイベントを受け取ります。
     *
     * @param strEPC EPC
     * @param oldPosText 変更前の文字
     * @param newPosText 変更後の文字
     */
    public void onPositionMove(String strEPC, String oldPosText, String newPosText);

    /**
     * EPCのRSSI強度が変化したイベントを受け取ります。
     *
     * @param strRSSI RSSI
     */
    public void onRSSIChanged(String strRSSI);

    /**
     * Takes no arguments, so implementers receive no EPC or RSSI with this event.
     */
    public void onTagScannedCompose();
}
