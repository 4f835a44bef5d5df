package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Clientのバージョンを Service へ通知するための情報を保持するクラスです。<br>
 * 対応可能なバージョンの範囲をmin,maxで示します。<br>
 * また、バージョン情報以外にも拡張情報を保持することができます。
 *
 * @property clientName クライアント名
 * @property minClientProtocolVersion 対応可能な最小のプロトコルのバージョン
 * @property maxClientProtocolVersion 対応可能な最大のプロトコルのバージョン
 * @property extraJSON バージョン情報以外の拡張パラメーター(JSON)
 */
@Parcelize
data class HelloRequest (
    @JvmField var clientName: String,
    @JvmField var minClientProtocolVersion: Int,
    @JvmField var maxClientProtocolVersion: Int,
    @JvmField var extraJSON: String?,
) : Parcelable {

    /**
     * コンストラクター(2)
     * コンテキストを渡してクライアント名を自動で設定する版
     *
     * @property context クライアントのコンテキスト(クライアント名取得の為に使用)
     * @property minClientProtocolVersion 対応可能な最小のプロトコルのバージョン
     * @property maxClientProtocolVersion 対応可能な最大のプロトコルのバージョン
     * @property extraJSON バージョン情報以外の拡張パラメーター(JSON)
     */
    constructor(context: Context, minClientProtocolVersion: Int, maxClientProtocolVersion: Int, extraJSON: String?) : this(
        context.packageName,
        minClientProtocolVersion,
        maxClientProtocolVersion,
        extraJSON)

    /**
     * Parcelable インタフェースの実装です。
     */
    override fun describeContents(): Int {
        // Returns 0 because the Parcel holds only strings and ints, no file descriptors. The
        // secondary constructor uses context.packageName as clientName.
        return 0
    }
}
