package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 外部サービスで発生したイベント情報を保持するクラスです。<br>
 * 外部サービスやホスト側のイベント名は[String]型で定義されています。<br>
 * このクラスでは外部サービス側のイベントを管理するため、イベント名やイベントターゲット、パラメータなどのデータを保持します。
 *
 * @property eventName イベント名
 * @property eventTarget イベントターゲットを指定する文字列
 * @property eventParamJSON パラメータのJSONを表す文字列
 */
@Parcelize
data class EventInfo(
    @JvmField var eventName: String,
    @JvmField var eventTarget: String?,
    @JvmField var eventParamJSON: String?
) : Parcelable {

    /**
     * イベント名のみの場合のコンストラクター
     *
     * @property eventName イベント名
     */
    constructor(eventName: String) : this(eventName, null, null)

    /**
     * イベント名とパラメータのJSONのみの場合
     *
     * @property eventName イベント名
     * @property eventParamJSON パラメータのJSONを表す文字列
     */
    constructor(eventName: String, eventParamJSON: String?) : this(eventName, null, eventParamJSON)

    /**
     * Parcelable インタフェースの実装です。
     */
    override fun describeContents(): Int {
        // Returns 0 because the contents are only strings and no file descriptors. The fields are
        // var, so equals and hashCode change if they are reassigned.
        return 0
    }
}
