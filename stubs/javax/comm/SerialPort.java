// Stand-in for javax.comm (the Java Communications API), which no registry serves:
// a serial port carried over a TCP connection (see CommPortIdentifier).
// Bytes that arrive fire DATA_AVAILABLE to the listener; what the program writes goes out on the socket.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort
{
   public static final int DATABITS_8 = 8;
   public static final int STOPBITS_1 = 1;
   public static final int PARITY_NONE = 0;

   private final String m_Name;
   private final Socket m_Socket;
   private final OutputStream m_OutputStream;
   private final ReceiveBuffer m_InputStream = new ReceiveBuffer();
   private final Object m_EventLock = new Object();
   private volatile SerialPortEventListener m_Listener;
   private volatile boolean m_NotifyOnData;
   private volatile boolean m_Closed;

   /**
    * Unlike javax.comm, where SerialPort is abstract and each platform driver supplies its own
    * subclass, this stub is a concrete class built on a socket, and its constructor starts a
    * daemon thread that copies incoming socket bytes into the receive buffer and fires
    * DATA_AVAILABLE after each chunk.
    */
   SerialPort(String name, Socket socket) throws IOException
   {
      m_Name = name;
      m_Socket = socket;
      m_OutputStream = socket.getOutputStream();
      Thread reader = new Thread(this::ReadSocket, "javax.comm " + name);
      reader.setDaemon(true);
      reader.start();
   }

   public InputStream getInputStream() throws IOException
   {
      return m_InputStream;
   }

   public OutputStream getOutputStream() throws IOException
   {
      return m_OutputStream;
   }

   // a TCP connection carries bytes only: the line settings are taken as given
   public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
      throws UnsupportedCommOperationException
   {
   }

   public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException
   {
      if (m_Listener != null)
         throw new TooManyListenersException();
      m_Listener = listener;
   }

   public void removeEventListener()
   {
      m_Listener = null;
   }

   public void notifyOnDataAvailable(boolean enable)
   {
      m_NotifyOnData = enable;
      // bytes that arrived before notification was turned on are reported now
      FireDataAvailable();
   }

   // may be called from inside the listener
   public void close()
   {
      if (m_Closed)
         return;
      m_Closed = true;
      try {m_Socket.close();} catch (IOException e) {}
      synchronized (m_InputStream)
      {
         m_InputStream.notifyAll();
      }
      CommPortIdentifier.PortClosed(m_Name);
   }

   private void ReadSocket()
   {
      byte[] chunk = new byte[256];
      try
      {
         InputStream socketInput = m_Socket.getInputStream();
         int count;
         while ((count = socketInput.read(chunk)) > 0)
         {
            m_InputStream.Append(chunk, count);
            FireDataAvailable();
         }
      }
      catch (IOException e) {}
   }

   private void FireDataAvailable()
   {
      synchronized (m_EventLock)
      {
         SerialPortEventListener listener = m_Listener;
         if (m_NotifyOnData && listener != null && !m_Closed && m_InputStream.available() > 0)
            listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
      }
   }

   // the bytes received and not yet read
   private class ReceiveBuffer extends InputStream
   {
      private byte[] m_Data = new byte[256];
      private int m_Count;

      synchronized void Append(byte[] bytes, int count)
      {
         if (m_Count + count > m_Data.length)
            m_Data = Arrays.copyOf(m_Data, Math.max(m_Data.length * 2, m_Count + count));
         System.arraycopy(bytes, 0, m_Data, m_Count, count);
         m_Count += count;
         notifyAll();
      }

      public synchronized int available()
      {
         return m_Count;
      }

      public int read() throws IOException
      {
         byte[] one = new byte[1];
         return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      public synchronized int read(byte[] target, int offset, int length) throws IOException
      {
         if (length == 0)
            return 0;
         try
         {
            while (m_Count == 0 && !m_Closed)
               wait();
         }
         catch (InterruptedException e)
         {
            throw new InterruptedIOException();
         }
         if (m_Count == 0)
            return -1;
         int count = Math.min(length, m_Count);
         System.arraycopy(m_Data, 0, target, offset, count);
         System.arraycopy(m_Data, count, m_Data, 0, m_Count - count);
         m_Count -= count;
         return count;
      }
   }
}
