/*
 * Implements a JavaPOS scanner service for a serial scanner that works either alone on its port or
 * on a port it shares with a scale, chosen by the HasScale entry. open sets the status bits and
 * the event queue, claim state gates enabling, and setDeviceEnabled registers this object with
 * m_ComArbiter under one of two framing pairs. Each incoming frame reaches NewData, which queues
 * it as a MetroDataEvent and may acknowledge it. When that event reaches NewJposEvent, the scan
 * fields are parsed and a DataEvent is fired. The scan fields are shared between that handler and
 * the getters the application calls.
 */
package Solvono.JavaPos.MetroSO;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService17;

public class MetroScan extends MetroDevice
                         implements ScannerService17, ScannerConst
{
   /**
    * Label bytes of the last frame with the framing and type bytes stripped; after open it is an
    * empty array, not null.
    */
   private byte[] m_ScanData;
   /**
    * Either the same array object as m_ScanData, when DecodeData is set, or an empty array.
    */
   private byte[] m_ScanDataLabel;
   private int m_ScanDataType;

   /**
    * Releases the claim first because release still uses m_DeviceEvents, which is closed and set
    * to null only afterwards; from then until the next open, anything that touches the queue will
    * hit a null reference.
    */
   public void close() throws JposException
   {
      if ((m_DeviceStatus & DeviceOpened) == 0)
         throw new JposException(JposConst.JPOS_E_CLOSED, "The device is already closed.");

      if ((m_DeviceStatus & DeviceClaimed) != 0)
         release();

      m_State = JposConst.JPOS_S_CLOSED;
      m_DeviceEvents.CloseQueue();
      m_DeviceEvents = null;
      m_DeviceStatus &= ~DeviceOpened;
   }

   public void deleteInstance() throws JposException
   {
      // Errors are swallowed, so deleting an instance that is already closed does not throw.
      try {close();} catch (JposException e) {}
   }

   public boolean getDecodeData() throws JposException
   {
      return (m_DeviceStatus & DecodeData) != 0;
   }

   public int getDeviceServiceVersion() throws JposException
   {
      return Scanner_Version;
   }

   public byte[] getScanData() throws JposException
   {
      // Returns the field itself rather than a copy, so the caller holds the same array that the
      // next parse replaces.
      return m_ScanData;
   }

   public byte[] getScanDataLabel() throws JposException
   {
      return m_ScanDataLabel;
   }

   public int getScanDataType() throws JposException
   {
      return m_ScanDataType;
   }

   /**
    * Does not check whether the service is already open; each call builds a new event queue and
    * resets every status bit except ScannerHasScale, which is decided below.
    */
   public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
   {
      m_DeviceEvents = new EventQueue(this);
      m_Callbacks = eventCallbacks;
      m_SerialPort = (String)m_JposEntry.getPropertyValue("portName");
      if (m_SerialPort == null) m_SerialPort = "COM1";
      // With no portName property, the name is "Scanner-COM1"; this string is the key that release
      // removes from m_ClaimedSet.
      m_ClaimName = "Scanner-" + m_SerialPort;

      // Status bits: 0x01 open, 0x02 claimed, 0x04 enabled, 0x08 data events enabled,
      // 0x10 disable after each read, 0x20 decode data, 0x10000 scanner shares the port with a scale
      m_DeviceStatus |= DeviceOpened;
      m_DeviceStatus &= ~DeviceClaimed;
      m_DeviceStatus &= ~DeviceEnabled;
      m_DeviceStatus &= ~AutoDisable;
      m_DeviceStatus &= ~DataEventEnabled;
      m_DeviceStatus &= ~DecodeData;

      // Only the exact string "1" turns on scale sharing; any other value, such as "true", clears
      // the bit just as a missing property does.
      if (m_JposEntry.hasPropertyWithName("HasScale"))
      {
         String scaleEntry = (String)m_JposEntry.getPropertyValue("HasScale");
         if (scaleEntry.equals("1"))
            m_DeviceStatus |= ScannerHasScale;
         else
            m_DeviceStatus &= ~ScannerHasScale;
      }
      else
         m_DeviceStatus &= ~ScannerHasScale;

      // The fields start as empty arrays and SCAN_SDT_UNKNOWN, so the getters return usable values
      // before the first scan.
      m_ScanData = new byte[0];
      m_ScanDataLabel = new byte[0];
      m_ScanDataType = SCAN_SDT_UNKNOWN;

      m_DeviceDescription = "Northwind scanner service driver, \u00a92003 Northwind Devices, Inc.";
      m_DeviceName = "Northwind scanner";
      m_State = JposConst.JPOS_S_IDLE;
   }

   /**
    * Requires a claim. Enable errors are ignored so that the claim is always given up, and all
    * events are blocked before the claim name is removed. notifyAll wakes any thread that is
    * waiting on m_ClaimedSet. Clearing the queue drops scans that were received but not yet
    * delivered.
    */
   public void release() throws JposException
   {
      if ((m_DeviceStatus & DeviceClaimed) == 0)
         throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Service not claimed");

      try {setDeviceEnabled(false);} catch (JposException e) {}

      try {m_DeviceEvents.SetAllowableEvents(0);} catch (EventQueueException e) {}

      synchronized (m_ClaimedSet)
      {
         m_ClaimedSet.remove(m_ClaimName);
         m_ClaimedSet.notifyAll();
      }
      m_DeviceEvents.ClearQueue();
      m_DeviceStatus &= ~DeviceClaimed;
   }

   /**
    * Command selects a fixed byte sequence to write to the port, and the values and obj arguments
    * are ignored. The scale-sharing path uses one command set and also accepts 4 and 5. The
    * standalone path has no 4 or 5, so those commands and any other unknown command do nothing.
    * The sleeps block the calling thread after each write.
    */
   public void directIO(int Command, int[] values, Object obj) throws JposException
   {
      try
      {
         if ((m_DeviceStatus & ScannerHasScale) != 0)
         {
            switch (Command)
            {
               case 1:
                  // Blocks for about three times 125 ms, so roughly 375 ms in total.
                  for (int i = 0; i < 3; i++)
                  {
                     m_ComArbiter.WriteData(m_SerialPort,
                                            JPosCommands.ScannerBeepNow);
                     Thread.sleep(125);
                  }
                  break;
               case 2:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerRazzNow);
                  Thread.sleep(1000);
                  break;
               case 3:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerBeepNow);
                  Thread.sleep(100);
                  break;
               case 4:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerEnableBeep);
                  Thread.sleep(100);
                  break;
               case 5:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerDisableBeep);
                  Thread.sleep(100);
                  break;
               case 6:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerEnable);
                  break;
               case 7:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerDisable );
                  break;
               default:
                  break;
            }
         }
         else
         {
            switch (Command)
            {
               case 1:
                  // The standalone triple write blocks for three times 300 ms, about 900 ms.
                  for (int i = 0; i < 3; i++)
                  {
                     m_ComArbiter.WriteData(m_SerialPort,
                                            JPosCommands.ScannerBel);
                     Thread.sleep(300);
                  }
                  break;
               case 2:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerRazzZ);
                  Thread.sleep(250);
                  break;
               case 3:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerBel);
                  Thread.sleep(250);
                  break;
               case 6:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerE);
                  break;
               case 7:
                  m_ComArbiter.WriteData(m_SerialPort,
                                         JPosCommands.ScannerD );
                  break;
               default:
                  break;
            }
         }
      }
      catch (ComArbiterException e) {throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());}
      catch (InterruptedException e) {Thread.currentThread().interrupt();}
   }

   public void setDecodeData(boolean param) throws JposException
   {
      if (param)
         m_DeviceStatus |= DecodeData;
      else
         m_DeviceStatus &= ~DecodeData;
   }

   /**
    * Needs a claim in both directions. If registration with the arbiter fails, the method throws
    * JPOS_E_NOHARDWARE and DeviceEnabled stays clear, though the event masks have already been
    * set. Errors from the event queue are only printed.
    */
   public void setDeviceEnabled(boolean Enable) throws JposException
   {
      if ((m_DeviceStatus & DeviceClaimed) == 0)
         throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Service not claimed");
      if (Enable)
      {
         try
         {
            m_DeviceEvents.SetAllowableEvents(MetroEventAll);
            // SetEnabledEvents replaces the mask, so the error event is set first and the data
            // event is then ORed in, only while DataEventEnabled is set.
            m_DeviceEvents.SetEnabledEvents(MetroErrorEvent);
            if ((m_DeviceStatus & DataEventEnabled) != 0)
               m_DeviceEvents.SetEnabledEvents(m_DeviceEvents.GetEnabledEvents()|MetroDataEvent);
         }
         catch (EventQueueException e) {System.out.println(e);}

         try
         {
            if ((m_DeviceStatus & ScannerHasScale) != 0)
            {
                // The scale-sharing mode registers a different start/stop pair than the standalone
                // mode and then sends an enable command; the disable branch must remove the same
                // pair that was added here.
                m_ComArbiter.AddSerialDevice(m_SerialPort, 0xf3, 0xf1, this);
                m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScannerEnable);
            }
            else
            {
               m_ComArbiter.AddSerialDevice(m_SerialPort, 0x02, 0x03, this);
            }
         }
         catch (ComArbiterException e) {throw new JposException(JposConst.JPOS_E_NOHARDWARE, e.getMessage());}
         m_DeviceStatus |= DeviceEnabled;
      }
      else
      {
         // Every error on the disable path is ignored, so DeviceEnabled is always cleared even if
         // the port could not be released.
         try {m_DeviceEvents.SetAllowableEvents(0);}
         catch (EventQueueException e) {}

         try
         {
            if ((m_DeviceStatus & ScannerHasScale) != 0)
            {
               m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScannerDisable);
               m_ComArbiter.RemoveSerialDevice(m_SerialPort, 0xf3, 0xf1);
            }
            else
            {
               m_ComArbiter.RemoveSerialDevice(m_SerialPort, 0x02, 0x03);
            }
         } catch (ComArbiterException e) {}
         m_DeviceStatus &= ~DeviceEnabled;
      }
   }

   /**
    * Only data events do any work; the other event kinds are just printed. The cast assumes that
    * every DataEvent in the queue is the MetroDataEvent built by NewData.
    */
   public void NewJposEvent(JposEvent evt)
   {
      int i;

      if (evt instanceof DataEvent)
      {
         MetroDataEvent dataEvt = (MetroDataEvent)evt;
         // A frame whose first byte is 0x02 carries one type byte at index 1. Any other frame
         // carries two type bytes, at indexes 1 and 2. Both kinds end with one trailing byte.
         if (dataEvt.Data[0] == 0x02)
         {
            // For a 15-byte frame, this copies indexes 2 through 13, which gives 12 label bytes
            // and drops the start, type and last bytes.
            m_ScanData = new byte[dataEvt.Data.length - 3];
            for (i = 0; i < m_ScanData.length; i++)
               m_ScanData[i] = dataEvt.Data[i + 2];

            if ((m_DeviceStatus & DecodeData) != 0)
            {
               // The label is not a separate copy; both fields refer to the same array.
               m_ScanDataLabel = m_ScanData;
               switch (dataEvt.Data[1])
               {
                  case 'a':
                     m_ScanDataType = SCAN_SDT_Codabar;
                     break;
                  case 'b':
                     m_ScanDataType = SCAN_SDT_Code39;
                     break;
                  case 'c':
                     m_ScanDataType = SCAN_SDT_UPCA;
                     break;
                  case 'd':
                     m_ScanDataType = SCAN_SDT_UPCE;
                     break;
                  case 'e':
                     m_ScanDataType = SCAN_SDT_ITF;
                     break;
                  case 'g':
                     m_ScanDataType = SCAN_SDT_EAN8;
                     break;
                  case 'h':
                     m_ScanDataType = SCAN_SDT_EAN13;
                     break;
                  case 'i':
                     m_ScanDataType = SCAN_SDT_Code93;
                     break;
                  case 'j':
                     m_ScanDataType = SCAN_SDT_Code128;
                     break;
                  // For type 'm', the symbology comes from the total frame length. Each pair of
                  // lengths differs by 3; a 14-byte or 17-byte frame, for example, gives UPCA_S.
                  case 'm':
                     switch (dataEvt.Data.length)
                     {
                        case 8:
                        case 11:
                           m_ScanDataType = SCAN_SDT_UPCE_S;
                           break;
                        case 10:
                        case 13:
                           m_ScanDataType = SCAN_SDT_EAN8_S;
                           break;
                        case 14:
                        case 17:
                           m_ScanDataType = SCAN_SDT_UPCA_S;
                           break;
                        case 15:
                        case 18:
                           m_ScanDataType = SCAN_SDT_EAN13_S;
                           break;
                        default:
                           m_ScanDataType = SCAN_SDT_OTHER;
                           break;
                     }
                     break;
                  default:
                     m_ScanDataType = SCAN_SDT_OTHER;
                     break;
               }
            }
            else
            {
               m_ScanDataLabel = new byte[0];
               m_ScanDataType = SCAN_SDT_UNKNOWN;
            }
         }
         else
         {
            // For a 16-byte frame, this copies indexes 3 through 14, which gives 12 label bytes.
            m_ScanData = new byte[dataEvt.Data.length - 4];
            for (i = 0; i < m_ScanData.length; i++)
               m_ScanData[i] = dataEvt.Data[i + 3];

            if ((m_DeviceStatus & DecodeData) != 0)
            {
               m_ScanDataLabel = m_ScanData;
               switch (dataEvt.Data[1])
               {
                  case 0x01:
                     // Type 0x01 is refined by the second type byte. Codes outside the listed
                     // values give SCAN_SDT_UNKNOWN, not SCAN_SDT_OTHER as in the single-type-byte
                     // format.
                     switch (dataEvt.Data[2])
                     {
                        case 0x01:
                           m_ScanDataType = SCAN_SDT_UPCE;
                           break;
                        case 0x02:
                           m_ScanDataType = SCAN_SDT_EAN8;
                           break;
                        case 0x03:
                           m_ScanDataType = SCAN_SDT_UPCA;
                           break;
                        case 0x04:
                           m_ScanDataType = SCAN_SDT_EAN13;
                           break;
                        case 0x0B:
                        case 0x15:
                        case 0x1F:
                           m_ScanDataType = SCAN_SDT_UPCE_S;
                           break;
                        case 0x0C:
                        case 0x16:
                        case 0x20:
                           m_ScanDataType = SCAN_SDT_EAN8_S;
                           break;
                        case 0x0D:
                        case 0x17:
                        case 0x21:
                           m_ScanDataType = SCAN_SDT_UPCA_S;
                           break;
                        case 0x0E:
                        case 0x18:
                        case 0x22:
                           m_ScanDataType = SCAN_SDT_EAN13_S;
                           break;
                        default:
                           m_ScanDataType = SCAN_SDT_UNKNOWN;
                           break;
                     }
                     break;
                  case 0x02:
                     m_ScanDataType = SCAN_SDT_Code39;
                     break;
                  case 0x03:
                     m_ScanDataType = SCAN_SDT_Codabar;
                     break;
                  case 0x04:
                     m_ScanDataType = SCAN_SDT_ITF;
                     break;
                  case 0x05:
                     m_ScanDataType = SCAN_SDT_Code128;
                     break;
                  case 0x06:
                     m_ScanDataType = SCAN_SDT_Code93;
                     break;
                  case 0x07:
                     m_ScanDataType = SCAN_SDT_EAN128;
                     break;
                  default:
                     m_ScanDataType = SCAN_SDT_UNKNOWN;
                     break;
               }
            }
            else
            {
               m_ScanDataLabel = new byte[0];
               m_ScanDataType = SCAN_SDT_UNKNOWN;
            }
         }
         // Data events are turned off after every delivered scan, so the application must
         // re-enable them for the next one. The event is fired only after all three scan fields
         // are updated, so a handler that reads them sees the new scan.
         try {setDataEventEnabled(false);} catch (JposException je) {}
         m_Callbacks.fireDataEvent(new DataEvent(m_Callbacks.getEventSource(), 0));
      }
      else if (evt instanceof ErrorEvent)
         System.out.println("Error Event");
      else if (evt instanceof DirectIOEvent)
         System.out.println("Direct IO Event");
      else if (evt instanceof OutputCompleteEvent)
         System.out.println("OutputComplete Event");
      else if (evt instanceof StatusUpdateEvent)
         System.out.println("Status Update Event");
   }

   /**
    * Called with a single complete frame. Frames shorter than 5 bytes are dropped without an
    * acknowledgement. A frame that begins with 0x02 is acknowledged once it is queued. If
    * AutoDisable is set, the device is disabled after each frame, which unregisters it from the
    * port.
    */
   public void NewData(byte[] data)
   {
      if (data.length < 5)
         return;

      MetroDataEvent eventData = new MetroDataEvent(m_Callbacks.getEventSource(), 0);
      eventData.Data = data;
      // If the queue refuses the event, for example while events are not allowed, the scan is lost
      // silently, but the acknowledgement below is still sent.
      try {m_DeviceEvents.InsertEnd(eventData);} catch (EventQueueException e) {}
      try
      {
         if (data[0] == 0x02)
            m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScannerAck);
      }
      catch (ComArbiterException e) {}

      try {if ((m_DeviceStatus & AutoDisable) != 0) setDeviceEnabled(false);} catch (JposException e) {}
   }
}
