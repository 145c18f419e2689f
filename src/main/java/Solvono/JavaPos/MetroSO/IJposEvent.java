package Solvono.JavaPos.MetroSO;

import jpos.events.JposEvent;

/**
 * IJposEvent
 * Basic function: used for passing JposEvents on to a receiver.
 */
public interface IJposEvent {
    // constants for each event type, masks for the various event types

    int MetroEventNone         = 0x00;               // no event
    int MetroDataEvent         = 0x01;               // a DataEvent
    int MetroDirectIOEvent     = 0x02;               // a DirectIOEvent
    int MetroErrorEvent        = 0x04;               // an ErrorEvent
    int MetroOutputCompleteEvent = 0x08;             // an OutputCompleteEvent
    int MetroStatusUpdateEvent = 0x10;               // a StatusUpdateEvent
    /**
     * 0x1F is the OR of the five event bits (0x01|0x02|0x04|0x08|0x10). A new event type must be
     * added to this mask too.
     */
    int MetroEventAll          = 0x1F;               // masks all events


    /**
     * NewJposEvent
     * Basic function: a method to implement.  Will pass a JposEvent object
     * to the receiver using this method.
     * Input: evt - a JposEvent object
     * Output: None
     */
    void NewJposEvent(JposEvent evt);
}
