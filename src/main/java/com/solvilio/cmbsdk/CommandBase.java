package com.solvilio.cmbsdk;

/**
 * Settings model of the camera reader, shared by CommandProcessor and ScannerParams: the DMCC
 * settings it knows (CommandName), the kinds of request, the symbology groups of the multi-code
 * limits and the tables ScannerParams.handle indexes.
 */
class CommandBase {
    // CommandName flags. READABLE settings are the configuration (reset by CONFIG.DEFAULT),
    // WRITABLE ones are reset by DEVICE.DEFAULT, PERSISTENT ones are saved by CONFIG.SAVE.
    static final int SETTABLE = 1, READABLE = 2, WRITABLE = 4, PERSISTENT = 8;
    static final int CONFIG = SETTABLE | READABLE | WRITABLE | PERSISTENT;
    static final int DEVICE = SETTABLE | WRITABLE;

    /** Kind of request: GET or SET of a setting, or an action without either. */
    enum CommandType {
        GET, SET, OTHER
    }

    /** Symbology groups with their own maximum in multi-code scanning. */
    enum SymbologyGroup {
        DATA_MATRIX, QR_MAXI_AZTEC_CODE, DOT_CODE, ONED_STACKED_POSTAL
    }

    /**
     * The DMCC settings of the camera reader. ScannerParams.handle picks its branch by ordinal,
     * so the constants are grouped in the order of rangeBounds. Codes are {code, subcode, flag or
     * param} in the bit table of com.lormebex.BarcodeScanner: 1 Data Matrix, 2 Code 39, 4 DataBar
     * (subcodes 1 DataBar-14, 4 Expanded), 8 Code 128, 16 UPC/EAN (subcodes 1 EAN-13, 2 EAN-8,
     * 4 UPC-A, 8 UPC-E), 32 Aztec, 64 PDF417 (subcodes 1 PDF417, 2 MicroPDF), 128 Interleaved
     * 2 of 5, 256 QR (subcodes 1 Model 2, 2 Micro), 512 Codabar, 1024 Code 93, 2048 Code 25,
     * 4096 Code 11, 8192 MSI, 16384 MaxiCode, 32768 postal, 65536 DotCode, 131072 Telepen.
     * Default values of {-501} mark what the decoder cannot do: such settings answer "not
     * supported".
     */
    enum CommandName {
        // [0, rangeBounds[0]): whole codes
        SYMBOL_DATAMATRIX(v(1), v(1), CONFIG),
        SYMBOL_QR(v(256), v(1), CONFIG),
        SYMBOL_C128(v(8), v(1), CONFIG),
        SYMBOL_UPC_EAN(v(16), v(1), CONFIG),
        SYMBOL_C39(v(2), v(1), CONFIG),
        SYMBOL_C93(v(1024), v(1), CONFIG),
        SYMBOL_I2O5(v(128), v(1), CONFIG),
        SYMBOL_CODABAR(v(512), v(1), CONFIG),
        SYMBOL_MAXICODE(v(16384), v(1), CONFIG),
        SYMBOL_PDF417(v(64, 1), v(1), CONFIG),
        SYMBOL_DATABAR(v(4), v(1), CONFIG),
        SYMBOL_AZTECCODE(v(32), v(1), CONFIG),
        SYMBOL_C11(v(4096), v(-501), 0),
        SYMBOL_EAN_UCC(v(0), v(-501), 0),
        SYMBOL_PHARMACODE(v(0), v(-501), 0),
        SYMBOL_VERICODE(v(0), v(-501), 0),
        SYMBOL_RPC(v(0), v(-501), 0),
        SYMBOL_MSI(v(8192), v(-501), 0),
        SYMBOL_DOTCODE(v(65536), v(-501), 0),
        SYMBOL_C25(v(2048), v(-501), 0),
        SYMBOL_OCR(v(0), v(-501), 0),
        // [rangeBounds[0], rangeBounds[1]): subcodes
        SYMBOL_POSTNET(v(32768, 1), v(-501), 0),
        SYMBOL_PLANET(v(32768, 2), v(-501), 0),
        SYMBOL_4STATE_IMB(v(32768, 4), v(-501), 0),
        SYMBOL_4STATE_RMC(v(32768, 8), v(-501), 0),
        SYMBOL_4STATE_JAP(v(32768, 16), v(-501), 0),
        SYMBOL_4STATE_UPU(v(32768, 32), v(-501), 0),
        // [rangeBounds[1], rangeBounds[2]): symbology options
        C11_CHKCHAR_OPTION(v(4096), v(-501), 0),
        MSI_CHKCHAR_OPTION(v(8192), v(-501), 0),
        UPC_EAN_SUPPLEMENT("UPC-EAN.SUPPLEMENT", v(16, 1), v(0), CONFIG),
        I2O5_CHKCHAR(v(128, 1), v(-501), 0),
        C39_CHKCHAR(v(2, 1), v(0), CONFIG),
        C39_ASCII(v(2, 2), v(-501), 0),
        C93_ASCII(v(1024, 1), v(-501), 0),
        // [rangeBounds[2], rangeBounds[3]): code sizes {on, min, max}
        C11_CODESIZE(v(4096), v(-501), 0),
        C25_CODESIZE(v(2048), v(-501), 0),
        I2O5_CODESIZE(v(128), v(1, 2, 50), CONFIG),
        C39_CODESIZE(v(2), v(1, 2, 50), CONFIG),
        C93_CODESIZE(v(1024), v(1, 2, 50), CONFIG),
        CODABAR_CODESIZE(v(512), v(1, 2, 50), CONFIG),
        MSI_CODESIZE(v(8192), v(-501), 0),
        // [rangeBounds[3], rangeBounds[4]): firmware and decoder
        DEVICE_FIRMWARE_VER(null, null, 0),
        DECODER_EFFORT(null, v(2), CONFIG),
        DECODER_1D_SYMBOLORIENTATION(null, v(0), CONFIG),
        // [rangeBounds[4], rangeBounds[5]): trigger, outputs, device, feedback, multi-code
        TRIGGER_TYPE(null, v(2), CONFIG),
        LIGHT_AIMER(null, v(0), CONFIG),
        LIGHT_AIMER_TIMEOUT(null, v(0), CONFIG),
        IMAGE_FORMAT(null, v(1), CONFIG),
        IMAGE_QUALITY(null, v(50), CONFIG),
        IMAGE_SIZE(null, v(1), CONFIG),
        // Set by the session itself, so neither default resets it.
        DATA_RESULT_TYPE(null, v(1), SETTABLE),
        DEVICE_ID(null, v(0), DEVICE | PERSISTENT),
        // Not READABLE: CONFIG.DEFAULT must keep the framing of the live connection.
        COM_DMCC_RESPONSE(null, v(1), DEVICE),
        COM_DMCC_HEADER(null, v(1), DEVICE),
        MULTICODE_ALLOW_REREAD(null, v(0), CONFIG),
        FOCUS_FOCUSTIME(null, v(3), CONFIG),
        DECODER_MAX_SCAN_TIMEOUT(null, v(60), CONFIG),
        BEEP_GOOD(null, v(1, 1), CONFIG),
        LIGHT_INTERNAL_ENABLE(null, v(0), CONFIG),
        // SET is taken apart by CommandProcessor; DEVICE.DEFAULT rebuilds the name.
        DEVICE_NAME(null, null, WRITABLE),
        DEVICE_SERIAL_NUMBER(null, null, 0),
        DEVICE_TYPE(null, null, 0),
        SYMBOL_MICROPDF417(v(64, 2), v(-501), 0),
        MULTICODE_NUMBER_OF_CODES(null, v(1), CONFIG),
        MULTICODE_ALLOW_PARTIAL(null, v(0), CONFIG),
        MULTICODE_MAX_NUMBER_OF_CODES(null, v(0, 1), CONFIG),
        SYMBOL_TELEPEN(v(131072), v(-501), 0),
        // Actions, handled by CameraConnector without GET or SET
        TRIGGER(null, v(-501), 0),
        BEEP(null, v(-501), 0),
        // [rangeBounds[5], rangeBounds[6]): camera and scan area
        CAMERA_ZOOM(null, v(0), CONFIG),
        CAMERA_ZOOM_PERCENT(null, v(150, 300), CONFIG),
        DECODER_THREADS_USED(null, v(Math.min(2, cores())), CONFIG),
        DECODER_CENTERING_WINDOW(null, v(50, 50, 10, 10), CONFIG),
        DECODER_REREAD_TIME(null, v(0), CONFIG),
        DECODER_ROI_PERCENT(null, v(2, 96, 2, 96), CONFIG),
        DATABAR_GROUP(v(4, 5), v(1), CONFIG),
        SYMBOL_4STATE_AUS(v(32768, 64), v(-501), 0),
        SYMBOL_C39_CONVERT_TO_C32(v(2, 4), v(-501), 0),
        DECODER_DISPLAY_TARGET(null, v(0), CONFIG),
        DECODER_USE_CENTERING(null, v(1), CONFIG),
        DECODER_TARGET_DECODING(null, v(0), CONFIG),
        // [rangeBounds[6], rangeBounds[7]): decoder params and subcodes
        C25_QZ_SIZE(v(2048, 1), v(-501), 0),
        CODABAR_QZ_SIZE(v(512, 1), v(-501), 0),
        I205_QZ_SIZE("I2O5.QZ-SIZE", v(128, 1), v(-501), 0),
        MSI_QZ_SIZE(v(8192, 1), v(-501), 0),
        C11_QZ_SIZE(v(4096, 1), v(-501), 0),
        C39_QZ_SIZE(v(2, 1), v(-501), 0),
        C128_QZ_SIZE(v(8, 1), v(-501), 0),
        QR_MODEL2(v(256, 1), v(1), CONFIG),
        QR_MICRO(v(256, 2), v(-501), 0),
        TELEPEN_VERIFICATION(v(131072, 2), v(-501), 0),
        C11_VERIFICATION(v(4096, 2), v(-501), 0),
        C128_VERIFICATION(v(8, 2), v(-501), 0),
        C25_VERIFICATION(v(2048, 2), v(-501), 0),
        C93_VERIFICATION(v(1024, 2), v(-501), 0),
        C39_VERIFICATION(v(2, 2), v(-501), 0),
        CODABAR_VERIFICATION(v(512, 2), v(-501), 0),
        I2O5_VERIFICATION(v(128, 2), v(-501), 0),
        UPC_EAN_VERIFICATION("UPC-EAN.VERIFICATION", v(16, 2), v(-501), 0),
        MSI_VERIFICATION(v(8192, 2), v(-501), 0),
        DATABAR_VERIFICATION(v(4, 2), v(-501), 0),
        TELEPEN_FORCE_NUMERIC(v(131072, 1), v(-501), 0),
        // [rangeBounds[7], ...): read-only values, vibration, check characters
        C11_CODESIZE_RANGE(null, v(-501), 0),
        C25_CODESIZE_RANGE(null, v(-501), 0),
        I2O5_CODESIZE_RANGE(null, v(2, 50), 0),
        C39_CODESIZE_RANGE(null, v(2, 50), 0),
        C93_CODESIZE_RANGE(null, v(2, 50), 0),
        CODABAR_CODESIZE_RANGE(null, v(2, 50), 0),
        MSI_CODESIZE_RANGE(null, v(-501), 0),
        DECODER_MAX_THREADS(null, v(cores()), 0),
        VIBRATION_GOOD(null, v(1), CONFIG),
        C11_CHKCHAR(v(4096), v(-501), 0),
        MSI_CHKCHAR(v(8192), v(-501), 0),
        C25_CHKCHAR(v(2048, 2), v(-501), 0),
        COOP_CHKCHAR(v(2048, 4), v(-501), 0),
        IATA_CHKCHAR(v(2048, 8), v(-501), 0),
        MATRIX_CHKCHAR(v(2048, 16), v(-501), 0),
        INVERTED_CHKCHAR(v(2048, 32), v(-501), 0);

