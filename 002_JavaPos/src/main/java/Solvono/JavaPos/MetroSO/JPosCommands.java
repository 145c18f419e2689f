/*
 * Declares fixed byte frames for commands sent to a scanner and a scale, as interface constants
 * that any implementing class can use by name without qualification. Each scanner frame is four
 * bytes opening with 0xF3, each scale frame seven bytes opening with 0xF8, and all of them close
 * with 0xF1; the acknowledgement byte is the exception.
 */
package Solvono.JavaPos.MetroSO;

//------------------------------------------------------------------------------
/*
Command byte sequences for the scanner and the scale
*/
//------------------------------------------------------------------------------
public interface JPosCommands
// Scanner
{
  /**
   * Scanner entries differ only in the two middle bytes, so adding a command means choosing those
   * two and keeping the outer 0xF3 and 0xF1.
   */
  static final byte[] ScannerStatus = new byte[]{(byte)0xF3, 0x00, 0x20, (byte)0xF1};
  static final byte[] ScannerReset = new byte[]{(byte)0xF3, 0x00, 0x40, (byte)0xF1};
  static final byte[] ScannerEnable = new byte[]{(byte)0xF3, 0x11, 0x00, (byte)0xF1};
  static final byte[] ScannerDisable = new byte[]{(byte)0xF3, 0x12, 0x00, (byte)0xF1};
  static final byte[] ScannerDisableFlash = new byte[]{(byte)0xF3, 0x12, 0x01, (byte)0xF1};
  static final byte[] ScannerNotOnFile = new byte[]{(byte)0xF3, 0x12, 0x02, (byte)0xF1};
  static final byte[] ScannerEnableBeep = new byte[]{(byte)0xF3, 0x14, 0x00, (byte)0xF1};
  static final byte[] ScannerBeepNow = new byte[]{(byte)0xF3, 0x14, 0x01, (byte)0xF1};
  static final byte[] ScannerDisableBeep = new byte[]{(byte)0xF3, 0x18, 0x00, (byte)0xF1};
  static final byte[] ScannerFirmware = new byte[]{(byte)0xF3, 0x46, 0x00, (byte)0xF1};
  static final byte[] ScannerInvalid = new byte[]{(byte)0xF3, (byte)0x90, 0x00, (byte)0xF1};
  /**
   * Unlike the framed commands, this is the single ASCII ACK control byte, with no lead or closing
   * byte.
   */
  static final byte[] ScannerAck = new byte[]{0x06};
// Scale
  static final byte[] ScaleEnglishWeight = new byte[]{(byte)0xF8, 0x01, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  /**
   * Every scale frame is 0xF8, five body bytes and 0xF1; the English-weight entry above follows
   * the same layout.
   */
  static final byte[] ScaleMetricWeight = new byte[]{(byte)0xF8, 0x02, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  static final byte[] ScaleZero = new byte[]{(byte)0xF8, 0x03, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  static final byte[] ScaleClearDisplay = new byte[]{(byte)0xF8, 0x06, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  static final byte[] ScaleEnableExStatus = new byte[]{(byte)0xF8, 0x04, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  static final byte[] ScaleDisableExStatus = new byte[]{(byte)0xF8, 0x05, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  static final byte[] ScaleReportConfig = new byte[]{(byte)0xF8, 0x21, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
  /**
   * These three leave the second byte zero and carry their value in the third, and the 0x20 and
   * 0x40 values match those in ScannerStatus and ScannerReset.
   */
  static final byte[] ScaleTestMode = new byte[]{(byte)0xF8, 0x00, 0x10, 0x00, 0x00, 0x00, (byte)0xF1};
  static final byte[] ScaleStatus = new byte[]{(byte)0xF8, 0x00, 0x20, 0x00, 0x00, 0x00, (byte)0xF1};
	static final byte[] ScaleReset = new byte[]{(byte)0xF8, 0x00, 0x40, 0x00, 0x00, 0x00, (byte)0xF1};
  /**
   * Like ScannerInvalid, this puts 0x90 in the second byte and zeros in the rest of the body.
   */
  static final byte[] ScaleInvalid = new byte[]{(byte)0xF8, (byte)0x90, 0x00, 0x00, 0x00, 0x00, (byte)0xF1};
}
