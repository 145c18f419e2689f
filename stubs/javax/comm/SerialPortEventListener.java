// Stand-in for javax.comm (the Java Communications API), which no registry serves:
// see CommPortIdentifier for how ports are carried over TCP.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
   void serialEvent(SerialPortEvent serialPortEvent);
}
