/*
 * Carries the outcome of one invocation across a Parcel, either as a JSON result string or as an
 * exception flattened into strings plus a method name and an int code. The custom Parceler first
 * writes an int flag: 1 when exceptionClassName is null, 0 otherwise. It then writes only the
 * fields for that branch. create reads the flag and the fields back in the same order. So success
 * is decided by exceptionClassName alone, not by resultJSON.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

import android.os.Parcel
import android.os.Parcelable
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * 呼び出しの成功/失敗を表す。
 *
 * 成功時は resultJSON に結果を格納し、失敗時は例外の情報を
 * exception で始まるプロパティに格納する。
 */
@Parcelize
data class InvokeResult(
    var resultJSON: String? = null,
    var exceptionClassName: String? = null,
    var exceptionMessage: String? = null,
    var exceptionToString: String? = null,
    var exceptionStackTrace: String? = null,
    var exceptionMethod: String? = null,
    var exceptionCode: Int = -1) : Parcelable {

    constructor(resultJSON: String) : this() {
        this.resultJSON = resultJSON
    }

    /**
     * Captures the throwable's runtime class name, message, toString text and full printed stack
     * trace as strings; exceptionMethod stays null and exceptionCode stays -1.
     */
    constructor(e: Throwable) : this() {
        this.exceptionClassName = e::class.java.name
        this.exceptionMessage = e.message
        this.exceptionToString = e.toString()
        val stackTrace = StringWriter()
        val stackTraceWriter = PrintWriter(stackTrace)
        e.printStackTrace(stackTraceWriter)
        stackTraceWriter.flush()
        this.exceptionStackTrace = stackTrace.toString()
    }

    private companion object : Parceler<InvokeResult> {
        override fun InvokeResult.write(parcel: Parcel, flags: Int) {
            // If exceptionClassName is null, every other exception field is dropped, even if it is
            // set.
            val isSuccess = (this.exceptionClassName == null)
            parcel.writeInt(if (isSuccess) 1 else 0)
            if (isSuccess) {
                // success
                parcel.writeString(this.resultJSON)
            } else {
                // exception
                parcel.writeString(this.exceptionClassName)
                parcel.writeString(this.exceptionMessage)
                parcel.writeString(this.exceptionToString)
                parcel.writeString(this.exceptionStackTrace)
                parcel.writeString(this.exceptionMethod)
                // The field order here must match the read order in create, or every later field
                // is misread.
                parcel.writeInt(this.exceptionCode)
            }
        }

        override fun create(parcel: Parcel): InvokeResult {
            val isSuccess = (parcel.readInt() != 0)
            return if (isSuccess) {
                InvokeResult().apply { resultJSON = parcel.readString() }
            } else {
                InvokeResult().apply {
                    exceptionClassName = parcel.readString()
                    exceptionMessage = parcel.readString()
                    exceptionToString = parcel.readString()
                    exceptionStackTrace = parcel.readString()
                    // A parcel that ends after the stack trace string still reads correctly;
                    // exceptionMethod and exceptionCode then keep their defaults, null and -1.
                    if (parcel.dataAvail() > 0) {
                        // 残りのデータがある場合のみ、以下を読み取る。
                        exceptionMethod = parcel.readString()
                        exceptionCode = parcel.readInt()
                    }
                }
            }
        }
    }
}
