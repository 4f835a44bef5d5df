package jp.co.galmemex.biz.util.rfid.reader;

/**
 * リーダーとの接続。
 */
public interface ReaderConnection {

    /**
     * 接続している場合、切断する。
     */
    public void dispose();
}
