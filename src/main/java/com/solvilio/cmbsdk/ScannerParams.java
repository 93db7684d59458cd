/*
 * Maps scanner setting commands onto calls to the BarcodeScanner decoder library or onto fields of
 * a shared CameraConnector, and remembers the last accepted arguments in values. One ScannerParams
 * is built per CommandName. handle chooses a group of settings by comparing the setting's ordinal
 * against successive entries of rangeBounds. In that group it answers GET with a state string, or
 * checks mode and argument ranges and then applies SET. saveTo writes the stored state to
 * SharedPreferences as space-separated integers, and loadFrom reads that text back and replays it
 * through handle as a SET with mode -1. Settings affect one another only through the decoder and
 * the connector; for example, the multicode total caps the per-index maxCodes fields.
 */
package com.solvilio.cmbsdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.camera.CameraPreview;

import com.lormebex.BarcodeScanner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the handle contract from CommandBase. An instance owns only its setting and the last
 * accepted arguments. Most effects go to the native decoder or to the connector, so instances for
 * different settings see each other's changes through those two.
 */
class ScannerParams extends CommandBase {
    /**
     * Fixed identity of this instance. Its ordinal picks the branch in handle, and getCodes
     * supplies the code and the subcode or flag passed to the decoder calls, read as getCodes()[0]
     * and getCodes()[1].
     */
    final CommandName setting;
    /**
     * Starts as the setting's defaults and is replaced by the args array itself on each accepted
     * SET. GET branches index values[0] to values[2] directly, so the stored array must be at
     * least as long as the branch reads.
     */
    int[] values;

    /**
     * Shared camera and scan state. Many SET branches write its fields, and some GET branches read
     * them in place of values, for example numberOfCodes and the torch fields.
     */
    private final CameraConnector connector;
    // Codes that are switched on and off together with their subcodes
    private final ArrayList<Integer> codeIds = new ArrayList<>(Arrays.asList(256, 32768, 64));

    /**
     * Nothing is sent to the decoder here. values only holds the defaults, so a GET that reads
     * values works before any SET or load.
     */
    ScannerParams(CameraConnector connector, CommandName setting) {
        this.connector = connector;
        this.setting = setting;
        this.values = setting.getDefaultValues();
    }

    /**
     * Tests that every bit of codeId is in the active code mask. For example, codeId 64 against
     * the mask 64 | 256 = 320 gives 320 & 64 = 64, so the result is true. A codeId of 0 always
     * passes.
     */
    private boolean isCodeEnabled(int codeId) {
        int visibleCodes = BarcodeScanner.MWBgetActiveCodes();
        return (codeId & visibleCodes) == codeId;
    }

    /**
     * Same all-bits test, against the subcode mask the decoder reports for code. A flag with
     * several bits set is true only when all of them are active.
     */
    private boolean isSubcodeEnabled(int code, int flag) {
        int visibleFlags = BarcodeScanner.MWBgetActiveSubcodes(code);
        return (flag & visibleFlags) == flag;
    }

    /**
     * Clears each flag in the array on the same code, one call per entry. The check-character
     * branches use it to reset a whole group before enabling at most one member.
     */
    public static void disableFlags(int code, int[] flags) {
        for (int flag : flags)
            BarcodeScanner.MWBdisableFlag(code, flag);
    }

    /**
     * Reverses valuesToString and replays the result through handle as a SET. A null or empty
     * string does nothing. Any token that is not an integer makes Integer.parseInt throw
     * NumberFormatException, which propagates to the caller.
     */
    private void applyValues(String savedValues) {
        if (!TextUtils.isEmpty(savedValues)) {
            String[] split = savedValues.split(" ");
            int[] intValues = new int[split.length];
            for (int i = 0; i < split.length; i++)
                intValues[i] = Integer.parseInt(split[i]);

            // Mode -1 is the value every SET branch accepts in place of an argument count. The
            // returned code is dropped, so a saved value that fails the range checks leaves values
            // unchanged.
            handle(CommandType.SET, intValues, -1);
        }
    }

    /**
     * Joins the stored integers with single spaces, the format applyValues splits. For example,
     * {1, 4, 20} becomes "1 4 20". A null or empty array gives "".
     */
    private String valuesToString() {
        StringBuilder result = new StringBuilder();
        if (values != null && values.length > 0) {
            result.append(values[0]);

            for (int i = 1; i < values.length; i++)
                result.append(" ").append(values[i]);
        }
        return result.toString();
    }

    /**
     * Same all-bits test as the code and subcode checks, applied to the flag word the decoder
     * holds for code.
     */
    public final boolean isFlagEnabled(int code, int flag) {
        int enabledFlags = BarcodeScanner.MWBgetFlags(code);
        return (flag & enabledFlags) == flag;
    }

    /**
     * enabled is the on/off switch, and subcodes is the subcode mask for codeId.
     */
    public void setCodeEnabled(int codeId, int subcodes, boolean enabled) {
        // The subcode mask is changed first, so the MWBgetActiveSubcodes check below sees the mask
        // after this request.
        if (enabled)
            BarcodeScanner.MWBenableSubcode(codeId, subcodes);
        else
            BarcodeScanner.MWBdisableSubcode(codeId, subcodes);

        // Only codes listed in codeIds have their parent code toggled as well. Enabling any
        // subcode enables the code. Disabling turns the code off only when no subcode remains
        // active, so disabling one of two active subcodes leaves the code on.
        if (codeIds.contains(codeId)) {
            if (enabled)
                BarcodeScanner.MWBenableCode(codeId);
            else if (BarcodeScanner.MWBgetActiveSubcodes(codeId) == 0)
                BarcodeScanner.MWBdisableCode(codeId);
        }
    }

