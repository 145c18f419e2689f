// Stand-in for javax.comm (the Java Communications API), which no registry serves:
// see CommPortIdentifier for how ports are carried over TCP.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
   public abstract InputStream getInputStream() throws IOException;

   public abstract OutputStream getOutputStream() throws IOException;

   public abstract void close();
}
