// Stand-in for javax.comm (the Java Communications API), which no registry serves.
// Each serial port is carried over a raw TCP connection, as a serial-to-TCP bridge does.
// The ports come from the system property javax.comm.ports, NAME=HOST:PORT pairs
// separated by commas, e.g. COM1=127.0.0.1:7001,COM2=127.0.0.1:7002.
package javax.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class CommPortIdentifier
{
   public static final int PORT_SERIAL = 1;

   private static final Set<String> m_OpenPorts = Collections.synchronizedSet(new HashSet<String>());

   private final String m_Name;
   private final String m_Host;
   private final int m_Port;

   private CommPortIdentifier(String name, String host, int port)
   {
      m_Name = name;
      m_Host = host;
      m_Port = port;
   }

   public static Enumeration getPortIdentifiers()
   {
      Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
      String setting = System.getProperty("javax.comm.ports", "");
      for (String pair : setting.split(","))
      {
         int equals = pair.indexOf('=');
         int colon = pair.lastIndexOf(':');
         if (equals > 0 && colon > equals)
            ports.add(new CommPortIdentifier(pair.substring(0, equals).trim(),
                                             pair.substring(equals + 1, colon).trim(),
                                             Integer.parseInt(pair.substring(colon + 1).trim())));
      }
      return ports.elements();
   }

   public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException
   {
      Enumeration ports = getPortIdentifiers();
      while (ports.hasMoreElements())
      {
         CommPortIdentifier portId = (CommPortIdentifier)ports.nextElement();
         if (portId.getName().equals(portName))
            return portId;
      }
      throw new NoSuchPortException(portName);
   }

   public String getName()
   {
      return m_Name;
   }

   /**
    * Always reports a serial port, whereas javax.comm gives each port's own type, such as
    * parallel.
    */
   public int getPortType()
   {
      return PORT_SERIAL;
   }

   /**
    * appName is ignored and no owner is recorded; timeout here limits the TCP connect, whereas in
    * javax.comm it is how long to wait for the port to free.
    */
   public CommPort open(String appName, int timeout) throws PortInUseException
   {
      if (!m_OpenPorts.add(m_Name))
         throw new PortInUseException(m_Name + " is already open");
      Socket socket = new Socket();
      try
      {
         socket.connect(new InetSocketAddress(m_Host, m_Port), timeout);
         socket.setTcpNoDelay(true);
         return new SerialPort(m_Name, socket);
      }
      catch (IOException e)
      {
         m_OpenPorts.remove(m_Name);
         throw new PortInUseException(m_Name + ": " + e.getMessage());
      }
   }

   static void PortClosed(String portName)
   {
      m_OpenPorts.remove(portName);
   }
}
