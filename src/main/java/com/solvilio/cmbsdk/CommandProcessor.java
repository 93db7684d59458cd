package com.solvilio.cmbsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.BarcodeScanner;

import java.util.ArrayList;

/**
 * Handles DataMan commands for the CameraConnector
 */
class CommandProcessor extends CommandBase {
    /**
     * One entry per CommandName, in enum order. findCommand scans this list and returns the first
     * entry whose key matches.
     */
    final ArrayList<ScannerParams> commands = new ArrayList<>();

    private final CameraConnector connector;
    /**
     * Set by validateCommand and read afterwards by sendCommand, so the two must run in that order
     * on one thread per command.
     */
    private CommandType commandType;
    private SharedPreferences preferences;

    public CommandProcessor(CameraConnector connector) {
        this.connector = connector;
        for (CommandName c : CommandName.values()) {
            commands.add(new ScannerParams(this.connector, c));
        }
    }

    /**
     * Returns "0" if the command may proceed, "101" or "501" as final errors, or "61"/"57" as
     * markers that sendCommand handles the device name or result type itself. An empty command is
     * accepted as OTHER.
     */
    private String validateCommand (String command, String control) {
        switch (command) {
            case "GET":
                commandType = CommandType.GET;
                break;
            case "SET":
                commandType = CommandType.SET;
                break;
            case "":
                commandType = CommandType.OTHER;
                break;
            default:
                commandType = null;
                // command type undefined
                return "101";
        }//end of switch (command)

        ArrayList<String> cmdList = new ArrayList<>();
        cmdList.add("BATTERY.CHARGE");
        cmdList.add("LIVEIMG.MODE");
        cmdList.add("LIVEIMG.SEND");

        // Checked before the lookup, so these controls report "501" even though they have no entry
        // in the list.
        if (cmdList.contains(control)) {
            // These controls are not supported
            return "501";
        }

        // Must come before findCommand so that setting the device name never depends on a matching
        // entry.
        if (commandType == CommandType.SET && control.equals(CommandName.DEVICE_NAME.getName())) {
            // Setting the device name is handled separately
            return "61";
        }

        ScannerParams commandParams = findCommand(control);
        if (commandParams == null) {
            // command does not exist
            return "101";
        }//end of if (commandParams == null)

        if ( commandParams.setting.getDefaultValues() != null && commandParams.setting.getDefaultValues().length == 1 &&
                commandParams.setting.getDefaultValues()[0] == -501) {
            // This configuration parameter is not supported
            return "501";
        }//end of if ( commandParams.setting.getDefaultValues() != null && ...)

        if (commandType == CommandType.SET && !commandParams.setting.isSettable()) {
            // Command exists but can not be set
            return "101";
        }//end of if (commandType == CommandType.SET && !commandParams.setting.isSettable())

        if (commandType == CommandType.SET && control.equals(CommandName.DATA_RESULT_TYPE.getName())) {
            // Setting the data result type is handled separately
            return "57";
        }//end of if (commandType == CommandType.SET && control.equals(CommandName.DATA_RESULT_TYPE.getName()))

        return "0";
    }

