/*
 * Adapts a CipherLab RfidManager to the ReaderConnection interface, covering inventory, memory
 * reads, writes, locks, kills and reader settings. The constructor opens the file log, posts a
 * Finding state and initialises the SDK. onConnected posts Connected and mutes the reader's own
 * beep, and dispose releases the SDK and posts Disconnected. Each tag report reaches onTagRead,
 * which drops it if it fails the software mask from setTagAccessMask or, with no-repeat on, if its
 * EPC was already seen. Otherwise it beeps and posts onTagScanned. Write, lock and kill block the
 * caller, polling a volatile flag until setTagAccessWait clears it or about 30 s pass.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab.reader;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cipherlab.rfid.BeepType;
import com.cipherlab.rfid.DeviceResponse;
import com.cipherlab.rfid.DeviceVoltageInfo;
import com.cipherlab.rfid.Gen2Settings;
import com.cipherlab.rfid.JapanChannel;
import com.cipherlab.rfid.LockTarget;
import com.cipherlab.rfid.NotificationParams;
import com.cipherlab.rfid.QValue;
import com.cipherlab.rfid.RFIDMemoryBank;
import com.cipherlab.rfid.RFIDMode;
import com.cipherlab.rfid.RfidEpcFilter;
import com.cipherlab.rfid.ScanMode;
import com.cipherlab.rfid.SessionSettings;
import com.cipherlab.rfidapi.RfidManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

public final class CipherLabReaderConnection implements ReaderConnection {

    /**
     * Integer bank codes that callers pass. convertMemoryTypeToBank maps them to SDK banks, and
     * range checks use BANK_RESERVED..BANK_USER as the bounds.
     */
    private static final int BANK_RESERVED = 0;

    private static final int BANK_EPC = 1;

    private static final int BANK_TID = 2;

    private static final int BANK_USER = 3;

    /**
     * Byte length of the filter and mask (16 bytes = 32 hex digits). It is also the smallest mask
     * size, in bits, that setTagAccessMask accepts.
     */
    private static final int FILTER_LENGTH = 16;

    private static final int ANTENNA_INDEX = 1;

    /**
     * Holder for one tag report passed to onTagRead. Only epc, readdata and rssi are read there.
     */
    public static class CipherLabTagData {
        public String epc;
        public String readdata;
        public String pc;
        public int type;
        public double rssi;
        public int response;
        public String tid;
    }

    /**
     * Sleep step in milliseconds for the tag-access wait loops. With the 30000 ms cap, a timeout
     * takes 301 sleeps.
     */
    public static final int TAGACCESS_INTERVAL = 100;

    /**
     * Mode codes accepted by setTriggerReaderMode.
     */
    public static final int TRIGGERREADER_RFID = 0;
    public static final int TRIGGERREADER_BARCODE = 1;

    private final OnReaderStateChangedListener mReaderStateChangedListener;
    private final OnScanStateChangedListener mScanListener;

    private Context mContext;

    LogClass mLogClass = null;

    RfidManager mRfidManager;
    /**
     * Every listener callback is posted through this main-looper handler, so listeners run on the
     * UI thread whichever thread raised the event.
     */
    private final Handler mHandlerForListener = new Handler(Looper.getMainLooper());

    private int m_volume = 100;
    private boolean m_isTagDecode = false;
    private int m_batteryValue = 0;

    /**
     * Created when the object is built, before the SDK is initialised. onTagRead plays it through
     * playBuzzer and dispose releases it. Its loudness follows the DTMF stream volume set by
     * setBuzzerVolume.
     */
    private ToneGenerator m_buzzer = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
    private ToneGenerator m_toneGenerator;

    private RfidEpcFilter m_filter;
    /**
     * EPCs already delivered. Entries are kept until clearAccessTagList, and onTagRead consults
     * the list only while no-repeat is on.
     */
    private ArrayList<String> m_epcTable = new ArrayList<>();


    /**
     * Order matters: the log opens first so later steps are recorded, and Finding is posted before
     * the SDK call. If InitInstance returns null, an InvalidParameterException (unchecked) is
     * thrown after Finding has already been posted.
     */
    public CipherLabReaderConnection(Context context, OnReaderStateChangedListener readerStateChangedListener, OnScanStateChangedListener scanListener, boolean resetToDefaultOnConnected)
            throws DeviceOperationException {
        Log.d("Reader", "CipherLabReaderConnection : init");
        this.mReaderStateChangedListener = readerStateChangedListener;
        this.mScanListener = scanListener;
        this.mContext = context;

        LogOpen();
        WriteLogI("DBMODE:", "LogOpen");
        WriteLogD("DBMODE:", "CipherLabReaderConnection:in");

        // Posted rather than called, so the listener sees Finding on the main thread, possibly
        // after the constructor has returned.
        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Finding));

        WriteLogD("DBMODE:", "CipherLabReaderConnection:initInstance");
        mRfidManager = RfidManager.InitInstance(context);

        if (mRfidManager == null) {
            throw new InvalidParameterException("SDKの初期化に失敗しました。");
        }

        // Read later by onConnected to decide whether to restore reader defaults.
        this.mResetToDefaultOnConnected = resetToDefaultOnConnected;

        initParams();
        WriteLogD("DBMODE:", "CipherLabReaderConnection:out");
    }

    /**
     * Clears the EPC filter field. The constructor calls it as its last setup step.
     */
    public void initParams() {
        m_filter = null;
    }


    /**
     * Guarded by the null check, so only the first call releases the SDK and the buzzer and posts
     * Disconnected. Later calls only log. The log file is closed last so the final message still
     * reaches it.
     */
    @Override
    public void dispose() {
        WriteLogD("DBMODE:", "dispose:in");
        if (mRfidManager != null) {
            WriteLogD("DBMODE:", "dispose:release");
            mRfidManager.Release();
            m_buzzer.release();
            mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
            mRfidManager = null;
        }
        WriteLogD("DBMODE:", "dispose:out");
        LogClose();
    }

    private boolean mResetToDefaultOnConnected = false;

    /**
     * Posts Connected, optionally restores SDK defaults, then sets the reader beep to Mute. As a
     * result, playBuzzer's tone is the only audible feedback for reads.
     */
    public void onConnected() {
        WriteLogD("DBMODE:", "onConnected:in");
        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Connected));

        if (mResetToDefaultOnConnected) {
            try {
                WriteLogD("DBMODE:", "onConnected:ResetToDefault");
                // A failure is printed and rethrown. Connected has already been posted, and the
                // mute setting below is then skipped.
                mRfidManager.ResetToDefault();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }

        NotificationParams p = new NotificationParams();
        p.ReaderBeep = BeepType.Mute;
        mRfidManager.SetNotification(p);
        WriteLogD("DBMODE:", "onConnected:out");
    }

    /**
     * Filtering and dedup run before any feedback, so rejected or repeated tags neither beep nor
     * reach the listener. Returns at once after dispose.
     */
    public void onTagRead(CipherLabTagData tagData) {
        WriteLogD("DBMODE:", "onTagRead:in");
        if (mRfidManager == null) {
            return;
        }
        String tagcode = tagData.epc;
        WriteLogD("DBMODE:", "onTagRead:tagData = " + tagcode);
        // Decodes only when decoding is enabled, the EPC has at least two hex digits and its
        // header is 0x30. Otherwise the listener receives a null Tag.
        Tag tag = (m_isTagDecode && tagcode.length() >= 2 && Tag.getEpcHeader(tagcode) == 0x30) ? SGTIN96Tag.parse(tagcode) : null;

        String readData = tagData.readdata;
        // Narrowed to float for the listener signature.
        float rssi = (float) tagData.rssi;
        // The software filter applies only when setTagAccessMask has set both data and mask.
        // clearTagAccessMask nulls them to turn it off.
        if ((mFilterData != null) && (mFilterMask != null)) {
            // Without read data, an EPC filter is matched against the EPC itself
            String matchData = readData;
            // Example: read offset 2 and count 4 take hex digits 8 to 24 of the EPC (4 digits per
            // word). The eight-zero prefix puts those bytes at index 4 of the compared data. After
            // startInventoryTag the count is 0, so the whole EPC is used. An EPC shorter than the
            // window leaves matchData empty.
            if (readData.equals("") && (mFilterTarget == BANK_EPC)) {
                if (tagcode.length() >= (mReadWordOffset * 4) + (mReadWordCount * 4)) {
                    if (mReadWordCount > 0) {
                        matchData = "00000000" + tagcode.substring(mReadWordOffset * 4, (mReadWordOffset * 4) + (mReadWordCount * 4));
                    } else {
                        matchData = "00000000" + tagcode;
                    }
                }
            }
            // Empty match data is treated as a mismatch, so the tag is dropped.
            if (matchData.equals("") || !matchFilter(toBytes(matchData), mFilterData, mFilterMask)) {
                WriteLogD("DBMODE:", "onTagRead:out 1");
                return;
            }
        }
        if (existsEpcTable(tagcode)) {
            WriteLogD("DBMODE:", "onTagRead:out 2");
            return;
        }
        // Every delivered EPC is recorded, even with no-repeat off. Turning no-repeat on later
        // therefore also suppresses tags seen before.
        m_epcTable.add(tagcode);
        playBuzzer();
        // The lambda captures the local copies, so the listener gets the values as they were at
        // read time.
        mHandlerForListener.post(() -> mScanListener.onTagScanned(tagcode, tag, readData, rssi));
        WriteLogD("DBMODE:", "onTagRead:out 3");
    }

    /**
     * True only when no-repeat is on and the EPC is already listed. ArrayList.contains is a linear
     * scan.
     */
    public boolean existsEpcTable(String epc) {
        if (mTagAccessOnce && m_epcTable.contains(epc)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the first min(tag length, 16) bytes under the mask, so a shorter tag is checked
     * only over its own bytes. Example: tag byte 0x3A, filter byte 0x30 and mask 0xF0 give 0x30 on
     * both sides, which is a match.
     */
    private static boolean matchFilter(byte[] tagCode, byte[] filterCode, byte[] cmpMask) {
        int length = Math.min(tagCode.length, FILTER_LENGTH);
        for (int i = 0; i < length; i++) {
            if ((tagCode[i] & cmpMask[i]) != (filterCode[i] & cmpMask[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays a 100 ms beep. Exceptions are swallowed so a tone failure never stops tag delivery.
     */
    public void playBuzzer() {
        try {
            m_buzzer.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes alter dedup directly.
     */
    public ArrayList<String> getEpcTable() {
        return m_epcTable;
    }

    /**
     * Unknown codes fall back to the EPC bank. Public callers reject out-of-range codes before
     * reaching here.
     */
    private static RFIDMemoryBank convertMemoryTypeToBank(int type) {
        RFIDMemoryBank bank;
        switch (type) {
            case BANK_RESERVED:
                bank = RFIDMemoryBank.Reserved;
                break;
            case BANK_EPC:
                bank = RFIDMemoryBank.EPC;
                break;
            case BANK_TID:
                bank = RFIDMemoryBank.TID;
                break;
            case BANK_USER:
                bank = RFIDMemoryBank.User;
                break;
            default:
                bank = RFIDMemoryBank.EPC;
                break;
        }
        return bank;
    }

    /**
     * Affects only tags read after the call.
     */
    public void setTagDecode(boolean isTagDecode) {
        WriteLogD("DBMODE:", "setTagDecode:in");
        this.m_isTagDecode = isTagDecode;
    }

    public void clearAccessTagList() {
        WriteLogD("DBMODE:", "clearAccessTagList:in");
        m_epcTable.clear();
    }

    /**
     * Resets the read window to the whole EPC bank so onTagRead's EPC fallback compares the full
     * EPC. The trigger result is only logged.
     */
    public void startInventoryTag() {
        WriteLogD("DBMODE:", "startInventoryTag:in");
        mReadMemoryType = BANK_EPC;
        mReadWordOffset = 0;
        mReadWordCount = 0;
        mRfidManager.SetRFIDMode(RFIDMode.Inventory);
        WriteLogD("DBMODE:", "startInventoryTag:SoftScanTrigger ret = " + mRfidManager.SoftScanTrigger(true));
        WriteLogD("DBMODE:", "startInventoryTag:out");
    }

    private boolean mTagAccessOnce = false;

    /**
     * Controls whether existsEpcTable reports repeats, and so whether onTagRead suppresses them.
     */
    public void setNoRepeat(boolean once) {
        WriteLogD("DBMODE:", "setNoRepeat:in " + (once ? "true" : "false"));
        mTagAccessOnce = once;
    }

    public boolean isNoRepeat() {
        WriteLogD("DBMODE:", "isNoRepeat:in");
        return mTagAccessOnce;
    }


    /**
     * Returns false after dispose without calling the SDK.
     */
    public boolean isConnected() {
        WriteLogD("DBMODE:", "isConnected:in");
        return mRfidManager != null ? mRfidManager.GetConnectionStatus() : false;
    }

    /**
     * Release signal for the blocking loops in startWriteTag, lockTag and killTag. Those loops
     * hold the calling thread, so this must be called from another thread. The volatile fields
     * make the change visible to the loop, and isError=true makes the waiting call throw ERR007.
     */
    public void setTagAccessWait(boolean isWaiting, boolean isError) {
        WriteLogD("DBMODE:", "setTagAccessWait:in " + (isWaiting ? "true" : "false") + " / " + (isError ? "true" : "false"));
        mTagAccessWait = isWaiting;
        mTagAccessError = isError;
        WriteLogD("DBMODE:", "setTagAccessWait:out");
    }

    /**
     * Read window in 16-bit words. startReadTag sets it, and onTagRead's EPC-bank filter fallback
     * reads it.
     */
    private int mReadMemoryType;
    private int mReadWordOffset;
    private int mReadWordCount;

    /**
     * offset and length are in words and the SDK receives bytes. For example, offset 2 and length
     * 4 become byte offset 4 and byte length 8. Negative values or an unknown bank throw ERR005
     * before anything is stored.
     */
    public void startReadTag(int target, int offset, int length, String pwd) {
        WriteLogD("DBMODE:", "startReadTag:in " + target + " / " + offset + " / " + length);
        if (offset < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (length < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if ((target < BANK_RESERVED) || (target > BANK_USER)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        mReadMemoryType = target;
        mReadWordOffset = offset;
        mReadWordCount = length;

        byte[] accPwd = null;
        // An empty password is sent as null. Otherwise it is left-padded to eight digits by
        // toPasswordBytes.
        if (!pwd.equals("")) {
            accPwd = toPasswordBytes(pwd);
        }
        // Configures the massive read first, then sets ReadTag mode, selects the bank and starts
        // the trigger. Each result is logged.
        mRfidManager.RFIDReadTagMassive(accPwd, convertMemoryTypeToBank(target),
                offset * 2, length * 2 );
        WriteLogD("DBMODE:", "startReadTag:1 " + mRfidManager.SetRFIDMode(RFIDMode.ReadTag));
        mRfidManager.SelectMemoryBank(convertMemoryTypeToBank(target));
        WriteLogD("DBMODE:", "startReadTag:out " + mRfidManager.SoftScanTrigger(true));
    }

    /**
     * Shared by the three blocking tag operations and setTagAccessWait. Volatile because writer
     * and poller run on different threads.
     */
    private volatile boolean mTagAccessWait = false;
    private volatile boolean mTagAccessError = false;

    /**
     * offset is in words and doubled to bytes for the SDK. The data length is not checked. The
     * call blocks for up to about 30 s, and the SDK response is judged only after the wait ends.
     */
    public void startWriteTag(int selectMemoryType, int offset, byte[] data, String epc, String pwd) {
        WriteLogD("DBMODE:", "startWriteTag:in");
        if (offset < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if ((selectMemoryType < BANK_RESERVED) || (selectMemoryType > BANK_USER)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // Armed before the command is issued, so a setTagAccessWait(false, …) arriving during the
        // SDK call is not overwritten.
        mTagAccessWait = true;
        mTagAccessError = false;
        byte[] accPwd = null;
        if (!pwd.equals("")) {
            accPwd = toPasswordBytes(pwd);
        }

        DeviceResponse res = mRfidManager.RFIDDirectWriteTagByEPC(accPwd, toBytes(epc),
                convertMemoryTypeToBank(selectMemoryType), offset * 2, 3, data);
        // Wait until setTagAccessWait() clears the flag; a timeout counts as an error
        int waittime = 0;
        while (true) {
            // The strict '>' check lets waittime reach 30000 and one more step. A timeout
            // therefore occurs after 301 sleeps, about 30.1 s, and is recorded as an error.
            if (waittime > 30000) {
                mTagAccessError = true;
                break;
            }
            if (!mTagAccessWait) {
                break;
            }
            waittime += TAGACCESS_INTERVAL;
            // An interrupt is swallowed and the loop keeps polling, so interruption does not end
            // the wait.
            try {
                Thread.sleep(TAGACCESS_INTERVAL);
            } catch (InterruptedException ex) {
            }
        }
        // Cleared after a timeout too, so no waiting state outlives the call.
        mTagAccessWait = false;
        // Both an error or timeout flagged during the wait and a non-success SDK response end in
        // ERR007.
        if (mTagAccessError || res != DeviceResponse.OperationSuccess) {
            WriteLogD("DBMODE:", "startWriteTag:error " + mTagAccessError + " / " + res);
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        WriteLogD("DBMODE:", "startWriteTag:out");
    }

    /**
     * Only one target is sent. Bits are tested low to high and each match overwrites the previous
     * one, so the highest listed bit wins (0x12 gives EPCBank). Bits 0x04 and 0x08 are ignored. A
     * value with none of the listed bits throws ERR005.
     */
    public void lockTag(int lockTarget, int lockType, String epc, String pwd) {
        WriteLogD("DBMODE:", "lockTag:in");
        if (epc.equals("")) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        mTagAccessWait = true;
        mTagAccessError = false;
        LockTarget target = null;
        if ((lockTarget & 0x01) != 0) {
            target = LockTarget.KillPassword;
        }
        if ((lockTarget & 0x02) != 0) {
            target = LockTarget.AccessPassword;
        }
        if ((lockTarget & 0x10) != 0) {
            target = LockTarget.EPCBank;
        }
        if ((lockTarget & 0x20) != 0) {
            target = LockTarget.TIDBank;
        }
        if ((lockTarget & 0x40) != 0) {
            target = LockTarget.UserBank;
        }
        if (target == null) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // lockType 0 unlocks, 1 locks and 3 locks permanently. Type 2 sends nothing, so res stays
        // OperationFail and the call throws ERR007 after the wait.
        DeviceResponse res = DeviceResponse.OperationFail;
        switch (lockType) {
            case 0:
                res = mRfidManager.RFIDDirectUnlockTag(pwd.equals("") ? null : toPasswordBytes(pwd), toBytes(epc), target);
                break;
            case 1:
                res = mRfidManager.RFIDDirectLockTag(pwd.equals("") ? null : toPasswordBytes(pwd), toBytes(epc), target);
                break;
            case 2:
                break;
            case 3:
                res = mRfidManager.RFIDDirectPermanentLockTag(pwd.equals("") ? null : toPasswordBytes(pwd), toBytes(epc), target);
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        int waittime = 0;
        while (true) {
            if (waittime > 30000) {
                mTagAccessError = true;
                break;
            }
            if (!mTagAccessWait) {
                break;
            }
            waittime += TAGACCESS_INTERVAL;
            try {
                Thread.sleep(TAGACCESS_INTERVAL);
            } catch (InterruptedException ex) {
            }
        }
        mTagAccessWait = false;
        if (mTagAccessError || res != DeviceResponse.OperationSuccess) {
            WriteLogD("DBMODE:", "lockTag:error " + mTagAccessError + " / " + res);
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        WriteLogD("DBMODE:", "lockTag:out");
    }

    /**
     * Issues the kill command with the given EPC and password (empty means null), then waits and
     * checks the result in the same way as startWriteTag.
     */
    public void killTag(String epc, String password) {
        WriteLogD("DBMODE:", "killTag:in");
        mTagAccessWait = true;
        mTagAccessError = false;
        DeviceResponse res = DeviceResponse.OperationFail;
        res = mRfidManager.RFIDDirectKillTag(password.equals("") ? null : toPasswordBytes(password), toBytes(epc));
        int waittime = 0;
        while (true) {
            if (waittime > 30000) {
                mTagAccessError = true;
                break;
            }
            if (!mTagAccessWait) {
                break;
            }
            waittime += TAGACCESS_INTERVAL;
            try {
                Thread.sleep(TAGACCESS_INTERVAL);
            } catch (InterruptedException ex) {
            }
        }
        mTagAccessWait = false;
        if (mTagAccessError || res != DeviceResponse.OperationSuccess) {
            WriteLogD("DBMODE:", "killTag:error " + mTagAccessError + " / " + res);
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        WriteLogD("DBMODE:", "killTag:out");
    }


    /**
     * Stops the scan started by startInventoryTag or startReadTag.
     */
    public void stopScan() {
        WriteLogD("DBMODE:", "stopScan:in");
        mRfidManager.SoftScanTrigger(false);
        WriteLogD("DBMODE:", "stopScan:out");
    }

    /**
     * BANK_USER is the default target, so the EPC-bank fallback in onTagRead is off until a mask
     * targets BANK_EPC.
     */
    private int mFilterTarget = BANK_USER;
    private byte[] mFilterData = null;
    private byte[] mFilterMask = null;

    /**
     * Also resets the read window offset and count to 0.
     */
    public void clearTagAccessMask() {
        WriteLogD("DBMODE:", "clearTagAccessMask:in");
        this.mFilterTarget = BANK_USER;
        mFilterData = null;
        mFilterMask = null;
        mReadWordOffset = 0;
        mReadWordCount = 0;
    }

    /**
     * offset and size are in bits and contents is hex text. Only whole bytes of offset (offset/8)
     * are prefixed as "00", so contents must already place its bits within the first byte. Padding
     * on the right with '0' to 32 digits gives 16 bytes. Longer text is not cut, but matchFilter
     * reads only 16 bytes.
     */
    public boolean setTagAccessMask(int target, int offset, int size, String contents) {
        WriteLogD("DBMODE:", "setTagAccessMask:in");
        if (size < FILTER_LENGTH) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if ((target < BANK_RESERVED) || (target > BANK_USER)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (offset < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        String filterData;
        try {
            for (int i = 0; i < offset / 8; i++) {
                contents = "00" + contents;
            }
            filterData = String.format("%-32s", contents).replace(" ", "0");
        } catch (java.lang.NumberFormatException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        mFilterData = toBytes(filterData);
        this.mFilterTarget = target;

        // Bit mask covering the bits from offset up to offset + size
        int offsetSize = offset + size;
        mFilterMask = new byte[FILTER_LENGTH];
        Arrays.fill(mFilterMask, (byte) 0);
        for (int i = 0; i < FILTER_LENGTH; i++) {

            if (offsetSize >= 8) {
                mFilterMask[i] = -1;
            } else {
                switch (offsetSize % 8) {
                    case 0:
                        mFilterMask[i] = 0x00;
                        break;
                    case 1:
                        mFilterMask[i] = (byte) 0x80;
                        break;
                    case 2:
                        mFilterMask[i] = (byte) 0xC0;
                        break;
                    case 3:
                        mFilterMask[i] = (byte) 0xE0;
                        break;
                    case 4:
                        mFilterMask[i] = (byte) 0xF0;
                        break;
                    case 5:
                        mFilterMask[i] = (byte) 0xF8;
                        break;
                    case 6:
                        mFilterMask[i] = (byte) 0xFC;
                        break;
                    case 7:
                        mFilterMask[i] = (byte) 0xFE;
                        break;
                }
            }
            if (offset >= 8) {
                mFilterMask[i] &= 0x00;
            } else {
                switch (offset % 8) {
                    case 0:
                        mFilterMask[i] &= (byte) 0xFF;
                        break;
                    case 1:
                        mFilterMask[i] &= (byte) 0x7F;
                        break;
                    case 2:
                        mFilterMask[i] &= (byte) 0x3F;
                        break;
                    case 3:
                        mFilterMask[i] &= (byte) 0x1F;
                        break;
                    case 4:
                        mFilterMask[i] &= (byte) 0x0F;
                        break;
                    case 5:
                        mFilterMask[i] &= (byte) 0x07;
                        break;
                    case 6:
                        mFilterMask[i] &= (byte) 0x03;
                        break;
                    case 7:
                        mFilterMask[i] &= (byte) 0x01;
                        break;
                }
            }
            offsetSize -= 8;
            offset -= 8;
            // Stops once the end bit is passed. Bits beyond 128 are never masked because the loop
            // runs at most 16 times.
            if (offsetSize <= 0) {
                break;
            }
        }

        WriteLogD("DBMODE:", "setTagAccessMask:out");
        return true;
    }

    /**
     * Accepts 0 to 15 and sends the value with Dynamic set and fixed bounds 0 and 15.
     */
    public void setQValue(int qvalue) {
        WriteLogD("DBMODE:", "setQValue:in " + qvalue);
        if (qvalue < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (qvalue > 15) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        QValue q = new QValue();
        q.Dynamic = true;
        q.value = qvalue;
        q.Min = 0;
        q.Max = 15;
        mRfidManager.SetQValue(q);
        WriteLogD("DBMODE:", "setQValue:out");
    }

    public int getQValue() {
        WriteLogD("DBMODE:", "getQValue:in");
        QValue q = mRfidManager.GetQValue();
        WriteLogD("DBMODE:", "getQValue:out " + q.value);
        return q.value;
    }

    /**
     * Accepts 5 to 30 and passes the value unchanged to SetTxPower.
     */
    public void setRadioPower(int power) {
        WriteLogD("DBMODE:", "setRadioPower:in " + power);
        if (power < 5) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (power > 30) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        mRfidManager.SetTxPower(power);
        WriteLogD("DBMODE:", "setRadioPower:out");
    }

    /**
     * Returns 0 without querying the reader.
     */
    public int getMaxRadioPower() {
        WriteLogD("DBMODE:", "getMaxRadioPower:in");
        return 0;
    }

    public int getRadioPower() {
        WriteLogD("DBMODE:", "getRadioPower:in");
        int power = mRfidManager.GetTxPower();
        WriteLogD("DBMODE:", "getRadioPower:out " + power);
        return power;
    }

    /**
     * channel is a bitmask laid out as in convertChannelsToArray. For example, 5 enables 916.8 and
     * 919.2 MHz, bits above 32 are ignored, and 0 enables none.
     */
    public void setRadioChannel(int channel) {
        WriteLogD("DBMODE:", "setRadioChannel:in " + channel);
        if (channel < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        mRfidManager.SetJapanChannel(convertChannelsToArray(channel));
        WriteLogD("DBMODE:", "setRadioChannel:out");
    }

    public int getRadioChannel() {
        WriteLogD("DBMODE:", "getRadioChannel:in");
        JapanChannel jpchannel = new JapanChannel();
        mRfidManager.GetJapanChannel(jpchannel);
        int channel = convertChannelsFromArray(jpchannel);
        WriteLogD("DBMODE:", "getRadioChannel:out " + channel);
        return channel;
    }

    /**
     * Configures nothing and returns false.
     */
    public boolean setInventoryReportMode(boolean isReport, boolean isReportNoTag) {
        return false;
    }

    public void setBarcodeMode(boolean enable) {
    }

    /**
     * Maps a percentage onto the DTMF stream's steps with truncating integer division. With 15
     * steps, 50 becomes 7. This changes the whole DTMF stream, not only this buzzer. autoStop is
     * not used, and the result is always true.
     */
    public boolean setBuzzerVolume(int volume, boolean autoStop) {
        WriteLogD("DBMODE:", "setBuzzerVolume:in " + volume);
        if (volume < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (volume > 100) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int max = aManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
        aManager.setStreamVolume(AudioManager.STREAM_DTMF, (volume * max) / 100, AudioManager.FLAG_PLAY_SOUND);
        WriteLogD("DBMODE:", "setBuzzerVolume:out");
        return true;
    }

    /**
     * Converts back to a percentage by truncation. With 15 steps, level 7 reads as 46, so a
     * set-then-get round trip can return less than was set.
     */
    public int getBuzzerVolume() {
        WriteLogD("DBMODE:", "getBuzzerVolume:in");
        AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int max = aManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
        int value = aManager.getStreamVolume(AudioManager.STREAM_DTMF);
        int ret = (int) (((float) value / max) * 100f);
        WriteLogD("DBMODE:", "getBuzzerVolume:out");
        return ret;
    }

    /**
     * Reads the current Gen2 settings before writing, so only Session changes and the other Gen2
     * values are kept.
     */
    public void setSessionFlag(int session) {
        WriteLogD("DBMODE:", "setSessionFlag:in " + session);
        if ((session < 0) || (session > 3)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        Gen2Settings g2 = new Gen2Settings();
        mRfidManager.GetGen2(g2);
        g2.Session = convertSessionTargetRfid(session);
        mRfidManager.SetGen2(g2);
        WriteLogD("DBMODE:", "setSessionFlag:out");
    }

    public int getSessionFlag() {
        WriteLogD("DBMODE:", "getSessionFlag:in");
        Gen2Settings g2 = new Gen2Settings();
        mRfidManager.GetGen2(g2);
        int session = convertSessionFlag(g2.Session);
        WriteLogD("DBMODE:", "getSessionFlag:out " + session);
        return session;
    }

    /**
     * Both modes turn off trigger-switch mode. RFID mode turns the RFID switch on, and barcode
     * mode turns it off.
     */
    public void setTriggerReaderMode(int mode) {
        WriteLogD("DBMODE:", "setTriggerReaderMode:in " + mode);
        if (mode == TRIGGERREADER_RFID) {
            mRfidManager.SetTriggerSwitchMode(false);
            mRfidManager.SetRFIDSwitchStatus(true);
        } else if (mode == TRIGGERREADER_BARCODE) {
            mRfidManager.SetTriggerSwitchMode(false);
            mRfidManager.SetRFIDSwitchStatus(false);
        } else {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        WriteLogD("DBMODE:", "setTriggerReaderMode:out");
    }

    /**
     * Accepts 1 (Continuous), 2 (Alternate) and 4 (Single). Any other value throws ERR005.
     */
    public void setTriggerMode(int mode) {
        WriteLogD("DBMODE:", "setTriggerMode:in");
        switch (mode) {
            case 1:
                mRfidManager.SetScanMode(ScanMode.Continuous);
                break;
            case 2:
                mRfidManager.SetScanMode(ScanMode.Alternate);
                break;
            case 4:
                mRfidManager.SetScanMode(ScanMode.Single);
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        WriteLogD("DBMODE:", "setTriggerMode:out");
    }

    public int getBatteryLevel() {
        WriteLogD("DBMODE:", "getBatteryLevel:in");
        DeviceVoltageInfo info = new DeviceVoltageInfo();
        mRfidManager.GetBatteryLifePercent(info);
        WriteLogD("DBMODE:", "getBatteryLevel:out " + info.Percentage);
        return info.Percentage;
    }


    /**
     * Values outside 0 to 3 fall back to S0. setSessionFlag rejects them before this point.
     */
    private static SessionSettings convertSessionTargetRfid(final int session) {
        switch (session) {
            case 0:
                return SessionSettings.S0;
            case 1:
                return SessionSettings.S1;
            case 2:
                return SessionSettings.S2;
            case 3:
                return SessionSettings.S3;
        }
        return SessionSettings.S0;
    }

    private static int convertSessionFlag(SessionSettings session) {
        switch (session) {
            case S0:
                return 0;
            case S1:
                return 1;
            case S2:
                return 2;
            case S3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Bit layout: 1 = 916.8, 2 = 918.0, 4 = 919.2, 8 = 920.4, 16 = 920.6 and 32 = 920.8 MHz. This
     * is the inverse of convertChannelsToArray.
     */
    private static int convertChannelsFromArray(JapanChannel channel) {
        int ch = 0;
        ch = (channel.JP_916_8Mhz ? 1 : 0);
        ch |= (channel.JP_918_0Mhz ? 2 : 0);
        ch |= (channel.JP_919_2Mhz ? 4 : 0);
        ch |= (channel.JP_920_4Mhz ? 8 : 0);
        ch |= (channel.JP_920_6Mhz ? 16 : 0);
        ch |= (channel.JP_920_8Mhz ? 32 : 0);
        return ch;
    }

    private static JapanChannel convertChannelsToArray(int channels) {
        JapanChannel channel = new JapanChannel();
        if ((channels & 1) != 0) {
            channel.JP_916_8Mhz = true;
        }
        if ((channels & 2) != 0) {
            channel.JP_918_0Mhz = true;
        }
        if ((channels & 4) != 0) {
            channel.JP_919_2Mhz = true;
        }
        if ((channels & 8) != 0) {
            channel.JP_920_4Mhz = true;
        }
        if ((channels & 16) != 0) {
            channel.JP_920_6Mhz = true;
        }
        if ((channels & 32) != 0) {
            channel.JP_920_8Mhz = true;
        }
        return channel;
    }

    /**
     * Left-pads odd-length input with one '0' so the digits pair up before conversion. For
     * example, "ABC" becomes "0ABC".
     */
    public static byte[] toBytes(String s) {
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        return BinaryConverter.toBytes(s);
    }

    /**
     * Left-pads to eight characters, so "1234" becomes "00001234". Input of eight or more
     * characters is passed on unchanged.
     */
    public static byte[] toPasswordBytes(String s) {
        int len = s.length();
        if (len < 8) {
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < 8 - len; i++) {
                sb.insert(0, "0");
            }
            s = sb.toString();
            return BinaryConverter.toBytes(s);
        }
        return BinaryConverter.toBytes(s);
    }

    /**
     * Closes any existing log first. Being synchronized with the WriteLog methods, no write can
     * see a log that is half replaced.
     */
    private synchronized void LogOpen() {
        LogClose();
        mLogClass = new LogClass(mContext);
        mLogClass.LogOpen();
    }

    private synchronized void LogClose() {
        if (mLogClass == null) {
            return;
        }
        mLogClass.LogClose();
        mLogClass = null;
    }

    /**
     * Each WriteLog method skips writing when no LogClass exists. Only WriteLogD also writes to
     * logcat.
     */
    synchronized void WriteLogW(String tag, String string) {
        if (mLogClass != null) {
            mLogClass.LogWrite("W", tag, string);
        }
    }

    synchronized void WriteLogD(String tag, String string) {
        Log.d(tag, string);
        if (mLogClass != null) {
            mLogClass.LogWrite("D", tag, string);
        }
    }

    synchronized void WriteLogE(String tag, String string) {
        if (mLogClass != null) {
            mLogClass.LogWrite("E", tag, string);
        }
    }

    synchronized void WriteLogF(String tag, String string) {
        if (mLogClass != null) {
            mLogClass.LogWrite("F", tag, string);
        }
    }

    synchronized void WriteLogI(String tag, String string) {
        if (mLogClass != null) {
            mLogClass.LogWrite("I", tag, string);
        }
    }

    synchronized void WriteLogV(String tag, String string) {
        if (mLogClass != null) {
            mLogClass.LogWrite("V", tag, string);
        }
    }

    /**
     * Reads its settings from the ini file when constructed, prunes old log files and opens one
     * timestamped file on each LogOpen, then appends lines until LogClose.
     */
    class LogClass {

        /**
         * Defaults restored by Reset and used when the settings file is absent or a line fails to
         * parse. File logging is off by default.
         */
        private static final int SDK_LOGLEVEL_DEFAULT = 2;

        private static final int SDK_LOGOUTPUT_DEFAULT = 1;

        private static final boolean ENABLE_RFID_EXTENSION_LOG_DEFAULT = false;
        private static final int MAX_LOGFILE_COUNT_DEFAULT = 20;

        private static final String KEY_SDK_LOGLEVEL = "SdkLogLevel:";
        private static final String KEY_SDK_LOGOUTPUT = "SdkLogOutput:";
        private static final String KEY_MAX_LOGFILE_COUNT = "LogFileCountMax:";
        private static final String KEY_ENABLE_RFID_EXTENSION_LOG = "RfidExtensionLog:";

        /**
         * Starts with a slash because it is appended directly to the directory path.
         */
        private static final String LOG_SETTINGS_FILE_NAME = "/RFIDExtensionCipherLab.ini";
        /**
         * Init reads the outer mContext instead. The outer LogOpen passes that same object here.
         */
        Context mCtx;

        class LogFileFilter implements FilenameFilter {

            @Override
            public boolean accept(File f, String name) {
                // Matches names such as log_ followed by 8 digits, 6 digits and 1 to 3 digits.
                // Only regular files count, so directories with a matching name are ignored.
                if (name.matches("log_[0-9]{8}_[0-9]{6}_[0-9]{1,3}.log")) {
                    File file = new File(f.getAbsolutePath() + "/" + name);
                    return file.isFile();
                }
                return false;
            }

        }

        private LogFileFilter mLogFileFilter = new LogFileFilter();
        private FileWriter mLogWritter;

        boolean enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT;
        int maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
        int sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
        int sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;

        public LogClass(Context context) {
            mCtx = context;
            Init();
        }

        /**
         * Defaults are applied first, so a missing file or unparsable line leaves the default
         * value in place. Values are the rest of the line after the key, untrimmed, so
         * "SdkLogLevel: 2" with a space keeps the default.
         */
        private void Init() {
            String settingsFilePath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + LOG_SETTINGS_FILE_NAME;
            File settingsFile = new File(settingsFilePath);
            Reset();
            if (!settingsFile.exists()) {
                return;
            }
            try {
                try (BufferedReader br = new BufferedReader(new FileReader(settingsFilePath))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.indexOf(KEY_ENABLE_RFID_EXTENSION_LOG) == 0) {
                            String valStr = line.substring(KEY_ENABLE_RFID_EXTENSION_LOG.length());
                            try {
                                int val = Integer.parseInt(valStr);
                                // Any non-zero number enables logging. Non-numeric text enables it
                                // only if it is "true" in any letter case.
                                enableRfidExtensionLog = val != 0;
                            } catch (NumberFormatException e) {
                                if (valStr.compareToIgnoreCase("true") == 0) {
                                    enableRfidExtensionLog = true;
                                }
                            }
                        } else if (line.indexOf(KEY_MAX_LOGFILE_COUNT) == 0) {
                            String valStr = line.substring(KEY_MAX_LOGFILE_COUNT.length());
                            try {
                                // Not clamped, so zero or a negative count prunes every matching
                                // file.
                                maxLogFileCount = Integer.parseInt(valStr);
                            } catch (NumberFormatException e) {
                            }
                        } else if (line.indexOf(KEY_SDK_LOGLEVEL) == 0) {
                            String valStr = line.substring(KEY_SDK_LOGLEVEL.length());
                            try {
                                // Clamped to 0 to 3, while the output setting below is clamped to
                                // 0 to 2.
                                sdkLogLevel = Integer.parseInt(valStr);
                                if (sdkLogLevel < 0) {
                                    sdkLogLevel = 0;
                                } else if (sdkLogLevel > 3) {
                                    sdkLogLevel = 3;
                                }
                            } catch (NumberFormatException e) {
                            }
                        } else if (line.indexOf(KEY_SDK_LOGOUTPUT) == 0) {
                            String valStr = line.substring(KEY_SDK_LOGOUTPUT.length());
                            try {
                                sdkLogOutput = Integer.parseInt(valStr);
                                if (sdkLogOutput < 0) {
                                    sdkLogOutput = 0;
                                } else if (sdkLogOutput > 2) {
                                    sdkLogOutput = 2;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void Reset() {
            enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT;
            maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
            sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
            sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;
        }

        /**
         * Keeps the newest files. When logging is enabled, one slot is left for the file about to
         * open: with the default 20 and 25 files present, the 6 oldest are deleted and 19 remain.
         */
        private void DeleteLogFile() {
            final String logsDirPath = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
            File logsFilesDir = new File(logsDirPath);
            if (!logsFilesDir.isDirectory()) {
                return;
            }
            String[] files = logsFilesDir.list(mLogFileFilter);

            // Leave room for the log file about to be opened
            int max = (enableRfidExtensionLog == true) ? (maxLogFileCount - 1) : maxLogFileCount;
            if (max < 0) {
                max = 0;
            }
            if (files.length <= max) {
                return;
            }
            ArrayList<String> filesSort = new ArrayList<String>();
            for (String f : files) {
                filesSort.add(f);
            }
            // Sorts oldest first by the timestamp parsed from each name. A name that fails to
            // parse compares as equal.
            Collections.sort(filesSort, (s1, s2) -> {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
                Date date1;
                Date date2;
                try {
                    // Offset 4 skips the "log_" prefix, and the parsed text ends at the first '.'.
                    date1 = sdf.parse(s1.substring(4, s1.indexOf('.')));
                    date2 = sdf.parse(s2.substring(4, s2.indexOf('.')));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
                return Long.compare(date1.getTime(), date2.getTime());
            });
            for (int i = 0; i < filesSort.size() - max; i++) {
                File file = new File(logsDirPath + "/" + filesSort.get(i));
                file.delete();
            }
        }

        /**
         * Pruning runs even when logging is disabled, in which case up to maxLogFileCount files
         * are kept and nothing new is opened.
         */
        public void LogOpen() {
            LogClose();
            DeleteLogFile();
            if (!enableRfidExtensionLog) {
                return;
            }
            String logsDirPath = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
            File logsFilesDir = new File(logsDirPath);
            // If "logs" exists but is not a directory, it tries "logs_1", "logs_2" and so on until
            // it finds a directory or an unused name, then creates that directory if needed.
            if (!logsFilesDir.exists()) {
                logsFilesDir.mkdir();
            } else {
                int i = 1;
                while (logsFilesDir.exists()) {
                    if (logsFilesDir.isDirectory()) {
                        break;
                    }
                    String newDir = logsDirPath + "_" + i;
                    logsFilesDir = new File(newDir);
                    ++i;
                }
                if (!logsFilesDir.exists()) {
                    logsFilesDir.mkdir();
                }
            }
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            try {
                // The name carries the current time down to milliseconds, which matches the
                // pattern LogFileFilter accepts. If opening fails, the writer stays null and
                // LogWrite does nothing.
                mLogWritter = new FileWriter(logsFilesDir.getPath() + "/log_" + sdf.format(date) + ".log");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Flushes before closing and always nulls the writer, even if closing fails, so later
         * writes are skipped.
         */
        public void LogClose() {
            if (mLogWritter == null) {
                return;
            }
            try {
                mLogWritter.flush();
                mLogWritter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mLogWritter = null;
        }

        /**
         * Writes one line per call with level, timestamp, thread id (-1 if none), tag and text. It
         * flushes after each line so the file is current even if the process ends abruptly.
         */
        public void LogWrite(String level, String tag, String output) {
            if (mLogWritter == null) {
                return;
            }
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
            Thread thread = Thread.currentThread();
            long tid = -1;
            if (thread != null) {
                tid = thread.getId();
            }
            StringBuffer sb = (new StringBuffer(level)).append(" ").append(sdf.format(date)).append(" TID:").append(tid).append(": ").append(tag).append(": ").append(output).append("\n");
            try {
                mLogWritter.write(sb.toString());
                mLogWritter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Expose the clamped SDK log settings parsed by Init.
         */
        int sdkLogLevel() {
            return sdkLogLevel;
        }

        int sdkLogOutput() {
            return sdkLogOutput;
        }

    }

}
