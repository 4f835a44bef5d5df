/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 *
 * It behaves as a reader would, plainly. The reader's settings and the tags in its field are static,
 * like a device that outlives one connection; the host places tags with putTag and clears the field
 * with clearField. Results reach the app as the reader service's broadcasts.
 */
package com.cipherlab.rfidapi;

import android.content.Context;
import android.content.Intent;

import com.cipherlab.rfid.DeviceResponse;
import com.cipherlab.rfid.DeviceVoltageInfo;
import com.cipherlab.rfid.Gen2Settings;
import com.cipherlab.rfid.JapanChannel;
import com.cipherlab.rfid.LockTarget;
import com.cipherlab.rfid.NotificationParams;
import com.cipherlab.rfid.QValue;
import com.cipherlab.rfid.RFIDMemoryBank;
import com.cipherlab.rfid.RFIDMode;
import com.cipherlab.rfid.ScanMode;
import com.cipherlab.rfid.SessionSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The reader: its settings, its field of tags, and the commands the app sends it. */
public class RfidManager {

    private static final String ACTION_CONNECTED = "com.cipherlab.rfidservice.SERVICE_CONNECTED";
    private static final String ACTION_TAG_DATA = "com.cipherlab.rfidservice.SERVICE_TAG_DATA";

    private static final int TYPE_INVENTORY = 0;
    private static final int TYPE_READ_TAG = 1;
    private static final int TYPE_ACCESS_DONE = 4;
    private static final int RESPONSE_SUCCESS = 0;
    private static final int RESPONSE_FAILURE = 7;

    private static final int UNLOCKED = 0;
    private static final int LOCKED = 1;
    private static final int PERMANENTLY_LOCKED = 3;

    private static final int USER_BANK_BYTES = 32;

    private static final List<FieldTag> sField = new ArrayList<>();
    private static int sTidSerial = 0;

    private static int sTxPower;
    private static final QValue sQValue = new QValue();
    private static SessionSettings sSession;
    private static final JapanChannel sChannel = new JapanChannel();
    private static ScanMode sScanMode;
    private static boolean sTriggerSwitchMode;
    private static boolean sRfidSwitchStatus;
    private static NotificationParams sNotification = new NotificationParams();
    private static int sBatteryPercentage = 100;

    private static RFIDMode sMode = RFIDMode.Inventory;
    private static RFIDMemoryBank sReadBank = RFIDMemoryBank.EPC;
    private static int sReadOffset;
    private static int sReadLength;

    static {
        resetSettings();
    }

    private final Context mContext;
    private boolean mConnected = true;

    private RfidManager(Context context) {
        mContext = context;
    }

    /** Places a tag with this EPC (hex) in the reader's field, with zero passwords and an empty user bank. */
    public static synchronized void putTag(String epcHex) {
        sField.add(new FieldTag(hexToBytes(epcHex), hexToBytes(String.format("E2801100%08X", ++sTidSerial))));
    }

    /** Takes every tag out of the reader's field. */
    public static synchronized void clearField() {
        sField.clear();
    }

    /** Connects to the reader service, which announces itself with SERVICE_CONNECTED. */
    public static RfidManager InitInstance(Context context) {
        RfidManager manager = new RfidManager(context);
        context.sendBroadcast(new Intent(ACTION_CONNECTED));
        return manager;
    }

    public void Release() {
        mConnected = false;
    }

    public boolean GetConnectionStatus() {
        return mConnected;
    }

    public int ResetToDefault() {
        resetSettings();
        return 0;
    }

    private static synchronized void resetSettings() {
        sTxPower = 30;
        sQValue.Dynamic = true;
        sQValue.value = 4;
        sQValue.Min = 0;
        sQValue.Max = 15;
        sSession = SessionSettings.S0;
        sChannel.JP_916_8Mhz = true;
        sChannel.JP_918_0Mhz = true;
        sChannel.JP_919_2Mhz = true;
        sChannel.JP_920_4Mhz = true;
        sChannel.JP_920_6Mhz = true;
        sChannel.JP_920_8Mhz = true;
        sScanMode = ScanMode.Continuous;
        sTriggerSwitchMode = false;
        sRfidSwitchStatus = true;
        sNotification = new NotificationParams();
    }

    public int SetNotification(NotificationParams params) {
        sNotification = params;
        return 0;
    }

    public int SetRFIDMode(RFIDMode mode) {
        sMode = mode;
        return 0;
    }

    public int SelectMemoryBank(RFIDMemoryBank bank) {
        sReadBank = bank;
        return 0;
    }