    // Returns "" on success, the value for GET, or an error code ("101", "102", "104", "501")
    @Override
    public String handle(CommandType cmd, int[] args, int mode) {
        // "" is the success answer. Settings that have no action for the given command also fall
        // through to it.
        String result = "";
        // First group: whole-symbology on/off switches, for ordinals below rangeBounds[0].
        if (setting.ordinal() >= 0 && rangeBounds[0] > setting.ordinal()) {
            if (cmd == CommandType.GET) {
                // GET takes no argument count above 0. Mode 0 or -1 reads the current state, and
                // any positive mode returns "102". The same check recurs in most GET branches.
                if (mode > 0)
                    return "102";

                // When the first code is 64, the state is read from that code's subcode mask for
                // getCodes()[1], not from the code mask.
                if (setting.getCodes()[0] == 64)
                    return isSubcodeEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                else
                    return isCodeEnabled(setting.getCodes()[0]) ? "ON" : "OFF";
            } else if (cmd == CommandType.SET) {
                // SET accepts mode 1, one argument, or mode -1, the replay from loadFrom. Any
                // other mode is rejected before the decoder is touched.
                if (mode != -1 && mode != 1)
                    return "102";

                // Code 64 goes through setCodeEnabled, which also enables or disables the parent
                // code because 64 is in codeIds. Any args[0] other than 1 counts as off.
                if (setting.getCodes()[0] == 64)
                    setCodeEnabled(setting.getCodes()[0], setting.getCodes()[1], args[0] == 1);
                else if (args[0] == 1)
                    BarcodeScanner.MWBenableCode(setting.getCodes()[0]);
                else
                    BarcodeScanner.MWBdisableCode(setting.getCodes()[0]);

                // Stored only after the decoder call, so GET-from-values and saveTo reflect the
                // request just applied.
                values = args;
            }
        } else if (setting.ordinal() >= rangeBounds[0] && rangeBounds[1] > setting.ordinal()) {
            if (cmd == CommandType.GET) {
                if (mode > 0)
                    return "102";

                return isSubcodeEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
            } else if (cmd == CommandType.SET) {
                if (mode != -1 && mode != 1)
                    return "102";

                // setCodeEnabled updates the subcode and, for codes in codeIds, the parent code as
                // well.
                setCodeEnabled(setting.getCodes()[0], setting.getCodes()[1], args[0] == 1);
                values = args;
            }
        } else if (setting.ordinal() >= rangeBounds[1] && rangeBounds[2] > setting.ordinal()) {
            if (cmd == CommandType.GET) {
                if (mode > 0)
                    return "102";

                switch (setting) {
                    case C11_CHKCHAR_OPTION:
                    case MSI_CHKCHAR_OPTION:
                        // Only the selected index in values[0] is reported, although SET stores
                        // both the index and the on/off argument.
                        return String.valueOf(values[0]);
                    case UPC_EAN_SUPPLEMENT:
                        // Reports every stored argument, for example "2" after a SET of {2}.
                        return valuesToString();
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // These four settings are read from the live flag word, not from values,
                        // so external flag changes show up here.
                        return isFlagEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                    default:
                        return result;
                }
            } else if (cmd == CommandType.SET) {
                if (mode != -1 && mode != 1)
                    return "102";

                switch (setting) {
                    case C11_CHKCHAR_OPTION:
                        // args[0] is an index into c11Flags, so only 0 and 1 are accepted.
                        if (args[0] != 0 && args[0] != 1)
                            return "102";

                        // Every c11 flag is cleared first, so at most one remains set afterwards.
                        // The flag at index args[0] is enabled only when args[1] is 1; any other
                        // args[1] leaves the whole group cleared.
                        disableFlags(setting.getCodes()[0], c11Flags);
                        if (args[1] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0],
                                    c11Flags[args[0]]);

                        values = args;
                        return result;
                    case MSI_CHKCHAR_OPTION:
                        // args[0] indexes msiFlags and must be from 0 to 5.
                        if (args[0] < 0 || args[0] > 5)
                            return "102";

                        // Clears the whole MSI group and then enables at most the selected entry,
                        // following the same steps as the C11 option above.
                        disableFlags(setting.getCodes()[0], msiFlags);
                        if (args[1] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0],
                                    msiFlags[args[0]]);

                        values = args;
                        return result;
                    case UPC_EAN_SUPPLEMENT:
                        // Accepts 0 to 4. The decoder sees only whether the value is zero, and the
                        // exact number is kept in values for GET.
                        if (args[0] < 0 || args[0] > 4)
                            return "102";

                        // Flag 1 on this code is enabled only for args[0] = 0. Any value from 1 to
                        // 4 disables it.
                        if (args[0] > 0)
                            BarcodeScanner.MWBdisableFlag(setting.getCodes()[0], 1);
                        else
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0], 1);

