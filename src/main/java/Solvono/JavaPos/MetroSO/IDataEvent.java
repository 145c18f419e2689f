/*
 * Callback a device passes to ComArbiter.AddSerialDevice to receive data as byte arrays.
 */
package Solvono.JavaPos.MetroSO;

public interface IDataEvent {
        void NewData(byte[] data);
}
