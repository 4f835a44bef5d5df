/*
 * A bound Android service that exposes RFID reader functions through an ExternalServiceStub and
 * passes reader broadcasts to a HardwareController. onBind registers the broadcast receiver for
 * three actions and builds the stub. The controller and the API objects are created only later, in
 * the handshake callback. Until then mController is null, so a tag or connect broadcast fails with
 * an exception that is caught, or it is skipped by the null-safe calls. onUnbind disposes the
 * controller, then the stub, and unregisters the receiver.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.util.rfid.cipherlab.api.HardwareController
import jp.co.galmemex.biz.util.rfid.cipherlab.api.HighLevelApi
import jp.co.galmemex.biz.util.rfid.cipherlab.api.MidLevelApi
import jp.co.galmemex.biz.util.rfid.cipherlab.reader.CipherLabReaderConnection
import org.json.JSONArray
import org.json.JSONException

class MainService : Service() {


    /**
     * サービスコントローラ
     */
    private var mController: HardwareController? = null
    private var mStub: ExternalServiceStub? = null
    private var mIntentFilter: IntentFilter? = null
    /**
     * Handles the broadcasts in the filter built in onBind, choosing the branch by comparing the
     * intent action string.
     */
    private val mDataReciever = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {

            // The reader connection is told it is connected before success is reported. Any
            // exception reports failure instead, but that report is skipped when the controller is
            // still null.
            if (intent.action == "com.cipherlab.rfidservice.SERVICE_CONNECTED") {
                try {

                    mController!!.readerConnection.onConnected()
                    mController!!.setConnectResult(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    mController?.setConnectResult(false)
                }


            } else if (intent.action == "com.cipherlab.rfidservice.SERVICE_TAG_DATA") {
                // Fills a tag record from the intent extras; missing int extras become -1, a
                // missing rssi becomes 0.0, and missing strings become null.
                val tagData: CipherLabReaderConnection.CipherLabTagData =
                    CipherLabReaderConnection.CipherLabTagData()
                tagData.type = intent.getIntExtra("type", -1)
                tagData.response = intent.getIntExtra("response", -1)
                tagData.pc = intent.getStringExtra("PC")
                tagData.epc = intent.getStringExtra("EPC")
                tagData.tid = intent.getStringExtra("TID")
                tagData.readdata = intent.getStringExtra("ReadData")
                tagData.rssi = intent.getDoubleExtra("rssi", 0.0)
                // Only tag types 0 through 3 reach onTagRead; for example, type -1 from a missing
                // extra is not forwarded.
                if (tagData.type in 0..3) {
                    try {
                        if(mController!!.getReaderConnection(false) != null)
                        {
                            mController!!.getReaderConnection(false).onTagRead(
                                tagData
                            )
                      }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // This runs for every tag-data broadcast, whatever its type. The second argument
                // is true only when response equals 7.
                if(mController?.getReaderConnection(false) != null){
                    mController!!.getReaderConnection(false).setTagAccessWait(
                        false,
                        tagData.response == 7
                    )
                }
            } else if (intent.action == "com.cipherlab.rfidservice.SERVICE_EVENT") {
                intent.getIntExtra("mask", -1)
            }
        }
    }


    /**
     * Called when a client binds. It registers the receiver and returns the stub as the binder;
     * the controller is not created yet.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.i(TAG, "onBind")
        mIntentFilter = IntentFilter()
        mIntentFilter!!.addAction("com.cipherlab.rfidservice.SERVICE_CONNECTED")
        mIntentFilter!!.addAction("com.cipherlab.rfidservice.SERVICE_TAG_DATA")
        mIntentFilter!!.addAction("com.cipherlab.rfidservice.SERVICE_EVENT")
        registerReceiver(mDataReciever, mIntentFilter)

        // onHandshaking is attached here, so the function APIs exist only after a client completes
        // the handshake.
        mStub = ExternalServiceStub.Builder(this)
            .setServiceName(MainService::class.java.name)
            .setOnHandshakingListener(this::onHandshaking)
            .build()
        return mStub
    }

    /**
     * Builds a new controller around the current stub and layers HighLevelApi on top of
     * MidLevelApi. Both are registered in the stub's function store.
     */
    private fun onHandshaking() {
        mController = HardwareController(mStub)
        val midLevelApi: MidLevelApi = MidLevelApi(this, mController!!)
        val highLevelApi: HighLevelApi = HighLevelApi(midLevelApi)
        val jsonArray: JSONArray = mStub!!.helloParams
        try {
            if (jsonArray.length() > 0) {
                jsonArray.getBoolean(0)
            }
        } catch (e: JSONException) {

        }
        // Register IFunction
        mStub!!.functionStore.add(highLevelApi)
        // Mid-level functions are registered under the "intrinsic." prefix; the high-level ones
        // are registered without a prefix.
        mStub!!.functionStore.add(midLevelApi, "intrinsic.")
    }

    /**
     * The controller is disposed before the stub it was built from. Returning false means Android
     * will not call onRebind for later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(TAG, "onUnbind")
        if (mController != null) {
            Log.i(TAG, "onUnbind - dispose")
            mController!!.dispose()
            mController = null
        }
        if (mStub != null) {
            mStub!!.dispose()
            mStub = null
        }
        // Balances the registerReceiver call in onBind.
        unregisterReceiver(mDataReciever)
        mIntentFilter = null
        return false
    }
    /**
     * TAG is the log tag used by the onBind and onUnbind messages.
     */
    companion object{
        const val TAG = "RFID_POWERUPTOOL"
    }
}