        private final String key;
        private final int[] codes;
        private final int[] defaults;
        private final int flags;

        /** The DMCC key follows the constant: the first '_' becomes '.', the others '-'. */
        CommandName(int[] codes, int[] defaults, int flags) {
            this(null, codes, defaults, flags);
        }

        CommandName(String key, int[] codes, int[] defaults, int flags) {
            this.key = key != null ? key : name().replaceFirst("_", ".").replace('_', '-');
            this.codes = codes;
            this.defaults = defaults;
            this.flags = flags;
        }

        // Static methods may run while the constants are built; CommandBase must not, as its
        // tables are made from these constants.
        private static int[] v(int... values) {
            return values;
        }

        private static int cores() {
            return Math.max(1, Runtime.getRuntime().availableProcessors());
        }

        /** The DMCC key, e.g. "COM.DMCC-HEADER". */
        String getName() {
            return key;
        }

        /** The DMCC key, by which CommandProcessor finds the setting. */
        String getKey() {
            return key;
        }

        /** The DMCC key, also the preference key of a saved value. */
        String getCommand() {
            return key;
        }

        /** {code, subcode or flag or param} in BarcodeScanner's bit table; null if no code. */
        int[] getCodes() {
            return codes;
        }

        /** A fresh copy of the default values ({-501}: not supported; null: none). */
        int[] getDefaultValues() {
            return defaults != null ? defaults.clone() : null;
        }

