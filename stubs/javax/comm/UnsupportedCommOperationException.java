// Stand-in for javax.comm (the Java Communications API), which no registry serves:
// see CommPortIdentifier for how ports are carried over TCP.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
   public UnsupportedCommOperationException(String message)
   {
      super(message);
   }
}