    /**
     * "ON" and "OFF" are matched case-insensitively and become 1 and 0. Anything else must parse
     * as an int, or NumberFormatException reaches the caller, which sendCommand turns into "102".
     */
    private int[] parseIntArgs (String[] args) {
        int[] convArgs = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            switch (args[i].toUpperCase()) {
                case "ON":
                    convArgs[i] = 1;
                    break;
                case "OFF":
                    convArgs[i] = 0;
                    break;
                default:
                    convArgs[i] = Integer.parseInt(args[i]);
            }//end of switch (args[i].toUpperCase())
        }//end of for(int i = 0 ; i < args.length; i++)
        return convArgs;
    }

    /**
     * Only bits 0-4 and 7 may be set, so the largest accepted value is 1+2+4+8+16+128 = 159. For
     * example, 5 (binary 101) is accepted; 32 (bit 5) gives retValue 0 and is rejected. 0 is
     * accepted and clears every allowed flag.
     */
    private String applyBinaryConfig(int value) {
        boolean apply[] = new boolean[] {true, true, true, true, true, false, false, true, false, false, false};
        boolean result[] = new boolean[apply.length];
        int retValue = 0;
        if (value >= 0) {
            String binaryString = "" + Integer.toBinaryString(value);
            // Reversed so that character i is bit i.
            binaryString = new StringBuilder(binaryString).reverse().toString();
            int maxLength = binaryString.length();
            // More than 11 bits means the value is at least 2048.
            if(maxLength > apply.length) {
                return "102";
            }
            for(int i = 0 ; i < maxLength; i++) {
                retValue += apply[i] ? (binaryString.charAt(i) == '1' ? Math.pow(2, i) : 0) : 0;
                result[i] = (binaryString.charAt(i) == '1');
            }
        } else {
            return "102";
        }
        // only the bits allowed by apply may be set
        if (retValue != value) {
            return "102";
        }
        // Flags at positions outside apply are left as they were.
        for (int i = 0; i < apply.length; i++) {
            if (apply[i]) {
                connector.resultOutputs[i] = result[i];
            }
        }
        return "0";
    }

    /**
     * Gets shared preferences store
     *
     * @return android.content.SharedPreferences holding the configuration
     */
    private SharedPreferences getPreferences(Context context) {
        // Cached on the first call, so later calls ignore their context argument.
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.solvilio.cmbsdk_config", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Sets mwbSetActiveCodes parameters
     */
    @SuppressWarnings("WeakerAccess")
    public void applyActiveCodes(boolean isSetWritableValues) {
        // disable all active codes
        BarcodeScanner.MWBsetActiveCodes(0);
        // Runs after every code is disabled, so only the defaults applied below enable anything.
        BarcodeScanner.MWBsetActiveSubcodes(4, 5);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);
        // apply default values of the selected settings
        for (ScannerParams cmd : commands) {
            // true applies defaults to writable settings, and false applies them to readable ones.
            if (isSetWritableValues && cmd.setting.isWritable() || !isSetWritableValues && cmd.setting.isReadable()) {
                cmd.handle(CommandType.SET, cmd.setting.getDefaultValues(), -1);
            }
        }
    }

    /**
     * Resets preferences store
     *
     * @param clearAll True to clear whole preferences store, false to only remove persistent readable settings
     */
    void resetPreferences(Context context, boolean clearAll) {
        SharedPreferences preferences = getPreferences(context);
        if (clearAll) {
            // apply() writes asynchronously, so the file may not be updated yet when this returns.
            preferences.edit().clear().apply();
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            for (ScannerParams cmd : commands) {
                if (cmd.setting.isPersistent() && cmd.setting.isReadable()) {
                    editor.remove(cmd.setting.getKey());
                    // saveTo keeps this setting under one key per selector
                    for (int i = 0; i <= 5; i++) {
                        editor.remove(cmd.setting.getKey() + "_" + i);
                    }
                }
            }
            editor.apply();
        }
    }

    /**
     * Applies saved preferences values to loaded commands
     */
    void loadSettings(Context context) {
        SharedPreferences preferences = getPreferences(context);
        for (ScannerParams cmd : commands) {
            if (cmd.setting.isPersistent()) {
                cmd.loadFrom(preferences);
            }
        }
    }

    /**
     * Saves preference values
     */
    void saveSettings(Context context) {
        SharedPreferences preferences = getPreferences(context);
        for (ScannerParams cmd : commands) {
            if (cmd.setting.isPersistent()) {
                cmd.saveTo(preferences);
            }
        }
    }

    /**
     * Returns "" when the command is handled here, an error code, or whatever ScannerParams.handle
     * returns.
     */
    @SuppressWarnings("WeakerAccess")
    public String sendCommand(String command, String control, String[] args) {
        String errorCode = validateCommand(command, control);
        if("501".equals(errorCode) ||
                "101".equals(errorCode)) {
            return errorCode;
        }
        int argsLength = 0;
        int[] convArgs = null;
        if (args != null) {
            argsLength = args.length;
        }

        // This comes before the "61" branch, so setting the device name with no argument also
        // yields "102".
        if (commandType == CommandType.SET && argsLength == 0) {
            // No arguments for SET command was encountered
            return "102";
        }

        if ("61".equals(errorCode)) {
            // the device name is expected as a single quoted argument
            if (argsLength == 1 && args[0].startsWith("\"") && args[0].endsWith("\"")) {
                // The quotes are stripped; the name goes to the shared deviceName that GET
                // DEVICE.NAME reports.
                deviceName = args[0].substring(1, args[0].length() - 1);
                return "";
            } else {
                return "102";
            }
        }//end of if ("61".equals(errorCode))

        try {
            if (args != null && args.length > 0) {
                convArgs = parseIntArgs(args);
            }
        } catch (NumberFormatException ex) {
            return "102";
        }

        int convArgsLength = 0;
        if (convArgs != null) {
            convArgsLength = convArgs.length;
        }

        if ("57".equals(errorCode)) {
            if (convArgsLength == 1) {
                String applyBinaryConfigResult = applyBinaryConfig(convArgs[0]);
                if ("0".equals(applyBinaryConfigResult)) {
                    ScannerParams setting = findCommand(control);
                    // The stored value is replaced by the whole accepted mask, for example 5.
                    setting.values = new int[1];
                    setting.values[0] = convArgs[0];
                    return "";
                } else {
                    return applyBinaryConfigResult;
                }
            } else {
                return "102";
            }
        } //end of if ("57".equals(errorCode))

        ScannerParams scannerCommand = findCommand(control);

        // Each check-character setting travels with the current value of its paired option, and
        // the reverse. Only the first argument is used, but the original argument count is still
        // passed.
        if (commandType == CommandType.SET) {
            if (control.equals(CommandName.C11_CHKCHAR.getName())) {
                ScannerParams codeSubcode = findCommand(CommandName.C11_CHKCHAR_OPTION.getName());
                return scannerCommand.handle(commandType, new int[]{convArgs[0], codeSubcode.values[0]}, convArgsLength);
            } else if (control.equals(CommandName.MSI_CHKCHAR.getName())) {
                ScannerParams codeSubcode = findCommand(CommandName.MSI_CHKCHAR_OPTION.getName());
                return scannerCommand.handle(commandType, new int[]{convArgs[0], codeSubcode.values[0]}, convArgsLength);
            } else if (control.equals(CommandName.C11_CHKCHAR_OPTION.getName())) {
                ScannerParams codeSubcode = findCommand(CommandName.C11_CHKCHAR.getName());
                return scannerCommand.handle(commandType, new int[]{convArgs[0], codeSubcode.values[0]}, convArgsLength);
            } else if (control.equals(CommandName.MSI_CHKCHAR_OPTION.getName())) {
                ScannerParams codeSubcode = findCommand(CommandName.MSI_CHKCHAR.getName());
                return scannerCommand.handle(commandType, new int[]{convArgs[0], codeSubcode.values[0]}, convArgsLength);
            }
        }
        // For a GET with no arguments, convArgs is null and the length is 0.
        return scannerCommand.handle(commandType, convArgs, convArgsLength);
    }

    /**
     * Returns null if no setting has this key. A null name throws.
     */
    ScannerParams findCommand(String name) {
        for (ScannerParams cmd : commands) {
            if (name.equals(cmd.setting.getKey())) {
                return cmd;
            }
        }
        return null;
    }
}
