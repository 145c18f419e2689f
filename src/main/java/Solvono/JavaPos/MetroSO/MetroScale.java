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
import jpos.services.ScaleService17;

/**
 * Scale service that talks to a serial port through the shared arbiter. A command requests the
 * weight, and NewData parses the reply. A synchronous read blocks in readWeight. An asynchronous
 * read returns the weight as a DataEvent, and a helper thread posts a timeout ErrorEvent.
 */
public class MetroScale extends MetroDevice implements ScaleService17, ScaleConst, Runnable
{
// Constants
  static final int MaximumWeightPounds = 30000;
  static final int MaximumWeightKilograms = 15000;
  static final int MaximumWeightOunces = 480000;
  static final int MaximumWeightGrams = 15000000;
  static final int ScaleOverweight = -1;           // Marks a reading over the maximum weight
  /**
   * Both sentinels are compared against m_Weight after a synchronous wait.
   */
  static final int NoWeightReturned = -2;          // Used internally to indicate no weight arrived before the timeout

// Member variables
  int m_LastReadTimeout; // Timeout of the last asynchronous read weight operation
  int m_Weight;
  Thread m_TimeoutThread;
  
    public void close() throws JposException
    {
        // A held claim is released first. The queue thread is stopped and the queue dropped, so
        // open must run again before any call that uses m_DeviceEvents.
        if ( ( m_DeviceStatus & DeviceOpened ) == 0 )
            throw new JposException(JPOS_E_CLOSED,
                                    "The device is already closed.");

        if ( ( m_DeviceStatus & DeviceClaimed ) != 0 )
            release();

        m_State = JPOS_S_CLOSED;

        // Delete the event processor thread and queue
        m_DeviceEvents.CloseQueue();
        m_DeviceEvents = null;

        // Update our state
        m_DeviceStatus &= ~DeviceOpened;
    }

    /**
     * Errors from close, such as an already closed device, are ignored.
     */
    public void deleteInstance() throws JposException
    {
        try
        {
            close();
        }
        catch ( JposException e )
        {
        }
    }

