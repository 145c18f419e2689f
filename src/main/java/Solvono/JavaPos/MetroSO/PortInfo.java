/*
 * Splits the byte stream of one shared serial port into frames and routes each frame to the device
 * registered for its start/stop byte pair. NewData appends each incoming chunk to a pending
 * buffer. It then repeatedly finds the first registered start byte, extends the frame to the first
 * later byte that makes a registered pair with it, and hands the whole frame to that pair's
 * target. AddDevice and RemoveDevice keep the pair map and the start-byte table in step, and all
 * methods synchronize on this object.
 */
package Solvono.JavaPos.MetroSO;

import java.util.HashMap;
import java.util.Map;

public class PortInfo implements IDataEvent
{
   /**
    * Maps the string key from MakeLookup to the IDataEvent target for that start/stop pair.
    */
   Map FramingChars;
   /**
    * Indexed by unsigned byte value; an entry is true while at least one registered pair begins
    * with that byte.
    */
   boolean[] UsedStartChars;
   /**
    * Holds bytes not yet consumed between calls; null means nothing is pending.
    */
   private byte[] m_DataBuffer;
   private MetroSerialPort ComPort;
   private int DeviceCount;

   public PortInfo()
   {
      m_DataBuffer = null;
      FramingChars = new HashMap();
      UsedStartChars = new boolean[256];
      DeviceCount = 0;
   }

   /**
    * Example, with only the pair (2,3) registered: the chunk {41,2,31} finds a start at index 1
    * but no stop, so all three bytes are kept. The next chunk {3,13} makes five bytes; {2,31,3} is
    * dispatched and {13} remains. On the next pass no start byte is found and the buffer is
    * discarded. Targets run while this object's lock is held.
    */
   public synchronized void NewData(byte[] data)
   {
      byte[] tempBuf;
      String key;
      IDataEvent DataTarget;
      int StartPos, StopPos;
      byte[] DataBuf;

      if (m_DataBuffer == null)
         m_DataBuffer = data;
      else
      {
         tempBuf = new byte[m_DataBuffer.length + data.length];
         for (int i = 0; i < m_DataBuffer.length; i++)
            tempBuf[i] = m_DataBuffer[i];
         for (int i = 0; i < data.length; i++)
            tempBuf[i + m_DataBuffer.length] = data[i];
         m_DataBuffer = tempBuf;
      }
      while (m_DataBuffer != null)
      {
         StartPos = 0;
         // When no start byte exists, the scan reads past the end and the resulting exception
         // discards the whole buffer.
         try {while (UsedStartChars[ConvertByte(m_DataBuffer[StartPos])] == false)
          {
             if (StartPos >= m_DataBuffer.length)
             {
                m_DataBuffer = null;
                return;
             }
             StartPos++;
          }
         } catch (ArrayIndexOutOfBoundsException e) {
             m_DataBuffer = null;
             return;
         }

         StopPos = StartPos + 1;
         // A start byte at the very end is kept, along with any bytes before it, until more data
         // arrives.
         if (StopPos >= m_DataBuffer.length)
            return;

         key = MakeLookup(ConvertByte(m_DataBuffer[StartPos]),
                          ConvertByte(m_DataBuffer[StopPos]));
         while (FramingChars.get(key) == null)
         {
            StopPos++;
            if (StopPos >= m_DataBuffer.length)
               return;

            key = MakeLookup(ConvertByte(m_DataBuffer[StartPos]),
                             ConvertByte(m_DataBuffer[StopPos]));
         }
         DataTarget = (IDataEvent)FramingChars.get(key);
         DataBuf = new byte[StopPos - StartPos + 1];
         for (int i = 0; i < DataBuf.length; i++)
            DataBuf[i] = m_DataBuffer[i + StartPos];
         // The frame passed on includes both its start and stop bytes.
         DataTarget.NewData(DataBuf);

         if (StopPos + 1 >= m_DataBuffer.length)
         {
            m_DataBuffer = null;
         }
         else
         {
            try
            {
               tempBuf = new byte[m_DataBuffer.length - StopPos - 1];
               for (int i = 0; i < tempBuf.length; i++)
                  tempBuf[i] = m_DataBuffer[i + StopPos + 1];
               m_DataBuffer = tempBuf;
            } catch (Exception e) {m_DataBuffer = null;}
         }
      }
   }

   /**
    * StartChar must be 0 to 255, or indexing UsedStartChars throws. Registering a pair a second
    * time throws, and the first target is kept.
    */
   public synchronized void AddDevice(int StartChar, int StopChar,
                                      IDataEvent DataTarget)
                                      throws ComArbiterException
   {
      String key = MakeLookup(StartChar, StopChar);

      if (FramingChars.get(key) == null)
      {
         FramingChars.put(key, DataTarget);
         UsedStartChars[StartChar] = true;
         DeviceCount ++;
      }
      else
      {
         throw new ComArbiterException("Start/Stop pair (" + StartChar + "," + StopChar +
                                       ") already in use.");
      }
   }

   public synchronized void RemoveDevice(int StartChar, int StopChar) throws ComArbiterException
   {
      String key = MakeLookup(StartChar, StopChar);

      if (FramingChars.get(key) != null)
      {
         FramingChars.remove(key);
         DeviceCount--;
         UsedStartChars[StartChar] = false;
         // the start character stays in use while another device's pair begins with it
         for (int Stop = 0; Stop < 256; Stop++)
            if (FramingChars.get(MakeLookup(StartChar, Stop)) != null)
               UsedStartChars[StartChar] = true;
      }
      else
      {
         throw new ComArbiterException("Start/Stop pair (" + StartChar + "," + StopChar +
                                       ") is not in use.");
      }
   }

   public synchronized int getDeviceCount()
   {
      return DeviceCount;
   }

   private String MakeLookup(int StartChar, int StopChar)
   {
      // For example, the pair (2,3) gives 2*256+3, which is the key "515".
      return Integer.toString((StartChar << 8) + StopChar);
   }

   private int ConvertByte(byte data)
   {
      int retval;
      // Maps a signed byte to 0 to 255; for example, -13 becomes 243.
      if (data < 0)
         retval = 256 + data;
      else
         retval = data;
      return retval;
   }
}
