/*
 * Exposes the RFID reader operations as @Invocable methods, each forwarding its arguments
 * unchanged to the wrapped MidLevelApi. No state is held here beyond that reference. Connection
 * checks, argument conversion and error messages all come from MidLevelApi, so connect must
 * succeed before any other call except getVersion, which reads the host app's package version
 * instead of the device.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab.api

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable

/**
 * This is a class that defines high-level API.
 */
class HighLevelApi(private val mMidLevelApi: MidLevelApi) {

    /**
     * Connects this util to the device.
     */
    @Invocable
    fun connect(reset: Int = 0) {
        // reset stays an Int here; MidLevelApi treats any non-zero value as true and throws ERR001
        // if a connection is already open.
        mMidLevelApi.connect(reset)
    }

    @Invocable
    fun disconnect() {
        mMidLevelApi.disconnect()
    }

    @Invocable
    fun getVersion(): String {
        // Works without a connection: the version comes from the app's package info, or
        // "(unknown)" when the package cannot be found.
        return mMidLevelApi.getVersion()
    }

    @Invocable
    fun setTagDecode(enabled: Boolean) {
        mMidLevelApi.setTagDecode(enabled)
    }

    @Invocable
    fun setDecodeTagEPC(type: Int) {
        // MidLevelApi sends this to the HardwareController itself rather than to its reader
        // connection.
        mMidLevelApi.setDecodeTagEPC(type)
    }

    @Invocable
    fun clearAccessTagList() {
        mMidLevelApi.clearAccessTagList()
    }

    @Invocable
    fun inventoryTag() {
        mMidLevelApi.inventoryTag()
    }

    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        // once maps to the connection's no-repeat flag, which isTagAccessOnce reads back.
        mMidLevelApi.setTagAccessOnce(once)
    }

    @Invocable
    fun isTagAccessOnce():Boolean {
        return mMidLevelApi.isTagAccessOnce()
    }

    @Invocable
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: String = "") {
        // The password defaults to empty; stopAccessTag ends the access through the connection's
        // stopScan.
        mMidLevelApi.startReadTag(memoryType, wordOffset, wordCount, password)
    }

    @Invocable
    fun stopAccessTag() {
        mMidLevelApi.stopAccessTag()
    }

    @Invocable
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String, uii: String, password: String = "") {
        // words is a string that MidLevelApi converts to bytes; a NumberFormatException from that
        // conversion reaches the caller as IllegalArgumentException with ERR011.
        mMidLevelApi.writeSingleTag(memoryType, wordOffset, words, uii, password)
    }

    @Invocable
    fun lockSingleTag(target: Int, type: Int, uii: String, password: String = "") {
        mMidLevelApi.lockSingleTag(target, type, uii, password)
    }

    @Invocable
    fun killSingleTag(uii: String, password: String = "") {
        mMidLevelApi.killSingleTag(uii, password)
    }


    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String):Boolean {
        // Returns the reader connection's result for setting the tag access mask; clearMask
        // removes the mask again.
        return mMidLevelApi.setMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    @Invocable
    fun clearMask() {
        mMidLevelApi.clearMask()
    }


    @Invocable
    fun setRadioChannel(channel: Int) {
        mMidLevelApi.setRadioChannel(channel)
    }

    @Invocable
    fun getRadioChannel():Int {
        return mMidLevelApi.getRadioChannel()
    }

    @Invocable
    fun setRadioPower(power: Int) {
        mMidLevelApi.setRadioPower(power)
    }

    @Invocable
    fun getRadioPower():Double {
        // MidLevelApi widens the connection's power value to Double.
        return mMidLevelApi.getRadioPower()
    }

    @Invocable
    fun setQValue(value: Int) {
        mMidLevelApi.setQValue(value)
    }

    @Invocable
    fun getQValue():Int {
        return mMidLevelApi.getQValue()
    }

    @Invocable
    fun setBuzzerVolume(value: Int, persistent: Boolean = false) {
        // MidLevelApi returns a Boolean for this call, but it is not passed on; this method
        // returns nothing.
        mMidLevelApi.setBuzzerVolume(value, persistent)
    }

    @Invocable
    fun getBuzzerVolume():Int {
        return mMidLevelApi.getBuzzerVolume()
    }
    @Invocable
    fun getMaxRadioPower():Int {
        return mMidLevelApi.getMaxRadioPower()
    }

    @Invocable
    fun getBatteryLevel():Int {
        return mMidLevelApi.getBatteryLevel()
    }

    @Invocable
    fun setSessionFlag(session: Int) {
        mMidLevelApi.setSessionFlag(session)
    }

    @Invocable
    fun getSessionFlag(): Int {
        return mMidLevelApi.getSessionFlag()
    }

    @Invocable
    fun setTriggerReaderMode(mode: Int) {
        mMidLevelApi.setTriggerReaderMode(mode)
    }

    @Invocable
    fun setTriggerMode(mode: Int) {
        mMidLevelApi.setTriggerMode(mode)
    }


}