                        values = args;
                        return result;
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // Plain on/off flags: 1 enables getCodes()[1] on getCodes()[0], and any
                        // other value disables it.
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0],
                                    setting.getCodes()[1]);
                        else
                            BarcodeScanner.MWBdisableFlag(setting.getCodes()[0],
                                    setting.getCodes()[1]);

                        values = args;
                        return result;
                    default:
                        return result;
                }
            }
        } else if (setting.ordinal() >= rangeBounds[2] && rangeBounds[3] > setting.ordinal()) {
            if (cmd == CommandType.GET) {
                if (mode > 0)
                    return "102";

                // Format is a switch followed by two numbers. For example, values {1, 4, 20} give
                // "ON 4 20".
                return (values[0] == 1 ? "ON" : "OFF") + " " + values[1] + " " + values[2];
            } else if (cmd == CommandType.SET) {
                // Needs mode 3 or -1, args[1] from 2 to 50, and args[2] from args[1] to 50. For
                // example, {0, 4, 20} passes, while {0, 20, 4} fails because 4 < 20.
                if ((mode != -1 && mode != 3) || args[1] < 2 || 50 < args[1] || args[2] < args[1] || 50 < args[2])
                    return "102";

                // When args[0] is 1, the minimum length is set to 0. Otherwise it is set to
                // args[1]. args[2] is only stored and never sent to the decoder here.
                if (args[0] == 1) {
                    BarcodeScanner.MWBsetMinLength(setting.getCodes()[0], 0);
                } else {
                    BarcodeScanner.MWBsetMinLength(setting.getCodes()[0], args[1]);
                }
                values = args;
            }
        } else if (setting.ordinal() >= rangeBounds[3] && rangeBounds[4] > setting.ordinal()) {
            if (cmd == CommandType.GET) {
                if (mode > 0)
                    return "102";

                switch (setting) {
                    case DEVICE_FIRMWARE_VER:
                        // Returned unchanged, whatever value the inherited firmwareVersion holds.
                        return firmwareVersion;
                    case DECODER_EFFORT:
                    case DECODER_1D_SYMBOLORIENTATION:
                        return valuesToString();
                    default:
                        return result;
                }
            } else if (cmd == CommandType.SET) {
                switch (setting) {
                    case DEVICE_FIRMWARE_VER:
                        // Read-only: any SET answers "101" whatever the mode or arguments.
                        return "101";
                    case DECODER_EFFORT: {
                        // Effort must be from 1 to 5. It is kept on the connector and also passed
                        // to MWBsetLevel.
                        if ((mode != -1 && mode != 1) || args[0] < 1 || 5 < args[0])
                            return "102";

                        connector.decoderEffort = args[0];
                        BarcodeScanner.MWBsetLevel(args[0]);
                        values = args;
                        return result;
                    }
                    case DECODER_1D_SYMBOLORIENTATION: {
                        // args[0] from 0 to 3 is an index into orientations, and the entry found
                        // there, not args[0] itself, goes to MWBsetDirection.
                        if ((mode != -1 && mode != 1) || args[0] < 0 || 3 < args[0])
                            return "102";

                        BarcodeScanner.MWBsetDirection(orientations[args[0]]);
                        values = args;
                        return result;
                    }
                    default:
                        return result;
                }
            }
        } else if (setting.ordinal() >= rangeBounds[4] && rangeBounds[5] > setting.ordinal()) {
            if (cmd == CommandType.GET) {
                switch (setting) {
                    case TRIGGER_TYPE:
                    case LIGHT_AIMER:
                    case LIGHT_AIMER_TIMEOUT:
                    case IMAGE_FORMAT:
                    case IMAGE_QUALITY:
                    case IMAGE_SIZE:
                    case DATA_RESULT_TYPE:
                    case DEVICE_ID:
                    case COM_DMCC_RESPONSE:
                    case COM_DMCC_HEADER:
                    case MULTICODE_ALLOW_REREAD:
                    case FOCUS_FOCUSTIME:
                    case DECODER_MAX_SCAN_TIMEOUT:
                    case BEEP_GOOD:
                        if (mode > 0)
                            return "102";

                        // These settings are answered from the stored arguments only, without
                        // asking the connector or the decoder.
                        return valuesToString();
                    case LIGHT_INTERNAL_ENABLE: {
                        if (mode > 0)
                            return "102";

                        // Camera modes other than NO_AIMER and FRONT_CAMERA always report ON. While
                        // the preview runs, the live torch state is reported; otherwise the stored
                        // preference that will apply at the next start is reported.
                        if (connector.cameraType != CameraMode.NO_AIMER && connector.cameraType != CameraMode.FRONT_CAMERA)
                            return "ON";
                        else if (connector.previewing)
                            return connector.torchOn ? "ON" : "OFF";
                        else
                            return connector.torchEnabled ? "ON" : "OFF";
                    }
                    case DEVICE_NAME: {
                        if (mode > 0)
                            return "102";

                        // The name is derived lazily from the last six characters of the device
                        // ID. For example, an ID ending in "123456" gives "MX-123456". The ID must
                        // have at least six characters for the substring call.
                        if (TextUtils.isEmpty(deviceName) && BarcodeScanner.MWBgetDeviceID() != null)
                            deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);

                        return deviceName;
                    }
                    case DEVICE_SERIAL_NUMBER: {
                        if (mode > 0)
                            return "102";

                        // The ID is read afresh on each GET and is never cached in deviceName.
                        return BarcodeScanner.MWBgetDeviceID() != null ? BarcodeScanner.MWBgetDeviceID() : "N/A";
                    }
                    case DEVICE_TYPE: {
                        if (mode > 0)
                            return "102";

                        // Constant answer that does not depend on any state.
                        return "MX-Mobile";
                    }
                    case SYMBOL_MICROPDF417: {
                        if (mode > 0)
                            return "102";

                        return isSubcodeEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                    }
                    case MULTICODE_NUMBER_OF_CODES: {
                        if (mode > 0)
                            return "102";

                        // Read from the connector, so it reflects either SET path, this setting's
                        // or case 0 of MULTICODE_MAX_NUMBER_OF_CODES.
                        return String.valueOf(connector.numberOfCodes);
                    }
                    case MULTICODE_ALLOW_PARTIAL: {
                        if (mode > 0)
                            return "102";

                        return values[0] == 1 ? "ON" : "OFF";
                    }
                    case MULTICODE_MAX_NUMBER_OF_CODES: {
                        // This GET takes one argument that selects which count to report. args[0]
                        // = 0 gives the total, and 1, 2, 3 or 5 give the matching cap. Index 4 and
                        // any other value return "102".
                        if (mode != -1 && mode != 1)
                            return "102";

                        switch (args[0]) {
                            case 0:
                                return String.valueOf(connector.numberOfCodes);
                            case 1:
                                return String.valueOf(connector.maxCodes1);
                            case 2:
                                return String.valueOf(connector.maxCodes2);
                            case 3:
                                return String.valueOf(connector.maxCodes3);
                            case 5:
                                return String.valueOf(connector.maxCodes5);
                            default:
                                return "102";
                        }
                    }
                    case SYMBOL_TELEPEN: {
                        if (mode > 0)
                            return "102";

                        // Unlike the subcode settings in this group, this one reads the code mask
                        // directly.
                        return isCodeEnabled(setting.getCodes()[0]) ? "ON" : "OFF";
                    }
                    default:
                        return result;
                }
            } else if (cmd == CommandType.SET) {
                switch (setting) {
                    case TRIGGER_TYPE: {
                        // Failed checks here use break, which leads to the shared return "102"
                        // after the switch. Only 2 and 5 are accepted as trigger values.
                        if ((mode != -1 && mode != 1) || (args[0] != 2 && args[0] != 5))
                            break;

                        // Stored on the connector as scanMode, besides being kept in values.
                        connector.scanMode = args[0];
                        values = args;
                        return result;
                    }
                    case LIGHT_AIMER: {
                        // Only stored in values; nothing on the connector or the decoder changes
                        // here.
                        if ((mode != -1 && mode != 1) || (args[0] != 0 && args[0] != 1))
                            break;

                        values = args;
                        return result;
                    }
                    case LIGHT_AIMER_TIMEOUT: {
                        // Accepts 0 to 600 and only stores it; nothing else here reads it.
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 600)
                            break;

                        values = args;
                        return result;
                    }
                    case IMAGE_FORMAT: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 2)
                            break;

                        // Format index 0 to 2, kept on the connector as imageFormat.
                        connector.imageFormat = args[0];
                        values = args;
                        return result;
                    }
                    case IMAGE_QUALITY: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 100)
                            break;

                        // Quality 0 to 100, kept on the connector as imageQuality.
                        connector.imageQuality = args[0];
                        values = args;
                        return result;
                    }
                    case IMAGE_SIZE: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 3)
                            break;

                        // Size index 0 to 3, stored on the connector as imageScale.
                        connector.imageScale = args[0];
                        values = args;
                        return result;
                    }
                    case DATA_RESULT_TYPE:
                    case DEVICE_SERIAL_NUMBER:
                    case DEVICE_TYPE: {
                        // These three are read-only, so any SET answers "101" without checking
                        // mode.
                        return "101";
                    }
                    case DEVICE_ID: {
                        // Stored without a range check; only the mode is validated.
                        if (mode != -1 && mode != 1)
                            break;

                        values = args;
                        return result;
                    }
                    case COM_DMCC_RESPONSE: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 2)
                            break;

                        // Value 0 to 2, kept on the connector as useRequestIds.
                        connector.useRequestIds = args[0];
                        values = args;
                        return result;
                    }
                    case COM_DMCC_HEADER: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 2)
                            break;

                        // Value 0 to 2, kept on the connector as outputFormat.
                        connector.outputFormat = args[0];
                        values = args;
                        return result;
                    }
                    case MULTICODE_ALLOW_REREAD: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 100)
                            break;

                        // Value 0 to 100, kept on the connector as duplicateWindow.
                        connector.duplicateWindow = args[0];
                        values = args;
                        return result;
                    }
                    case FOCUS_FOCUSTIME: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 10)
                            break;

                        // Seconds are converted to milliseconds, so 3 becomes 3000. The result is
                        // also copied into the static CameraPreview.focusIntervalMs.
                        connector.focusTime = args[0] * 1000;
                        CameraPreview.focusIntervalMs = connector.focusTime;
                        values = args;
                        return result;
                    }
                    case DECODER_MAX_SCAN_TIMEOUT: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 120)
                            break;

                        // Seconds 0 to 120 become milliseconds. For example, 30 becomes 30000, and
                        // the largest allowed value is 120000.
                        connector.timeoutMs = args[0] * 1000;
                        values = args;
                        return result;
                    }
                    case BEEP_GOOD: {
                        // Needs two arguments, mode 2 or -1: a count from 0 to 3 in args[0] and a
                        // type from 0 to 2 in args[1].
                        if ((mode != -1 && mode != 2) || args[0] < 0 || args[0] > 3 || args[1] < 0 || args[1] > 2)
                            break;

                        connector.beepCount = args[0];
                        connector.beepType = args[1];
                        values = args;
                        return result;
                    }
                    case LIGHT_INTERNAL_ENABLE: {
                        if (mode != -1 && mode != 1)
                            break;

                        // In other camera modes the request changes nothing on the camera but is
                        // still stored and reported as success. A running preview gets the new
                        // state through applyFlash, and otherwise only the preference is
                        // recorded.
                        if (connector.cameraType == CameraMode.NO_AIMER || connector.cameraType == CameraMode.FRONT_CAMERA) {
                            // applyFlash receives the request directly. torchEnabled is not
                            // written in this path.
                            if (connector.previewing) {
                                connector.applyFlash(args[0] == 1);
                            } else {
                                connector.torchEnabled = args[0] == 1;
                            }
                        }
                        values = args;
                        return result;
                    }
                    case DEVICE_NAME: {
                        // Only the mode -1 replay is accepted, and it ignores args. It re-derives
                        // the name from the device ID, or clears it to "" when there is no ID, so
                        // that a later GET tries the derivation again. Every other mode answers
                        // "101".
                        if (mode == -1) {
                            if (BarcodeScanner.MWBgetDeviceID() != null)
                                deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
                            else
                                deviceName = "";
                            return result;
                        }
                        return "101";
                    }
                    case SYMBOL_MICROPDF417: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Toggles the subcode for getCodes()[1], and the parent code too when that
                        // code is in codeIds.
                        setCodeEnabled(setting.getCodes()[0], setting.getCodes()[1], args[0] == 1);
                        values = args;
                        return result;
                    }
                    case MULTICODE_NUMBER_OF_CODES: {
                        // Total must be from 1 to 255.
                        if ((mode != -1 && mode != 1) || args[0] < 1 || args[0] > 255)
                            break;

                        connector.numberOfCodes = args[0];
                        // Each cap is lowered to the new total, never raised. For example, with
                        // maxCodes2 = 5, a new total of 3 leaves maxCodes2 = 3, and raising the
                        // total later keeps it at 3.
                        if (connector.maxCodes1 > connector.numberOfCodes)
                            connector.maxCodes1 = connector.numberOfCodes;
                        if (connector.maxCodes2 > connector.numberOfCodes)
                            connector.maxCodes2 = connector.numberOfCodes;
                        if (connector.maxCodes3 > connector.numberOfCodes)
                            connector.maxCodes3 = connector.numberOfCodes;
                        if (connector.maxCodes5 > connector.numberOfCodes)
                            connector.maxCodes5 = connector.numberOfCodes;

                        // Flag 256 on code 0 is enabled only when more than one code is wanted. A
                        // total of 1 disables it.
                        if (connector.numberOfCodes > 1)
                            BarcodeScanner.MWBenableFlag(0, 256);
                        else
                            BarcodeScanner.MWBdisableFlag(0, 256);

                        values = args;
                        return result;
                    }
                    case MULTICODE_ALLOW_PARTIAL: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Only the connector flag changes. GET answers from values.
                        connector.batchMode = args[0] == 1;
                        values = args;
                        return result;
                    }
                    case MULTICODE_MAX_NUMBER_OF_CODES: {
                        // Needs mode 2 or -1, args[0] from 0 to 5, and args[1] from 0 to 255. {0,
                        // 0} is rejected so the total cannot become zero. Index 4 passes this
                        // check but falls to the default case below.
                        if ((mode != -1 && mode != 2) || args[0] < 0 || args[0] > 5
                                || args[1] < 0 || args[1] > 255 || (args[0] == 0 && args[1] == 0))
                            break;

                        switch (args[0]) {
                            case 0:
                                // Index 0 follows the same steps as MULTICODE_NUMBER_OF_CODES,
                                // including capping and flag 256, but here a total above 255 is
                                // already excluded by the check above.
                                connector.numberOfCodes = args[1];
                                if (connector.maxCodes1 > connector.numberOfCodes)
                                    connector.maxCodes1 = connector.numberOfCodes;
                                if (connector.maxCodes2 > connector.numberOfCodes)
                                    connector.maxCodes2 = connector.numberOfCodes;
                                if (connector.maxCodes3 > connector.numberOfCodes)
                                    connector.maxCodes3 = connector.numberOfCodes;
                                if (connector.maxCodes5 > connector.numberOfCodes)
                                    connector.maxCodes5 = connector.numberOfCodes;

                                if (connector.numberOfCodes > 1)
                                    BarcodeScanner.MWBenableFlag(0, 256);
                                else
                                    BarcodeScanner.MWBdisableFlag(0, 256);

                                values = args;
                                return result;
                            case 1:
                                // A cap may not exceed the current total. For example, with
                                // numberOfCodes = 3, {1, 4} returns "104" and {1, 3} is accepted.
                                if (args[1] > connector.numberOfCodes)
                                    return "104";

                                connector.maxCodes1 = args[1];
                                values = args;
                                return result;
                            case 2:
                                // Same limit for index 2, checked against the total as it stands
                                // now.
                                if (args[1] > connector.numberOfCodes)
                                    return "104";

                                connector.maxCodes2 = args[1];
                                values = args;
                                return result;
                            case 3:
                                // Same limit for index 3.
                                if (args[1] > connector.numberOfCodes)
                                    return "104";

                                connector.maxCodes3 = args[1];
                                values = args;
                                return result;
                            case 5:
                                // Same limit for index 5. Index 4 has no case and gets "102".
                                if (args[1] > connector.numberOfCodes)
                                    return "104";

                                connector.maxCodes5 = args[1];
                                values = args;
                                return result;
                            default:
                                return "102";
                        }
                    }
                    case SYMBOL_TELEPEN: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Toggles the whole code, without any subcode handling.
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableCode(setting.getCodes()[0]);
                        else
                            BarcodeScanner.MWBdisableCode(setting.getCodes()[0]);

                        values = args;
                        return result;
                    }
                    default:
                        // Settings in this group with no SET case succeed without doing anything.
                        return result;
                }
                // Reached only through a break above, which means a failed mode or range check.
                return "102";
            } else if (cmd == CommandType.OTHER && (setting == CommandName.TRIGGER || setting == CommandName.BEEP)) {
                return "501";
            }
        } else if (setting.ordinal() >= rangeBounds[5] && setting.ordinal() < rangeBounds[6]) {
            if (cmd == CommandType.GET) {
                switch (setting) {
                    case CAMERA_ZOOM:
                    case CAMERA_ZOOM_PERCENT:
                    case DECODER_THREADS_USED:
                    case DECODER_CENTERING_WINDOW:
                    case DECODER_REREAD_TIME:
                        if (mode > 0)
                            return "102";

                        return valuesToString();
                    case DECODER_ROI_PERCENT: {
                        if (mode > 0 || connector.previewController == null)
                            return "102";

                        // Arrays.toString gives "[10, 90, 20, 80]", and the regex strips the
                        // commas and brackets, leaving "10 90 20 80". A missing preview controller
                        // returns "102".
                        result = Arrays.toString(connector.previewController.getCropRect(connector.roiInPercent)).replaceAll("[,\\]\\[]", "");
                        return result;
                    }
                    case DATABAR_GROUP:
                    case SYMBOL_4STATE_AUS: {
                        if (mode > 0)
                            return "102";

                        return isSubcodeEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                    }
                    case SYMBOL_C39_CONVERT_TO_C32: {
                        if (mode > 0)
                            return "102";

                        // Read from the live flag word, not from values.
                        return isFlagEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                    }
                    case DECODER_DISPLAY_TARGET:
                    case DECODER_USE_CENTERING:
                    case DECODER_TARGET_DECODING: {
                        if (mode > 0)
                            return "102";

                        // These three answer from the stored switch, not from the connector fields
                        // that SET writes.
                        return values[0] == 1 ? "ON" : "OFF";
                    }
                    default:
                        return result;
                }
            } else if (cmd == CommandType.SET) {
                switch (setting) {
                    case CAMERA_ZOOM: {
                        // Zoom mode must be 0, 1 or 2.
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 2)
                            break;

                        connector.zoomMode = args[0];
                        values = args;
                        // Zoom limits are recomputed only after zoomMode and values are stored,
                        // so they see the new level.
                        connector.updateZoomLimits();
                        return result;
                    }
                    case CAMERA_ZOOM_PERCENT: {
                        // Two percentages from 100 to 1000 with low not above high. For example,
                        // {150, 400} passes and {400, 150} fails.
                        if ((mode != -1 && mode != 2) || args[0] < 100 || args[0] > 1000
                                || args[1] < 100 || args[1] > 1000 || args[0] > args[1])
                            break;

                        connector.zoomLow = args[0];
                        connector.zoomHigh = args[1];
                        values = args;

                        // The preview is told about the change before zoom limits are
                        // recomputed, and the order of these two calls is kept as shown.
                        connector.notifyPreviewChange();
                        connector.updateZoomLimits();
                        return result;
                    }
                    case DECODER_THREADS_USED: {
                        // Threads must be from 1 to maxThreads, and the count is stored on the
                        // connector as decodeMode.
                        if ((mode != -1 && mode != 1) || args[0] < 1 || args[0] > maxThreads)
                            break;

                        connector.decodeMode = args[0];
                        values = args;
                        return result;
                    }
                    case DECODER_CENTERING_WINDOW: {
                        // Needs four arguments in mode 4 or -1: center X and Y from 0 to 100, and
                        // width and height from 1 to 100.
                        if ((mode != -1 && mode != 4) || args[0] < 0 || args[0] > 100
                                || args[1] < 0 || args[1] > 100 || args[2] < 1 || args[2] > 100
                                || args[3] < 1 || args[3] > 100)
                            break;

                        connector.roiCenterX = args[0];
                        connector.roiCenterY = args[1];
                        connector.roiWidth = args[2];
                        connector.roiHeight = args[3];
                        // The scan rectangle is refreshed at once only while target decoding is on
                        // and a controller exists.
                        if (connector.targetDecoding && connector.previewController != null)
                            connector.previewController.updateScanRect();

                        values = args;
                        return result;
                    }
                    case DECODER_REREAD_TIME: {
                        if ((mode != -1 && mode != 1) || args[0] < 0 || args[0] > 10000)
                            break;

                        // The connector keeps milliseconds, and the decoder gets whole seconds by
                        // integer division. For example, 2500 becomes 2, and anything below 1000
                        // becomes 0.
                        connector.rereadTime = args[0];
                        BarcodeScanner.MWBsetDuplicatesTimeout(args[0] / 1000);
                        values = args;
                        return result;
                    }
                    case DECODER_ROI_PERCENT: {
                        // Unlike the other cases here, failures in this case return "102" directly
                        // instead of breaking.
                        if ((mode != -1 && mode != 4) || connector.previewController == null)
                            return "102";

                        // cropRect is refreshed before the bounds below read it, so pixel limits
                        // follow the current preview.
                        connector.cropRect = connector.previewController.getViewRect();

                        // Percent mode: args[0] must be in [0, 95), args[1] in [5, 100 - args[0]],
                        // and args[2] and args[3] likewise. For example {10, 80, 20, 60} passes
                        // because 80 <= 90 and 60 <= 80. Pixel mode: args[0] must be at least
                        // cropRect[0] and below args[1], args[1] must be at least args[0] + 64 and
                        // at most cropRect[1], and args[2] and args[3] are bounded the same way by
                        // cropRect[2] and cropRect[3].
                        int leftMin = connector.roiInPercent ? 0 : connector.cropRect[0],
                                topMin = connector.roiInPercent ? 0 : connector.cropRect[2],
                                leftMax = connector.roiInPercent ? 95 : args[1],
                                topMax = connector.roiInPercent ? 95 : args[3],
                                rightMin = connector.roiInPercent ? 5 : args[0] + 64,
                                bottomMin = connector.roiInPercent ? 5 : args[2] + 64,
                                rightMax = connector.roiInPercent ? 100 - args[0] : connector.cropRect[1],
                                bottomMax = connector.roiInPercent ? 100 - args[2] : connector.cropRect[3];

                        // This writes the shared connector field, so alignment stays off for later
                        // calls unless other code sets alignRoi again.
                        if (connector.roiInPercent)
                            connector.alignRoi = false;

                        // Left and top use an exclusive upper bound; right and bottom use an
                        // inclusive one. In pixel mode, right must be at least 64 past left, and
                        // bottom at least 64 past top.
                        if (args[0] < leftMin || args[0] >= leftMax || args[1] < rightMin || args[1] > rightMax ||
                                args[2] < topMin || args[2] >= topMax || args[3] < bottomMin || args[3] > bottomMax)
                            return "102";

                        // With alignment on, the first two values must be multiples of 8 and the
                        // last two multiples of 4. For example, {16, 320, 8, 240} passes, while 10
                        // in the first place fails.
                        if (connector.alignRoi) {
                            if (((args[0] % 8) != 0) || ((args[1] % 8) != 0) || ((args[2] % 4) != 0) || ((args[3] % 4) != 0))
                                return "102";
                        }

                        // Passes the crop to the controller, along with the percent flag and true.
                        connector.previewController.setCropRect(args, connector.roiInPercent, true);
                        values = args;
                        return result;
                    }
                    case DATABAR_GROUP:
                    case SYMBOL_4STATE_AUS: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Subcode toggle, which also toggles the parent code when that code is in
                        // codeIds.
                        setCodeEnabled(setting.getCodes()[0], setting.getCodes()[1], args[0] == 1);
                        values = args;
                        return result;
                    }
                    case SYMBOL_C39_CONVERT_TO_C32: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Plain flag toggle; any value other than 1 disables.
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0], setting.getCodes()[1]);
                        else
                            BarcodeScanner.MWBdisableFlag(setting.getCodes()[0], setting.getCodes()[1]);

                        values = args;
                        return result;
                    }
                    case DECODER_DISPLAY_TARGET: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Only the connector switch changes; nothing is sent to the decoder.
                        connector.drawRoiGuides = args[0] == 1;
                        values = args;
                        return result;
                    }
                    case DECODER_USE_CENTERING: {
                        if (mode != -1 && mode != 1)
                            break;

                        // The new switch is stored before the refresh, so updateScanRect sees it.
                        // The refresh happens only while target decoding is on.
                        connector.useRoiCustom = args[0] == 1;
                        if (connector.targetDecoding && connector.previewController != null)
                            connector.previewController.updateScanRect();
                        values = args;
                        return result;
                    }
                    case DECODER_TARGET_DECODING: {
                        if (mode != -1 && mode != 1)
                            break;

                        // Enabling refreshes the scan rectangle when a controller exists.
                        // Disabling sends an all-zero target rectangle to the decoder.
                        if (args[0] == 1) {
                            connector.targetDecoding = true;
                            if (connector.previewController != null)
                                connector.previewController.updateScanRect();
                        } else {
                            connector.targetDecoding = false;
                            BarcodeScanner.MWBsetTargetRect(0.0f, 0.0f, 0.0f, 0.0f);
                        }
                        values = args;
                        return result;
                    }
                    default:
                        return result;
                }
                // Shared rejection for any break in this group's SET switch.
                return "102";
            }
        } else if (setting.ordinal() >= rangeBounds[6] && setting.ordinal() < rangeBounds[7]) {
            if (cmd == CommandType.GET) {
                if (mode > 0)
                    return "102";

                switch (setting) {
                    case C25_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I205_QZ_SIZE:
                    case MSI_QZ_SIZE:
                    case C11_QZ_SIZE:
                    case C39_QZ_SIZE:
                    case C128_QZ_SIZE: {
                        // Quiet-zone sizes are read back from the decoder parameter, not from
                        // values.
                        return String.valueOf(BarcodeScanner.MWBgetParam(setting.getCodes()[0], setting.getCodes()[1]));
                    }

                    case QR_MODEL2:
                    case QR_MICRO: {
                        return isSubcodeEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                    }

                    case TELEPEN_VERIFICATION:
                    case C11_VERIFICATION:
                    case C128_VERIFICATION:
                    case C25_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case I2O5_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case MSI_VERIFICATION:
                    case DATABAR_VERIFICATION: {
                        // Only a parameter value of exactly 1 reports ON.
                        return (BarcodeScanner.MWBgetParam(setting.getCodes()[0], setting.getCodes()[1]) == 1) ? "ON" : "OFF";
                    }

                    case TELEPEN_FORCE_NUMERIC: {
                        return isFlagEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";
                    }
                    default:
                        return result;
                }
            } else if (cmd == CommandType.SET) {
                if (mode != -1 && mode != 1)
                    return "102";

                switch (setting) {
                    case C25_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I205_QZ_SIZE:
                    case MSI_QZ_SIZE:
                    case C11_QZ_SIZE:
                    case C39_QZ_SIZE:
                    case C128_QZ_SIZE: {
                        // Size must be from 0 to 100 and is written straight to the decoder
                        // parameter.
                        if (args[0] < 0 || args[0] > 100)
                            return "102";

                        BarcodeScanner.MWBsetParam(setting.getCodes()[0], setting.getCodes()[1], args[0]);
                        values = args;
                        return result;
                    }

                    case QR_MODEL2:
                    case QR_MICRO: {
                        // No range check: 1 enables the subcode and anything else disables it.
                        setCodeEnabled(setting.getCodes()[0], setting.getCodes()[1], args[0] == 1);
                        values = args;
                        return result;
                    }

                    case TELEPEN_VERIFICATION:
                    case C11_VERIFICATION:
                    case C128_VERIFICATION:
                    case C25_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case I2O5_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case MSI_VERIFICATION:
                    case DATABAR_VERIFICATION: {
                        // Normalized to 0 or 1 before the decoder sees it. For example, 2 writes
                        // 0, while values still keeps 2.
                        int newVal = (args[0] == 1) ? 1 : 0;
                        BarcodeScanner.MWBsetParam(setting.getCodes()[0], setting.getCodes()[1], newVal);
                        values = args;
                        return result;
                    }

                    case TELEPEN_FORCE_NUMERIC: {
                        // Plain flag toggle on the code named by getCodes()[0].
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0], setting.getCodes()[1]);
                        else
                            BarcodeScanner.MWBdisableFlag(setting.getCodes()[0], setting.getCodes()[1]);
                        values = args;
                        return result;
                    }
                    default:
                        return result;
                }
            }
        } else if (setting.ordinal() >= rangeBounds[7]) {
            if (cmd == CommandType.GET) {
                if (mode > 0)
                    return "102";

                switch (setting) {
                    case C11_CODESIZE_RANGE:
                    case C25_CODESIZE_RANGE:
                    case I2O5_CODESIZE_RANGE:
                    case C39_CODESIZE_RANGE:
                    case C93_CODESIZE_RANGE:
                    case CODABAR_CODESIZE_RANGE:
                    case MSI_CODESIZE_RANGE:
                    case DECODER_MAX_THREADS:
                        // Ranges and the thread limit are answered from the stored arguments only.
                        return valuesToString();

                    case VIBRATION_GOOD:
                    case C11_CHKCHAR:
                    case MSI_CHKCHAR:
                        // These answer from values[0]. The check-character cases read only the
                        // switch and ignore the stored index.
                        return values[0] == 1 ? "ON" : "OFF";

                    case C25_CHKCHAR:
                    case COOP_CHKCHAR:
                    case IATA_CHKCHAR:
                    case MATRIX_CHKCHAR:
                    case INVERTED_CHKCHAR:
                        // Read from the live flag word on the setting's code.
                        return isFlagEnabled(setting.getCodes()[0], setting.getCodes()[1]) ? "ON" : "OFF";

                    default:
                        return result;
                }
            } else if (cmd == CommandType.SET) {
                if (mode != -1 && mode != 1)
                    return "102";

                switch (setting) {
                    case VIBRATION_GOOD: {
                        // Only the connector switch changes.
                        connector.vibrateOnRead = args[0] == 1;
                        values = args;
                        return result;
                    }
                    case C11_CHKCHAR: {
                        // args[1] is an index into c11Flags. Enabling sets that flag without
                        // clearing the rest of the group, unlike C11_CHKCHAR_OPTION. Disabling
                        // clears every flag in the group.
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0],
                                    c11Flags[args[1]]);
                        else
                            disableFlags(setting.getCodes()[0], c11Flags);

                        values = args;
                        return result;
                    }
                    case MSI_CHKCHAR: {
                        // Same scheme as C11 above, with args[1] indexing msiFlags.
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0],
                                    msiFlags[args[1]]);
                        else
                            disableFlags(setting.getCodes()[0], msiFlags);

                        values = args;
                        return result;
                    }
                    case C25_CHKCHAR:
                    case COOP_CHKCHAR:
                    case IATA_CHKCHAR:
                    case MATRIX_CHKCHAR:
                    case INVERTED_CHKCHAR: {
                        // Plain flag toggle: 1 enables getCodes()[1] on getCodes()[0], and any
                        // other value disables it.
                        if (args[0] == 1)
                            BarcodeScanner.MWBenableFlag(setting.getCodes()[0],
                                    setting.getCodes()[1]);
                        else
                            BarcodeScanner.MWBdisableFlag(setting.getCodes()[0],
                                    setting.getCodes()[1]);

                        values = args;
                        return result;
                    }
                    default:
                        return result;
                }
            }
        }

        // Reached when a group has no branch for the command type, for example OTHER outside the
        // trigger and beep cases.
        return result;
    }

    /**
     * DEVICE_NAME is recognized by comparing command strings and saves deviceName. Every other
     * setting saves valuesToString under its command key. apply() writes asynchronously.
     */
    void saveTo(SharedPreferences pref) {
        String value = CommandName.DEVICE_NAME.getCommand().equals(setting.getCommand()) ? deviceName : valuesToString();
        // The multicode caps are saved as five keys ending in _0, _1, _2, _3 and _5, each holding
        // "index count", for example "2 3". This is the two-argument SET format, so loadFrom can
        // replay each key as is.
        if (setting == CommandName.MULTICODE_MAX_NUMBER_OF_CODES)
            pref.edit()
                    .putString(setting.getCommand() + "_0", "0 " + connector.numberOfCodes)
                    .putString(setting.getCommand() + "_1", "1 " + connector.maxCodes1)
                    .putString(setting.getCommand() + "_2", "2 " + connector.maxCodes2)
                    .putString(setting.getCommand() + "_3", "3 " + connector.maxCodes3)
                    .putString(setting.getCommand() + "_5", "5 " + connector.maxCodes5)
                    .apply();
        else
            pref.edit().putString(setting.getCommand(), value).apply();
    }

    void loadFrom(SharedPreferences pref) {
        // The multicode caps are restored key by key instead of through one stored string.
        if (setting == CommandName.MULTICODE_MAX_NUMBER_OF_CODES) {
            // Index 0 is replayed first, so the total is restored before the caps are checked
            // against it. Replaying a cap first could return "104" against an older total.
            for (int i = 0; i <= 5; i++) {
                // No _4 key is written, and index 4 would be rejected anyway, so it is skipped.
                if (i != 4)
                    applyValues(pref.getString(setting.getCommand() + "_" + i, null));
            }
        } else {
            // A missing key yields null, which applyValues ignores, so the defaults stay in place.
            applyValues(pref.getString(setting.getCommand(), null));
        }
    }
}
