/*
 * Returns the most useful cause of a Throwable, opening one InvocationTargetException layer if one
 * is the direct cause.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util

import java.lang.reflect.InvocationTargetException

/**
 * 例外からロウデータの例外を取り出します。<br>
 * リフレクション使用時に[cause]として渡される[java.lang.reflect.InvocationTargetException]を自動的に開いて、
 * ロウデータを取り出します。
 *
 * @return [cause]が[java.lang.reflect.InvocationTargetException]でその原因がある場合はその原因、
 * そうでなければ[cause]、[cause]が無い場合は関数が呼び出された[Throwable]オブジェクト自身
 */
fun Throwable.unwrapInvocationTargetException(): Throwable {
    return (this.cause as? InvocationTargetException)?.let {
        // An InvocationTargetException with no cause of its own is returned as is; a Throwable
        // with no cause returns itself.
        it.cause ?: this.cause
    } ?: this.cause ?: this
}
