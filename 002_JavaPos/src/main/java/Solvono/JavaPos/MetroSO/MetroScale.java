/*
 * Drives a serial scale through a shared port arbiter and exposes it as a JavaPOS scale service
 * that only reads weight and zeroes. Status flags live in bits of the inherited m_DeviceStatus:
 * open, claimed, enabled, async mode, display, weight unit and a waiting-for-weight bit.
 * readWeight sends a weight request, and replies come back through NewData. NewData decodes the
 * reply and either wakes the blocked synchronous caller or, in async mode, queues a DataEvent.
 * Queued events return through NewJposEvent, which forwards them to the application callbacks,
 * while run times out async reads by queuing an ErrorEvent.
 */
package Solvono.JavaPos.MetroSO;

import jpos.JposException;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService16;

//===============================================
/*
This JavaPOS service implementation is not intended to be a general
scale driver. Many of the properties and methods are not supported.
*/
//===============================================
public class MetroScale extends MetroDevice implements ScaleService16, ScaleConst, Runnable
{
	/**
	 * Capacity per unit returned by getMaximumWeight; the kilogram, ounce and gram figures are the
	 * pound figure of 30000 multiplied by 0.5, 16 and 500.
	 */
	static final int MaximumWeightPounds = 30000;
	static final int MaximumWeightKilograms = 15000;
	static final int MaximumWeightOunces = 480000;
	static final int MaximumWeightGrams = 15000000;
	/**
	 * Sentinel stored in m_Weight for an overweight reply, which readWeight turns into
	 * SCAL_E_OVERWEIGHT.
	 */
	static final int ScaleOverweight = -1;

	/**
	 * Set before a synchronous wait; if m_Weight still holds this value afterwards, NewData
	 * produced no weight and readWeight reports a timeout.
	 */
	static final int NoWeightReturned = -2;

