/*
 * Checks connection state and adapts argument types before passing each RFID operation to the
 * HardwareController or its reader connection. Every public method except connect and getVersion
 * first calls checkConnected, which throws DeviceOperationException with ERR004 when no connection
 * is open, while connect throws with ERR001 when one already is. Most methods fetch
 * mController.getReaderConnection() on each call and return its result directly; connect,
 * disconnect and setDecodeTagEPC act on the controller itself. Exception messages are looked up as
 * string resources through mContext.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab.api

import android.content.Context
import android.content.pm.PackageManager
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter
import jp.co.galmemex.biz.util.rfid.R
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException

/**
 * This is a class that defines mid-level API.
 */
class MidLevelApi(private val mContext: Context, private val mController: HardwareController) {

    /**
     * Connects this util to the device.
     */
    @Invocable
    fun connect(reset: Int = 0) {
        // An open connection is treated as an error rather than reused, so connect cannot be
        // called twice without disconnect in between.
        if (mController.isConnected()) {
            throw DeviceOperationException(mContext.getString(R.string.ERR001))
        }
        // Any non-zero reset, for example 1 or -1, becomes true; only 0 becomes false.
        mController.connect(reset != 0)
    }

    @Invocable
    fun disconnect() {
        checkConnected()
        // checkConnected runs first, so disconnecting while not connected throws ERR004 and never
        // reaches the controller.
        mController.disconnect()
    }



    @Invocable
    fun setTagDecode(enabled: Boolean) {
        checkConnected()
        mController.getReaderConnection().setTagDecode(enabled)
    }

    @Invocable
    fun clearAccessTagList() {
        checkConnected()
        mController.getReaderConnection().clearAccessTagList()
    }

    @Invocable
    fun inventoryTag() {
        checkConnected()
        mController.getReaderConnection().startInventoryTag()
    }

    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        checkConnected()
        mController.getReaderConnection().setNoRepeat(once)
    }

    @Invocable
    fun isTagAccessOnce():Boolean {
        checkConnected()
        return mController.getReaderConnection().isNoRepeat()
    }

    @Invocable
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: String = "") {
        checkConnected()
        mController.getReaderConnection().startReadTag(memoryType, wordOffset, wordCount, password)
    }

    @Invocable
    fun stopAccessTag() {
        checkConnected()
        mController.getReaderConnection().stopScan()
    }

    @Invocable
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String?, uii: String, password: String = "") {
        checkConnected()
        try {
            // words!! throws NullPointerException for a null words, which the catch below does not
            // turn into IllegalArgumentException; only a NumberFormatException from
            // BinaryConverter.toBytes is converted.
            val word = BinaryConverter.toBytes(words!!)
            mController.getReaderConnection().startWriteTag(memoryType, wordOffset, word, uii, password)
        } catch (e: NumberFormatException) {
            // The stack trace is printed because the new IllegalArgumentException carries only the
            // ERR011 message, not this exception as its cause.
            e.printStackTrace()
            throw IllegalArgumentException(mContext.getString(R.string.ERR011))
        }
    }

    @Invocable
    fun lockSingleTag(target: Int, type: Int, uii: String, password: String = "") {
        checkConnected()
        mController.getReaderConnection().lockTag(target, type, uii, password)
    }

    @Invocable
    fun killSingleTag(uii: String, password: String = "") {
        checkConnected()
        mController.getReaderConnection().killTag(uii, password)
    }

    /**
     Set the report format of "inventoryTag" method.

     @param reportTime Flag that means whether to report the timestamp.
     @param reportRSSI Flag that means whether to report the RSSI.
     */
    @Invocable
    fun setInventoryReportMode(reportTime: Int, reportRSSI: Int):Boolean {
        checkConnected()
        // Both flags follow the same rule as connect's reset: 0 is false and any other value true,
        // so (1, 0) asks for timestamps but not RSSI.
        return mController.getReaderConnection().setInventoryReportMode(reportTime != 0, reportRSSI != 0)
    }

    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String):Boolean {
        checkConnected()
        return mController.getReaderConnection().setTagAccessMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    @Invocable
    fun clearMask() {
        checkConnected()
        mController.getReaderConnection().clearTagAccessMask()
    }

    @Invocable
    fun setRadioChannel(channel: Int) {
        checkConnected()
        mController.getReaderConnection().setRadioChannel(channel)
    }

    @Invocable
    fun getRadioChannel():Int {
        checkConnected()
        return mController.getReaderConnection().getRadioChannel()
    }

    @Invocable
    fun setRadioPower(power: Int) {
        checkConnected()
        mController.getReaderConnection().setRadioPower(power)
    }

    @Invocable
    fun getRadioPower():Double {
        checkConnected()
        return mController.getReaderConnection().getRadioPower().toDouble()
    }

    @Invocable
    fun setQValue(value: Int) {
        checkConnected()
        mController.getReaderConnection().setQValue(value)
    }

    @Invocable
    fun getQValue():Int {
        checkConnected()
        return mController.getReaderConnection().getQValue()
    }

    @Invocable
    fun setBuzzerVolume(value: Int, persistent: Boolean = false):Boolean {
        checkConnected()
        // Returns the connection's result for the change; persistent defaults to false when the
        // caller omits it.
        return mController.getReaderConnection().setBuzzerVolume(value, persistent)
    }

    @Invocable
    fun getBuzzerVolume():Int {
        checkConnected()
        return mController.getReaderConnection().getBuzzerVolume()
    }

    @Invocable
    fun setSessionFlag(session: Int) {
        checkConnected()
        mController.getReaderConnection().setSessionFlag(session)
    }

    @Invocable
    fun getSessionFlag(): Int {
        checkConnected()
        return mController.getReaderConnection().getSessionFlag()
    }
    @Invocable
    fun getMaxRadioPower():Int {
        checkConnected()
        return mController.getReaderConnection().getMaxRadioPower()
    }

    @Invocable
    fun getBatteryLevel():Int {
        checkConnected()
        return mController.getReaderConnection().getBatteryLevel()
    }

    @Invocable
    fun setDecodeTagEPC(type: Int) {
        checkConnected()
        // Unlike the other settings, this goes to the controller itself and not to
        // getReaderConnection(), though the connection check still applies.
        mController.setDecodeTagEPC(type)
    }

    @Invocable
    fun setTriggerReaderMode(mode: Int) {
        checkConnected()
        mController.getReaderConnection().setTriggerReaderMode(mode)
    }

    @Invocable
    fun setTriggerMode(mode: Int) {
        checkConnected()
        mController.getReaderConnection().setTriggerMode(mode)
    }

    @Invocable
    fun getVersion(): String {
        val pm = mContext.packageManager
        try {
            // versionName is asserted non-null, so a package without a version name throws
            // NullPointerException, which is not caught here; only NameNotFoundException falls
            // through to the fallback.
            return pm.getPackageInfo(mContext.packageName, 0).versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignore this exception.
        }
        // Reached only when the package lookup throws NameNotFoundException.
        return "(unknown)"
    }

    /**
     * Called first by every public method except connect and getVersion, so no controller or
     * reader-connection call runs while disconnected.
     */
    private fun checkConnected() {
        // Throws DeviceOperationException with ERR004 when no connection is open.
        if (!mController.isConnected()) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
    }

}
