package Solvono.JavaPos.MetroSO;

/**
 * Scanner commands are four bytes and scale commands seven. Each group starts with its own lead
 * byte, and every command ends in 0xF1. These arrays are shared constants, so no caller may write
 * into them.
 */
public interface JPosCommands {
    //------------------------------------------
    // scanner commands

    // this is the scanner status request
    byte[] ScannerStatus = {(byte) 0xF3, 0x00, 0x20, (byte) 0xF1};

    // this is the scanner reset request
    byte[] ScannerReset = {(byte) 0xF3, 0x00, 0x40, (byte) 0xF1};

    // these are the scan engine commands for on/off
    byte[] ScannerEnable = {(byte) 0xF3, 0x11, 0x00, (byte) 0xF1};
    /**
     * The three disable variants differ only in the third byte.
     */
    byte[] ScannerDisable = {(byte) 0xF3, 0x12, 0x00, (byte) 0xF1};
    byte[] ScannerDisableFlash = {(byte) 0xF3, 0x12, 0x01, (byte) 0xF1};
    byte[] ScannerNotOnFile = {(byte) 0xF3, 0x12, 0x02, (byte) 0xF1};

    // scan engine beeper commands
    byte[] ScannerEnableBeep = {(byte) 0xF3, 0x14, 0x00, (byte) 0xF1};
    byte[] ScannerBeepNow = {(byte) 0xF3, 0x14, 0x01, (byte) 0xF1};
    byte[] ScannerRazzNow = {(byte) 0xF3, 0x14, 0x02, (byte) 0xF1};
    byte[] ScannerDisableBeep = {(byte) 0xF3, 0x18, 0x00, (byte) 0xF1};

    // this command requests the firmware versions
    byte[] ScannerFirmware = {(byte) 0xF3, 0x46, 0x00, (byte) 0xF1};

    // invalid command (for testing)
    byte[] ScannerInvalid = {(byte) 0xF3, (byte) 0x90, 0x00, (byte) 0xF1};

    // scan engine codes
    byte[] ScannerAck = {0x06};
    /**
     * Single-byte codes, not framed like the commands above.
     */
    byte[] ScannerBel = {0x07};
    byte[] ScannerRazzZ = {0x7A};
    byte[] ScannerD = {0x44};
    byte[] ScannerE = {0x45};

    //-------------------------------------------
    // these are the scale commands

    // weight requests
    byte[] ScaleEnglishWeight = {(byte) 0xF8, 0x01, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};
    /**
     * The weight requests differ only in the second byte.
     */
    byte[] ScaleMetricWeight = {(byte) 0xF8, 0x02, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};

    // scale control commands
    byte[] ScaleZero = {(byte) 0xF8, 0x03, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};
    byte[] ScaleClearDisplay = {(byte) 0xF8, 0x06, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};

    // extended status on/off (notification when the scale status changes)
    byte[] ScaleEnableExStatus = {(byte) 0xF8, 0x04, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};
    byte[] ScaleDisableExStatus = {(byte) 0xF8, 0x05, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};

    // this is used to return the current scale configuration
    byte[] ScaleReportConfig = {(byte) 0xF8, 0x21, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};

    // scale misc commands
    byte[] ScaleTestMode = {(byte) 0xF8, 0x00, 0x10, 0x00, 0x00, 0x00, (byte) 0xF1};
    /**
     * These take their sub-code in the third byte with 0x00 in the second. Status and reset use
     * the same third bytes (0x20, 0x40) as the scanner requests.
     */
    byte[] ScaleStatus = {(byte) 0xF8, 0x00, 0x20, 0x00, 0x00, 0x00, (byte) 0xF1};
    byte[] ScaleReset = {(byte) 0xF8, 0x00, 0x40, 0x00, 0x00, 0x00, (byte) 0xF1};

    // invalid command (for testing)
    byte[] ScaleInvalid = {(byte) 0xF8, (byte) 0x90, 0x00, 0x00, 0x00, 0x00, (byte) 0xF1};
}
