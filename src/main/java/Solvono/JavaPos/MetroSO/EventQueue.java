package Solvono.JavaPos.MetroSO;

import java.util.Iterator;
import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**
 * Holds JPOS events in arrival order and hands them one at a time to the target on its own thread.
 * Only events whose type bit is in the enabled mask leave the queue; the others stay queued until
 * enabled or cleared.
 */
public class EventQueue implements IJposEvent, Runnable {


    /**
     * Per-type counts of queued events. They are changed under the list lock together with the
     * list, so GetEventCount matches the list contents.
     */
    private class EventCounts {

        public int DataEvents;
        public int DirectIOEvents;
        public int ErrorEvents;
        public int OutputCompleteEvents;
        public int StatusUpdateEvents;

        /**
         * A type code that matches no case leaves every count unchanged.
         */
        public synchronized void IncrementEventCount(int EventType) {
            switch (EventType) {
                case MetroDataEvent:
                    DataEvents++;
                    break;
                case MetroDirectIOEvent:
                    DirectIOEvents++;
                    break;
                case MetroErrorEvent:
                    ErrorEvents++;
                    break;
                case MetroOutputCompleteEvent:
                    OutputCompleteEvents++;
                    break;
                case MetroStatusUpdateEvent:
                    StatusUpdateEvents++;
                    break;
            }
        }

        public synchronized void DecrementEventCount(int EventType) {
            switch (EventType) {
                case MetroDataEvent:
                    DataEvents--;
                    break;
                case MetroDirectIOEvent:
                    DirectIOEvents--;
                    break;
                case MetroErrorEvent:
                    ErrorEvents--;
                    break;
                case MetroOutputCompleteEvent:
                    OutputCompleteEvents--;
                    break;
                case MetroStatusUpdateEvent:
                    StatusUpdateEvents--;
                    break;
            }
        }

    }

    private int m_AllowableEvents;
    private int m_EnabledEvents;
    private IJposEvent m_EventTarget;
    private Thread m_QueueThread;
    private Vector m_EventList;
    private EventCounts m_Counts;
    private boolean m_RunQueue;

    /**
     * Constructor: create a reference to the IJposEvent object, setup the event queue
     */
    public EventQueue(IJposEvent Target) {
        // The delivery thread starts here. Both masks start at zero, so inserts are rejected and
        // nothing is delivered until SetAllowableEvents and SetEnabledEvents are called.
        m_EventTarget = Target;
        m_RunQueue = true;
        m_EventList = new Vector();
        m_Counts = new EventCounts();
        m_QueueThread = new Thread(this);
        m_QueueThread.start();
    }

    /**
     * The thread exits after any delivery in progress. Events still queued are never delivered,
     * and the queue cannot be restarted.
     */
    public void CloseQueue() {
        // acquire the lock on the object
        synchronized (m_EventList) {
            // close the queue
            m_RunQueue = false;
            // wake up the thread so that it can exit
            m_EventList.notifyAll();
        }
    }

    public void ClearQueue() {
        // acquire the lock on the vector
        synchronized (m_EventList) {
            // clear the list
            m_EventList.clear();
            // reset the event counts
            m_Counts.DataEvents = 0;
            m_Counts.DirectIOEvents = 0;
            m_Counts.ErrorEvents = 0;
            m_Counts.OutputCompleteEvents = 0;
            m_Counts.StatusUpdateEvents = 0;
            // notify our thread
            m_EventList.notifyAll();
        }
    }

    /**
     * EventType must be a single type bit. GetEventType always returns one bit, so a combined mask
     * matches nothing and removes nothing.
     */
    public void ClearQueue(int EventType) {
        // acquire the lock on the vector
        synchronized (m_EventList) {
            // create an iterator and iterate the list
            Iterator iter = m_EventList.listIterator();
            while (iter.hasNext()) {
                // grab the event information
                JposEvent evt = (JposEvent) iter.next();
                // is this the type of event we are attempting to delete?
                if (EventType == GetEventType(evt)) {
                    // delete it
                    iter.remove();
                    // decrement the event count
                    m_Counts.DecrementEventCount(EventType);
                }
            }
            // notify our thread
            m_EventList.notifyAll();
        }
    }

    public void InsertStart(JposEvent evt) throws EventQueueException {
        // make sure this is a valid event type
        if ((GetEventType(evt) & m_AllowableEvents) == 0) {
            throw new EventQueueException("Unable to queue an event of the specified type.");
        }
        // acquire the lock on the vector
        synchronized (m_EventList) {
            // add this event to the beginning of the list
            m_EventList.add(0, evt);
            // increment the count of this event
            m_Counts.IncrementEventCount(GetEventType(evt));
            // notify our thread that there is an available event
            m_EventList.notifyAll();
        }
    }