	/**
	 * Timeout of the last readWeight call, read by run for its sleep and reused when an error
	 * response asks for a retry.
	 */
	int m_LastReadTimeout;
	/**
	 * Last decoded weight, written by NewData and read by readWeight after its wait; it also
	 * carries the two negative sentinels.
	 */
	int m_Weight;
	/**
	 * Thread sleeping out an async read; NewData interrupts it when a weight arrives, and it is
	 * null for reads without a time limit.
	 */
	Thread m_TimeoutThread;
//-----------------------------------------------
//-----------------------------------------------


//-----------------------------------------------
	public void close() throws JposException
	{
		// Bit 0x1 is set by open, so closing twice throws instead of repeating the teardown.
		if ((m_DeviceStatus & 0x1) != 0)
		{
			// A claimed device is released first, so its claim name leaves the shared set and its
			// port registration is dropped before the queue closes.
			if ((m_DeviceStatus & 0x2) != 0)
				release();
			m_State = JPOS_S_CLOSED;
			(m_DeviceEvents).CloseQueue();
			m_DeviceEvents = null;
			m_DeviceStatus &= (~0x1);
		}
		else
			throw new JposException(JPOS_E_CLOSED, "The device is already closed.");
	} // close
//-----------------------------------------------
	public void deleteInstance() throws JposException { try { close(); } catch (JposException j) { } } // deleteInstance
//-----------------------------------------------
	public void displayText(String Data) throws JposException { throw new JposException(JPOS_E_ILLEGAL, "Scale does not support text display."); } // displayText
//-----------------------------------------------
	public boolean getAsyncMode() throws JposException
	{
		// Bit 0x40 is the async flag kept by setAsyncMode and tested by readWeight and NewData.
		return ((m_DeviceStatus & 0x40) != 0);
	} // getAsyncMode
//-----------------------------------------------
	public boolean getCapDisplay() throws JposException
	{
		// Bit 0x100 is set in open whenever the HasScaleDisplay entry exists.
		return ((m_DeviceStatus & 0x100) != 0);
	} // getCapDisplay
//-----------------------------------------------
	public boolean getCapDisplayText() throws JposException { return false; } // getCapDisplayText
//-----------------------------------------------
	public boolean getCapPriceCalculating() throws JposException { return false; } // getCapPriceCalculating
//-----------------------------------------------
	public boolean getCapTareWeight() throws JposException { return false; } // getCapTareWeight
//-----------------------------------------------
	public boolean getCapZeroScale() throws JposException { return true; } // getCapZeroScale
//-----------------------------------------------
	public int getDeviceServiceVersion() throws JposException { return 1007001; } // getDeviceServiceVersion
//-----------------------------------------------
	public int getMaxDisplayTextChars() throws JposException { return 0; } // getMaxDisplayTextChars
//-----------------------------------------------
	public int getMaximumWeight() throws JposException
	{
		// Unit bits are tested in the same order as getWeightUnit, kilograms first, so both
		// methods report the same unit; with no unit bit set the scale counts in pounds.
		if ((m_DeviceStatus & 0x1000) != 0)
			return MaximumWeightKilograms;
		else if ((m_DeviceStatus & 0x2000) != 0)
			return MaximumWeightOunces;
		else if ((m_DeviceStatus & 0x4000) != 0)
			return MaximumWeightGrams;
		return MaximumWeightPounds;
	} // getMaximumWeight
//-----------------------------------------------
	public long getSalesPrice() throws JposException { return 0; } // getSalesPrice
//-----------------------------------------------
	public int getTareWeight() throws JposException { throw new JposException(JPOS_E_ILLEGAL, "Scale does not support tare weight."); } // getTareWeight
//-----------------------------------------------
	public long getUnitPrice() throws JposException { throw new JposException(JPOS_E_ILLEGAL, "Scale does not support price calculation."); } // getUnitPrice
//-----------------------------------------------
	public int getWeightUnit() throws JposException
	{
		if ((m_DeviceStatus & 0x1000) != 0)
			return SCAL_WU_KILOGRAM;
		else if ((m_DeviceStatus & 0x2000) != 0)
			return SCAL_WU_OUNCE;
		else if ((m_DeviceStatus & 0x4000) != 0)
			return SCAL_WU_GRAM;
		return SCAL_WU_POUND;
	} // getWeightUnit
//-----------------------------------------------
	public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
	{
		// A fresh event queue is built on every open; close shuts it and sets the field to null.
		m_DeviceEvents = new EventQueue(this);
		m_Callbacks = eventCallbacks;

// Get properties for scale
		m_SerialPort = (String)m_JposEntry.getPropertyValue("portName");
		if (m_SerialPort == null)
			m_SerialPort = "COM1";
		m_ClaimName = "Scale-" + m_SerialPort;

		// Marks the service open and clears bits 0x2 through 0x20, so a reopened service starts
		// unclaimed and disabled.
		m_DeviceStatus |= 0x1;
		m_DeviceStatus &= ~0x3E;

		if (m_JposEntry.hasPropertyWithName("UsesKilograms"))
		{
			String WeightType = (String)m_JposEntry.getPropertyValue("UsesKilograms");
			// Only the value 0 keeps pounds; any other value selects kilograms, which also makes
			// RequestWeight send the metric command.
			if (WeightType.equals("0"))
				m_DeviceStatus &= ~0x7000; // Default unit (pounds)
			else
				m_DeviceStatus |= 0x1000; // Kilograms
		}
		else
			m_DeviceStatus &= ~0x7000;
		// The presence of the entry alone sets the display capability; its value is not read.
		if (m_JposEntry.hasPropertyWithName("HasScaleDisplay"))
			m_DeviceStatus |= 0x100;
		else
			m_DeviceStatus &= ~0x100;
		m_DeviceDescription = "Acme single-cable scale service driver, ©2003 Acme Devices Ltd.";
		m_DeviceName = "Acme scale";
		m_State = JPOS_S_IDLE; // Even though the physical device isn't claimed, this is the finished state.
	} // open
//-----------------------------------------------
	public void readWeight(int[] weightData, int timeout) throws JposException
	{
		// Both claim and enable are required, because enabling is what registers this object with
		// the arbiter so replies reach NewData.
		if ((m_DeviceStatus & 0x2) == 0)
			throw new JposException(JPOS_E_NOTCLAIMED, "The service has not been claimed.");
		if ((m_DeviceStatus & 0x4) == 0)
			throw new JposException(JPOS_E_DISABLED, "The service has not been enabled.");
		m_Weight = 0;
		if ((m_DeviceStatus & 0x40) != 0)
		{
			// Async reads return at once; the timer, when there is a limit, and the reply race
			// each other. 0xFFFFFFFF is -1 as an int, and that value starts no timer.
			m_LastReadTimeout = timeout;
			if (timeout != 0xFFFFFFFF)
			{
				m_TimeoutThread = (new Thread(this));
				m_TimeoutThread.start();
			}
			else
				m_TimeoutThread = null;
			m_DeviceStatus |= 0x8000; // Waiting for a weight
			RequestWeight();
		}
		else
		{
			synchronized (this)
			{
				m_Weight = NoWeightReturned; // Initialize value
				// The waiting bit lets NewData accept the reply; without it the reply is dropped
				// and the wait runs to its timeout.
				m_DeviceStatus |= 0x8000;
				RequestWeight(); // The answer waits for this lock, so its notify comes after the wait
				try
				{
					// In Java wait(0) blocks without limit, so the extra millisecond turns a zero
					// timeout into a short wait; a timeout of 500 waits at most 501 ms.
					if (timeout == 0xFFFFFFFF)
						wait();
					else
						wait(timeout + 1);
				}
				catch (InterruptedException i) { }
				// A reply with no usable weight still wakes this wait without changing the
				// sentinel, so it is reported as a timeout too.
				if (m_Weight == NoWeightReturned)
					throw new JposException(JPOS_E_TIMEOUT, "A stable non-zero weight was not available before the timeout.");
				if (m_Weight == ScaleOverweight)
					throw new JposException(SCAL_E_OVERWEIGHT, "The weight is over the maximum weight allowed.");
				// Only the first element is written, so the caller must pass an array of at least
				// one element.
				weightData[0] = m_Weight;
			}
		}
	} // readWeight
//-----------------------------------------------
	public void release() throws JposException
	{
		// Disabling, event masking and queue clearing each swallow their own errors, so a failure
		// in them does not stop the claim from being given up.
		if ((m_DeviceStatus & 0x2) == 0)
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		try
		{
			setDeviceEnabled(false);
		}
		catch (JposException j) { }
		try
		{
			m_DeviceEvents.SetAllowableEvents(0);
		}
		catch (EventQueueException q) { }
		// Removing the name and notifying under the set's lock wakes any thread waiting on the set
		// for this port to be freed.
		synchronized (m_ClaimedSet)
		{
			m_ClaimedSet.remove(m_ClaimName);
			m_ClaimedSet.notifyAll();
		}
		m_DeviceEvents.ClearQueue();
		m_DeviceStatus &= ~0x2;
	} // release
//-----------------------------------------------
	public void setAsyncMode(boolean asyncMode) throws JposException
	{
		if (asyncMode)
			m_DeviceStatus |= 0x40;
		else
			m_DeviceStatus &= ~0x40;
	} // setAsyncMode
//-----------------------------------------------
	public void setDeviceEnabled(boolean Enable) throws JposException
	{
		if ((m_DeviceStatus & 0x2) == 0)
			throw new JposException(JPOS_E_NOTCLAIMED);
		if (Enable)
		{
			try
			{
				(m_DeviceEvents).SetAllowableEvents(31);
				(m_DeviceEvents).SetEnabledEvents(4);
				// When bit 0x8 is set, mask bit 1 is added to the enabled events on top of the
				// mask set just above.
				if ((m_DeviceStatus & 0x8) != 0)
					(m_DeviceEvents).SetEnabledEvents((m_DeviceEvents).GetEnabledEvents() | 1);
			}
			catch (EventQueueException q) { }
			try
			{
				// Registers with the arbiter so incoming frames reach NewData; a failure is
				// rethrown as JPOS_E_NOHARDWARE and leaves the enabled bit clear.
				m_ComArbiter.AddSerialDevice(m_SerialPort, 248, 241, this);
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
				// Arbiter errors are ignored here, and the enabled bit is cleared regardless.
				m_ComArbiter.RemoveSerialDevice(m_SerialPort, 248, 241);
			}
			catch (ComArbiterException e) { }
			m_DeviceStatus &= ~0x4;
		}
	} // setDeviceEnabled
//-----------------------------------------------
	public void setTareWeight(int weight) throws JposException { throw new JposException(JPOS_E_ILLEGAL, "The scale does not support a tare weight."); } // setTareWeight
//-----------------------------------------------
	public void setUnitPrice(long price) throws JposException { throw new JposException(JPOS_E_ILLEGAL, "The scale does not support price calculation."); } // setUnitPrice
//-----------------------------------------------
	public void zeroScale() throws JposException
	{
		// Same claim-and-enable guard as readWeight; the zero command is only written, and no
		// reply is awaited.
		if ((m_DeviceStatus & 0x2) == 0)
			throw new JposException(JPOS_E_NOTCLAIMED, "The scale must be claimed before it can be zeroed.");
		if ((m_DeviceStatus & 0x4) == 0)
			throw new JposException(JPOS_E_DISABLED, "The scale must be enabled before it can be zeroed.");
		try
		{
			m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScaleZero);
		}
		catch (ComArbiterException e) { throw new JposException(JPOS_E_FAILURE, e.getMessage()); }
	} // zeroScale
