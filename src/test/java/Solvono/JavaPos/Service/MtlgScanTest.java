/*
 * Tests MtlgScan, a scanner service on COM2. Its frames end in an LRC byte, and the service
 * acknowledges each frame with 0x06. The tests use Scanner controls on two entries that share this
 * port. Every event, data or error, goes into one shared queue, so each test checks both the kind
 * and the order of events. The queue and the controls are cleared after each test. Other tests
 * count the threads running a class whose name ends in $EventWorker, drive the interactive
 * health-check window through its Swing components, and check that a claim on the port excludes a
 * second service instance.
 */
package Solvono.JavaPos.Service;

import static Solvono.JavaPos.PlayedDevice.Entry;
import static org.junit.jupiter.api.Assertions.*;

import Solvono.JavaPos.PlayedDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MtlgScanTest
{
    static PlayedDevice m_Device;
    /**
     * Data and error listeners both feed this queue. Clearing it after each test keeps leftover
     * events out of the next test.
     */
    static final BlockingQueue<JposEvent> m_Events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void Registry() throws Exception
    {
        m_Device = new PlayedDevice();
        PlayedDevice.UseRegistry(m_Device.Port("COM2"),
                                 Entry("Mtlg", "Solvono.JavaPos.Service.MtlgScan", "COM2"),
                                 Entry("MtlgAgain", "Solvono.JavaPos.Service.MtlgScan", "COM2"));
    }

    @AfterAll
    static void Device() throws Exception
    {
        m_Device.close();
    }

    @AfterEach
    void CloseControls() throws Exception
    {
        PlayedDevice.CloseControls();
        m_Events.clear();
    }

    static Scanner Opened(String logicalName) throws Exception
    {
        return PlayedDevice.Opened(new Scanner(), logicalName);
    }

    static Scanner Enabled() throws Exception
    {
        Scanner scanner = Opened("Mtlg");
        scanner.claim(1000);
        scanner.addDataListener(m_Events::add);
        scanner.addErrorListener(m_Events::add);
        scanner.setDeviceEnabled(true);
        scanner.setDecodeData(true);
        scanner.setDataEventEnabled(true);
        m_Device.Accept();
        return scanner;
    }

    // STX type data ETX LRC, the LRC the XOR of all bytes before it, changed by mistake
    static byte[] Frame(String typeAndData, int mistake)
    {
        // The last byte starts as the mistake value, and every earlier byte is XORed into it. For
        // 0x02, 'A', 0x03 with a mistake of 0 this gives 0x02^0x41^0x03 = 0x40, and with a mistake
        // of 0x55 it gives 0x15.
        byte[] frame = PlayedDevice.Bytes(0x02, typeAndData, 0x03, mistake);
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        return frame;
    }

    static void Scan(String typeAndData, int mistake) throws Exception
    {
        m_Device.Send(Frame(typeAndData, mistake));
        // The acknowledgement is expected even for a frame with a bad LRC.
        assertArrayEquals(new byte[] {0x06}, m_Device.Read(1));
    }

    @Test
    void ScanWithGoodLrcIsDecodedAndBadLrcFiresAnErrorInstead() throws Exception
    {
        Scanner scanner = Enabled();
        Scan("c012345678905", 0);
        assertTrue(m_Events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
        // getScanData keeps the leading type character, and the label drops it.
        assertEquals("c012345678905", new String(scanner.getScanData()));
        assertEquals("012345678905", new String(scanner.getScanDataLabel()));
        assertEquals(ScannerConst.SCAN_SDT_UPCA, scanner.getScanDataType());

        // The first event turned data events off, so they are turned on again for the second
        // frame.
        scanner.setDataEventEnabled(true);
        Scan("g12345670", 0x55);
        JposEvent error = m_Events.poll(5, TimeUnit.SECONDS);
        assertTrue(error instanceof ErrorEvent);
        assertEquals(JposConst.JPOS_EL_INPUT, ((ErrorEvent)error).getErrorLocus());
        // The bad frame produces only the error event. It adds nothing to DataCount and leaves the
        // previous label in place.
        assertNull(m_Events.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(0, scanner.getDataCount());
        assertEquals("012345678905", new String(scanner.getScanDataLabel()));
    }

    static long EventThreads()
    {
        // Counts live threads with a stack frame from a class whose name ends in $EventWorker, so
        // the count depends on that name.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().endsWith("$EventWorker")))
            .count();
    }

    @Test
    void DisableAndEnableAgainKeepOneEventThreadUntilRelease() throws Exception
    {
        Scanner scanner = Enabled();
        // Disabling closes the port. Enabling again opens a new connection, which Accept picks up.
        scanner.setDeviceEnabled(false);
        assertTrue(m_Device.Closed());
        scanner.setDeviceEnabled(true);
        m_Device.Accept();
        Scan("c012345678905", 0);
        assertTrue(m_Events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
        // After a disable and an enable, exactly one worker is running.
        assertEquals(1, EventThreads());
        scanner.release();
        // release ends the worker. WaitFor allows up to five seconds for the thread to go.
        assertTrue(PlayedDevice.WaitFor(() -> EventThreads() == 0));
    }

    @Test
    void FrozenScansAreCountedClearedAndAutoDisableStopsAfterOne() throws Exception
    {
        Scanner scanner = Enabled();
        scanner.setFreezeEvents(true);
        Scan("c012345678905", 0);
        // The test polls up to five seconds for the frozen scan to be counted.
        assertTrue(PlayedDevice.WaitFor(() -> scanner.getDataCount() == 1));
        scanner.clearInput();
        assertEquals(0, scanner.getDataCount());
        scanner.setFreezeEvents(false);
        assertNull(m_Events.poll(300, TimeUnit.MILLISECONDS));

        // DataEventEnabled is still on because the cleared scan was never delivered, so the next
        // scan raises an event and then disables the device.
        scanner.setAutoDisable(true);
        Scan("c012345678905", 0);
        assertTrue(m_Events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
        assertTrue(m_Device.Closed());
        assertFalse(scanner.getDeviceEnabled());
    }

    @Test
    void TwoFramesInOneReadGiveTwoScans() throws Exception
    {
        Scanner scanner = Enabled();
        // Both frames go out in one write, and two acknowledgements come back.
        m_Device.Send(Frame("g96385074", 0), Frame("jPOS-2024-XY", 0));
        // The second event comes only after data events are turned on again. "g96385074" gives the
        // label "96385074" and "jPOS-2024-XY" gives "POS-2024-XY", each one character shorter.
        assertArrayEquals(new byte[] {0x06, 0x06}, m_Device.Read(2));
        assertTrue(m_Events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
        assertEquals("96385074", new String(scanner.getScanDataLabel()));
        scanner.setDataEventEnabled(true);
        assertTrue(m_Events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
        assertEquals("POS-2024-XY", new String(scanner.getScanDataLabel()));
    }

    static JFrame HealthWindow()
    {
        for (Frame frame : Frame.getFrames())
        {
            // Returns the first visible frame whose title ends in "Health Check".
            if (frame.getTitle().endsWith("Health Check") && frame.isVisible())
                return (JFrame)frame;
        }
        return null;
    }

    // the label or button in the window that shows this text
    static JComponent Showing(Container container, String text)
    {
        // The search is depth first and returns the first JLabel or JButton with exactly this
        // text.
        for (Component component : container.getComponents())
        {
            if (component instanceof JLabel && ((JLabel)component).getText().equals(text)
                || component instanceof JButton && ((JButton)component).getText().equals(text))
                return (JComponent)component;
            // A subtree that holds the text is searched a second time to return the match.
            if (component instanceof Container && Showing((Container)component, text) != null)
                return Showing((Container)component, text);
        }
        return null;
    }

    @Test
    void InteractiveHealthCheckShowsTheNextScan() throws Exception
    {
        Scanner scanner = Enabled();
        // An internal health check is refused with JPOS_E_ILLEGAL. Only the interactive one opens
        // the window.
        JposException refused = assertThrows(JposException.class, () -> scanner.checkHealth(JposConst.JPOS_CH_INTERNAL));
        assertEquals(JposConst.JPOS_E_ILLEGAL, refused.getErrorCode());

        // While the health window is open, the next scan sets CheckHealthText and appears in the
        // window. No DataEvent is queued for it.
        scanner.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
        JFrame window = HealthWindow();
        assertNotNull(window);
        Scan("c012345678905", 0);
        assertTrue(PlayedDevice.WaitFor(() -> "012345678905".equals(scanner.getCheckHealthText())));
        assertNotNull(Showing(window.getContentPane(), "012345678905"));
        assertNull(m_Events.poll(300, TimeUnit.MILLISECONDS));
        // The Exit button hides the window. The click runs on the event thread.
        SwingUtilities.invokeAndWait(() -> ((JButton)Showing(window.getContentPane(), "Exit")).doClick());
        assertFalse(window.isVisible());

        scanner.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
        JFrame again = HealthWindow();
        // A window-closing event hides the window too.
        SwingUtilities.invokeAndWait(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
        assertFalse(again.isVisible());
        Scan("c012345678905", 0);
        // Once the window is closed, scans are delivered as DataEvents again.
        assertTrue(m_Events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
    }

    @Test
    void ClaimIsExclusivePerPortAcrossInstances() throws Exception
    {
        Scanner first = Opened("Mtlg");
        first.claim(1000);
        Scanner second = Opened("MtlgAgain");
        // MtlgAgain is a separate service instance on the same COM2, so its claim times out until
        // the first one releases.
        JposException refused = assertThrows(JposException.class, () -> second.claim(100));
        assertEquals(JposConst.JPOS_E_TIMEOUT, refused.getErrorCode());
        first.release();
        second.claim(100);
    }
}
