package Solvono.JavaPos.MetroSO;

import Solvono.JavaPos.IJCLProps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

/**
 * Base for the Metro services. Device state is kept as bits in m_DeviceStatus. All instances share
 * one serial arbiter and one claim set.
 */
public class MetroDevice implements IJposEvent, IDataEvent, IDeviceStatus, SOInfo, JposServiceInstance, JposConst, JPosCommands, IJCLProps{

    static ComArbiter m_ComArbiter = new ComArbiter();              // serial port arbiter for com port management
    /**
     * Claim names are shared by every instance in the process, so services with the same claim
     * name exclude each other. contains, add, remove, wait and notifyAll all run under this set's
     * monitor.
     */
    static Set m_ClaimedSet = Collections.synchronizedSet(new HashSet());  // set of claimed device names


	int m_State;						// device state
	String m_SerialPort;				// the serial port to use for communication
	int m_DeviceStatus;					// current device status bits as defined by IDeviceStatus
	String m_CheckHealthText;			// recently generated device health text
	String m_DeviceDescription;         // the physical device description
	String m_DeviceName;                // the device name (String)
	EventQueue m_DeviceEvents;			// a queue of device events
	String m_ClaimName;					// the unique name used during device claiming
	EventCallbacks m_Callbacks;
	JposEntry m_JposEntry;

	public void checkHealth(int Level) throws JposException {
		if (Level == JPOS_CH_INTERNAL) {
			// internal health test
			m_CheckHealthText = "Internal HCheck: Complete";
		} else if (Level == JPOS_CH_EXTERNAL) {
			// external health test
			m_CheckHealthText = "External HCheck: Complete";
		} else if (Level == JPOS_CH_INTERACTIVE) {
			// interactive health test
			m_CheckHealthText = "Interactive HCheck: Complete";
		} else {
			// invalid parameter value
			m_CheckHealthText = "[Error]";
			throw new JposException(JPOS_E_ILLEGAL, "Invalid CheckHealth level specified.");	
		}
	}

	/**
	 * The device must be open. If another instance holds the same claim name, this call waits up
	 * to Timeout ms for release() to free it and call notifyAll.
	 */
	public void claim(int Timeout) throws JposException {
		if ((m_DeviceStatus & DeviceOpened) != 0) {
			// JPOS_FOREVER is the smallest accepted value; anything lower is rejected.
			if (Timeout < JPOS_FOREVER) {
				// invalid timeout value specified
				throw new JposException(JPOS_E_ILLEGAL, "An invalid timeout parameter was specified.");
			}
			// acquire the lock on the ClaimedSet object
			synchronized(m_ClaimedSet) {
				// is the device already claimed? a release of another device name wakes us too
				long End = System.currentTimeMillis() + Timeout + 1;
				// End adds 1 ms to the deadline, so Timeout 500 waits until now+501. Each timed
				// wait lasts at least 1 ms, because wait(0) would block with no limit.
				while (m_ClaimedSet.contains(m_ClaimName) && (Timeout == JPOS_FOREVER || System.currentTimeMillis() < End)) {
					try {
						if (Timeout != JPOS_FOREVER) {
							m_ClaimedSet.wait(Math.max(1, End - System.currentTimeMillis()));
						} else {
							m_ClaimedSet.wait();
						}
					} catch (InterruptedException iex)
					{
						// The interrupt flag is restored before failing, so callers can still see
						// it.
						Thread.currentThread().interrupt();
						throw new JposException(JPOS_E_FAILURE, "Interrupted while attempting to claim the device.");
					}
				}
				// unable to obtain claim to the device
				if (m_ClaimedSet.contains(m_ClaimName)) {
					throw new JposException(JPOS_E_TIMEOUT, "Timeout while attempting to claim the device.");
				} else {
					// the device is claimed
					m_ClaimedSet.add(m_ClaimName);
					// set the DeviceClaimed bit
					m_DeviceStatus |= DeviceClaimed;
				}
			}
		} else {
			throw new JposException(JPOS_E_CLOSED, "Service not opened");
		}
	}

	/**
	 * Only queued data and error events are dropped; events of other types stay.
	 */
	public void clearInput() throws JposException {
        if ((m_DeviceStatus & DeviceClaimed) == 0) {
            // unable to clear input, device is not claimed
            throw new JposException(JPOS_E_NOTCLAIMED, "The service is not claimed.");
        }
        // clear the data queue
        m_DeviceEvents.ClearQueue(MetroDataEvent);
        // clear the error queue
        m_DeviceEvents.ClearQueue(MetroErrorEvent);
	}