//------------------------------------------------------
	public void NewJposEvent(JposEvent evt)
	{
		// A data event from the queue switches data events off until the application turns them
		// back on and clears the waiting bit. It is then re-fired with the callbacks' event source
		// and the same status, which holds the weight.
		if (evt instanceof DataEvent)
		{
			DataEvent dataEvt = (DataEvent)evt;
			try
			{
				setDataEventEnabled(false);
			}
			catch (JposException j) { }
			m_DeviceStatus &= ~0x8000;
			m_Callbacks.fireDataEvent(new DataEvent(m_Callbacks.getEventSource(), dataEvt.getStatus()));
		}
		else if (evt instanceof ErrorEvent)
		{
			// The state reads error only while the application handles the event, and it is back
			// to idle before the chosen response is acted on.
			m_State = JPOS_S_ERROR;
			m_DeviceStatus &= ~0x8000;
			ErrorEvent errorEvt = (ErrorEvent)evt;
			m_Callbacks.fireErrorEvent(errorEvt);
			m_State = JPOS_S_IDLE;
			switch (errorEvt.getErrorResponse())
			{
				// A retry starts a new read with the last timeout into a throwaway array; any
				// failure, such as a lost claim, is ignored.
				case JPOS_ER_RETRY:
					try { readWeight(new int[32], m_LastReadTimeout); } catch (JposException j) { }
					break;
				case JPOS_ER_CLEAR:
					try { clearInput(); } catch (JposException j) { }
					break;
			}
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
	  // Replies that arrive while no read is pending are dropped.
	  if ((m_DeviceStatus & 0x8000) == 0)
			return;
	  byte[] Status = new byte[3];
		byte[] Weight = new byte[5];
	  int i, j;
	  // Status bytes come from data byte pairs 1-2, 3-4 and 5-6, each read as two decimal digits
	  // from the low nibbles; the digit pairs 0,4 then 0,2 then 0,8 give Status values 4, 2 and 8.
	  for(i=0, j=1; i<3; i++, j+=2)
		  Status[i] = (byte)(((int)(data[j] & 0x0F) * 10) + (data[j+1] & 0x0F));
		// Status[1] bit 4 without the zero-weight bit marks a reply with no usable weight. In
		// synchronous mode nothing is stored, and the notify below wakes readWeight, which then
		// reports a timeout.
		if (((Status[1] & 4) != 0) && ((Status[2] & 8) == 0))
		{
			// No usable weight yet; ask again in async mode
			if ((m_DeviceStatus & 0x40) != 0)
				RequestWeight();
		}
		else
		{
			if ((Status[2] & 8) != 0) // Zero weight
				m_Weight = 0;
			else // Valid weight
			{
				// Status[1] bit 2 chooses a five-digit weight in bytes 7 to 11. Otherwise four
				// digits in bytes 7 to 10 get a trailing zero, so byte values 1, 2, 3, 4 give
				// 12340.
				if ((Status[1] & 2) == 0)
				{
					// A short reply returns before the notify, so a synchronous reader keeps
					// waiting until its timeout.
					if (data.length < 11)
						return;
					for(i=0; i<4; i++)
						Weight[i] = data[i+7];
					Weight[4] = 0;
				}
				else
				{
					if (data.length < 12)
						return;
					for(i=0; i<5; i++)
						Weight[i] = data[i+7];
				}
				m_Weight = 0;
				for(i=0; i<Weight.length; i++)
					m_Weight = (m_Weight * 10) + Weight[i];
			}
			// In async mode the pending timer is stopped and the weight is queued as the status of
			// a data event.
			if ((m_DeviceStatus & 0x40) != 0)
			{
				if (m_TimeoutThread != null)
					m_TimeoutThread.interrupt();
				try
				{
					m_DeviceEvents.InsertEnd(new DataEvent(m_Callbacks.getEventSource(), m_Weight));
				}
				catch (EventQueueException q)
				{
					System.out.println(q);
				}
				try
				{
					// With bit 0x10 set, the device disables itself after one reading and drops
					// its port registration until it is enabled again.
					if ((m_DeviceStatus & 0x10) != 0)
						setDeviceEnabled(false);
				}
				catch (JposException e) { }
			}
		}
		// Status[2] bit 4 replaces any decoded weight with the overweight sentinel, but only in
		// synchronous mode.
		if ((Status[2] & 4) != 0)
		{
			if ((m_DeviceStatus & 0x40) == 0)
				m_Weight = ScaleOverweight;
		}
    // The notify runs on every path that reaches here, including async mode, where no thread
    // waits.
    synchronized(this)
    {
      notifyAll();
    }
	} // NewData
//------------------------------------------------------------------
	public void run()
	{
		try
		{
			// An interrupt from NewData means the weight arrived, so the thread ends without
			// queuing anything.
			Thread.sleep(m_LastReadTimeout);
		}
		catch (InterruptedException e)
		{
			return;
		}
		try
		{
			// Once the sleep ends, a timeout error is queued and later fired by NewJposEvent,
			// where the application's response can retry the read.
			m_DeviceEvents.InsertEnd(new ErrorEvent(this, 0, 0, JPOS_EL_INPUT, JPOS_E_TIMEOUT));
		}
		catch (EventQueueException q) { }
	} // run
//------------------------------------------------------------------
	private void RequestWeight()
	{
		try
		{
	    // Only bit 0x1000 selects the metric request, and every other unit setting sends the
	    // English one. Write failures are ignored, which leaves a synchronous reader to time out.
	    if ((m_DeviceStatus & 0x1000) != 0)
			  m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScaleMetricWeight);
		  else
			  m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScaleEnglishWeight);
		}
		catch (ComArbiterException e) { }
	} // RequestWeight
//-----------------------------------------------
} // class