    public void displayText(String Data) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "Scale does not support text display."); 
    }

    public boolean getAsyncMode() throws JposException
    {
        return ( m_DeviceStatus & AsyncMode ) != 0;
    }

    public boolean getCapDisplay() throws JposException
    {
        return ( m_DeviceStatus & ScaleDisplay ) != 0;
    }

    public boolean getCapDisplayText() throws JposException
    {
        return false; // Hard-coded to not have a display
    }

    public boolean getCapPriceCalculating() throws JposException
    {
        return false;
    }

    public boolean getCapTareWeight() throws JposException
    {
        return false;
    }

    public boolean getCapZeroScale() throws JposException
    {
        return true;
    }

    public int getDeviceServiceVersion() throws JposException
    {
        return Scale_Version;
    }

    public int getMaxDisplayTextChars() throws JposException
    {
        return 0; // Because we're not going to implement displayText
    }

    public int getMaximumWeight() throws JposException
    {
        // Unit bits are tested in a fixed order, so kilograms wins if several are set. If none is
        // set the unit is pounds. getWeightUnit uses the same order.
        if ( ( m_DeviceStatus & ScaleWeightKilograms ) != 0 )
            return MaximumWeightKilograms; // Metric mode
        else
        if ( ( m_DeviceStatus & ScaleWeightOunces ) != 0 )
            return MaximumWeightOunces;    // Ounces
        else
        if ( ( m_DeviceStatus & ScaleWeightGrams ) != 0 )
            return MaximumWeightGrams;     // Grams
        else
            return MaximumWeightPounds;    // English mode (pounds)
    }

    public long getSalesPrice() throws JposException
    {
        return 0;
    }

    public int getTareWeight() throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "Scale does not support tare weight.");
    }

    public long getUnitPrice() throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "Scale does not support price calculation."); 
    }

    public int getWeightUnit() throws JposException
    {
        if ( ( m_DeviceStatus & ScaleWeightKilograms ) != 0 )
            return SCAL_WU_KILOGRAM;
        else
        if ( ( m_DeviceStatus & ScaleWeightOunces ) != 0 )
            return SCAL_WU_OUNCE;
        else
        if ( ( m_DeviceStatus & ScaleWeightGrams ) != 0 )
          return SCAL_WU_GRAM;
        else  // Default: pounds
          return SCAL_WU_POUND;
    }

    /**
     * m_JposEntry must be set through setJposEntry before this call. The claim name comes from the
     * port, so scale instances on the same port share one claim.
     */
    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
    {
        // Set up the event processing queue and callbacks
        m_DeviceEvents = new EventQueue(this);
        m_Callbacks = eventCallbacks;

        // Obtain the settings for the port if there are any
        m_SerialPort = (String)m_JposEntry.getPropertyValue("portName");
        if ( m_SerialPort == null )
            m_SerialPort = "COM1";

        // Set up the name that we will try to claim this port under
        m_ClaimName = "Scale-" + m_SerialPort;

        // Set up our status bits and update the properties
        m_DeviceStatus |= DeviceOpened;
        m_DeviceStatus &= ~0x3e;

        // Scale in metric or English?
        if ( m_JposEntry.hasPropertyWithName("UsesKilograms") )
        {
            String WeightType = (String)m_JposEntry.getPropertyValue("UsesKilograms");
            // Any value other than "0" selects kilograms.
            if ( WeightType.equals("0") )
                m_DeviceStatus &= ~0x7000;
            else
                m_DeviceStatus |= ScaleWeightKilograms;
        }
        else
            m_DeviceStatus &= ~0x7000;
            
        // Is there a scale display?
        if ( m_JposEntry.hasPropertyWithName("HasScaleDisplay") )            
            m_DeviceStatus |= ScaleDisplay;
        else
            m_DeviceStatus &= ~ScaleDisplay;

        // Set up our device model names
        m_DeviceDescription = "Acme single-cable scale service driver, \u00a92003 Acme Devices, Inc.";
        m_DeviceName = "Acme scale";

        // We're open but not claimed
        m_State = JPOS_S_IDLE;
    }

    /**
     * The device must be claimed and enabled. In async mode this returns at once and the result
     * comes back as an event. In sync mode it blocks until NewData supplies a reading or the
     * timeout passes.
     */
    public void readWeight(int[] weightData, int timeout) throws JposException
    {
        // Are we opened and claimed?
        if ( ( m_DeviceStatus & DeviceClaimed ) == 0 )
            throw new JposException(JPOS_E_NOTCLAIMED, "The service has not been claimed.");

        // Are we enabled?
        if ( ( m_DeviceStatus & DeviceEnabled ) == 0 )
            throw new JposException(JPOS_E_DISABLED, "The service has not been enabled.");

        m_Weight = 0;

        // Both polling and event modes request the weight once the read is pending
        if ( ( m_DeviceStatus & AsyncMode ) != 0 )
        {
            m_LastReadTimeout = timeout;

            // If they specified an infinite timeout, don't start a timeout thread
            if ( timeout != JPOS_FOREVER )
            {
                // The timeout thread sleeps for m_LastReadTimeout. NewData interrupts it when a
                // weight arrives.
                m_TimeoutThread = new Thread(this);
                m_TimeoutThread.start();
            }
            else
                m_TimeoutThread = null;

            m_DeviceStatus |= ScaleRead;
            RequestWeight();
        }
        else
        {
            // Wait for NewData to deliver the weight
            synchronized (this)
            {
                // The sentinel, the read flag and the request are all set while this monitor is
                // held. wait releases it only after that, so NewData's notifyAll cannot run before
                // this thread is waiting.
                m_Weight = NoWeightReturned;
                m_DeviceStatus |= ScaleRead;
                RequestWeight();

                try
                {
                    // The wait is timeout + 1 because wait(0) never times out, so a timeout of 0
                    // still waits 1 ms.
                    if ( timeout == JPOS_FOREVER )
                        super.wait(); // wait forever (synchronous mode)
                    else
                        super.wait( timeout + 1 );
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    throw new JposException(JPOS_E_FAILURE, "The read was interrupted.");
                }
                finally
                {
                    m_DeviceStatus &= ~ScaleRead;
                }

                // A wake-up with no reading leaves the sentinel in place and reports a timeout.
                if ( m_Weight == NoWeightReturned )
                    throw new JposException(JPOS_E_TIMEOUT, "A stable non-zero weight was not available before the timeout.");
                if ( m_Weight == ScaleOverweight )
                    throw new JposException(JPOS_ESCAL_OVERWEIGHT, "The weight is over the maximum weight allowed.");

                // Only element 0 is written, so weightData needs at least one element.
                weightData[ 0 ] = m_Weight;
            }
        }
    }

    /**
     * Steps run in order: disable, block new events, free the claim name, then drop queued events.
     */
    public void release() throws JposException
    {
        // Are we opened and claimed?
        if ( ( m_DeviceStatus & DeviceClaimed ) == 0 )
            throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");

        // Clean up our state
        try
        {
            setDeviceEnabled(false);
        }
        catch ( JposException e )
        {
        }

        // Tell the port that we don't want any more events
        try
        {
             m_DeviceEvents.SetAllowableEvents(0);
        }
        catch ( EventQueueException e )
        {
        }

        // Get rid of this claim on this device name
        synchronized (m_ClaimedSet)
        {
            m_ClaimedSet.remove(m_ClaimName);
            // This wakes every claim() waiting on the set, including those for other names. Each
            // one rechecks its own name.
            m_ClaimedSet.notifyAll();
        }

        // Drop any events still queued
        m_DeviceEvents.ClearQueue();

        // Update our state
        m_DeviceStatus &= ~DeviceClaimed;
    }

    public void setAsyncMode(boolean async) throws JposException
    {
        if ( async == true )
            m_DeviceStatus |= AsyncMode;
        else
            m_DeviceStatus &= ~AsyncMode;
    }

    /**
     * Enabling allows all event types but delivers only errors, plus data if DataEventEnabled is
     * set. If arbiter registration fails, JPOS_E_NOHARDWARE is thrown and DeviceEnabled stays
     * clear.
     */
    public void setDeviceEnabled(boolean Enable) throws JposException
    {
        // Are we opened and claimed?
        if ( ( m_DeviceStatus & DeviceClaimed ) == 0 )
            throw new JposException(JPOS_E_NOTCLAIMED);

        if ( Enable == true )
        {
            // Tell the port that we're claiming it and for this list of events
            try
            {
                 // These are the events we're interested in
                 m_DeviceEvents.SetAllowableEvents( MetroEventAll );

                 m_DeviceEvents.SetEnabledEvents( MetroErrorEvent );
                 if ( ( m_DeviceStatus & DataEventEnabled ) != 0 )
                     m_DeviceEvents.SetEnabledEvents( m_DeviceEvents.GetEnabledEvents() | MetroDataEvent );
            }
            catch ( EventQueueException e )
            {
            }
            try
            {
                // RemoveSerialDevice must be given the same two values.
                m_ComArbiter.AddSerialDevice(m_SerialPort, 0xf8, 0xf1, this);
            }
            catch ( ComArbiterException e )
            {
                throw new JposException(JPOS_E_NOHARDWARE, e.getMessage());
            }

            // Update our state
            m_DeviceStatus |= DeviceEnabled;
        }
        else
        {
            // Tell the port that we're not interested in any future events
            try
            {
                 m_DeviceEvents.SetAllowableEvents(0);
            }
            catch ( EventQueueException e )
            {
            }

            // Stop receiving data from the port
            try
            {
                m_ComArbiter.RemoveSerialDevice(m_SerialPort, 0xf8, 0xf1);
            }
            catch ( ComArbiterException e )
            {
            }

            // We ain't enabled
            m_DeviceStatus &= ~DeviceEnabled;
        }
    }

    public void setTareWeight(int tareWeight) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "The scale does not support a tare weight."); 
    }

    public void setUnitPrice(long unitPrice) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "The scale does not support price calculation."); 
    }

    public void zeroScale() throws JposException
    {
        // Are we opened and claimed?
        if ( ( m_DeviceStatus & DeviceClaimed ) == 0 )
            throw new JposException(JPOS_E_NOTCLAIMED, "The scale must be claimed before it can be zeroed.");

        // Are we enabled?
        if ( ( m_DeviceStatus & DeviceEnabled ) == 0 )
            throw new JposException(JPOS_E_DISABLED, "The scale must be enabled before it can be zeroed.");

        // Send the command to the port
        try
        {
            m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScaleZero);
        }
        catch ( ComArbiterException e )
        {
            throw new JposException(JPOS_E_FAILURE, e.getMessage());
        }
    }