    public boolean AreEventsFrozen() {
        return (m_DeviceStatus & EventsFrozen) != 0;
    }

	public void directIO(int Command, int[] values, Object obj)
			throws JposException {
	}

	public boolean getAutoDisable() throws JposException {
		return (m_DeviceStatus & AutoDisable) != 0;
	}

	public int getCapPowerReporting() throws JposException {
		return 0;
	}

	public String getCheckHealthText() throws JposException {
		return m_CheckHealthText;
	}

	public boolean getClaimed() throws JposException {
		return (m_DeviceStatus & DeviceClaimed) != 0;
	}

	public int getDataCount() throws JposException {
        return m_DeviceEvents.GetEventCount(MetroDataEvent);
	}

	public boolean getDataEventEnabled() throws JposException {
		return (m_DeviceStatus & DataEventEnabled) != 0;
	}

	public boolean getDeviceEnabled() throws JposException {
        if ((m_DeviceStatus & DeviceClaimed) == 0) {
            // device is not claimed
            throw new JposException(JPOS_E_NOTCLAIMED);
        } else {
            return (m_DeviceStatus & DeviceEnabled) != 0;
        }
	}

	public String getDeviceServiceDescription() throws JposException {
		return "Acme JPOS Service Object, \u00A92003 Acme Devices";
	}

	public boolean getFreezeEvents() throws JposException {
		return (m_DeviceStatus & IDeviceStatus.EventsFrozen) != 0;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return m_DeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return m_DeviceName;
	}

	public int getPowerNotify() throws JposException {
		return 0;
	}

	public int getPowerState() throws JposException {
		// always online
		return JPOS_PS_UNKNOWN;
	}

	public int getState() throws JposException {
		return m_State;
	}

	public void setAutoDisable(boolean param) throws JposException {
		// set or clear autodisable as necessary
		if (param) {
        	m_DeviceStatus |= AutoDisable;
		} else {
			m_DeviceStatus &= ~AutoDisable;
		}
	}

	public void setDataEventEnabled(boolean param) throws JposException {
        try {
            // perform appropriate action according to the flag
            if (param) {
                // set the DataEventEnabled bit
                m_DeviceStatus |= DataEventEnabled;
                // set the enabled events since we've been enabled
                if (!AreEventsFrozen()) {
                    // While events are frozen the queue mask stays at none. setFreezeEvents adds
                    // the data bit back when events are unfrozen.
                    m_DeviceEvents.SetEnabledEvents(m_DeviceEvents.GetEnabledEvents() | MetroDataEvent);
                }
            } else {
                // clear the DataEventEnabled bit
                m_DeviceStatus &= ~DataEventEnabled;
                // disable data events in the queue
                m_DeviceEvents.SetEnabledEvents(m_DeviceEvents.GetEnabledEvents() & ~MetroDataEvent);
            }
        } catch (EventQueueException e) {}
	}

	/**
	 * On unfreeze the whole mask is rebuilt from status bits: direct IO and error events if the
	 * device is open, plus data events if DataEventEnabled is set. Other bits set before the
	 * freeze are not restored.
	 */
	public void setFreezeEvents(boolean param) throws JposException {
        // clear/set the event freeze status
        if (param) {
            m_DeviceStatus |= EventsFrozen;
        } else {
            m_DeviceStatus &= ~EventsFrozen;
        }
        try {
            // enable/disable the event queue
            if (AreEventsFrozen()) {
                m_DeviceEvents.SetEnabledEvents(MetroEventNone);
            } else {
                int EventMask = ((m_DeviceStatus & DeviceOpened) != 0) ? MetroDirectIOEvent | MetroErrorEvent : MetroEventNone;
                EventMask |= ((m_DeviceStatus & DataEventEnabled) != 0) ? MetroDataEvent : MetroEventNone;
                m_DeviceEvents.SetEnabledEvents(EventMask);
            }
        } catch (EventQueueException e) {}
	}

	public void setPowerNotify(int param) throws JposException {
        // only POWER_NOTIFY_DISABLED is supported
        if (param != JPOS_PN_DISABLED) {
            throw new JposException(JPOS_E_ILLEGAL, "Invalid property value specified.");
        }
	}

	public void setJposEntry(JposEntry jposEntry) {
		m_JposEntry = jposEntry;
	}

	public void deleteInstance() throws JposException {}

	public void NewJposEvent(JposEvent evt) {
	}

	public void NewData(byte[] data) {
	}
}
