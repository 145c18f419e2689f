package Solvono.JavaPos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;

// A serial device played by a test: the javax.comm stand-in connects its port to this loopback listener.
public class PlayedDevice implements AutoCloseable
{
    /**
     * Shared by every test class with no locking, so it relies on the tests running one at a time.
     */
    private static final List<BaseJposControl> m_Opened = new ArrayList<>();
    private final ServerSocket m_Server;
    private Socket m_Line;

    public PlayedDevice() throws IOException
    {
        // Port 0 takes any free loopback port; the five-second timeout makes accept fail rather
        // than hang when the service never connects.
        m_Server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        m_Server.setSoTimeout(5000);
    }

    // the port's entry for the javax.comm.ports setting
    public String Port(String name)
    {
        return name + "=127.0.0.1:" + m_Server.getLocalPort();
    }

    // waits for the service to open the port
    public void Accept() throws IOException
    {
        m_Line = m_Server.accept();
        m_Line.setSoTimeout(5000);
    }

    public byte[] Read(int count) throws IOException
    {
        // Blocks for up to five seconds per read and then throws SocketTimeoutException; at end of
        // stream it returns fewer bytes than asked.
        return m_Line.getInputStream().readNBytes(count);
    }

    public void Send(Object... parts) throws IOException
    {
        m_Line.getOutputStream().write(Bytes(parts));
    }

    // true once the service has closed the port
    public boolean Closed() throws IOException
    {
        try
        {
            // This consumes one byte; pending data reads as not closed, and so does five seconds
            // of silence.
            return m_Line.getInputStream().read() < 0;
        }
        catch (SocketTimeoutException e)
        {
            return false;
        }
    }

    public void close() throws IOException
    {
        if (m_Line != null)
            m_Line.close();
        m_Server.close();
    }

    // polls a condition that another thread makes true, for up to five seconds
    public static boolean WaitFor(Callable<Boolean> condition) throws Exception
    {
        // Checks up to 100 times, 50 ms apart; the last call after the loop gives the state at the
        // deadline.
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        return condition.call();
    }

    // opens a control on a profile; CloseControls closes it after the test, also when the test fails
    public static <T extends BaseJposControl> T Opened(T control, String logicalName) throws JposException
    {
        control.open(logicalName);
        m_Opened.add(control);
        return control;
    }

    public static void CloseControls() throws JposException
    {
        for (BaseJposControl control : m_Opened)
        {
            // Controls the test already closed are skipped, since closing twice would throw.
            if (control.getState() != JposConst.JPOS_S_CLOSED)
                control.close();
        }
        m_Opened.clear();
    }

    // numbers are bytes, strings their ASCII characters, byte arrays as they are
    public static byte[] Bytes(Object... parts)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object part : parts)
        {
            if (part instanceof String)
                bytes.writeBytes(((String)part).getBytes());
            else if (part instanceof byte[])
                bytes.writeBytes((byte[])part);
            else
                bytes.write((Integer)part);
        }
        return bytes.toByteArray();
    }

    // a JCL registry file with these entries, for the loader and the stand-in's ports
    public static Path UseRegistry(String ports, String... entries) throws IOException
    {
        Path file = Files.createTempFile("jpos", ".xml");
        file.toFile().deleteOnExit();
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                + "<!DOCTYPE JposEntries PUBLIC \"-//JavaPOS//DTD//EN\" \"jpos/res/jcl.dtd\">\n"
                                + "<JposEntries>\n" + String.join("", entries) + "</JposEntries>\n");
        System.setProperty("jpos.config.populatorFile", file.toString());
        System.setProperty("javax.comm.ports", ports);
        return file;
    }

    // a registry entry for one of the services; props are name, value pairs
    public static String Entry(String logicalName, String serviceClass, String portName, String... props)
    {
        // MetroScale gets the scale factory and category; every other service class gets the
        // scanner's.
        boolean scale = serviceClass.endsWith("Scale");
        StringBuilder xml = new StringBuilder("<JposEntry logicalName=\"" + logicalName + "\">\n"
            + "<creation factoryClass=\"Solvono.JavaPos.MetroSO." + (scale ? "MetroScaleServiceFactory" : "MetroScannerServiceFactory")
            + "\" serviceClass=\"" + serviceClass + "\"/>\n<vendor name=\"Example\" url=\"\"/>\n"
            + "<jpos category=\"" + (scale ? "Scale" : "Scanner") + "\" version=\"1.7\"/>\n"
            + "<product description=\"test\" name=\"MS2020\" url=\"\"/>\n"
            + "<prop name=\"portName\" value=\"" + portName + "\"/>\n");
        // props must hold an even number of names and values, or the last name throws
        // ArrayIndexOutOfBoundsException. Values are inserted unescaped, so they must not contain
        // quotes or angle brackets.
        for (int i = 0; i < props.length; i += 2)
            xml.append("<prop name=\"" + props[i] + "\" value=\"" + props[i + 1] + "\"/>\n");
        return xml.append("</JposEntry>\n").toString();
    }
}
