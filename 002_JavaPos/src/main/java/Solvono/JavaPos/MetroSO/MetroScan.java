/*
 * Drives a serial barcode scanner as a JavaPOS scanner service, either alone on its port or
 * sharing a line with a scale. Enabling registers the device with the port arbiter, and each
 * incoming frame then reaches NewData. NewData queues the frame as a MetroDataEvent, acknowledges
 * lettered frames and may disable the device. NewJposEvent later splits the queued frame into scan
 * data, label and symbology type, which the getters return, and fires a data event to the
 * application. Status flags use the same low bits as the scale service, plus bit 0x10000 for the
 * shared line.
 */
package Solvono.JavaPos.MetroSO;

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

//===============================================
/*
This JavaPOS service implementation is not intended to be a general
Scanner driver. Many of the properties and methods are not supported.
*/
//===============================================
public class MetroScan extends MetroDevice implements ScannerService17, ScannerConst
{
	/**
	 * Bytes of the last scan with the frame header and trailer removed; empty until the first scan
	 * after open.
	 */
	private byte[] m_ScanData;
	/**
	 * The same array as m_ScanData when decoding is on, otherwise empty.
	 */
	private byte[] m_ScanDataLabel;
	/**
	 * Symbology constant for the last scan, or 0 when decoding is off or the code is not
	 * recognized.
	 */
	private int m_ScanDataType;
//-----------------------------------------------

//-----------------------------------------------
	public void close() throws JposException
	{
		// Throws on a second close; a claimed scanner is released first so its claim and port
		// registration are given up before the queue closes.
		if ((m_DeviceStatus & 0x1) == 0)
			throw new JposException(JPOS_E_CLOSED, "The device is already closed.");
		if ((m_DeviceStatus & 0x2) != 0)
			release();
		m_State = JPOS_S_CLOSED;
		(m_DeviceEvents).CloseQueue();
		m_DeviceEvents = null;
		m_DeviceStatus &= (~0x1);
	} // close
//-----------------------------------------------
	public void deleteInstance() throws JposException { try { close(); } catch (JposException j) { } } // deleteInstance
//-----------------------------------------------
	public boolean getDecodeData() throws JposException { return ((m_DeviceStatus & 0x20) != 0); } // getDecodeData
//-----------------------------------------------
	public int getDeviceServiceVersion() throws JposException { return 1007001; } // getDeviceServiceVersion
//-----------------------------------------------
	public byte[] getScanData() throws JposException { return m_ScanData; } // getScanData
//-----------------------------------------------
	public byte[] getScanDataLabel() throws JposException { return m_ScanDataLabel; } // getScanDataLabel
//-----------------------------------------------
	public int getScanDataType() throws JposException { return m_ScanDataType; } // getScanDataType
//-----------------------------------------------
	public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
	{
		m_DeviceEvents = new EventQueue(this);
		m_Callbacks = eventCallbacks;

// Get properties for scanner
		m_SerialPort = ((String)m_JposEntry.getPropertyValue("portName"));
		if (m_SerialPort == null)
			m_SerialPort = "COM1";
		// The claim name, such as Scanner-COM1, keys this device in the shared claimed set.
		m_ClaimName = "Scanner-" + m_SerialPort;

		m_DeviceStatus |= 0x1;
		// Clears claimed, enabled and the flags up to 0x20, so decode mode is off after every
		// open.
		m_DeviceStatus &= ~0x3E;
		if (m_JposEntry.hasPropertyWithName("HasScale"))
		{
			String scaleEntry = (String)m_JposEntry.getPropertyValue("HasScale");
			// Only the value 1 puts the scanner on the shared scale line; any other value, or no
			// entry, uses the separate registration in setDeviceEnabled.
			if (scaleEntry.equals("1"))
				m_DeviceStatus |= 0x10000; // Scanner shares the line with a scale
			else
				m_DeviceStatus &= ~0x10000;
		}
		else
			m_DeviceStatus &= ~0x10000;
// Initial values
		m_ScanData = new byte[0];
		m_ScanDataLabel = new byte[0];
		m_ScanDataType = 0;
		m_DeviceDescription = "Acme scanner service driver, ©2003 Acme Devices Ltd.";
		m_DeviceName = "Acme scanner";
		m_State = JPOS_S_IDLE; // Even though the physical device isn't claimed, this is the finished state.
	} // open
//-----------------------------------------------
	public void release() throws JposException
	{
		// Errors from disabling and masking are swallowed, so the claim is still removed and
		// waiters on the claimed set are woken.
		if ((m_DeviceStatus & 0x2) == 0)
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		try
		{
			setDeviceEnabled(false);
		}
		catch (JposException j) { }
		try
		{
			(m_DeviceEvents).SetAllowableEvents(0);
		}
		catch (EventQueueException q) { }
		synchronized (m_ClaimedSet)
		{
			m_ClaimedSet.remove(m_ClaimName);
			m_ClaimedSet.notifyAll();
		}
		(m_DeviceEvents).ClearQueue();
		m_DeviceStatus &= ~0x2;
	} // release
//-----------------------------------------------
	public void setDecodeData(boolean decodeData) throws JposException
	{
		// Bit 0x20 decides in NewJposEvent whether the label and type are filled in.
		if (decodeData)
			m_DeviceStatus |= 0x20;
		else
			m_DeviceStatus &= ~0x20;
	} // setDecodeData
//-----------------------------------------------
	public void setDeviceEnabled(boolean Enable) throws JposException
	{
		if ((m_DeviceStatus & 0x2) == 0)
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		if (Enable)
		{
			try
			{
				(m_DeviceEvents).SetAllowableEvents(31);
				(m_DeviceEvents).SetEnabledEvents(4);
				// When bit 0x8 is set, mask bit 1 is added to the enabled events.
				if ((m_DeviceStatus & 0x8) != 0)
					(m_DeviceEvents).SetEnabledEvents((m_DeviceEvents).GetEnabledEvents() | 1);
			}
			catch (EventQueueException q)
			{
				System.out.println(q);
			}
			try
			{
				// On the shared line the scanner registers with the pair 243, 241 and then writes
				// the enable command; alone it registers with 2, 3. An arbiter failure becomes
				// JPOS_E_NOHARDWARE and leaves the enabled bit clear.
				if ((m_DeviceStatus & 0x10000) != 0)
				{
					m_ComArbiter.AddSerialDevice(m_SerialPort, 243, 241, this);
					m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScannerEnable);
				}
				else
					m_ComArbiter.AddSerialDevice(m_SerialPort, 2, 3, this);
			}
			catch (ComArbiterException e) { throw new JposException(JPOS_E_NOHARDWARE, e.getMessage()); }
			m_DeviceStatus |= 0x4;
		}
		else
		{
			try
			{
				(m_DeviceEvents).SetAllowableEvents(0);
			}
			catch (EventQueueException q) { }
			try
			{
				// The disable command is sent before unregistering, while the port is still held;
				// arbiter errors are ignored and the enabled bit is cleared regardless.
				if ((m_DeviceStatus & 0x10000) != 0)
				{
					m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScannerDisable);
					m_ComArbiter.RemoveSerialDevice(m_SerialPort, 243, 241);
				}
				else
					m_ComArbiter.RemoveSerialDevice(m_SerialPort, 2, 3);
			}
			catch (ComArbiterException e) { }
			m_DeviceStatus &= ~0x4;
		}
	} // setDeviceEnabled
