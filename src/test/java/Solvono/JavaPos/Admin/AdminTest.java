/*
 * Builds the Admin window against a temporary copy of jpos.xml and two configured ports, then
 * works its controls through reflection, with every change made on the Swing event thread. COM1
 * reaches a PlayedDevice listener and COM2 an address on loopback port 1. All tests share the one
 * window and the one registry file, so a device that one test adds is still there for the tests
 * after it. Saved reads an entry back from that file to check what a save wrote. The Device Test
 * tab is checked end to end by playing scanner and scale frames on the device's socket.
 */
package Solvono.JavaPos.Admin;

import static org.junit.jupiter.api.Assertions.*;

import Solvono.JavaPos.MetroSO.JPosCommands;
import Solvono.JavaPos.PlayedDevice;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// drives Admin's own controls, on a temporary copy of the shipped registry
class AdminTest
{
    /**
     * The played device behind COM1, used by both device-test tabs.
     */
    static PlayedDevice m_Device;
    /**
     * The file Admin saves to; Saved reads it after each action.
     */
    static Path m_Registry;
    static Admin m_Admin;

    @BeforeAll
    static void Start() throws Exception
    {
        m_Device = new PlayedDevice();
        // The copy keeps the saves of these tests out of the shipped jpos.xml.
        m_Registry = Files.createTempFile("jpos", ".xml");
        m_Registry.toFile().deleteOnExit();
        Files.copy(Path.of("jpos.xml"), m_Registry, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("jpos.config.populatorFile", m_Registry.toString());
        // Both properties must be set before the window is built below, because
        // StartsWithTabsProfilesAndPorts expects COM1 and COM2 in the port lists.
        System.setProperty("javax.comm.ports", m_Device.Port("COM1") + ",COM2=127.0.0.1:1");
        // invokeAndWait blocks until the window exists and is shown, so m_Admin is set before any
        // test reads it.
        SwingUtilities.invokeAndWait(() ->
        {
            m_Admin = new Admin();
            m_Admin.setVisible(true);
        });
    }

    @AfterAll
    static void Stop() throws Exception
    {
        // The window is disposed before the listener closes, and on the event thread like every
        // other change to it.
        SwingUtilities.invokeAndWait(() -> m_Admin.dispose());
        m_Device.close();
    }

    @SuppressWarnings("unchecked")
    static <T> T Control(String name) throws Exception
    {
        // Controls are found by field name, so renaming a field in Admin makes this throw
        // NoSuchFieldException at run time.
        Field field = Admin.class.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a field of the wrong type fails as a ClassCastException at the
        // caller's assignment.
        return (T)field.get(m_Admin);
    }

    static void Click(String button) throws Exception
    {
        AbstractButton control = Control(button);
        // doClick runs the button's listeners during invokeAndWait, so the action has finished
        // when Click returns.
        SwingUtilities.invokeAndWait(control::doClick);
    }

    static void Select(String list, Object item) throws Exception
    {
        JComboBox control = Control(list);
        SwingUtilities.invokeAndWait(() -> control.setSelectedItem(item));
    }

    static boolean Lists(String list, Object item) throws Exception
    {
        JComboBox control = Control(list);
        for (int i = 0; i < control.getItemCount(); i++)
        {
            if (control.getItemAt(i).equals(item))
                return true;
        }
        return false;
    }

    // the saved registry entry's XML, or null
    static String Saved(String logicalName) throws Exception
    {
        String xml = Files.readString(m_Registry);
        // The closing quote is part of the search, so looking up "ToModify" does not match an
        // entry named "ToModifyX".
        int start = xml.indexOf("logicalName=\"" + logicalName + "\"");
        // The result runs from the attribute up to the closing tag of the same entry, and excludes
        // that tag.
        return start < 0 ? null : xml.substring(start, xml.indexOf("</JposEntry>", start));
    }

    static void AddScanner(String name, String port) throws Exception
    {
        Select("lstDeviceClass_Add", "Scanner");
        JTextField text = Control("txtDeviceName");
        SwingUtilities.invokeAndWait(() -> text.setText(name));
        Select("lstPorts_Add", port);
        Click("cmdSave_Add");
    }

    @Test
    void StartsWithTabsProfilesAndPorts() throws Exception
    {
        JTabbedPane tabs = Control("tabPanel");
        assertEquals("Device Test", tabs.getTitleAt(0));
        assertEquals("New Device", tabs.getTitleAt(1));
        assertEquals("Modify Device", tabs.getTitleAt(2));
        assertTrue(Lists("ScannerList", "MetroScanner"));
        assertTrue(Lists("ScannerList", "MtlgScanner"));
        assertTrue(Lists("ScaleList", "MetroScale"));
        assertTrue(Lists("lstPorts_Add", "COM1"));
        assertTrue(Lists("lstPorts_Modify", "COM2"));
    }

    @Test
    void StartsOnAMachineWithNoSerialPorts() throws Exception
    {
        // The property is global to the JVM, so it is saved here and restored in the finally block
        // for the tests that follow.
        String ports = System.getProperty("javax.comm.ports");
        System.setProperty("javax.comm.ports", "");
        try
        {
            // The test passes as long as building a second window with an empty port list throws
            // nothing. The window is disposed at once.
            SwingUtilities.invokeAndWait(() -> new Admin().dispose());
        }
        finally
        {
            System.setProperty("javax.comm.ports", ports);
        }
    }

    @Test
    void NewDeviceSavesProfiles() throws Exception
    {
        AddScanner("NewScanner", "COM2");
        assertTrue(Saved("NewScanner").contains("name=\"portName\" value=\"COM2\""));
        assertTrue(Lists("ScannerList", "NewScanner"));

        Select("lstDeviceClass_Add", "Scale");
        // Choosing Kilograms should be saved as UsesKilograms with the value 1.
        Select("lstWeightUnit_Add", "Kilograms");
        JTextField text = Control("txtDeviceName");
        SwingUtilities.invokeAndWait(() -> text.setText("NewScale"));
        Click("cmdSave_Add");
        assertTrue(Saved("NewScale").contains("name=\"UsesKilograms\" value=\"1\""));
        assertTrue(Lists("ScaleList", "NewScale"));

        // A scanner with an empty name must leave the file byte for byte as it was.
        String before = Files.readString(m_Registry);
        AddScanner("", "COM1");
        assertEquals(before, Files.readString(m_Registry));

        // a name in use: the error dialog, and nothing saved
        SwingUtilities.invokeAndWait(() -> text.setText("NewScanner"));
        AbstractButton save = Control("cmdSave_Add");
        // invokeLater leaves the test thread free while the click's handler shows the error
        // dialog, which is then found by polling.
        SwingUtilities.invokeLater(save::doClick);
        assertTrue(PlayedDevice.WaitFor(() -> ErrorDialog() != null));
        // Disposing the dialog lets the pending click finish. The file must still match the
        // snapshot.
        SwingUtilities.invokeAndWait(() -> ErrorDialog().dispose());
        assertEquals(before, Files.readString(m_Registry));
    }

    static JDialog ErrorDialog()
    {
        // Returns the first visible JDialog titled "Error" among all windows, or null.
        for (Window window : Window.getWindows())
        {
            if (window instanceof JDialog && window.isVisible() && "Error".equals(((JDialog)window).getTitle()))
                return (JDialog)window;
        }
        return null;
    }

    @Test
    void ModifyDeviceChangesAndDeletesAProfile() throws Exception
    {
        // The entry starts on COM2. Moving it to COM1 with Single Cable should save portName COM1
        // and HasScale 1.
        AddScanner("ToModify", "COM2");
        Select("lstDeviceClass_Modify", "Scanner");
        Select("lstScannerNames", "ToModify");
        Select("lstPorts_Modify", "COM1");
        Select("lstModelNumber_Modify", "MS2020");
        Select("lstHasScale_Modify", "Single Cable");
        Click("cmdSave");
        assertTrue(Saved("ToModify").contains("name=\"portName\" value=\"COM1\""));
        assertTrue(Saved("ToModify").contains("name=\"HasScale\" value=\"1\""));

        // Delete acts on the scanner still selected in lstScannerNames.
        Click("cmdDelete");
        assertNull(Saved("ToModify"));
        assertFalse(Lists("ScannerList", "ToModify"));
    }

    @Test
    void DeviceTestShowsEachScan() throws Exception
    {
        Select("ScannerList", "MetroScanner");
        Click("ScannerOpen");
        Click("ScannerClaim");
        Click("ScannerEnable");
        // The service connects only once the scanner is enabled, so Accept comes after the three
        // clicks and waits up to five seconds.
        m_Device.Accept();
        assertArrayEquals(JPosCommands.ScannerEnable, m_Device.Read(4));
        // The label expected on the tab is the text part of this frame.
        m_Device.Send(0xF3, 0x01, 0x03, "012345678905", 0xF1);
        JLabel data = Control("ScannerData");
        assertTrue(PlayedDevice.WaitFor(() -> data.getText().equals("012345678905")));

        Click("ScannerDisable");
        Click("ScannerRelease");
        Click("ScannerClose");
        // The disable command arrives before the port closes.
        assertArrayEquals(JPosCommands.ScannerDisable, m_Device.Read(4));
        assertTrue(m_Device.Closed());
    }

    @Test
    void DeviceTestReadsWeightsContinuously() throws Exception
    {
        Select("ScaleList", "MetroScale");
        Click("ScaleOpen");
        Click("ScaleClaim");
        Click("ScaleEnable");
        m_Device.Accept();
        assertArrayEquals(JPosCommands.ScaleEnglishWeight, m_Device.Read(7));
        // The answer comes only after a pause, and a second weight request is then expected, so
        // the tab keeps asking for weights after the first one.
        Thread.sleep(200);
        m_Device.Send(0xF8, "000000", 1, 2, 3, 4, 0xF1);
        JLabel data = Control("ScaleData");
        assertTrue(PlayedDevice.WaitFor(() -> data.getText().equals("12.34 lb")));
        // With the digits 1, 2, 3 and 4 the tab shows "12.34 lb", and a new English weight request
        // follows.
        assertArrayEquals(JPosCommands.ScaleEnglishWeight, m_Device.Read(7));

        Click("ScaleDisable");
        Click("ScaleRelease");
        Click("ScaleClose");
        assertTrue(m_Device.Closed());
    }
}
