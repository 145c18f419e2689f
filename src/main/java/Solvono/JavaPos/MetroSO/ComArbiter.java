package Solvono.JavaPos.MetroSO;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one MetroSerialPort among every device registered on the same port name. A port is opened
 * when its first device is added and closed when its last device is removed.
 */
public class ComArbiter {
    // define a private class to encapsulate our serial port data

    private class SerialPortData {
        public MetroSerialPort Comm;
        public PortInfo PortData;
    }

    /**
     * Keyed by port name (for example "COM1"); each value is a SerialPortData. It holds at most
     * one entry per port name.
     */
    Map PortData = new HashMap();

    /**public
     * AddSerialDevice
     * Basic function: Will add a new device to be managed in the ComArbiter.
     * Input: ComPort - the name of the com port that this device will use.  Examples: COM1, COM2
     * StartChar - ASCII character representing the beginning of this device's message
     * StopChar - ASCII character representing the end of this device's message
     * DataTarget - interface reference pointing to the DataEvent receiver
     * Output: Exception - on any error
     */     
    public void AddSerialDevice(String ComPort, int StartChar, int StopChar, IDataEvent DataTarget) throws ComArbiterException {
        // A second device on an existing port reuses that port's open connection and its PortInfo
        // rather than opening the port again.
        SerialPortData ThisPort = (SerialPortData)PortData.get(ComPort);

        // if the specified port does not already exist, create it
        if (ThisPort == null) {
            ThisPort = new SerialPortData();
            // The same PortInfo is handed to MetroSerialPort below, so the device list and the
            // open port refer to one shared object.
            ThisPort.PortData = new PortInfo();

            // open a comm port for this device
            ThisPort.Comm = new MetroSerialPort(ComPort, ThisPort.PortData);

            // add the port data to the PortData hash table
            PortData.put(ComPort, ThisPort);
        }

        // add the device
        ThisPort.PortData.AddDevice(StartChar, StopChar, DataTarget);
    }

    /**public
     * RemoveSerialDevice
     * Basic function: Will remove an existing device from management in the ComArbiter.
     * Input: ComPort - the name of the com port that this device will use.  Examples: COM1, COM2
     * StartChar - ASCII character representing the beginning of this device's message
     * StopChar - ASCII character representing the end of this device's message
     * Output: Exception - on any error, including device or comport does not exist
     */
    public void RemoveSerialDevice(String ComPort, int StartChar, int StopChar) throws ComArbiterException {
        // Calling this for a port name that was never added, or was already closed, throws instead
        // of doing nothing.
        SerialPortData ThisPort = (SerialPortData)PortData.get(ComPort);

        // make sure this port exists
        if(ThisPort != null) {
            // remove this device
            ThisPort.PortData.RemoveDevice(StartChar, StopChar);

            // if there are no more devices, close the port
            if(ThisPort.PortData.getDeviceCount() == 0) {
                // The port is closed and its entry dropped only when the device count reaches
                // zero. A later AddSerialDevice then opens a new MetroSerialPort.
                ThisPort.Comm.ClosePort();

                // remove the entry from the hash table
                PortData.remove(ComPort);
            }
        } else {
            // throw an exception
            throw new ComArbiterException("No devices exist for the specified com port.");
        }
    }

    /**public
     * WriteData
     * Basic function: Writes a byte array to the serial port
     * Input: ComPort - the name of the com port that this device will use.  Examples: COM1, COM2
     * ToWrite - the array of bytes to be written out the serial port
     * Output: Exception 
     */
    public synchronized void WriteData(String ComPort, byte[] ToWrite) throws ComArbiterException  {
        // Writing never opens a port. At least one device must already be registered on ComPort.
        SerialPortData ThisPort = (SerialPortData)PortData.get(ComPort);

        // make sure this port exists (if so, an entry should be in the hash table)
        if(ThisPort != null) {
            // write out this data
            ThisPort.Comm.WriteData(ToWrite);
        } else {
            // Thrown when no device is currently registered on this port name.
            throw new ComArbiterException("Specified serial port is not in use.");
        }
    }

}
