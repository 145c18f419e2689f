package Solvono.JavaPos.Service;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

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
import javax.swing.SwingConstants;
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
import jpos.services.ScannerService16;

// ----------------------------------------------------------------------
// Solvono.JavaPos.Service.MtlgScan
//
// JPOS SCANNER SERVICE DRIVER
//
// This class implements the methods and properties required to create an
// JPOS Scanner device service object.
// ----------------------------------------------------------------------
public class MtlgScan implements ScannerService16, JposConst, ScannerConst, MtlgConst, JposServiceInstance
{
    // Device Internal State
    private boolean m_blnAutoDisable;
    private int m_intCapPowerReporting;
    private String m_strCheckHealthText;
    private boolean m_blnClaimed;
    private int m_intDataCount;
    private boolean m_blnDataEventEnabled;
    private boolean m_blnDecodeData;
    private boolean m_blnDeviceEnabled;         // no prop
    private boolean m_blnFreezeEvents;
    private boolean m_blnOpened;
    private int m_intPowerNotify;
    private int m_intPowerState;              // no prop
    private byte[] m_bytScanData;
    private byte[] m_bytScanDataLabel;
    private int m_intScanDataType;
    private int m_intState;                   // no prop
    private String m_strPort;
    
    // IO Worker specific fields
    private IOWorker myIOWorker = null;
    private EventWorker myEvents = null;
    private Thread IOThread = null;
    private Thread EventThread = null;
    private List myEventQueue = null;
    /**
     * This set is keyed by port name and shared by every instance of this class. Two logical
     * devices on the same port therefore exclude each other.
     */
    private static Set myClaimedSet;
	
	// Checkhealth
	private CheckHealth myHealth;
	private boolean m_blnHealthCheck;
	
    // JavaPOS Framework specific fields
    private EventCallbacks myCallbacks;         // All devices must keep this
    private JposEntry myJposEntry;              // Entry in Jpos.xml

    // ------------------------------------------------------------------
    // MtlgScan Constructor
    //
    // Initialize all values except for the ones assigned in open.  Note
    // that myClaimedSet is static and will therefore be shared among all
    // POS <device> service instances, by nature of being a static field.
    // ------------------------------------------------------------------
    public MtlgScan()
    {
        // Create the access controlled claimed device set just once.
        if (myClaimedSet == null)
            myClaimedSet = Collections.synchronizedSet(new HashSet());
        
        // Initialize internal fields that don't have a JPOS property
        // associated with them.
        m_strCheckHealthText = "";
        m_blnOpened = false;
        m_blnHealthCheck = false;
        
		m_intState = JPOS_S_CLOSED;
    }

    // ------------------------------------------------------------------
    // deleteInstance()
    //
    // Instructs the device to free any resources associated with the
    // control.
    // ------------------------------------------------------------------
    public void deleteInstance() throws JposException
    {
        // Drop all the good references that we have and retreat for now...
        try
        {
            // close fails with CLOSED when the service is not open, and that is ignored here.
            close();
        }
        catch (JposException je)
        {
            // catch any errors which would be thrown on a device program error
        }
    }

