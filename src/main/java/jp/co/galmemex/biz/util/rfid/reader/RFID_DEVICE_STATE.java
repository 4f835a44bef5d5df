package jp.co.galmemex.biz.util.rfid.reader;

/**
 * RFIDデバイスの状態
 */
public enum RFID_DEVICE_STATE {
    /** 切断状態 */
    Disconnected,
    /** 検索中 */
    Finding,
    /** 接続済 */
    Connected
}
