/*
 * Owns one javax.comm serial port at 9600 baud, 8 data bits, 1 stop bit and no parity. It forwards
 * every chunk of received bytes to the IDataEvent target given at construction and writes outgoing
 * bytes directly to the port. The constructor opens and configures the port and registers this
 * object as the port's only listener.
 */
package Solvono.JavaPos.MetroSO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class MetroSerialPort implements SerialPortEventListener, IDataEvent
{
   private SerialPort m_SerialPort;
   private OutputStream m_OutputStream;
   private InputStream m_InputStream;
   private IDataEvent m_DataTarget;

   /**
    * Each failed step closes whatever was already opened and throws ComArbiterException, so a
    * half-built port is not left held.
    */
   public MetroSerialPort(String Target, IDataEvent Parent) throws ComArbiterException
   {
      m_DataTarget = Parent;
      m_SerialPort = null;
      m_InputStream = null;
      m_OutputStream = null;
      CommPortIdentifier portId = null;
      try {portId = CommPortIdentifier.getPortIdentifier(Target);}
      catch (NoSuchPortException e) {throw new ComArbiterException("Serial port does not exist.");}
      // Waits up to 2000 ms for another owner to give up the port before failing with "already in
      // use".
      try {m_SerialPort = (SerialPort)portId.open("SimpleReadApp", 2000);}
      catch (PortInUseException e) {throw new ComArbiterException("Serial port already in use.");}
      try
      {
         m_InputStream = m_SerialPort.getInputStream();
         m_OutputStream = m_SerialPort.getOutputStream();
      }
      catch (IOException e)
      {
         ClosePort();
         throw new ComArbiterException("Could not acquire streams to serial port.");
      }
      try {m_SerialPort.setSerialPortParams(9600,SerialPort.DATABITS_8,
                                            SerialPort.STOPBITS_1,
                                            SerialPort.PARITY_NONE);}
      catch (UnsupportedCommOperationException e)
      {
         ClosePort();
         throw new ComArbiterException("Error changing serial port settings.");
      }
      try {m_SerialPort.addEventListener(this);}
      catch (TooManyListenersException e)
      {
         ClosePort();
         throw new ComArbiterException("Error adding listener to serial port.");
      }
      // Without this call the listener gets no DATA_AVAILABLE events and nothing is forwarded.
      m_SerialPort.notifyOnDataAvailable(true);
   }

   /**
    * Each step checks for null, so this is safe to call from a constructor that failed partway.
    */
   public void ClosePort()
   {
      if (m_SerialPort != null) m_SerialPort.close();

      try
      {
         if (m_InputStream != null) m_InputStream.close();
      } catch (IOException e) {}
      try
      {
         if (m_OutputStream != null) m_OutputStream.close();
      } catch (IOException e) {}
   }

   public void NewData(byte[] data) {}

   public void serialEvent(SerialPortEvent serialPortEvent)
   {
      byte[] ReadBuffer;
      int NumBytes;

      switch (serialPortEvent.getEventType())
      {
         case SerialPortEvent.BI:
         case SerialPortEvent.OE:
         case SerialPortEvent.FE:
         case SerialPortEvent.PE:
         case SerialPortEvent.CD:
         case SerialPortEvent.CTS:
         case SerialPortEvent.DSR:
         case SerialPortEvent.RI:
         case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
            break;
         // Status and line-change events are ignored; only incoming data is handled.
         case SerialPortEvent.DATA_AVAILABLE:
            try
            {
               // The read is sized to what is already buffered. The chunk can be a partial frame
               // or several frames, and reassembling frames is left to the target.
               ReadBuffer = new byte[m_InputStream.available()];
               NumBytes = m_InputStream.read(ReadBuffer);
               if (NumBytes > 0) m_DataTarget.NewData(ReadBuffer);
            }
            catch (IOException E)
            {
               System.out.println("IOException");
            }
            break;
      }
   }

   /**
    * Writes synchronously, and the caller blocks until the stream accepts the bytes.
    */
   public void WriteData(byte[] ToWrite) throws ComArbiterException
   {
      try {m_OutputStream.write(ToWrite);}
      catch (IOException E) {throw new ComArbiterException("Error writing data to serial port");}
   }
}
