/*
 * Holds a handshake result and parcels it through a hand-written Parceler instead of generated
 * code. write puts the fields in a fixed order and readFromParcel reads them back in that same
 * order, so the two must change together. Reading accepts a Parcel that ends after unused_param1.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * Clientから渡された version 情報をもとに判定された
 * 合意バージョンなどを保持するクラスです
 *
 * @property unused_param1 拡張用パラメーターです。現在は未使用です。
 * @property extraJSON バージョン情報以外の拡張パラメーター(JSON)
 */
@Parcelize
data class HelloResult (
    @JvmField var serviceName: String? = null,
    @JvmField var minServiceProtocolVersion: Int = 0,
    @JvmField var maxServiceProtocolVersion: Int = 0,
    @JvmField var usingProtocolVersion: Int = 0,
    @JvmField var unused_param1: Int = 0,
    @JvmField var extraJSON: String? = null,
) : Parcelable {

    private companion object : Parceler<HelloResult> {
        override fun HelloResult.write(parcel: Parcel, flags: Int) {
            parcel.writeString(this.serviceName)
            parcel.writeInt(this.minServiceProtocolVersion)
            parcel.writeInt(this.maxServiceProtocolVersion)
            parcel.writeInt(this.usingProtocolVersion)
            parcel.writeInt(this.unused_param1)
            parcel.writeString(this.extraJSON)
        }

        /**
         * Starts from the all-default instance, so extraJSON stays null when the Parcel holds no
         * more data.
         */
        override fun create(parcel: Parcel): HelloResult {
            return HelloResult().apply {
                this.readFromParcel(parcel)
            }
        }
    }

    /**
     * Parcelデータ読み込み
     *
     * @param parcel 読み込み元のParcel
     */
    fun readFromParcel(parcel: Parcel) {
        this.serviceName = parcel.readString()
        this.minServiceProtocolVersion = parcel.readInt()
        this.maxServiceProtocolVersion = parcel.readInt()
        this.usingProtocolVersion = parcel.readInt()
        this.unused_param1 = parcel.readInt()
        // extraJSON が含まれない Parcel にも対応する
        with(parcel.dataAvail()) {
            if (this > 0) {
                this@HelloResult.extraJSON = parcel.readString()
            }
        }
    }

    /**
     * Written by hand; it labels unused_param1 as unused-param1.
     */
    override fun toString(): String {
        return "HelloResult(serviceName=$serviceName, minServiceProtocolVersion=$minServiceProtocolVersion, maxServiceProtocolVersion=$maxServiceProtocolVersion, usingProtocolVersion=$usingProtocolVersion, unused-param1=$unused_param1, extraJSON=$extraJSON)"
    }

    override fun describeContents(): Int {
        return 0
    }
}