//------------------------------------------------------
	public void NewJposEvent(JposEvent evt)
	{
		if (evt instanceof DataEvent)
		{
			// Events queued by NewData are MetroDataEvents, which this cast relies on.
			MetroDataEvent dataEvt = (MetroDataEvent)evt;
			// A first byte of 2 marks a lettered frame: the code letter sits at byte 1, the
			// barcode starts at byte 2 and one trailing byte is dropped, so a 14-byte frame yields
			// 11 data bytes.
			if(dataEvt.Data[0] == 2)
			{
				m_ScanData = new byte[dataEvt.Data.length-3];
				for(int i=0; i < m_ScanData.length; i++)
					m_ScanData[i] = dataEvt.Data[i+2];
				if ((m_DeviceStatus & 0x20) != 0) // Determine Data Type
				{
					// The label shares the data array rather than holding a copy.
					m_ScanDataLabel = m_ScanData;
					switch (dataEvt.Data[1])
					{
						case 'm': // Supplemental variant chosen by message length
							// The two accepted lengths for each type differ by three bytes; a 14-
							// or 17-byte frame, for example, is read as UPC-A with a supplement.
							if ((dataEvt.Data.length) == 8 || (dataEvt.Data.length) == 11)
								m_ScanDataType = SCAN_SDT_UPCE_S;
							else if ((dataEvt.Data.length) == 10 || (dataEvt.Data.length) == 13)
								m_ScanDataType = SCAN_SDT_EAN8_S;
							else if ((dataEvt.Data.length) == 14 || (dataEvt.Data.length) == 17)
								m_ScanDataType = SCAN_SDT_UPCA_S;
							else if ((dataEvt.Data.length) == 15 || (dataEvt.Data.length) == 18)
								m_ScanDataType = SCAN_SDT_EAN13_S;
							else
								m_ScanDataType = SCAN_SDT_OTHER;
							break;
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
						default:
							m_ScanDataType = SCAN_SDT_OTHER;
					}
				}
				else
				{
					m_ScanDataLabel = new byte[0];
					m_ScanDataType = 0;
				}
			}
			else
			{
				// Other frames carry a symbology code at byte 1 and a subtype at byte 2, with the
				// barcode from byte 3 and one trailing byte, so an 18-byte frame yields 14 data
				// bytes.
				m_ScanData = new byte[dataEvt.Data.length-4];
				for(int i=0; i < m_ScanData.length; i++)
					m_ScanData[i] = dataEvt.Data[i+3];
				if ((m_DeviceStatus & 0x20) != 0) // Determine Data Type
				{
					m_ScanDataLabel = m_ScanData;
					switch (dataEvt.Data[1])
					{
						case 1:
							// For code 1 the subtype picks the UPC/EAN variant; subtypes 11 to 14,
							// 21 to 24 and 31 to 34 map to the supplemented UPC-E, EAN-8, UPC-A
							// and EAN-13 forms.
							switch (dataEvt.Data[2])
							{
								case 2:
									m_ScanDataType = SCAN_SDT_EAN8;
									break;
								case 1:
									m_ScanDataType = SCAN_SDT_UPCE;
									break;
								case 3:
									m_ScanDataType = SCAN_SDT_UPCA;
									break;
								case 4:
									m_ScanDataType = SCAN_SDT_EAN13;
									break;
								case 11:
								case 21:
								case 31:
									m_ScanDataType = SCAN_SDT_UPCE_S;
									break;
								case 12:
								case 22:
								case 32:
									m_ScanDataType = SCAN_SDT_EAN8_S;
									break;
								case 13:
								case 23:
								case 33:
									m_ScanDataType = SCAN_SDT_UPCA_S;
									break;
								case 14:
								case 24:
								case 34:
									m_ScanDataType = SCAN_SDT_EAN13_S;
									break;
								default:
									m_ScanDataType = 0;
							}
							break;
						case 2:
							m_ScanDataType = SCAN_SDT_Code39;
							break;
						case 3:
							m_ScanDataType = SCAN_SDT_Codabar;
							break;
						case 4:
							m_ScanDataType = SCAN_SDT_ITF;
							break;
						case 5:
							m_ScanDataType = SCAN_SDT_Code128;
							break;
						case 6:
							m_ScanDataType = SCAN_SDT_Code93;
							break;
						case 7:
							m_ScanDataType = SCAN_SDT_EAN128;
							break;
						default:
							m_ScanDataType = 0;
					}
				}
				else
				{
					m_ScanDataLabel = new byte[0];
					m_ScanDataType = 0;
				}
			}
			try
			{
				// Data events are switched off after each delivery, so the application must
				// re-enable them for the next scan; the fired event carries status 0, and the scan
				// is read through the getters.
				setDataEventEnabled(false);
			}
			catch (JposException j) { }
			m_Callbacks.fireDataEvent(new DataEvent(m_Callbacks.getEventSource(), 0));
		}
		else if (evt instanceof ErrorEvent)
		{
			System.out.println("Error Event");
		}
		else if (evt instanceof DirectIOEvent)
		{
			System.out.println("Direct IO Event");
		}
		else if (evt instanceof OutputCompleteEvent)
		{
			System.out.println("OutputComplete Event");
		}
		else if (evt instanceof StatusUpdateEvent)
		{
			System.out.println("Status Update Event");
		}
	} // NewJposEvent; New JPOS event received
//------------------------------------------------------------------
  public void NewData(byte[] data)
  {
	  // Frames shorter than five bytes are dropped without an acknowledgement, which keeps the
	  // slicing lengths in NewJposEvent non-negative.
	  if (data.length < 5)
		  return;
	  // The raw frame is queued unchanged, and decoding waits until NewJposEvent takes it off the
	  // queue.
	  MetroDataEvent evt = new MetroDataEvent(m_Callbacks.getEventSource(), 0);
    evt.Data = data;
	  try
	  {
		  m_DeviceEvents.InsertEnd(evt);
	  }
	  catch (EventQueueException q) { }
	  try
	  {
		  // Only lettered frames, whose first byte is 2, are acknowledged to the scanner.
		  if(data[0] == 2)
			  m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScannerAck);
	  }
	  catch (ComArbiterException e) { }
	  try
	  {
		  // With bit 0x10 set, the scanner disables itself after each frame, which on the shared
		  // line also sends the disable command.
		  if ((m_DeviceStatus & 0x10) != 0)
			  setDeviceEnabled(false);
	  }
	  catch (JposException j) { }
  } // NewData
//------------------------------------------------------------------
} // class