    public void InsertEnd(JposEvent evt) throws EventQueueException {
        // make sure this is a valid event type
        if ((GetEventType(evt) & m_AllowableEvents) == 0) {
            throw new EventQueueException("Unable to queue an event of the specified type.");
        }
        // acquire the lock on the vector
        synchronized (m_EventList) {
            // add this event to the end of the list
            m_EventList.add(evt);
            // increment the count of this event
            m_Counts.IncrementEventCount(GetEventType(evt));
            // notify our thread that there is an available event
            m_EventList.notifyAll();
        }
    }

    int GetAllowableEvents() {
        return m_AllowableEvents;
    }

    public void SetAllowableEvents(int EventTypes) throws EventQueueException {
        // verify the event types passed to us
        if (EventTypes > MetroEventAll) {
            throw new EventQueueException("Invalid event type passed to SetAllowableEvents");
        }
        // set the allowable events
        m_AllowableEvents = EventTypes;
    }

    public int GetEnabledEvents() {
        return m_EnabledEvents;
    }

    public void SetEnabledEvents(int EventTypes) throws EventQueueException {
        // verify the event types passed to us
        if (EventTypes > MetroEventAll) {
            throw new EventQueueException("Invalid event type passed to SetEnabledEvents");
        }
        // acquire the lock on the vector
        synchronized (m_EventList) {
            // set the enabled events
            m_EnabledEvents = EventTypes;
            // notify our thread that the enabled events changed
            m_EventList.notifyAll();
        }
    }

    /**
     * The list lock is held only while an event is picked. It is released before NewJposEvent
     * runs, so the target can insert, clear or change masks from inside the callback.
     */
    public void run() {
        // declare a JposEvent object
        JposEvent evt = null;
        boolean FoundEvent = false;
        // set when an event was delivered, and at the start, so the list is checked again before waiting
        boolean Delivered = true;
        try {
            // continue to execute while there is still a queue to pull JposEvent's from
            while (m_RunQueue) {
                // acquire the lock on the vector to take an event, and release it before delivering the event
                synchronized (m_EventList) {
                    // Each pass scans from the front, so the first enabled event is taken even
                    // when earlier events of disabled types stay in place.
                    while (m_RunQueue && !FoundEvent) {
                        // wait to be woken up
                        if (!Delivered) {
                            // The thread waits only after a pass that found nothing. After a
                            // delivery the list is scanned again first, because notifications sent
                            // during delivery had no waiter and would otherwise be missed.
                            m_EventList.wait();
                        }
                        Delivered = false;
                        // did we close the queue?
                        if (m_RunQueue) {
                            // create an iterator and iterate the list
                            Iterator iter = m_EventList.listIterator();
                            while (iter.hasNext() && !FoundEvent) {
                                // grab the event
                                evt = (JposEvent) iter.next();
                                // verify that this is an event of the correct type
                                if ((GetEventType(evt) & m_EnabledEvents) != 0) {
                                    // we found it!!
                                    FoundEvent = true;
                                    // remove it from the list
                                    iter.remove();
                                    // decrement the count of this event
                                    m_Counts.DecrementEventCount(GetEventType(evt));
                                }
                            }
                        }
                    }
                }
                // did we find an event to process?
                if (FoundEvent) {
                    // pass this event on to the interface
                    m_EventTarget.NewJposEvent(evt);
                    FoundEvent = false;
                    Delivered = true;
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Counts are read under the list lock so they agree with the list. An unknown type returns 0.
     */
    public int GetEventCount(int EventType) {
        // acquire the lock on the vector
        synchronized (m_EventList) {
            // choose the kind of event to check
            switch (EventType) {
                case MetroDataEvent:
                    return m_Counts.DataEvents;
                case MetroDirectIOEvent:
                    return m_Counts.DirectIOEvents;
                case MetroErrorEvent:
                    return m_Counts.ErrorEvents;
                case MetroOutputCompleteEvent:
                    return m_Counts.OutputCompleteEvents;
                case MetroStatusUpdateEvent:
                    return m_Counts.StatusUpdateEvents;
            }
        }
        // invalid event type
        return 0;
    }

    /**
     * NewJposEvent
     * Basic function: empty implementation of the IJposEvent interface.
     * Input: evt - a JposEvent object
     * Output: None
     */
    public void NewJposEvent(JposEvent evt) {
    }

    // GetEventType: maps an event to its event type mask
    private int GetEventType(JposEvent evt) {
        // determine the type of the event passed to us
        if (evt instanceof DataEvent) {
            // Each class maps to one type bit, which is tested against the allowable and enabled
            // masks. The first matching check wins.
            return IJposEvent.MetroDataEvent;
        } else if (evt instanceof DirectIOEvent) {
            return IJposEvent.MetroDirectIOEvent;
        } else if (evt instanceof ErrorEvent) {
            return IJposEvent.MetroErrorEvent;
        } else if (evt instanceof OutputCompleteEvent) {
            return IJposEvent.MetroOutputCompleteEvent;
        } else if (evt instanceof StatusUpdateEvent) {
            return IJposEvent.MetroStatusUpdateEvent;
        } else if (evt instanceof MetroDataEvent) {
            return IJposEvent.MetroDataEvent;
        } else {
            // invalid event type
            return IJposEvent.MetroEventNone;
        }
    }
}
