/*
 * Implements a JavaPOS scanner service over a serial port: open reads the port name, claim
 * reserves that port among all instances in the JVM, and enabling the device opens the port and
 * starts listening. Incoming bytes are assembled into frames that start with STX, end with ETX and
 * carry one trailing XOR check byte; each complete frame is acknowledged and then either shown in
 * the health-check window or queued as a raw frame or an error event. A separate event thread,
 * started on the first enable of a claim and stopped at release, drains that queue while events
 * are not frozen and data events are enabled, decoding each frame into ScanData, ScanDataLabel and
 * ScanDataType before firing the data event. The queue's monitor guards the queue, DataCount and
 * the flags the event thread reads, and is also its wake-up signal. Calls must go open, claim,
 * setDeviceEnabled(true); release and close undo them in reverse.
 */
package Solvono.JavaPos.Service;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService17;

/**
 * Most property accessors check m_blnOpened, or m_blnClaimed for DeviceEnabled, and throw
 * JPOS_E_CLOSED or JPOS_E_NOTCLAIMED otherwise; getState and getDeviceServiceVersion answer in any
 * state.
 */
public class MtlgScan implements ScannerService17, JposConst, ScannerConst, MtlgConst, JposServiceInstance
{
	private boolean		m_blnAutoDisable;
	private int			m_intCapPowerReporting;
	private String		m_strCheckHealthText;
	private boolean		m_blnClaimed;
	/**
	 * Frames waiting in the queue: the serial listener adds one per accepted frame, and the event
	 * thread recounts it from the queue after each data event.
	 */
	private int			m_intDataCount;
	private boolean		m_blnDataEventEnabled;
	private boolean		m_blnDecodeData;
	private boolean		m_blnDeviceEnabled;
	private boolean		m_blnFreezeEvents;
	private boolean		m_blnOpened;
	private int			m_intPowerNotify;
	private int			m_intPowerState;
	/**
	 * Frame bytes between STX and ETX, type byte included, filled by processData just before each
	 * data event.
	 */
	private byte[]		m_bytScanData;
	/**
	 * Same bytes without the leading type byte, or empty when DecodeData is off.
	 */
	private byte[]		m_bytScanDataLabel; 
	private int			m_intScanDataType;
	/**
	 * JPOS_S_CLOSED until open, JPOS_S_IDLE after it, JPOS_S_ERROR after a frame whose check byte
	 * fails.
	 */
	private int			m_intState;
	private String		m_strPort;
	
	private IOWorker				myIOWorker		= null;
	private EventWorker				myEvents		= null;
	private Thread					IOThread		= null;
	private Thread					EventThread		= null;
	/**
	 * Created anew at each claim; holds byte[] frames and event objects in arrival order.
	 */
	private List					myEventQueue	= null;
	/**
	 * Port names currently claimed by any instance in this JVM; its monitor also wakes claims
	 * waiting for a port.
	 */
	private static Set				myClaimedSet;	

	private CheckHealth 			myHealth;
	/**
	 * While true, complete frames go to the health-check window instead of the event queue.
	 */
	private boolean					m_blnHealthCheck;
	private EventCallbacks 			myCallbacks;
	private JposEntry 				myJposEntry;

	public MtlgScan()
	{
		// Create the claimed set, shared by every instance, just once
		if (myClaimedSet == null)
			myClaimedSet			= Collections.synchronizedSet(new HashSet());
		m_strCheckHealthText	= "";
		m_blnOpened				= false;
		m_blnHealthCheck		= false;
		// Only getState and getDeviceServiceVersion may be called before open.
		m_intState				= JPOS_S_CLOSED;
	}

	public  void deleteInstance() throws JposException
	{
		try
		{
			// Errors from close, such as the service already being closed, are dropped so the
			// loader can always discard the instance.
			this.close() ;
		}
		catch(JposException e)
		{ }
	}