    /** Sets what a trigger pull in ReadTag mode reads: offset and length in bytes, length 0 to the bank's end. */
    public int RFIDReadTagMassive(byte[] password, RFIDMemoryBank bank, int offset, int length) {
        sReadBank = bank;
        sReadOffset = offset;
        sReadLength = length;
        return 0;
    }

    /** A trigger pull reports each tag in the field once; releasing it ends the scan. */
    public int SoftScanTrigger(boolean pressed) {
        if (!pressed) {
            return 0;
        }
        for (FieldTag tag : fieldSnapshot()) {
            Intent intent = new Intent(ACTION_TAG_DATA)
                    .putExtra("EPC", bytesToHex(tag.epc()))
                    .putExtra("PC", bytesToHex(Arrays.copyOfRange(tag.epcBank, 2, 4)))
                    .putExtra("rssi", tag.rssi);
            if (sMode == RFIDMode.ReadTag) {
                byte[] bank = tag.bank(sReadBank);
                int end = (sReadLength == 0) ? bank.length : sReadOffset + sReadLength;
                if (end > bank.length) {
                    continue;
                }
                intent.putExtra("type", TYPE_READ_TAG)
                        .putExtra("ReadData", bytesToHex(Arrays.copyOfRange(bank, sReadOffset, end)));
            } else {
                intent.putExtra("type", TYPE_INVENTORY).putExtra("ReadData", "");
            }
            mContext.sendBroadcast(intent);
        }
        return 0;
    }

    public DeviceResponse RFIDDirectWriteTagByEPC(byte[] password, byte[] epc, RFIDMemoryBank bank, int offset,
                                                  int retry, byte[] data) {
        return access(epc, tag -> tag.write(bank, offset, data, password));
    }

    public DeviceResponse RFIDDirectLockTag(byte[] password, byte[] epc, LockTarget target) {
        return access(epc, tag -> tag.setLock(target, LOCKED, password));
    }

    public DeviceResponse RFIDDirectUnlockTag(byte[] password, byte[] epc, LockTarget target) {
        return access(epc, tag -> tag.setLock(target, UNLOCKED, password));
    }

    public DeviceResponse RFIDDirectPermanentLockTag(byte[] password, byte[] epc, LockTarget target) {
        return access(epc, tag -> tag.setLock(target, PERMANENTLY_LOCKED, password));
    }

    /** A tag whose kill password matches leaves the field for good. */
    public DeviceResponse RFIDDirectKillTag(byte[] password, byte[] epc) {
        return access(epc, tag -> matches(Arrays.copyOfRange(tag.reserved, 0, 4), password) && sField.remove(tag));
    }

    private interface TagAction {
        boolean run(FieldTag tag);
    }

    /** Takes the command, runs it on the tag with this EPC and broadcasts its completion. */
    private DeviceResponse access(byte[] epc, TagAction action) {
        if (!mConnected) {
            return DeviceResponse.OperationFail;
        }
        boolean done;
        synchronized (RfidManager.class) {
            FieldTag tag = null;
            for (FieldTag candidate : sField) {
                if (Arrays.equals(candidate.epc(), epc)) {
                    tag = candidate;
                }
            }
            done = (tag != null) && action.run(tag);
        }
        mContext.sendBroadcast(new Intent(ACTION_TAG_DATA)
                .putExtra("type", TYPE_ACCESS_DONE)
                .putExtra("EPC", bytesToHex(epc))
                .putExtra("response", done ? RESPONSE_SUCCESS : RESPONSE_FAILURE));
        return DeviceResponse.OperationSuccess;
    }

    public int SetQValue(QValue q) {
        copyQValue(q, sQValue);
        return 0;
    }

    public QValue GetQValue() {
        QValue q = new QValue();
        copyQValue(sQValue, q);
        return q;
    }

    private static void copyQValue(QValue from, QValue to) {
        to.Dynamic = from.Dynamic;
        to.value = from.value;
        to.Min = from.Min;
        to.Max = from.Max;
    }

    public int SetTxPower(int power) {
        sTxPower = power;
        return 0;
    }

    public int GetTxPower() {
        return sTxPower;
    }

    public int SetJapanChannel(JapanChannel channel) {
        copyChannel(channel, sChannel);
        return 0;
    }

    public int GetJapanChannel(JapanChannel channel) {
        copyChannel(sChannel, channel);
        return 0;
    }

    private static void copyChannel(JapanChannel from, JapanChannel to) {
        to.JP_916_8Mhz = from.JP_916_8Mhz;
        to.JP_918_0Mhz = from.JP_918_0Mhz;
        to.JP_919_2Mhz = from.JP_919_2Mhz;
        to.JP_920_4Mhz = from.JP_920_4Mhz;
        to.JP_920_6Mhz = from.JP_920_6Mhz;
        to.JP_920_8Mhz = from.JP_920_8Mhz;
    }

