// Stand-in for javax.comm (the Java Communications API), which no registry serves:
// see CommPortIdentifier for how ports are carried over TCP.
package javax.comm;

public class PortInUseException extends Exception
{
   public PortInUseException(String message)
   {
      super(message);
   }
}
