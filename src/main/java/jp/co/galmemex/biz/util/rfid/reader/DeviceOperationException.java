package jp.co.galmemex.biz.util.rfid.reader;

/**
 * 装置構造関連で予期しない例外が発生した場合を想定して提供されるランタイム例外クラス。
 *
 */
public class DeviceOperationException extends RuntimeException {

  /**
   * コンストラクタ。
   *
   */
  public DeviceOperationException() {
    // do nothing.
  }

  /**
   * コンストラクタ。
   * @param message エラーメッセージ。
   */
  public DeviceOperationException(String message) {
    // The cause stays unset here, so initCause may still attach one once.
    super(message);
  }

  /**
   * コンストラクタ。
   * @param message エラーメッセージ。
   * @param throwable 元例外
   */
  public DeviceOperationException(String message, Throwable throwable) {
    super(message, throwable);
  }

  /**
   * コンストラクタ。
   * @param throwable 元例外
   */
  public DeviceOperationException(Throwable throwable) {
    // With only a cause, the message becomes the cause's toString(), or null when the cause is
    // null.
    super(throwable);
  }
}
