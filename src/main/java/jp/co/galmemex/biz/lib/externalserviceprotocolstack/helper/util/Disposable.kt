package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util

/**
 * 保持しているリソースを解放できるオブジェクトを表すインタフェースです。
 */
interface Disposable {
    /**
     * リソースを解放します。
     */
    fun dispose()
}
