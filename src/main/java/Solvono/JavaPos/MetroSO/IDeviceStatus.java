package Solvono.JavaPos.MetroSO;

public interface IDeviceStatus {

    // device connectivity
    int DeviceOpened    = 0x00001;      // set when a device is opened
    int DeviceClaimed   = 0x00002;      // set when a device is claimed
    int DeviceEnabled   = 0x00004;      // set when a device is enabled

    // device settings
    int DataEventEnabled = 0x00008;     // set when data events are enabled
    int AutoDisable     = 0x00010;      // set when auto disable is enabled
    int DecodeData      = 0x00020;      // set when decode data is supported
    int AsyncMode       = 0x00040;      // set when async mode is enabled

    // event properties
    int EventsFrozen    = 0x00080;      // set when events are frozen

    // scale properties (if implemented)
    int ScaleDisplay    = 0x00100;      // set when the on-board display is enabled
    /**
     * Pounds is zero, so masking with it always gives 0. Pounds means all three unit bits are
     * clear: (status & 0x07000) == 0.
     */
    int ScaleWeightPounds = 0x00000;    // no unit bit set: the scale has pounds
    /**
     * Unit bits can be combined. For example, Kilograms | Grams gives 0x05000.
     */
    int ScaleWeightKilograms = 0x01000; // set when the scale has kilograms
    int ScaleWeightOunces = 0x02000;    // set when the scale has ounces
    int ScaleWeightGrams = 0x04000;     // set when the scale has grams
    int ScaleRead       = 0x08000;      // set when the scale has been read

    // general scanner properties
    int ScannerHasScale = 0x10000;      // set when the scanner has a built-in scale

}