    public int SetGen2(Gen2Settings settings) {
        sSession = settings.Session;
        return 0;
    }

    public int GetGen2(Gen2Settings settings) {
        settings.Session = sSession;
        return 0;
    }

    public int SetTriggerSwitchMode(boolean enable) {
        sTriggerSwitchMode = enable;
        return 0;
    }

    public int SetRFIDSwitchStatus(boolean enable) {
        sRfidSwitchStatus = enable;
        return 0;
    }

    public int SetScanMode(ScanMode mode) {
        sScanMode = mode;
        return 0;
    }

    public int GetBatteryLifePercent(DeviceVoltageInfo info) {
        // In this stub the battery always reads 100, because nothing changes sBatteryPercentage. A
        // real reader reports its measured charge.
        info.Percentage = sBatteryPercentage;
        return 0;
    }

    private static synchronized List<FieldTag> fieldSnapshot() {
        return new ArrayList<>(sField);
    }

    /** A missing password counts as the zero password. */
    private static boolean matches(byte[] stored, byte[] password) {
        return Arrays.equals(stored, (password == null) ? new byte[4] : password);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** A Gen2 tag: Reserved (kill and access passwords), EPC (CRC, PC, EPC), TID and User banks. */
    private static final class FieldTag {
        final byte[] reserved = new byte[8];
        final byte[] epcBank;
        final byte[] tid;
        final byte[] user = new byte[USER_BANK_BYTES];
        final Map<LockTarget, Integer> locks = new EnumMap<>(LockTarget.class);
        /**
         * In this stub every tag reports an RSSI of -50.0 on every read. A real reader reports the
         * signal strength it measured for each read.
         */
        final double rssi = -50.0;

        FieldTag(byte[] epc, byte[] tid) {
            this.epcBank = new byte[4 + epc.length];
            int pc = (epc.length / 2) << 11;
            epcBank[2] = (byte) (pc >> 8);
            epcBank[3] = (byte) pc;
            System.arraycopy(epc, 0, epcBank, 4, epc.length);
            this.tid = tid;
            updateCrc();
            for (LockTarget target : LockTarget.values()) {
                locks.put(target, UNLOCKED);
            }
        }

        byte[] epc() {
            return Arrays.copyOfRange(epcBank, 4, epcBank.length);
        }

        byte[] bank(RFIDMemoryBank bank) {
            switch (bank) {
                case Reserved:
                    return reserved;
                case TID:
                    return tid;
                case User:
                    return user;
                default:
                    return epcBank;
            }
        }

        boolean write(RFIDMemoryBank bank, int offset, byte[] data, byte[] password) {
            byte[] memory = bank(bank);
            if (offset + data.length > memory.length || isLocked(bank, offset, data.length, password)) {
                return false;
            }
            System.arraycopy(data, 0, memory, offset, data.length);
            if (bank == RFIDMemoryBank.EPC) {
                updateCrc();
            }
            return true;
        }

        /** A locked part takes writes only with the access password; a permanent lock takes none. */
        private boolean isLocked(RFIDMemoryBank bank, int offset, int length, byte[] password) {
            List<LockTarget> targets = new ArrayList<>();
            switch (bank) {
                case Reserved:
                    if (offset < 4) {
                        targets.add(LockTarget.KillPassword);
                    }
                    if (offset + length > 4) {
                        targets.add(LockTarget.AccessPassword);
                    }
                    break;
                case EPC:
                    targets.add(LockTarget.EPCBank);
                    break;
                case TID:
                    targets.add(LockTarget.TIDBank);
                    break;
                default:
                    targets.add(LockTarget.UserBank);
                    break;
            }
            for (LockTarget target : targets) {
                int state = locks.get(target);
                if (state == PERMANENTLY_LOCKED || (state == LOCKED && !isSecured(password))) {
                    return true;
                }
            }
            return false;
        }

        boolean setLock(LockTarget target, int state, byte[] password) {
            if (!isSecured(password) || locks.get(target) == PERMANENTLY_LOCKED) {
                return false;
            }
            locks.put(target, state);
            return true;
        }

        private boolean isSecured(byte[] password) {
            return matches(Arrays.copyOfRange(reserved, 4, 8), password);
        }

        /** CRC-16 of Gen2 (polynomial 0x1021, preset 0xFFFF, inverted) over PC and EPC. */
        private void updateCrc() {
            int crc = 0xFFFF;
            for (int i = 2; i < epcBank.length; i++) {
                crc ^= (epcBank[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
                }
            }
            crc = ~crc & 0xFFFF;
            epcBank[0] = (byte) (crc >> 8);
            epcBank[1] = (byte) crc;
        }
    }
}