    // ------------------------------------------------------------------
    // SCANNER Service Methods
    // ------------------------------------------------------------------
    // Get AutoDisable - returns automatic disable status
    public boolean getAutoDisable() throws JposException
    {
        if (m_blnOpened)
            return m_blnAutoDisable;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Set AutoDisable - sets auto disable status
    public void setAutoDisable(boolean autoDisable) throws JposException
    {
        if (m_blnOpened)
        {
            if (m_blnAutoDisable != autoDisable)
                m_blnAutoDisable = autoDisable;
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }


    // Get DataCount - returns the number of queued events
    public int getDataCount() throws JposException
    {
        if (m_blnOpened)
        {
            // The count is never reported below zero.
            if (m_intDataCount < 0)
                m_intDataCount = 0;
            return m_intDataCount;
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Get DataEventEnabled - returns enablement state of data events
    public boolean getDataEventEnabled() throws JposException
    {
        if (m_blnOpened)
            return m_blnDataEventEnabled;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Set DataEventEnabled - changes enablement state of data events
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
    {
        if (m_blnOpened)
        {
            if (m_blnDataEventEnabled != dataEventEnabled)
            {
                // The queue is locked only while the device is enabled, since enabling needs a
                // claim and a claim creates the queue. Before the first claim it is null.
                if (m_blnDeviceEnabled)
                {
                    // Change the property value in a single-threaded manner
                    synchronized (myEventQueue)
                    {
                        m_blnDataEventEnabled = dataEventEnabled;

                        // If we had events queued and now we are
                        // enabling them, cause a data event.
                        if (dataEventEnabled)
                            myEventQueue.notifyAll();
                    }
                }
                else
                    m_blnDataEventEnabled = dataEventEnabled;
            }
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Get DecodeData  - returns whether to decode received data or not
    public boolean getDecodeData() throws JposException
    {
        if (m_blnOpened)
            return m_blnDecodeData;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Set DecodeData  - sets whether to decode received data or not
    public void setDecodeData(boolean decodeData) throws JposException
    {
        if (m_blnOpened)
        {
            if (m_blnDecodeData != decodeData)
                    m_blnDecodeData = decodeData;
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Get ScanData
    public byte[] getScanData() throws JposException
    {
        if (m_blnOpened)
                return m_bytScanData;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }


    // Get ScanDataLabel
    public byte[] getScanDataLabel() throws JposException
    {
        if (m_blnOpened)
            return m_bytScanDataLabel;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }


    // Get ScanDataType
    public int getScanDataType() throws JposException
    {
        if (m_blnOpened)
            return m_intScanDataType;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }


    // ------------------------------------------------------------------
    // BASE Service Methods
    // ------------------------------------------------------------------
    // Get CheckHealthText - returns most recent health check status
    public String getCheckHealthText() throws JposException
    {
        if (m_blnOpened)
            return m_strCheckHealthText;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Get Claimed - returns current claim cstatus
    public boolean getClaimed() throws JposException
    {
        if (m_blnOpened)
            return m_blnClaimed;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Get DeviceEnabled - returns the enabled status of the device
    public boolean getDeviceEnabled() throws JposException
    {
        if (m_blnClaimed)
            return m_blnDeviceEnabled;
        else
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Service not claimed");
    }

    // Set DeviceEnabled - enables or disables the device
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        if (m_blnClaimed)
        {
            if (deviceEnabled != m_blnDeviceEnabled)
            {
                if (deviceEnabled)
                {
                	m_blnHealthCheck = false;
                    // A new IOWorker is built on every enable, so no frame state carries over from
                    // earlier. The health flag is reset so frames go to the queue again.
                    myIOWorker = new IOWorker(this);
                   // Setup the port, turn on rawdata access.
                    try
                    {
                        myIOWorker.IOWorkerSetup(m_strPort);
                    }
                    catch (NoSuchPortException e)
                    {
                        // Any setup failure throws before DeviceEnabled is set, so the device
                        // stays disabled and no thread is started.
                        throw new JposException(JPOS_E_NOHARDWARE, "The serial port does not exist");
                    }
                    catch (PortInUseException e)
                    {
                        throw new JposException(JPOS_E_NOHARDWARE, "The serial port is in use");
                    }
                    catch (java.io.IOException e)
                    {
                        throw new JposException(JPOS_E_NOHARDWARE, "The serial port could not be used for either reading or writing");
                    }
                    catch (UnsupportedCommOperationException e)
                    {
                        throw new JposException(JPOS_E_NOHARDWARE, "The serial port could not be configured");
                    }

                    // Instantiate and start the data reader thread. One event thread serves
                    // the claim: it goes on through a disable and ends at release.
                    IOThread = new Thread(myIOWorker);
                    // The event thread survives disable and enable. release() interrupts it and
                    // sets it to null, so the next enable after a new claim starts another.
                    if (EventThread == null)
                    {
                        myEvents = new EventWorker(this);
                        EventThread = new Thread(myEvents);
                        EventThread.start();
                    }
                    // run() only registers the serial listener and returns. The reading is done in
                    // serialEvent on the comm library's event thread.
                    IOThread.start();
                }
                else 
                {
                	// Closing the port stops new frames, and closing any health window sends
                	// frames back to the queue. The event thread keeps running.
                	myIOWorker.stopComms();
                	if (myHealth != null)
                		myHealth.HandleClose();
                	myHealth = null;
                	m_blnHealthCheck = false;
                }
                m_blnDeviceEnabled = deviceEnabled;
            }
        }
        else
            throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
    }

    // Get DeviceServiceDescription
    public String getDeviceServiceDescription() throws JposException
    {
        if (m_blnOpened)
            return "Solvono Scanner JPOS Service Driver, (C) 2002-2003 Solvono Instruments";
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // Get DeviceServiceVersion
    public int getDeviceServiceVersion() throws JposException
    {
        // JavaPOS encodes the version as major * 1000000 + minor * 1000 + build, so 1006003 reads
        // 1.6.3.
        return 1006003;
    }

    // Get FreezeEvents - returns the current state of freeze events
    public boolean getFreezeEvents() throws JposException
    {
        if (m_blnOpened)
            return m_blnFreezeEvents;
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Set FreezeEvents - modifies the current state of freeze events
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        if (m_blnOpened)
        {
            if (m_blnFreezeEvents != freezeEvents)
            {
                // Same rule as DataEventEnabled: the queue exists only after a claim.
                if (m_blnDeviceEnabled)
                {
                    // Change the property value in a single threaded manner
                    synchronized (myEventQueue)
                    {
                        m_blnFreezeEvents = freezeEvents;

                        // If we had events queued and now we are
                        // unfreezing them, cause a data event.
                        if (!freezeEvents)
                            myEventQueue.notifyAll();
                    }
                }
                else
                    m_blnFreezeEvents = freezeEvents;
            }
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Get PhysicalDeviceDescription
    public String getPhysicalDeviceDescription() throws JposException
    {
        if (m_blnOpened)
            return "Solvono Scanner";
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // Get PhysicalDeviceName
    public String getPhysicalDeviceName() throws JposException
    {
        if (m_blnOpened)
            return "Solvono Scanner";
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // Get State
    public int getState() throws JposException
    {
		return m_intState;
	}

    // ------------------------------------------------------------------
    // POWER Service Methods
    // ------------------------------------------------------------------
    // Get CapPowerReporting
    public int getCapPowerReporting() throws JposException
    {
        if (m_blnOpened)
            return m_intCapPowerReporting;
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // Get PowerNotify
    public int getPowerNotify() throws JposException
    {
        if (m_blnOpened)
            return m_intPowerNotify;
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // Set PowerNotify
    public void setPowerNotify(int powerNotify) throws JposException
    {
        if (m_blnOpened)
        {
            if (m_blnDeviceEnabled)
                throw new JposException(JPOS_E_ILLEGAL, "The device is already enabled.");
            // Allowed only while disabled. PN_ENABLED is refused because open fixes
            // CapPowerReporting at JPOS_PR_NONE.
            if (powerNotify == JPOS_PN_ENABLED)
                throw new JposException(JPOS_E_ILLEGAL, "PowerNotify = JPOS_PN_ENABLED but CapPowerReporting = JPOS_PR_NONE");
        }
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // Get PowerState
    public int getPowerState() throws JposException
    {
        if (m_blnOpened)
            return m_intPowerState;
        else
            throw new JposException(JPOS_E_CLOSED, "Service not opened");
    }

    // ------------------------------------------------------------------
    // BASE Service Class Methods
    // ------------------------------------------------------------------
    // Claim - Claims the device for exclusive use
    public void claim(int timeout) throws JposException
    {
        if (m_blnOpened)
        {
            // Throw an error if the timeout parameter is invalid.
            if (timeout < JPOS_FOREVER)
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "An invalid timeout parameter was specified.");
            // claim and release both lock and wait on this set, and release's notifyAll is what
            // wakes a blocked claim.
            synchronized (myClaimedSet)
            {
                // A release of another port wakes us too: wait until this port is free or the time is up.
                long end = System.currentTimeMillis() + timeout + 1;
                // For a timed claim, end is one millisecond past the timeout, so a timeout of 0
                // still allows one 1 ms wait before JPOS_E_TIMEOUT. JPOS_FOREVER waits with no
                // deadline.
                while (myClaimedSet.contains(m_strPort) && (timeout == JPOS_FOREVER || System.currentTimeMillis() < end))
                {
                    // The wait is at least 1 ms, because wait(0) would block with no limit.
                    try
                    {
                        // If the device is already claimed, wait "timeout" milliseconds for the device.
                        if (timeout != JPOS_FOREVER)
                            myClaimedSet.wait(Math.max(1, end - System.currentTimeMillis()));
                        else
                            myClaimedSet.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        // The interrupt flag is restored so the caller can still see it after the
                        // exception.
                        Thread.currentThread().interrupt();
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Interrupted while attempting to claim the device.");
                    }
                }
                if (myClaimedSet.contains(m_strPort))
                {
                    throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout while attempting to claim the device.");
                }
                // The device is not already claimed so claim the device.
                myClaimedSet.add(m_strPort);
                // A fresh queue is made on every claim. setDataEventEnabled, setFreezeEvents and
                // the workers lock it, so it must exist before the device is enabled.
                myEventQueue = Collections.synchronizedList(new LinkedList());
                m_blnClaimed = true;
            }
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Close - Closes the device, rendering it unuseable
    public void close() throws JposException
    {
        if (m_blnOpened)
        {
            try
            {
                // release fails with NOTCLAIMED when there is no claim, and close ignores that.
                release();
            }
            catch (JposException je)
            {
                // Do nothing
            }
            m_blnOpened = false;
            m_intState = JPOS_S_CLOSED;
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Check Health - Runs a test on the device
    public void checkHealth(int level) throws JposException
    {
        if (m_blnDeviceEnabled)
        {
            // Internal and external levels are refused. Any other level opens the interactive
            // window, which shows the next scanned frame.
            if (level == JPOS_CH_EXTERNAL || level == JPOS_CH_INTERNAL)
            	throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid checkHealth level");
            else
            {
            	// While this flag is set, serialEvent sends frames to the window instead of the
            	// event queue. Any window already open is closed first.
            	m_blnHealthCheck = true;
            	if (myHealth != null)
            		myHealth.HandleClose();
            	myHealth = new CheckHealth();
            }
        }
        else
        {
            if (!m_blnOpened)
                throw new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
            if (!m_blnClaimed)
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
            if (!m_blnDeviceEnabled)
                throw new JposException(JposConst.JPOS_E_DISABLED, "Device not enabled");
        }
    }

    // Direct I/O
    public void directIO(int command, int[] data, Object object) throws JposException
    {
        if (m_blnOpened)
        {
                // No direct I/O commands are supported.
        }
        else
            throw new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
    }

    // Open - Associates a logical device with the Jpos device service
    public void open(String logicalName, EventCallbacks cb) throws JposException
    {

        // Initialize all device properties which are not read only.
        // Assuming all services are not started when open() is called, therefore
        // all services are disabled.
        m_blnAutoDisable = false;
        m_intCapPowerReporting = JPOS_PR_NONE;
        m_blnClaimed = false;
        m_intDataCount = 0;
        m_blnDataEventEnabled = false;
        m_blnDeviceEnabled = false;
        m_blnFreezeEvents = false;
        m_intPowerNotify = JPOS_PN_DISABLED;
        m_intPowerState = JPOS_PS_UNKNOWN;
		m_bytScanData = new byte[0];
		m_bytScanDataLabel = new byte[0];
		m_blnOpened = true;
        m_intState = JPOS_S_IDLE;

        // Check to see if the com port was specified in Jpos.xml
        myCallbacks = cb;
        // open reads the entry saved by setJposEntry, so setJposEntry must be called first. A
        // missing portName falls back to COM1.
        m_strPort = (String)myJposEntry.getPropertyValue("portName");
        if (m_strPort == null) m_strPort = "COM1";
    }

    // Release - Allows the device to be claimed by another process
    public void release() throws JposException
    {
        if (m_blnClaimed)
        {
            try
            {
                // Errors from disabling are ignored so the claim is always given up.
                setDeviceEnabled(false);

            }
            catch (JposException je)
            {
                // Do nothing
            }
                        
            // Unblock and stop the data thread.
            synchronized (myEventQueue)
            {
                // Getting the queue lock means the event thread is in wait(), not yet started, or
                // finished. In each case the interrupt ends it at its current or next wait().
                if (EventThread != null)
                    EventThread.interrupt();
                EventThread = null;
            }
            // Remove from the claimed set and notify a waiting thread.
            synchronized (myClaimedSet)
            {
                // notifyAll wakes every claim waiting on any port; each one checks its own port
                // again.
                myClaimedSet.remove(m_strPort);
                myClaimedSet.notifyAll();
            }
            
            synchronized (myEventQueue)
            {
                // Release any events in the queue.
                myEventQueue.clear();
                m_intDataCount = 0;
            }
            m_blnClaimed = false;
        }
        else
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Service not claimed");
    }

    public void clearInput() throws JposException
    {
        if (m_blnClaimed)
        {
            // clearInput also takes the service out of the error state that an LRC error sets.
            if (m_intState == JPOS_S_ERROR)
                m_intState = JPOS_S_IDLE;
            synchronized (myEventQueue)
            {
                myEventQueue.clear();
                m_intDataCount = 0;
            }
        }
        else
            throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
    }

    // ------------------------------------------------------------------
    // SET JPOS ENTRY METHOD
    // ------------------------------------------------------------------
    // Saves the JposEntry object passed to this JposServiceInstance
    // ------------------------------------------------------------------
    public void setJposEntry(JposEntry jposEntry)
    {
        myJposEntry = jposEntry;
    }

    // ------------------------------------------------------------------
    // EVENT WORKER MONITOR CLASS (REMEMBER TO RELEASE ACCESS AFTER CALL!)
    // ------------------------------------------------------------------
    // Monitors the Event Queue to see if an event has shown up.
    // ------------------------------------------------------------------
    private class EventWorker implements Runnable {

        // Members
        private Object m_Parent;

        // Constructors
        public EventWorker()
        {
            m_Parent = this;
        }

        // Constructors
        public EventWorker(Object Parent)
        {
            m_Parent = Parent;
        }

        public int getDataCount()
        {
            synchronized (myEventQueue)
            {
                int count = 0;
                ListIterator li = myEventQueue.listIterator();
                while (li.hasNext())
                {
                    Object evt = li.next();
                    if (evt instanceof byte[] || evt instanceof ErrorEvent)
                        count++;
                }
                return count;
            }
        }

        public void run()
        {
            byte[] dataRec = null;
            // The worker holds the queue monitor for its whole life and gives it up only inside
            // wait(). Producers can therefore add and notify only while it waits. It always waits
            // before looking, so items left behind by a break are handled only after the next
            // notifyAll.
            synchronized(myEventQueue)
            {
                try
                {
                    // JPOS - Synchronized events monitor
                    while(true)
                    {
                        // Wait for a notification to occur.
                        myEventQueue.wait();
                    Begin:
                        while(myEventQueue.size() > 0)
                        {
                            // All event kinds, errors included, stay queued while events are
                            // frozen or data events are disabled. setFreezeEvents(false) and
                            // setDataEventEnabled(true) send the wake-up that resumes them.
                            if (m_blnFreezeEvents || !m_blnDataEventEnabled)
                            {
                                break Begin;
                            }
                            Object evt = myEventQueue.remove(0);
                            if (evt instanceof byte[])
                            {
                                // processData runs before the event is fired, so the listener
                                // reads this frame's ScanData. DataEventEnabled is also cleared
                                // before firing, so a listener that re-enables it inside the
                                // callback is not overwritten and the loop goes on to the next
                                // item.
                                dataRec = (byte[])evt;
                                // Process the byte array.
                                processData(dataRec);
                                // Data events stay disabled until the application re-enables them.
                                m_blnDataEventEnabled = false;
                                // Fire off the data event.
                                myCallbacks.fireDataEvent(new DataEvent(myCallbacks.getEventSource(),0));
                                // Only scan data and error events still in the queue are counted.
                                m_intDataCount = getDataCount();
                            }
                            else if (evt instanceof ErrorEvent)
                            {
                                // The event is fired before its response is read, so the listener
                                // can choose the response on the event first.
                                myCallbacks.fireErrorEvent((ErrorEvent)evt);
                                ErrorEvent myEvt = (ErrorEvent)evt;
                                switch (myEvt.getErrorResponse())
                                {
                                    case JPOS_ER_CLEAR:
                                        // CLEAR drops every pending item, scan data included, and
                                        // resets the count.
                                        myEventQueue.clear();
                                        m_intDataCount = 0;
                                        m_intState = JPOS_S_IDLE;
                                        break;
                                    case JPOS_ER_CONTINUEINPUT:
                                        m_intState = JPOS_S_IDLE;
                                        break;
                                    case JPOS_ER_RETRY:
                                        break;
                                }
                            }
                            else if (evt instanceof DirectIOEvent)
                                myCallbacks.fireDirectIOEvent((DirectIOEvent)evt);
                            else if (evt instanceof StatusUpdateEvent)
                                myCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)evt);

                            // Yield to other threads.
                            Thread.sleep(1);

                            // Begin looping again.
                        }
                        // The loop dried up so we're done.
                    }
                }
                catch (InterruptedException ie)
                {
                    // release() interrupts this thread, and that is the only way it ends.
                    return;
                }
            }
        }

        // --------------------------------------------------------------
        // Process Data Method
        // --------------------------------------------------------------
        // Processes the data bytes and populates data points
        // --------------------------------------------------------------
        private void processData(byte[] scanData)
        {
            // A frame needs at least the start byte, a type byte, the end byte and the LRC.
            if (scanData.length < 4)
            {
                m_bytScanData = new byte[0];
                m_bytScanDataLabel = new byte[0];
                m_intScanDataType = SCAN_SDT_UNKNOWN;
                return;
            }
            // A frame whose type and first data bytes arrive as '0','d' is rewritten to 'd','0'.
            // The type switch then reads 'd' and the label starts with '0'.
            if ((char)scanData[1] == '0' && (char)scanData[2] == 'd')
            {
                scanData[1] = (byte)'d';
                scanData[2] = (byte)'0';
            }
            // Decode the received data
            m_bytScanData = new byte[scanData.length - 3];
            m_bytScanDataLabel = new byte[scanData.length - 4];
            // The queued frame is start byte, type byte, data, 0x03, LRC. ScanData keeps the type
            // byte and data; the label drops the type byte as well. Example: 0x02 'c' '1' '2' '3'
            // 0x03 LRC (7 bytes) gives ScanData "c123" (7 - 3 = 4) and label "123" (7 - 4 = 3).
            // The length check above keeps both sizes at zero or more.
            for (int i = 0; i < m_bytScanData.length; i++)
            {
                m_bytScanData[i] = scanData[i + 1];
                if (i > 0)
                    m_bytScanDataLabel[i - 1] = scanData[i + 1];
            }

            if (m_blnDecodeData)
            {
                // Determine Scan Data Type
                switch ((char)scanData[1])
                {
                    case 'a':
                        m_intScanDataType = SCAN_SDT_Codabar;
                        break;
                    case 'b':
                        m_intScanDataType = SCAN_SDT_Code39;
                        break;
                    case 'c':
                        m_intScanDataType = SCAN_SDT_UPCA;
                        break;
                    case 'd':
                        m_intScanDataType = SCAN_SDT_UPCE;
                        break;
                    case 'e':
                        m_intScanDataType = SCAN_SDT_ITF;
                        break;
                    case 'g':
                        m_intScanDataType = SCAN_SDT_EAN8;
                        break;
                    case 'h':
                        m_intScanDataType = SCAN_SDT_EAN13;
                        break;
                    case 'i':
                        m_intScanDataType = SCAN_SDT_Code93;
                        break;
                    case 'j':
                        m_intScanDataType = SCAN_SDT_Code128;
                        break;
                    case 'm':
                        // Each length is the base code's digits plus a 2- or 5-digit supplement.
                        // Example for EAN13: 13 + 2 = 15 and 13 + 5 = 18.
                        switch (m_bytScanDataLabel.length)
                        {
                            // EAN8 with supplemental
                            case 10:
                            case 13:
                                m_intScanDataType = SCAN_SDT_EAN8_S;
                                break;
                            // UPCE with supplemental
                            case 8:
                            case 11:
                                m_intScanDataType = SCAN_SDT_UPCE_S;
                                break;
                            // UPCA with supplemental
                            case 14:
                            case 17:
                                m_intScanDataType = SCAN_SDT_UPCA_S;
                                break;
                            // EAN13 with supplemental
                            case 15:
                            case 18:
                                m_intScanDataType = SCAN_SDT_EAN13_S;
                                break;
                            // Invalid
                            default:
                                m_intScanDataType = SCAN_SDT_OTHER;
                        }
                        break;
                    default:
                        m_intScanDataType = SCAN_SDT_OTHER;
                }
            }
            else
            {
                // Without decoding, ScanData is still filled; only the label and type are cleared.
                m_bytScanDataLabel = new byte[0];
                m_intScanDataType = 0;
            }
        }
    }

    /**
     * Reads frames of the form 0x02, data, 0x03, LRC from the serial port. Every complete frame is
     * acknowledged with 0x06. Frames go to the event queue, or to the health window while a check
     * runs.
     */
    private class IOWorker implements Runnable, SerialPortEventListener {

        // Members
        // Receive Byte Array
        private byte rec[];
        private int bufSize;
       
        // Frame start, frame end and LRC received.
        private boolean foundStart, foundStop, foundLRC;

        // InputStream and OutputStream references
        private java.io.OutputStream outputStream;
        private java.io.InputStream inputStream;
        
        // Serial port reference.
        private SerialPort serialPort;
        private Object m_Parent;

        // Constructors
        public IOWorker()
        {
            m_Parent = this;
        }

        // Constructors
        public IOWorker(Object Parent)
        {
            m_Parent = Parent;
        }

        // IO Worker Setup
        public void IOWorkerSetup(String comPort) throws NoSuchPortException, PortInUseException, java.io.IOException, UnsupportedCommOperationException
        {
            CommPortIdentifier portId = null;

            portId = CommPortIdentifier.getPortIdentifier(comPort);

            // The name given is the owner name for the port. The wait for ownership is 2000 ms
            // before PortInUseException.
            serialPort = (SerialPort)portId.open("SimpleReadApp", 2000);

            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
                        
            // The serial line is 9600 baud, 8 data bits, 1 stop bit and no parity.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

        }

        // Run the thread.
        public void run()
        {
            // Initialize the buffer.
            rec = new byte[256];
            bufSize = 0;
            foundStart = false;
            try
            {
                serialPort.addEventListener(this);
            }
            catch (java.util.TooManyListenersException e)
            {
            }
            // Without this, no DATA_AVAILABLE events reach serialEvent.
            serialPort.notifyOnDataAvailable(true);

            // Reading is done in serialEvent:
            // Look for 0x02 which signifies the beginning of the response
            // Copy the response into a local array
            // Look for 0x03 which is the end of the response
            // When found read the next byte which is the LRC
            // Calculate the LRC
            // Update the API and wake any event listeners
            return;
        }

        public void stopComms()
        {
            // The listener is removed before the port is closed.
            serialPort.removeEventListener();
            serialPort.close();
        }
        
        // This method is where all data reading is done.
        
        public void serialEvent(SerialPortEvent event)
        {
            int numBytes = 0;
            switch(event.getEventType())
            {
            case SerialPortEvent.DATA_AVAILABLE:
                // Grab as many bytes as possible into a byte array.
                byte[] readBuffer = new byte[20];

                try
                {
                    // The while ensures that once the event comes in we grab as much
                    // of a payload as possible before relinquishing control.
                    while (inputStream.available() > 0)
                    {
                        numBytes = inputStream.read(readBuffer);

                        int i = 0;
                        // Each pass consumes readBuffer[0..i) and shifts the rest to the front, so
                        // numBytes only falls and the loop ends at 0. The frame state lives in
                        // fields, so a frame split across several reads or serialEvent calls
                        // carries on where it stopped.
                        while (numBytes > 0)
                        {

                            // Search for the 0x02 in the buffer. If this is the first
                            // signal that we've seen in the read then it will be first
                            // else it won't be there.
                            while (i < numBytes && foundStart == false)
                            {
                                if (readBuffer[i] == 0x02)
                                {
                                    foundStart = true;
                                    rec[bufSize] = readBuffer[i];
                                    bufSize++;
                                }
                                i++;
                            }

                            if (foundStart)
                            {
                                // Grab all the bytes we find. In the case that we start
                                // mid-stream then we will only have the remaining bytes
                                // in the array.
                                while (i < numBytes && !foundStop)
                                {
                                    // Keep room for the LRC; a frame that does not fit
                                    // is dropped and the search for a start byte resumes.
                                    if (bufSize >= rec.length - 1)
                                    {
                                        // rec holds 256 bytes and one slot is kept for the LRC, so
                                        // start through end may take at most 255 bytes. A longer
                                        // frame is dropped, and the unread bytes are searched
                                        // again for a new 0x02.
                                        foundStart = false;
                                        bufSize = 0;
                                        break;
                                    }
                                    if (readBuffer[i] == 0x03)
                                        foundStop = true;
                                    rec[bufSize] = readBuffer[i];
                                    i++;
                                    bufSize++;
                                }
                            }

                            // We now have the 0x03 in the buffer. That signifies that the
                            // next byte is the LRC.
                            if (foundStop)
                            {
                                // If the LRC has not arrived yet, foundStop stays set. The next
                                // pass skips both loops above and takes the first byte of the next
                                // read as the LRC, whatever its value.
                                if (i < numBytes)
                                {
                                    rec[bufSize] = readBuffer[i];
                                    foundLRC = true;
                                    i++;
                                    bufSize++;
                                }
                            }

                            // Compare the numBytes to i. If i is == numBytes then
                            // there are no more bytes to parse in the buffer.
                            // Loop around again in that case. The bytes not yet parsed move to the front.
                            System.arraycopy(readBuffer, i, readBuffer, 0, numBytes - i);
                            numBytes = numBytes - i;
                            i = 0;

                            // We're done reading the response. Calculate the LRC and
                            // notify the main loop.
                            if (foundLRC)
                            {
                                // Calculate the LRC
   	                            byte calcLRC = (byte)0;
   	                            int j = 0;   	                            
    	                       	// The LRC is the XOR of every stored byte from the 0x02 start byte
    	                       	// through the 0x03 end byte. The received LRC in rec[bufSize - 1]
    	                       	// is left out. Example: the frame 0x02 'c' 0x03 gives 0x02 ^ 0x63
    	                       	// ^ 0x03 = 0x62, so the byte after 0x03 must be 0x62.
    	                       	for (j = 0; j < bufSize - 1; j++)
                                    calcLRC ^= rec[j];
                        
                                // Looks like we have the response message. Handle accordingly.
                                // Send an ACK...
                                try
                                {
                                    // The ACK goes out for every complete frame, before the LRC
                                    // comparison and whether or not it matches.
                                    outputStream.write(0x06);
                                }
                                catch (java.io.IOException e) {}
                                
                                // Check for health check.
                                if (m_blnHealthCheck)
                                {
                                	// The health check shows rec[2 .. bufSize - 3], which is the
                                	// frame without start, type, end and LRC bytes. Example: 0x02
                                	// 'c' '1' '2' 0x03 LRC shows "12". These frames are never
                                	// queued and their LRC is not checked.
                                	String test = "";
                                	for (j = 2; j < bufSize - 2; j++)
                                		test += (char)rec[j];
                                	myHealth.setText(test);
                                }
                                else
                                {
                                
                                synchronized (myEventQueue)
                                {
                                    // Compare the LRC. If they don't match then there's
                                    // a parity error. Let the user know.

                                    // An LRC that matches once XORed with 0xF3 is accepted as valid.
                                    if (calcLRC != rec[bufSize - 1] && calcLRC == (byte)(rec[bufSize - 1] ^ 0xf3))
                                    {
                                    		// The received byte is replaced with the computed
                                    		// value, so the comparison below passes and the frame
                                    		// is queued as scan data rather than as an error.
                                    		rec[bufSize - 1] = calcLRC;
                                    }
                                    
                                    if (calcLRC != rec[bufSize - 1])
                                    {
                                        // Create and queue an ErrorEvent.
                                        m_intState = JPOS_S_ERROR;
                                        ErrorEvent evt = new ErrorEvent(this, 0, 0, JPOS_EL_INPUT, JPOS_ER_CONTINUEINPUT);
                                        myEventQueue.add(evt);
                                        // When scan data is already queued, an input-data error is
                                        // also put at the head of the queue, ahead of that data,
                                        // followed by the continue-input error at the tail.
                                        if (m_intDataCount > 0)
                                        {
                                            evt = new ErrorEvent(this, 0, 0, JPOS_EL_INPUT_DATA, 0);
                                            myEventQueue.add(0, evt);
                                        }
                                    }
                                    else
                                    {
                                        // Create and populate a new array: only a frame whose LRC
                                        // checks out is delivered as scan data.
                                        byte temp[] = new byte[bufSize];
                                        // The queued copy is the whole frame from 0x02 to the LRC;
                                        // processData depends on that layout.
                                        for (j = 0; j < temp.length; j++)
                                            temp[j] = rec[j];
                                        // Insert the byte array in the event queue
                                        myEventQueue.add(temp);
                                        // The count rises only for frames queued as data. If data
                                        // events are disabled, no notifyAll is sent below and the
                                        // frame waits for setDataEventEnabled(true).
                                        m_intDataCount++;
                                    }

                                    // After we have processed a payload we will notify the event monitor
                                    // so that it can process the payload.
                                    if (m_blnDataEventEnabled)
                                        myEventQueue.notifyAll();

                                    // If the device is set to autodisable, disable it now.
                                    try
                                    {
                                        // This runs after a good frame and after an LRC error
                                        // alike. It closes the port from inside this callback. The
                                        // return skips the buffer reset and drops any unread
                                        // bytes; the next enable builds a new IOWorker, so that
                                        // state is not reused.
                                        if (m_blnAutoDisable)
                                        {
                                            setDeviceEnabled(false);
                                            return;
                                        }
                                    }
                                    catch (JposException je)
                                    {
                                        // Do nothing
                                    }
                                }
                                }

                                // Reset the block parameters. Reset all the booleans and set the current
                                // buffer size to 0.
                                rec = null;
                                rec = new byte[256];
                                foundStart = false;
                                foundStop = false;
                                foundLRC = false;
                                bufSize = 0;
                            }
                        }
                    }
                }
                catch (java.io.IOException e) {}

                break;
            }
        }
    }
    
    /**
     * The interactive health-check window. Scanned text is shown here and also stored as
     * CheckHealthText.
     */
    class CheckHealth implements ActionListener
    {
  	  private JFrame frame;
  	  private JLabel scanData;
  	  
  	  public CheckHealth()
  	  {
  		  frame = new JFrame("Solvono Scanner Health Check");
  		  frame.addWindowListener(new MtlgScanClosure(this));
  		  
  		  
  		  Border edge = BorderFactory.createRaisedBevelBorder();
  		  
  		  JPanel top = new JPanel(new BorderLayout());
  		  Box dirs = Box.createVerticalBox();
  		  JLabel title = new JLabel("Interactive Health Check");
  		  title.setHorizontalAlignment(SwingConstants.CENTER);
  		  Font titleFont = title.getFont();
  		  title.setFont(titleFont.deriveFont(Font.BOLD, 16));
  		  JLabel directions = new JLabel("To perform an interactive health check, please");
  		  JLabel directions2 = new JLabel("scan a barcode to begin.  If the bar code does");
  		  JLabel directions3 = new JLabel("not appear, the scanner is not configured correctly.");
  		  top.add(title, BorderLayout.NORTH);
  		  dirs.add(directions);
  		  dirs.add(directions2);
  		  dirs.add(directions3);
  		  top.add(dirs, BorderLayout.CENTER);
         
  		  JLabel dataLabel = new JLabel("Scan data:");
  		  dataLabel.setPreferredSize(new Dimension(100, 35));
  		  scanData = new JLabel("");
  		  scanData.setHorizontalAlignment(SwingConstants.CENTER);
  		  scanData.setPreferredSize(new Dimension(200, 35));
  		  Box center = Box.createHorizontalBox();
  		  center.add(Box.createHorizontalStrut(10));
  		  center.add(dataLabel);
  		  center.add(Box.createGlue());
  		  center.add(scanData);
  		  center.add(Box.createHorizontalStrut(10));
  		  
  		  Box bottom = Box.createHorizontalBox();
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
  	  public void setText(String newText)
  	  {
  		  scanData.setText(newText);
  		  m_strCheckHealthText = newText;
  	  }
  	  public void actionPerformed(ActionEvent e)
  	  {
  		  HandleClose();
  	  }
  	  /**
  	   * Clearing the flag sends later frames back to the event queue.
  	   */
  	  final void HandleClose()
  	  {
  		  m_blnHealthCheck = false;
  		  frame.dispose();
  	  }
      }
}
