/*
 * Runs the MetroScale and MetroScan services through jpos controls on registry entries written by
 * PlayedDevice.UseRegistry. COM1 is one played cable shared by a scale entry and a scanner entry
 * with HasScale set. COM2 is a metric scale, and COM3 is loopback port 1, used for the enabling
 * failures. A helper thread plays the scale's side: it reads each weight request and answers with
 * a status and four digits, while the test thread blocks in readWeight. Every control is opened
 * through PlayedDevice.Opened, so CloseControls closes it after each test.
 */
package Solvono.JavaPos.MetroSO;

import static Solvono.JavaPos.PlayedDevice.Entry;
import static org.junit.jupiter.api.Assertions.*;

import Solvono.JavaPos.PlayedDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetroScaleTest
{
    /**
     * The cable on COM1, carrying the scale and the scanner with a scale.
     */
    static PlayedDevice m_Cable;
    /**
     * The metric scale on COM2.
     */
    static PlayedDevice m_Metric;

    @BeforeAll
    static void Registry() throws Exception
    {
        m_Cable = new PlayedDevice();
        m_Metric = new PlayedDevice();
        // UnpluggedScale and UnpluggedScanner both point at COM3, so enabling either has no device
        // to reach.
        PlayedDevice.UseRegistry(m_Cable.Port("COM1") + "," + m_Metric.Port("COM2") + ",COM3=127.0.0.1:1",
                                 Entry("Scale", "Solvono.JavaPos.MetroSO.MetroScale", "COM1",
                                       "HasScaleDisplay", "Yes", "UsesKilograms", "0"),
                                 Entry("MetricScale", "Solvono.JavaPos.MetroSO.MetroScale", "COM2", "UsesKilograms", "1"),
                                 Entry("Scanner", "Solvono.JavaPos.MetroSO.MetroScan", "COM1", "HasScale", "1"),
                                 Entry("UnpluggedScale", "Solvono.JavaPos.MetroSO.MetroScale", "COM3"),
                                 Entry("UnpluggedScanner", "Solvono.JavaPos.MetroSO.MetroScan", "COM3"));
    }

    @AfterAll
    static void Devices() throws Exception
    {
        m_Cable.close();
        m_Metric.close();
    }

    @AfterEach
    void CloseControls() throws Exception
    {
        // Closing every control lets the next test's enable open the port again, where Accept can
        // see it.
        PlayedDevice.CloseControls();
    }

    static Scale Enabled(String logicalName, PlayedDevice device) throws Exception
    {
        Scale scale = PlayedDevice.Opened(new Scale(), logicalName);
        scale.claim(1000);
        scale.setDeviceEnabled(true);
        // The connection is made on enable, so Accept must follow setDeviceEnabled.
        device.Accept();
        return scale;
    }

    // plays the scale: reads the weight request, then answers at once
    static void Answer(PlayedDevice device, byte[] request, String status, int... digits) throws Exception
    {
        // An empty request reads nothing, so a second answer can follow the same request.
        assertArrayEquals(request, device.Read(request.length));
        // With four digits the array has seven elements: 0xF8, the status, the digits 1, 2, 3 and
        // 4 each as one byte, then 0xF1.
        Object[] frame = new Object[digits.length + 3];
        frame[0] = 0xF8;
        frame[1] = status;
        for (int i = 0; i < digits.length; i++)
            frame[i + 2] = digits[i];
        frame[frame.length - 1] = 0xF1;
        device.Send(frame);
    }

    static int ReadWeight(Scale scale, PlayedDevice device, String status) throws Exception
    {
        // The player thread must start first, because readWeight blocks the test thread until the
        // answer arrives or the timeout passes. Its exceptions are swallowed, so a failed exchange
        // shows as a readWeight timeout.
        Thread answer = new Thread(() ->
        {
            try {Answer(device, JPosCommands.ScaleEnglishWeight, status, 1, 2, 3, 4);} catch (Exception e) {}
        });
        answer.start();
        int[] weight = new int[1];
        try
        {
            scale.readWeight(weight, 3000);
        }
        finally
        {
            // join in finally waits for the player even when readWeight throws, as it does for
            // status "000004", so no thread is left reading when the next exchange starts.
            answer.join();
        }
        return weight[0];
    }

    @Test
    void SynchronousReadWeight() throws Exception
    {
        Scale scale = Enabled("Scale", m_Cable);
        assertTrue(scale.getCapDisplay());
        assertEquals(ScaleConst.SCAL_WU_POUND, scale.getWeightUnit());
        // In pounds, the digits 1, 2, 3 and 4 with status "000000" read as 12340.
        assertEquals(12340, ReadWeight(scale, m_Cable, "000000"));
        // The same digits with status "000008" read as 0.
        assertEquals(0, ReadWeight(scale, m_Cable, "000008"));

        // Status "000004" makes readWeight throw with error code 201.
        JposException over = assertThrows(JposException.class, () -> ReadWeight(scale, m_Cable, "000004"));
        assertEquals(201, over.getErrorCode());

        // Nothing answers this request, so after 300 ms the read fails with JPOS_E_TIMEOUT.
        JposException late = assertThrows(JposException.class, () -> scale.readWeight(new int[1], 300));
        assertEquals(JposConst.JPOS_E_TIMEOUT, late.getErrorCode());
    }

    @Test
    void SynchronousReadWaitsPastShortAndUnstableAnswers() throws Exception
    {
        Scale scale = Enabled("Scale", m_Cable);
        Thread answer = new Thread(() ->
        {
            try
            {
                // The first request gets an empty 0xF8 0xF1 frame. The full answer then follows
                // with no new request read, and the first readWeight returns 12340.
                m_Cable.Read(JPosCommands.ScaleEnglishWeight.length);
                m_Cable.Send(0xF8, 0xF1);
                Answer(m_Cable, new byte[0], "000000", 1, 2, 3, 4);
                // The second read sees a "000400" answer and sends the request again, as the next
                // Answer asserts. Only the 5, 6, 7, 8 answer is returned, as 56780.
                Answer(m_Cable, JPosCommands.ScaleEnglishWeight, "000400", 2, 2, 2, 2);
                Answer(m_Cable, JPosCommands.ScaleEnglishWeight, "000000", 5, 6, 7, 8);
            }
            catch (Exception e) {}
        });
        answer.start();
        int[] weight = new int[1];
        scale.readWeight(weight, 3000);
        assertEquals(12340, weight[0]);
        scale.readWeight(weight, 3000);
        assertEquals(56780, weight[0]);
        answer.join();
    }

    @Test
    void EnablingWithNoDeviceOnThePortFails() throws Exception
    {
        for (BaseJposControl device : new BaseJposControl[] {new Scale(), new Scanner()})
        {
            // Each control is opened, then claimed, and then fails to enable with
            // JPOS_E_NOHARDWARE, leaving DeviceEnabled false.
            PlayedDevice.Opened(device, device instanceof Scale ? "UnpluggedScale" : "UnpluggedScanner");
            device.claim(1000);
            JposException refused = assertThrows(JposException.class, () -> device.setDeviceEnabled(true));
            assertEquals(JposConst.JPOS_E_NOHARDWARE, refused.getErrorCode());
            assertFalse(device.getDeviceEnabled());
        }
    }

    @Test
    void MetricScaleAsksForMetricWeight() throws Exception
    {
        Scale scale = Enabled("MetricScale", m_Metric);
        assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
        assertEquals(15000, scale.getMaximumWeight());
        // No one answers, so this read fails. It is made only so that the request it sends can be
        // checked as the metric one.
        assertThrows(JposException.class, () -> scale.readWeight(new int[1], 50));
        assertArrayEquals(JPosCommands.ScaleMetricWeight, m_Metric.Read(JPosCommands.ScaleMetricWeight.length));
    }

    @Test
    void AsynchronousReadWeightAndZero() throws Exception
    {
        BlockingQueue<DataEvent> weights = new LinkedBlockingQueue<>();
        BlockingQueue<ErrorEvent> errors = new LinkedBlockingQueue<>();
        Scale scale = Enabled("Scale", m_Cable);
        scale.addDataListener(weights::add);
        scale.addErrorListener(errors::add);
        // In async mode readWeight returns at once. The weight arrives as the DataEvent status,
        // here 5, 0, 0, 0 read as 50000.
        scale.setAsyncMode(true);
        scale.setDataEventEnabled(true);

        scale.readWeight(new int[1], 3000);
        Answer(m_Cable, JPosCommands.ScaleEnglishWeight, "000000", 5, 0, 0, 0);
        DataEvent weight = weights.poll(5, TimeUnit.SECONDS);
        assertNotNull(weight);
        assertEquals(50000, weight.getStatus());

        // The async timeout is not thrown. It comes as an ErrorEvent with the input locus.
        scale.readWeight(new int[1], 200);
        ErrorEvent timeout = errors.poll(5, TimeUnit.SECONDS);
        assertNotNull(timeout);
        assertEquals(JposConst.JPOS_EL_INPUT, timeout.getErrorLocus());

        scale.zeroScale();
        // The unanswered request from the timed-out read is still on the socket, so it is read off
        // before the zero command.
        m_Cable.Read(JPosCommands.ScaleEnglishWeight.length);
        assertArrayEquals(JPosCommands.ScaleZero, m_Cable.Read(JPosCommands.ScaleZero.length));

        scale.setDeviceEnabled(false);
        // zeroScale on a disabled scale throws JPOS_E_DISABLED.
        JposException disabled = assertThrows(JposException.class, scale::zeroScale);
        assertEquals(JposConst.JPOS_E_DISABLED, disabled.getErrorCode());
    }

    @Test
    void ScannerAndScaleShareOneCable() throws Exception
    {
        BlockingQueue<DataEvent> scans = new LinkedBlockingQueue<>();
        Scanner scanner = PlayedDevice.Opened(new Scanner(), "Scanner");
        scanner.claim(1000);
        scanner.addDataListener(scans::add);
        scanner.setDeviceEnabled(true);
        scanner.setDecodeData(true);
        scanner.setDataEventEnabled(true);
        // Only the scanner's enable opens a connection. The scale enabled below works over the
        // same accepted socket, with no second Accept.
        m_Cable.Accept();
        assertArrayEquals(JPosCommands.ScannerEnable, m_Cable.Read(4));

        Scale scale = PlayedDevice.Opened(new Scale(), "Scale");
        scale.claim(1000);
        scale.setDeviceEnabled(true);

        m_Cable.Send(0xF3, 0x01, 0x03, "012345678905", 0xF1);
        assertNotNull(scans.poll(5, TimeUnit.SECONDS));
        assertEquals("012345678905", new String(scanner.getScanDataLabel()));
        assertEquals(ScannerConst.SCAN_SDT_UPCA, scanner.getScanDataType());
        assertEquals(12340, ReadWeight(scale, m_Cable, "000000"));

        scanner.setDeviceEnabled(false);
        // Disabling the scanner sends its disable command but leaves the cable open while the
        // scale is still enabled.
        assertArrayEquals(JPosCommands.ScannerDisable, m_Cable.Read(4));
        assertFalse(m_Cable.Closed());
        // The port closes only when its last enabled user, here the scale, is disabled.
        scale.setDeviceEnabled(false);
        assertTrue(m_Cable.Closed());
    }
}
