/*
 * Runs MetroScan through Scanner controls on three entries: Plain and PlainAgain on the same COM1
 * device, and WithScale on COM2 with HasScale set. The Plain device is fed 0x02 ... 0x03 frames
 * and acknowledges each with one 0x06 byte, while WithScale exchanges the JPosCommands scanner
 * commands. The tests cover event delivery, frozen events, clearing, auto-disable, directIO beeps,
 * per-port claims and profiles that name only a factory. Every control is closed after each test.
 */
package Solvono.JavaPos.MetroSO;

import static Solvono.JavaPos.PlayedDevice.Entry;
import static org.junit.jupiter.api.Assertions.*;

import Solvono.JavaPos.PlayedDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetroScanTest
{
    static PlayedDevice m_Plain;
    static PlayedDevice m_WithScale;
    /**
     * The service class named in all three entries.
     */
    static final String Service = "Solvono.JavaPos.MetroSO.MetroScan";

    @BeforeAll
    static void Registry() throws Exception
    {
        m_Plain = new PlayedDevice();
        m_WithScale = new PlayedDevice();
        PlayedDevice.UseRegistry(m_Plain.Port("COM1") + "," + m_WithScale.Port("COM2"),
                                 Entry("Plain", Service, "COM1"),
                                 Entry("PlainAgain", Service, "COM1"),
                                 Entry("WithScale", Service, "COM2", "HasScale", "1"));
    }

    @AfterAll
    static void Devices() throws Exception
    {
        m_Plain.close();
        m_WithScale.close();
    }

    @AfterEach
    void CloseControls() throws Exception
    {
        PlayedDevice.CloseControls();
    }

    static Scanner Opened(String logicalName) throws Exception
    {
        return PlayedDevice.Opened(new Scanner(), logicalName);
    }

    static Scanner Enabled(String logicalName, PlayedDevice device, BlockingQueue<DataEvent> events) throws Exception
    {
        Scanner scanner = Opened(logicalName);
        scanner.claim(1000);
        scanner.addDataListener(events::add);
        // The listener is added before enabling, and DecodeData is set so that the label and type
        // are filled. A delivered DataEvent turns DataEventEnabled off again, which is why some
        // tests set it again before a second scan.
        scanner.setDeviceEnabled(true);
        scanner.setDecodeData(true);
        scanner.setDataEventEnabled(true);
        device.Accept();
        return scanner;
    }

    @Test
    void ScanFrameGivesLabelAndTypeAndIsAcknowledged() throws Exception
    {
        BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
        Scanner scanner = Enabled("Plain", m_Plain, events);
        // As asserted below, the leading "c" is not part of the label and marks the scan as UPC-A.
        m_Plain.Send(0x02, "c012345678905", 0x03);

        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        assertEquals("012345678905", new String(scanner.getScanDataLabel()));
        assertEquals(ScannerConst.SCAN_SDT_UPCA, scanner.getScanDataType());
        // The single-byte acknowledgement follows the scan.
        assertArrayEquals(new byte[] {0x06}, m_Plain.Read(1));
        scanner.close();
        assertTrue(m_Plain.Closed());
    }

    @Test
    void FrozenEventsAreHeldUntilThawedAndClearInputDropsThem() throws Exception
    {
        BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
        Scanner scanner = Enabled("Plain", m_Plain, events);
        // While events are frozen, the scan is still acknowledged and counted in DataCount, but no
        // event arrives within 300 ms.
        scanner.setFreezeEvents(true);
        m_Plain.Send(0x02, "d01234565", 0x03);
        m_Plain.Read(1);
        assertEquals(1, scanner.getDataCount());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        // Thawing delivers the held event, and the count drops to 0. A "d" frame is typed UPC-E.
        scanner.setFreezeEvents(false);
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        assertEquals(ScannerConst.SCAN_SDT_UPCE, scanner.getScanDataType());
        assertEquals(0, scanner.getDataCount());

        scanner.setFreezeEvents(true);
        // The thawed delivery turned data events off, so they are turned on again for the second
        // scan.
        scanner.setDataEventEnabled(true);
        m_Plain.Send(0x02, "d01234565", 0x03);
        m_Plain.Read(1);
        assertEquals(1, scanner.getDataCount());
        // clearInput drops the queued scan, so thawing afterwards delivers nothing.
        scanner.clearInput();
        assertEquals(0, scanner.getDataCount());
        scanner.setFreezeEvents(false);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        scanner.close();
    }

    @Test
    void HandlerMayWaitForAnotherThreadThatClearsInput() throws Exception
    {
        BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> cleared = new LinkedBlockingQueue<>();
        Scanner scanner = Enabled("Plain", m_Plain, events);
        // This listener runs after the one added in Enabled. It starts clearInput on another
        // thread and waits up to two seconds for it.
        scanner.addDataListener(event ->
        {
            Thread clearing = new Thread(() -> {try {scanner.clearInput();} catch (JposException e) {}});
            clearing.start();
            try {clearing.join(2000);} catch (InterruptedException e) {}
            // True only if clearInput returned while this handler was still running. The test
            // fails if clearInput stays blocked.
            cleared.add(!clearing.isAlive());
        });
        m_Plain.Send(0x02, "c012345678905", 0x03);
        assertEquals(Boolean.TRUE, cleared.poll(5, TimeUnit.SECONDS));
        assertEquals(0, scanner.getDataCount());
    }

    @Test
    void AutoDisableLeavesTheDeviceDisabledAfterOneScan() throws Exception
    {
        BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
        Scanner scanner = Enabled("Plain", m_Plain, events);
        // With AutoDisable set, one delivered scan disables the device. The test polls for that,
        // then reads the acknowledgement and expects the port to close.
        scanner.setAutoDisable(true);
        m_Plain.Send(0x02, "c012345678905", 0x03);

        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        assertTrue(PlayedDevice.WaitFor(() -> !scanner.getDeviceEnabled()));
        m_Plain.Read(1);
        assertTrue(m_Plain.Closed());
    }

    @Test
    void DirectIOBeepIsTheScaleScannerCommandOrBel() throws Exception
    {
        BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
        Scanner withScale = Enabled("WithScale", m_WithScale, events);
        assertArrayEquals(JPosCommands.ScannerEnable, m_WithScale.Read(4));
        // directIO command 3 on the entry with HasScale sends ScannerBeepNow. On Plain it sends
        // the single byte 0x07.
        withScale.directIO(3, new int[1], null);
        assertArrayEquals(JPosCommands.ScannerBeepNow, m_WithScale.Read(4));
        // Closing the entry with a scale sends ScannerDisable before the port is released.
        withScale.close();
        assertArrayEquals(JPosCommands.ScannerDisable, m_WithScale.Read(4));

        Scanner plain = Enabled("Plain", m_Plain, events);
        plain.directIO(3, new int[1], null);
        assertArrayEquals(new byte[] {0x07}, m_Plain.Read(1));
        plain.close();
    }

    @Test
    void ClaimIsExclusivePerPort() throws Exception
    {
        Scanner plain = Opened("Plain");
        Scanner withScale = Opened("WithScale");
        Scanner plainAgain = Opened("PlainAgain");
        plain.claim(1000);
        // WithScale is on another port, so its claim succeeds while Plain holds COM1.
        withScale.claim(100);

        // PlainAgain shares COM1 with Plain, so its 100 ms claim times out until Plain releases.
        JposException refused = assertThrows(JposException.class, () -> plainAgain.claim(100));
        assertEquals(JposConst.JPOS_E_TIMEOUT, refused.getErrorCode());
        plain.release();
        plainAgain.claim(100);
    }

    @Test
    void ProfileWithoutServiceClassHasNoService() throws Exception
    {
        for (String factory : new String[] {"MetroScannerServiceFactory", "MetroScaleServiceFactory"})
        {
            // Each entry is added to the loader's registry with only a factory class and no
            // serviceClass. Its logical name is the factory's simple name.
            JposEntry entry = new SimpleEntry();
            entry.addProperty("logicalName", factory);
            entry.addProperty("serviceInstanceFactoryClass", "Solvono.JavaPos.MetroSO." + factory);
            JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);

            // Opening the entry fails with JPOS_E_NOSERVICE, for the scanner factory and the scale
            // factory alike.
            JposException refused = assertThrows(JposException.class, () -> new Scanner().open(factory));
            assertEquals(JposConst.JPOS_E_NOSERVICE, refused.getErrorCode());
        }
    }
}