        boolean isSettable() {
            return (flags & SETTABLE) != 0;
        }

        boolean isReadable() {
            return (flags & READABLE) != 0;
        }

        boolean isWritable() {
            return (flags & WRITABLE) != 0;
        }

        boolean isPersistent() {
            return (flags & PERSISTENT) != 0;
        }
    }

    /** First ordinal of each branch after the first in ScannerParams.handle. */
    static final int[] rangeBounds = {
            CommandName.SYMBOL_POSTNET.ordinal(), CommandName.C11_CHKCHAR_OPTION.ordinal(),
            CommandName.C11_CODESIZE.ordinal(), CommandName.DEVICE_FIRMWARE_VER.ordinal(),
            CommandName.TRIGGER_TYPE.ordinal(), CommandName.CAMERA_ZOOM.ordinal(),
            CommandName.C25_QZ_SIZE.ordinal(), CommandName.C11_CODESIZE_RANGE.ordinal()};

    /** Check-character flags of Code 11, chosen by C11.CHKCHAR-OPTION 0..1. */
    static final int[] c11Flags = {1, 2};
    /** Check-character flags of MSI, chosen by MSI.CHKCHAR-OPTION 0..5. */
    static final int[] msiFlags = {1, 2, 4, 8, 16, 32};
    /** Decoder directions by DECODER.1D-SYMBOLORIENTATION: 0 both, 1 horizontal, 2 vertical, 3 omni. */
    static final int[] orientations = {3, 1, 2, 4};

    static final String firmwareVersion = DataManSystem.getVersion();
    /** Cap on concurrent decode threads. */
    static final int maxThreads = CommandName.DECODER_MAX_THREADS.getDefaultValues()[0];
    /** Decode threads used until DECODER.THREADS-USED is set. */
    static final int DEFAULT_DECODE_MODE = CommandName.DECODER_THREADS_USED.getDefaultValues()[0];

    /** Name of the reader, shared by all settings; "" until built from the device ID or set. */
    static String deviceName = "";

    /**
     * The base handles no setting; ScannerParams does.
     *
     * @return "501", not supported
     */
    public String handle(CommandType cmd, int[] args, int mode) {
        return "501";
    }
}