// Event handlers
    public void NewJposEvent(JposEvent evt)
    {
        if ( evt instanceof DataEvent )
        {
            DataEvent dataEvt = (DataEvent)evt;
            try
            {
                setDataEventEnabled(false);
            }
            catch ( JposException e )
            {
            }
            m_DeviceStatus &= ~ScaleRead;
            m_Callbacks.fireDataEvent( new DataEvent( m_Callbacks.getEventSource(), dataEvt.getStatus() ));
        }
        else
        if ( evt instanceof ErrorEvent )
        {
            // The state shows an error only while error listeners run, and returns to idle
            // afterwards. A retry reissues readWeight with the last asynchronous timeout, and its
            // exceptions are ignored.
            m_State = JPOS_S_ERROR;
            m_DeviceStatus &= ~ScaleRead;
            ErrorEvent errorEvt = (ErrorEvent)evt;
            m_Callbacks.fireErrorEvent(errorEvt);
            m_State = JPOS_S_IDLE;
            switch ( errorEvt.getErrorResponse() )
            {
            case JPOS_ER_RETRY:
                try
                {
                    readWeight( new int[ 32 ], m_LastReadTimeout );
                }
                catch ( JposException e )
                {
                }
                break;

            case JPOS_ER_CLEAR:
                try
                {
                    clearInput();
                }
                catch ( JposException e )
                {
                }
                break;
            }
        }
        else
        if ( evt instanceof DirectIOEvent )
            System.out.println("Direct IO Event");
        else
        if ( evt instanceof OutputCompleteEvent )
            System.out.println("OutputComplete Event");
        else
        if ( evt instanceof StatusUpdateEvent )
            System.out.println("Status Update Event");
    }

    /**
     * Called with a raw packet. Status digits sit in the low nibbles of bytes 1 to 6, and weight
     * digits start at byte 7.
     */
    public void NewData(byte[] data)
    {
        // Ignore data unless a read is pending
        if ( ( m_DeviceStatus & ScaleRead ) == 0 )
            return;

        // A packet too short to hold the status bytes is ignored
        if ( data.length < 7 )
            return;

        // Extract the status bytes, they're stored in every other byte in the input stream
        byte Status[] = new byte[ 3 ];
        byte Weight[] = new byte[ 5 ];

        int i;
        int j;

        // Each status value packs two decimal digits: the low nibble of data[j] gives the tens and
        // data[j+1] the units. For example, nibbles 1 and 2 give 12.
        for ( i = 0, j = 1; i < 3; i++, j += 2 )
            Status[ i ] = (byte)( (data[ j ] & 0x0f) * 10 + ( data[ j + 1 ] & 0x0f ));

        // Are we stable or still changing weight?
        if ( ( Status[ 1 ] & 0x04 ) != 0 && ( Status[ 2 ] & 0x08 ) == 0 )
        {
            // Ask again for the weight; a synchronous read goes on waiting for a stable one
            RequestWeight();
        }
        else
        {
            // This status flag reports a zero weight
            if ( ( Status[ 2 ] & 0x08 ) != 0 )
                m_Weight = 0;
            else
            {
              // Bit 2 of Status[1] selects a five-digit weight. A four-digit weight gets a
              // trailing 0, so bytes of value 1, 2, 3, 4 give 12340.
              if ((Status[1]&2) == 0) // 4-digit weight?
              {
                // In case the port buffer was too small and we missed the data packet,
                // ignore this request instead of reading past
                // end of the byte array
                if ( data.length < 11 )
                    return;

                for ( i = 0; i < 4; i++ )
                    Weight[ i ] = data[ i + 7 ];
                Weight[ 4 ] = 0;
              }
              else
              {
                // 5-digit weight
                // Ignore this request instead of reading past end of buffer
                if ( data.length < 12 )
                    return;
                for ( i = 0; i < 5; i++ )
                    Weight[ i ] = data[ i + 7 ];
              }

              m_Weight = 0;
              // Raw byte values are used as digits without masking.
              for ( i = 0; i < Weight.length; i++ )
                  m_Weight = m_Weight * 10 + Weight[ i ];
            }

            // Asynchronous mode: return the weight through an event
            if ( ( m_DeviceStatus & AsyncMode ) != 0 )
            {
                // Kill the timeout thread if there is one
                if ( m_TimeoutThread != null )
                    m_TimeoutThread.interrupt();

                // Return the weight data using an event
                try
                {
                    m_DeviceEvents.InsertEnd(new DataEvent(m_Callbacks.getEventSource(), m_Weight));
                }
                catch ( EventQueueException e )
                {
                    System.out.println(e);
                }
                
                // Auto-disable the device after delivering the data
                try
                {
                    if ( ( m_DeviceStatus & AutoDisable ) != 0 )
                         setDeviceEnabled(false);
                }
                catch ( JposException e )
                {
                }
            }
        }

        // This test runs after the stability branch. In sync mode an overweight flag replaces any
        // value, even while the weight is moving, and ends the read with JPOS_ESCAL_OVERWEIGHT.
        if ( ( Status[ 2 ] & 4 ) != 0 && ( m_DeviceStatus & AsyncMode ) == 0 )
            m_Weight = ScaleOverweight; // Overweight is only reported to synchronous reads

        synchronized (this)
        {
            // While a sync read is still waiting for a stable weight, m_Weight holds the sentinel,
            // so no notify is sent and the reader keeps waiting.
            if ( m_Weight != NoWeightReturned )
                super.notifyAll(); // Wakes a waiting synchronous readWeight
        }
    }

// Private implementation code

    // Timeout thread for asynchronous read weight
    public void run()
    {
        try
        {
            // Sleeps for the last asynchronous read timeout; an interrupt means the weight arrived
            // in time.
            Thread.sleep(m_LastReadTimeout);
        }
        catch ( InterruptedException e )
        {
            return; // Weight received within the allotted time period
        }

        try
        {
        // The timeout error goes to the end of the queue. NewJposEvent then fires it and handles
        // retry or clear.
        m_DeviceEvents.InsertEnd( new ErrorEvent( this,
                                                  0,
                                                  0,
                                                  JPOS_EL_INPUT,
                                                  JPOS_E_TIMEOUT ));
        }
        catch ( EventQueueException e )
        {
        }
    }

    private void RequestWeight()
    {
        try
        {
          // Kilograms selects the metric request, and every other unit the English one. Write
          // failures are ignored, so a sync read then ends in a timeout.
          if ((m_DeviceStatus&ScaleWeightKilograms) != 0)
            m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScaleMetricWeight);
          else
            m_ComArbiter.WriteData(m_SerialPort, JPosCommands.ScaleEnglishWeight);
        }
        catch ( ComArbiterException e )
        {
        }
    }
}