	public boolean getAutoDisable() throws JposException
	{
		if(m_blnOpened)
		{
			return m_blnAutoDisable;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		if(m_blnOpened)
		{
			if(m_blnAutoDisable == autoDisable)
			{
				return;
			}
			m_blnAutoDisable	= autoDisable;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public int getDataCount() throws JposException
	{
		if(m_blnOpened)
		{
			// Guards against a count below zero before it is reported.
			if (m_intDataCount < 0)
			{
				m_intDataCount	= 0;
			}
			return m_intDataCount;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public boolean getDataEventEnabled() throws JposException
	{
		if(m_blnOpened)
		{
			return m_blnDataEventEnabled;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		if(m_blnOpened)
		{
			if(m_blnDataEventEnabled == dataEventEnabled)
			{
				return;
			}
			// Once enabled, the event thread reads this flag, so it changes under the queue lock;
			// enabling also wakes the thread so frames already queued are delivered.
			if(m_blnDeviceEnabled)
			{
				synchronized(myEventQueue)
				{
					m_blnDataEventEnabled	= dataEventEnabled;
					if(dataEventEnabled)
					{
						myEventQueue.notifyAll();
					}
				}
			}
			else
			{
				m_blnDataEventEnabled	= dataEventEnabled;
			}
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public boolean getDecodeData() throws JposException
	{
		if(m_blnOpened)
		{
			return m_blnDecodeData;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void setDecodeData(boolean decodeData) throws JposException
	{
		if(m_blnOpened)
		{
			if(m_blnDecodeData == decodeData)
			{
				return;
			}
			m_blnDecodeData	= decodeData;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public byte[] getScanData() throws JposException
	{
		if(m_blnOpened)
		{
			return m_bytScanData;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public byte[] getScanDataLabel() throws JposException
	{
		if(m_blnOpened)
		{
			return m_bytScanDataLabel;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public int getScanDataType() throws JposException
	{
		if(m_blnOpened)
		{
			return m_intScanDataType;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public String getCheckHealthText() throws JposException
	{
		if(m_blnOpened)
		{
			return m_strCheckHealthText;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public boolean getClaimed() throws JposException
	{
		if(m_blnOpened)
		{
			return m_blnClaimed;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public boolean getDeviceEnabled() throws JposException
	{
		if(m_blnClaimed)
		{
			return m_blnDeviceEnabled;
		}
		else
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		}
	}

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		if(m_blnClaimed)
		{
			if(deviceEnabled == m_blnDeviceEnabled)
			{
				return;
			}
			if(deviceEnabled)
			{
				// A health check left over from an earlier enable must not divert new frames from
				// the queue.
				m_blnHealthCheck			= false;
				// A new worker per enable, so no partial frame from a previous session is carried
				// over.
				myIOWorker 					= new IOWorker(this);

				try 
				{
					// Any failure here leaves m_blnDeviceEnabled false, because the flag is only
					// set once setup and thread start succeed.
					myIOWorker.IOWorkerSetup(m_strPort);
				}
				catch(NoSuchPortException	exc) { throw new JposException(JPOS_E_NOHARDWARE, "The serial port does not exist"); }
				catch(PortInUseException	exc) { throw new JposException(JPOS_E_NOHARDWARE, "The serial port is in use"); }
				catch(IOException			exc) { throw new JposException(JPOS_E_NOHARDWARE, "The serial port could not be used for either reading or writing"); }
				catch(UnsupportedCommOperationException exc) { throw new JposException(JPOS_E_NOHARDWARE, "The serial port could not be configured"); }		

				// The worker only registers the serial listener; frames then arrive through its
				// serialEvent callback.
				IOThread		= new Thread(myIOWorker);
				// One event thread serves the claim: it goes on through a disable and ends at release
				if (EventThread == null)
				{
					myEvents		= new EventWorker(this);
					EventThread		= new Thread(myEvents);
					EventThread.start();
				}
			
				IOThread.start();
			}
			else
			{
				// Closing the port first stops further frames before the health window is shut.
				myIOWorker.stopComms();
				if (myHealth != null)
				{
					myHealth.HandleClose();
				}
				myHealth	= null;
				m_blnHealthCheck	= false;
			}
			m_blnDeviceEnabled	= deviceEnabled;
		}
		else
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		}
	}

	public String getDeviceServiceDescription() throws JposException
	{
		if(m_blnOpened)
		{
			return "Acme Scanner JPOS Service Driver, (C) 2002-2003 Acme Devices";
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public int getDeviceServiceVersion() throws JposException
	{
		return MAJOR_VERSION + MINOR_VERSION + BUILD_VERSION;
	}

	public boolean getFreezeEvents() throws JposException
	{
		if(m_blnOpened)
		{
			return m_blnFreezeEvents;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		if(m_blnOpened)
		{
			if(m_blnFreezeEvents == freezeEvents)
			{
				return;
			}
			if(m_blnDeviceEnabled)
			{
				// The event thread tests this flag in its loop, so it changes under the queue
				// lock; unfreezing wakes it to deliver what piled up while frozen.
				synchronized(myEventQueue)
				{
					m_blnFreezeEvents	= freezeEvents;
					if(!freezeEvents)
					{
						myEventQueue.notifyAll();
					}
				}
			}
			else
			{
				m_blnFreezeEvents	= freezeEvents;
			}
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public String getPhysicalDeviceDescription() throws JposException
	{
		if(m_blnOpened)
		{
			return "Acme Scanner";
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public String getPhysicalDeviceName() throws JposException
	{
		if(m_blnOpened)
		{
			return "Acme Scanner";
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public int getState() throws JposException
	{
		return m_intState;
	}

	public int getCapPowerReporting() throws JposException
	{
		if(m_blnOpened)
		{
			return m_intCapPowerReporting;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public int getPowerNotify() throws JposException
	{
		if(m_blnOpened)
		{
			return m_intPowerNotify;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void setPowerNotify(int powerNotify) throws JposException
	{
		if(m_blnOpened)
		{
			// PowerNotify may only be changed while the device is disabled.
			if(m_blnDeviceEnabled)
			{
				throw new JposException(JPOS_E_ILLEGAL, "The device is already enabled.");
			}
			else
			{
				// JPOS_PN_ENABLED is refused because open sets CapPowerReporting to JPOS_PR_NONE.
				if(powerNotify == JPOS_PN_ENABLED)
				{
					throw new JposException(JPOS_E_ILLEGAL, "PowerNotify = JPOS_PN_ENABLED but CapPowerReporting = JPOS_PR_NONE");					
				}
			}
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public int getPowerState() throws JposException
	{
		if(m_blnOpened)
		{
			return m_intPowerState;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void claim(int timeout) throws JposException
	{	
		if (m_blnOpened)
		{
			// JPOS_FOREVER is -1, so any timeout below -1 is refused; 0 tries once and waits at
			// most about 1 ms.
			if (timeout < JPOS_FOREVER)
			{
				throw new JposException(JPOS_E_ILLEGAL, "An invalid timeout parameter was specified.");								
			}

			synchronized(myClaimedSet)
			{
				// a release of another port wakes us too: wait until this port is free or the time is up
				long end = System.currentTimeMillis() + timeout + 1;
				// Example: timeout 500 with the port held elsewhere waits until about 501 ms have
				// passed or a release wakes it, then tests the port again.
				while(myClaimedSet.contains(m_strPort) && (timeout == JPOS_FOREVER || System.currentTimeMillis() < end))
				{
					try
					{
						if (timeout != JPOS_FOREVER)
						{
							// At least 1 ms, because wait(0) would block with no time limit.
							myClaimedSet.wait(Math.max(1, end - System.currentTimeMillis()));
						}
						else
						{
							myClaimedSet.wait();
						}
					}
					catch(InterruptedException exc)
					{
						// Restores the interrupt flag before reporting the failure to the caller.
						Thread.currentThread().interrupt();
						throw new JposException(JPOS_E_FAILURE, "Interrupted while attempting to claim the device.");
					}
				}
				if(myClaimedSet.contains(m_strPort))
				{
					throw new JposException(JPOS_E_TIMEOUT, "Timeout while attempting to claim the device.");
				}
				myClaimedSet.add(m_strPort);
				// Each claim gets an empty queue, so nothing queued under an earlier claim is
				// delivered.
				myEventQueue	= Collections.synchronizedList(new LinkedList());
				m_blnClaimed	= true;
			}
		}
		else
		{
			throw new JposException (JPOS_E_CLOSED, "Service not opened");
		}

	}

	public void close() throws JposException
	{
		if(m_blnOpened)
		{
			try
			{
				// release fails with JPOS_E_NOTCLAIMED when nothing is claimed, which is ignored
				// so close works either way.
				release();
			}
			catch(JposException e)
			{ }
			m_blnOpened	= false;
			m_intState	= JPOS_S_CLOSED;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	public void checkHealth(int level) throws JposException
	{
		if(m_blnDeviceEnabled)
		{
			// Only levels other than internal and external go on, and they open the interactive
			// window.
			if(level == JPOS_CH_INTERNAL || level == JPOS_CH_EXTERNAL)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Invalid checkHealth level");												
			}
			m_blnHealthCheck = true;
			// Each call replaces any window still open, so one check window exists at a time.
			if (myHealth != null)
			{
				myHealth.HandleClose();
			}
			myHealth = new CheckHealth();
			return;
		}
		else
		{
			// When the device is disabled, the first unmet precondition picks the error code.
			if(!m_blnOpened)
			{
				throw new JposException(JPOS_E_CLOSED, "Device not opened");
			}
			if(!m_blnClaimed)
			{
				throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
			}
			if(!m_blnDeviceEnabled)
			{
				throw new JposException(JPOS_E_DISABLED, "Device not enabled");
			}
		}
	}

	public void directIO(int command, int[] data, Object object)
    throws JposException
	{
		if(m_blnOpened)
		{
			// Implementation specific command
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	/**
	 * Resets every property, so a reopened instance starts from defaults.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		m_blnAutoDisable				= false;
		m_intCapPowerReporting			= JPOS_PR_NONE;
		m_blnClaimed					= false;
		m_intDataCount					= 0;
		m_blnDataEventEnabled			= false;
		m_blnDeviceEnabled				= false;
		m_blnFreezeEvents				= false;
		m_intPowerNotify				= JPOS_PN_DISABLED;
		m_intPowerState					= JPOS_PS_UNKNOWN;
		m_bytScanData					= new byte[0];
		m_bytScanDataLabel				= new byte[0];
		m_blnOpened						= true;
		m_intState						= JPOS_S_IDLE;
		myCallbacks						= cb;
	

		// setJposEntry must have been called before open; without a portName property the service
		// uses COM1.
		m_strPort				= (String)myJposEntry.getPropertyValue("portName");
		if (m_strPort == null )
		{
			m_strPort = "COM1";
		}
	}

	public void release() throws JposException
	{
		if(m_blnClaimed)
		{		
			try
			{
				// Disabling closes the port and any health window; an already disabled device is
				// no error here.
				setDeviceEnabled(false);
			}
			catch(JposException e)
			{ }
	
			// The event thread holds the queue lock except inside wait, so taking it here means
			// the interrupt arrives while the thread waits and makes it return.
			synchronized(myEventQueue)
			{
				// The event thread only exists once the device has been enabled
				if (EventThread != null)
				{
					EventThread.interrupt();
					EventThread = null;
				}
			}

			synchronized(myClaimedSet)
			{
				myClaimedSet.remove(m_strPort);
				// Wakes every claim waiting on any port; each one re-tests its own port name.
				myClaimedSet.notifyAll();
			}
	
			synchronized(myEventQueue)
			{
				// Frames not yet delivered are dropped with the claim.
				myEventQueue.clear();
				m_intDataCount				= 0;
				}
			m_blnClaimed		= false;
		}
		else
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		}
	}

	public void clearInput() throws JposException
	{
		if(m_blnClaimed)
		{
			// Clearing input also takes the service out of the error state set by a bad frame.
			if(m_intState == JPOS_S_ERROR)
			{
				m_intState	= JPOS_S_IDLE;
			}
			synchronized(myEventQueue)
			{
				myEventQueue.clear();
				m_intDataCount				= 0;
			}
		}
		else
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		}
	}
	
	public void setJposEntry(JposEntry entry)
	{
		myJposEntry = entry;
	}
	
	/**
	 * Runs on its own thread for the life of a claim, delivering queued items to the application
	 * callbacks.
	 */
	private class EventWorker implements Runnable
	{
		private Object m_Parent;
	
		public EventWorker()
		{
			m_Parent = this;
		}
	
		public EventWorker(Object Parent)
		{
			m_Parent = Parent;
		}
	
		/**
		 * Counts frames and error events only; example: a queue of frame, DirectIOEvent,
		 * ErrorEvent gives 2.
		 */
		public int getDataCount()
		{
			synchronized (myEventQueue)
			{
				ListIterator	li		= myEventQueue.listIterator();
				int				count	= 0;
			
				while(li.hasNext())
				{
					Object evt = li.next();
					if(evt instanceof byte[] || evt instanceof ErrorEvent)
					{
						count++;
					}
				}
				return count;
			}
		}

		/**
		 * Holds the queue lock for the whole loop and gives it up only inside wait, so producers
		 * and setters run while the thread waits.
		 */
		public void run()
		{
			byte[] dataRec = null;

			synchronized(myEventQueue)
			{
				try
				{
					while(true)
					{
						// Delivery stops as soon as events are frozen or DataEventEnabled turns
						// false, leaving the rest queued.
						while(  (myEventQueue.size()	> 0)					&&
								(!m_blnFreezeEvents									)	&&
								(m_blnDataEventEnabled								)	)
						{
							Object evt = myEventQueue.remove(0);
							if(evt instanceof byte[])
							{
								dataRec = (byte[])evt;
								processData(dataRec);
								// Cleared before firing, so each enabling delivers one data event;
								// the application must set DataEventEnabled again for the next.
								m_blnDataEventEnabled	= false;
								myCallbacks.fireDataEvent(new DataEvent(myCallbacks.getEventSource(), 0));
								// Recounted from the queue, so the count matches what is still
								// waiting after removal.
								m_intDataCount			= getDataCount();
							}
							else if(evt instanceof ErrorEvent)
							{
								myCallbacks.fireErrorEvent((ErrorEvent)evt);
								ErrorEvent myEvt = (ErrorEvent)evt;
								// JPOS_ER_CLEAR empties the queue and resets the count;
								// JPOS_ER_CONTINUEINPUT only returns the state to idle; other
								// responses change nothing.
								switch (myEvt.getErrorResponse())
								{
									case JPOS_ER_CLEAR:
										myEventQueue.clear();
										m_intDataCount	= 0					;
										m_intState		= JPOS_S_IDLE		;
										break;
			
									case JPOS_ER_CONTINUEINPUT:
										m_intState		= JPOS_S_IDLE		;
										break;
			
								}
							}
							else if(evt instanceof DirectIOEvent)
							{
								myCallbacks.fireDirectIOEvent((DirectIOEvent)evt);
							}
							else if(evt instanceof StatusUpdateEvent)
							{
								myCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)evt);
							}
							// The queue lock stays held while sleeping; an interrupt here ends the
							// thread the same way as one during wait.
							Thread.sleep(1);
						}
						// wait after the queue is read: what was queued before this thread ran is delivered
						myEventQueue.wait();
					}
				}
				catch(InterruptedException exc)
				{ }
			}
		}
	
		/**
		 * Expects a whole frame: STX, type byte, data, ETX and the check byte.
		 */
		private void processData(byte[] scanData)
		{
			// STX, at least one data byte, ETX and LRC make up the shortest frame
			if(scanData.length < 4)
			{
				m_bytScanData		= new byte[0];
				m_bytScanDataLabel	= new byte[0];
				// A frame too short to hold data gives empty ScanData and ScanDataLabel.
				m_intScanDataType	= m_blnDecodeData ? SCAN_SDT_OTHER : SCAN_SDT_UNKNOWN;
				return;
			}

			/* A "0d" prefix is swapped to "d0" */		
			if(((char)scanData[1] == '0') && ((char)scanData[2] == 'd'))
			{
				scanData[1] = 0x64;
				scanData[2] = 0x30;
			}

			// Example: a 10-byte frame gives ScanData from bytes 1 to 7 (7 bytes) and
			// ScanDataLabel from bytes 2 to 7 (6 bytes), leaving out STX, ETX and the check byte.
			m_bytScanData			= new byte[scanData.length - 3];
			m_bytScanDataLabel		= new byte[scanData.length - 4];
			
			for (int i = 0; i < m_bytScanData.length; i++)
			{
				m_bytScanData[i] = scanData[i + 1];
				if (i > 0)
				{
					m_bytScanDataLabel[i - 1] = scanData[i + 1];	
				}

			}
	
			if(m_blnDecodeData)
			{
				// The type byte right after STX picks the symbology.
				switch((char)scanData[1])
				{
					case 'a':		m_intScanDataType = SCAN_SDT_Codabar;	 break;
					case 'c':		m_intScanDataType = SCAN_SDT_UPCA;		 break;
					case 'b':		m_intScanDataType = SCAN_SDT_Code39;	 break;
					case 'd':		m_intScanDataType = SCAN_SDT_UPCE;		 break;
					case 'e':		m_intScanDataType = SCAN_SDT_ITF;		 break;
					case 'g':		m_intScanDataType = SCAN_SDT_EAN8;		 break;
					case 'h':		m_intScanDataType = SCAN_SDT_EAN13;		 break;
					case 'i':		m_intScanDataType = SCAN_SDT_Code93;	 break;
					case 'j':		m_intScanDataType = SCAN_SDT_Code128;	 break;

					case 'm':
						// For this type byte, the label length picks the type; example: a 14-byte
						// label gives SCAN_SDT_UPCA_S, and a length not listed gives
						// SCAN_SDT_OTHER.
						switch(m_bytScanDataLabel.length)
						{
							case 8:
							case 11: m_intScanDataType = SCAN_SDT_UPCE_S;		 break;

							case 14:
							case 17: m_intScanDataType = SCAN_SDT_UPCA_S;		 break;
							
							case 10:
							case 13: m_intScanDataType = SCAN_SDT_EAN8_S;		 break;
							
							case 15:
							case 18: m_intScanDataType = SCAN_SDT_EAN13_S;		 break;
							
							default: m_intScanDataType = SCAN_SDT_OTHER; 
						} 
						break; 

					default:		m_intScanDataType = SCAN_SDT_OTHER;	 break;
			
				}
			}
			else
			{
				// With decoding off, ScanData stays complete but the label is emptied and the type
				// is unknown.
				m_bytScanDataLabel = new byte[0];				
				m_intScanDataType = SCAN_SDT_UNKNOWN;
			}
		}
	}
	
	/**
	 * One worker per enable; its frame fields persist between serialEvent calls, so a frame split
	 * across reads is continued where it stopped.
	 */
	private class IOWorker implements Runnable, SerialPortEventListener
	{
	    /**
	     * Frame under assembly; frames that would reach its last slot are dropped.
	     */
	    private byte[]			rec;
	    private int 			bufSize;
	    private boolean			foundStart;
	    private boolean			foundStop;
	    private boolean			foundLRC;
	    private OutputStream	outputStream;
	    private InputStream		inputStream;
	    private SerialPort		serialPort;
		private Object			m_Parent;
	
		public IOWorker()
		{
			m_Parent = this;
		}
	
		public IOWorker(Object Parent)
		{
			m_Parent = Parent;
		}
	
		public void IOWorkerSetup(String comPort)
	    throws	NoSuchPortException,
		    	PortInUseException,
		    	IOException,
		    	UnsupportedCommOperationException
	    {
	    	CommPortIdentifier portId = null;

			portId = CommPortIdentifier.getPortIdentifier(comPort);

			// Waits up to 2000 ms if another owner holds the port.
			serialPort = (SerialPort) portId.open("SimpleReadApp", 2000);

			try
			{
				inputStream	 = serialPort.getInputStream();
				outputStream = serialPort.getOutputStream();

				// 9600 baud, 8 data bits, 1 stop bit, no parity.
				serialPort.setSerialPortParams(	9600,
													SerialPort.DATABITS_8,
													SerialPort.STOPBITS_1,
													SerialPort.PARITY_NONE );
			}
			catch(IOException | UnsupportedCommOperationException exc)
			{
				// the port stays free for the next enable
				serialPort.close();
				throw exc;
			}
	    }

		/**
		 * Registers the listener and returns, so this thread ends at once; bytes then arrive
		 * through serialEvent calls made by the comm library.
		 */
		public void run()
		{
			rec					= new byte[256];
			bufSize				= 0;
			foundStart			= false;

	        try
	        {
	            serialPort.addEventListener(this);
	        }
	        catch (TooManyListenersException e) {}

	        serialPort.notifyOnDataAvailable(true);
		}

		/**
		 * Removes the listener before closing, so no callback runs on a closed port.
		 */
		public void stopComms()
		{
			serialPort.removeEventListener();
			serialPort.close();
		}

	    public void serialEvent(SerialPortEvent event)
	    {
	    	int numBytes = 0;

	        switch(event.getEventType())
			{
	            case SerialPortEvent.DATA_AVAILABLE:
		            // Bytes are read in chunks of at most 20 and scanned one chunk at a time.
		            byte[] readBuffer = new byte[20];
		
		            try
			        {
						while(inputStream.available() > 0)
			            {
							numBytes = inputStream.read(readBuffer);

							// The same index runs through the search for STX, the copy up to ETX
							// and the check byte.
							int				i	= 0;
							while(numBytes > 0)
				    		{
								// Skipped when an earlier read already found STX; bytes before STX
								// are discarded.
								for(;i < numBytes && !foundStart; i++)
		        				{
									// STX starts a frame
								    if (readBuffer[i] == 2)
									{
										foundStart		= true;
								    	rec[bufSize]	= readBuffer[i];
								    	bufSize++;
									}
		        	    		}

							    if (foundStart)
									while (i < numBytes && !foundStop)
								    {
										// A frame that does not fit the buffer, LRC included, is dropped
										if (bufSize >= rec.length - 1)
										{
											foundStart	= false;
											bufSize		= 0;
											break;
										}
										// ETX ends a frame, the LRC byte follows
										if (readBuffer[i] == 3)
							    		{
											foundStop	= true;
							    		}
				    	    		rec[bufSize] = readBuffer[i];
				    	    		i++;
				    	    		bufSize++;
						    		}
								// The check byte is the byte right after ETX; if a read ends at
								// ETX, it is taken from the next read.
								if (foundStop && i < numBytes)
								{
			            			rec[bufSize] = readBuffer[i];
				            		foundLRC = true;
				    	    		i++;
				        	    	bufSize++;
				            	}				    
		                		// Moves unread bytes to the front; example: 20 bytes read with i
		                		// at 12 leaves 8 bytes, which the loop scans for the next frame.
		                		System.arraycopy(readBuffer, i, readBuffer, 0, numBytes - i);
		                		numBytes -= i;
				            	i = 0;
						
								if(foundLRC)
						        {
									byte calcLRC = 0;
									int j;
									// XOR of every byte from STX through ETX, leaving out the
									// received check byte itself.
									for(j = 0; j < bufSize - 1; j++)
									{
										calcLRC ^= rec[j];
									}
									try
									{
										// ACK
										outputStream.write(6);
									}
									catch(IOException e)
									{ }
	
									if(m_blnHealthCheck)
									{
										String test = "";
										// Shows the bytes between the type byte and ETX; example:
										// a 10-byte frame shows rec[2] to rec[7].
										for(j = 2; j < (bufSize - 2); j++)
										test += (char)rec[j];
		
										myHealth.setText(test);
									}
									else
									{
										synchronized(myEventQueue)
										{
											if(calcLRC != rec[bufSize - 1])
											{
												// A received check byte that equals the computed one
												// after XOR with 243 is replaced by the computed
												// value, so the frame is accepted.
												if(calcLRC == (byte)(rec[bufSize - 1] ^ 243))
												{
													rec[bufSize - 1] = calcLRC;
												}
											}
											if (calcLRC	!= rec[bufSize - 1])
											{
												// A failed frame sets the error state and queues a
												// JPOS_ER_CONTINUEINPUT error at the end of the
												// queue.
												m_intState				= JPOS_S_ERROR;
									
												ErrorEvent evt = new ErrorEvent(	this, 
																				 	0, 
																				 	0, 
																				 	JPOS_EL_INPUT, 
																				 	JPOS_ER_CONTINUEINPUT);
									
												myEventQueue.add(evt);
									
												if (m_intDataCount > 0)
												{
													evt = new ErrorEvent(	this, 
																			0, 
																			0, 
																			JPOS_EL_INPUT_DATA, 
																			0	);
									
													// When frames are already waiting, an input-data
													// error goes to the front, so it is delivered before
													// them.
													myEventQueue.add(0, evt);
												}	
											}
											else
											{
												// only a frame whose LRC checks out is delivered as scan data
												byte[] temp = new byte[bufSize];
											
												for (int z = 0; z < temp.length; z ++)
												{
													temp[z]=rec[z];
												}				
				
												myEventQueue.add(temp);

												// Counted here at once; the event thread recounts
												// after each delivery.
												m_intDataCount	+= 1;
											}
								
											// With data events disabled the thread is not woken;
											// setDataEventEnabled(true) wakes it later.
											if (m_blnDataEventEnabled)
											{
												myEventQueue.notifyAll();
											}
										
											try
											{
												if (m_blnAutoDisable)
												{
													// AutoDisable closes the port after the first frame;
													// returning skips the frame reset because the next
													// enable creates a new worker.
													setDeviceEnabled(false);
													return;
												}
											}
											catch (JposException e)
											{ }
										}
									}
									// Starts the next frame with a fresh buffer.
									rec				= new byte[256];
									foundStart		= false;
								    foundStop		= false;
									foundLRC		= false;
									bufSize			= 0;
		   			        	}
							}
						}
					}
	              catch(IOException ie) 
	              { }
	              break;
 	          default:
		            break;
			}
		}
	}

    /**
     * A Swing window that shows each scanned frame during an interactive health check and ends the
     * check when closed.
     */
    class CheckHealth implements ActionListener
    {
        private	JFrame  frame	= new JFrame(	"Acme Scanner Health Check");
		private JLabel	scanData;

        public CheckHealth()
        {
            super();

            // Closing the window is handled by this listener as well as the Exit button.
            frame.addWindowListener(new MtlgScanClosure(this));

            Border edge = BorderFactory.createRaisedBevelBorder();

            JPanel	top;
            Box 	dirs;
            Box		center;
            Box		bottom;

            top 	= new JPanel(new BorderLayout());
            dirs 	= Box.createVerticalBox();
            center 	= Box.createHorizontalBox();
            bottom	= Box.createHorizontalBox();

            JLabel title = new JLabel(	"Interactive Health Check");
            title.setHorizontalAlignment(JLabel.CENTER);
            Font titleFont	= title.getFont();
            title.setFont(titleFont.deriveFont(Font.BOLD, 16));

            JLabel	directions	= new JLabel(	"To perform an interactive health check, please");
            JLabel	directions2	= new JLabel(	"scan a barcode to begin.  If the bar code does");
            JLabel	directions3	= new JLabel(	"not appear, the scanner is not configured correctly.");

            top.add(title, BorderLayout.NORTH);
            dirs.add(directions);
            dirs.add(directions2);
            dirs.add(directions3);
            top.add(dirs, BorderLayout.CENTER);

            JLabel dataLabel	= new JLabel("Scan data:");
            dataLabel.setPreferredSize(new Dimension(100,35));
            scanData 			= new JLabel("");
            scanData.setHorizontalAlignment(JLabel.CENTER);
            scanData.setPreferredSize(new Dimension(200,35));


            center.add(Box.createHorizontalStrut(10));
            center.add(dataLabel);
            center.add(Box.createGlue());
            center.add(scanData);
            center.add(Box.createHorizontalStrut(10));

            JButton finishButton = new JButton("Exit");
            finishButton.addActionListener(this);
            finishButton.setPreferredSize(new Dimension(125, 50));
            finishButton.setBorder(edge);

            bottom.add(Box.createGlue());
            bottom.add(finishButton);
            bottom.add(Box.createGlue());

            frame.getContentPane().add(top, BorderLayout.NORTH);
            frame.getContentPane().add(center, BorderLayout.CENTER);
            frame.getContentPane().add(bottom, BorderLayout.SOUTH);

            frame.pack();
            frame.setVisible(true);
        }

        /**
         * Also stores the text so getCheckHealthText returns the last frame scanned.
         */
        public void setText(String newText)
        {
        	scanData.setText(newText);
        	m_strCheckHealthText	= newText;
        }

        public void actionPerformed(ActionEvent e)
        {
            HandleClose();
        }

		/**
		 * Clearing the flag sends frames back to the event queue.
		 */
		final void HandleClose()
		{
			m_blnHealthCheck = false;
			frame.dispose();
		}
    }
}
