/*
 * Swing administration window for JavaPOS scanner and scale profiles kept in the JavaPOS entry
 * registry. It has three tabs: one opens, claims and enables a chosen device and shows its scan
 * labels or weights, one creates a new registry entry from form choices, and one edits or deletes
 * an existing entry. The constructor fills the combo boxes from the registry, the serial ports and
 * a fixed model list, and after that the frame runs entirely from Swing and JavaPOS listeners.
 * Form values travel through a six-slot string array from GetDataFromControls into registry
 * properties, and back the other way in RetrieveDeviceSettings. The test buttons follow the
 * JavaPOS order open, claim, enable, disable, release, close, and only the next legal steps are
 * enabled.
 */
package Solvono.JavaPos.Admin;

import Solvono.JavaPos.IJCLProps;

import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.Scanner;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;

public class Admin extends javax.swing.JFrame implements DataListener, ErrorListener, IJCLProps
{

	// CONSTANTS
	static final int PORT_NUM_ARRAY_INDEX = 0;
	static final int DEV_TYPE_ARRAY_INDEX = 1;
	static final int MODEL_NUM_ARRAY_INDEX = 2;
	static final int HAS_SCALE_ARRAY_INDEX = 3;
	static final int HAS_DISPLAY_ARRAY_INDEX = 4;
	static final int WT_UNITS_ARRAY_INDEX = 5;
	/**
	 * Length of the String array that GetDataFromControls fills; each *_ARRAY_INDEX constant above
	 * names one slot, so slot 0 holds the port name and slot 5 the weight-unit index. Slots the
	 * chosen device class does not use stay null.
	 */
	static final int CTRLS_STRING_ARRAY_SIZE = 6;

	/**
	 * Holds the port enumeration that LoadComPortList walks once; being static, it is shared by
	 * every Admin instance and is spent after that walk.
	 */
	static Enumeration myPorts;
	/**
	 * Says, per mode, whether the scanner form (true) or the scale form (false) is in use; it is
	 * indexed by the ADD and MODIFY constants below, so a length of 3 covers the values 0 to 2.
	 * The constructor sets both used slots to true to match the "Scanner" default of the
	 * device-class boxes.
	 */
	boolean[] m_bScannerSelected_array = new boolean[3];
	
	/**
	 * These mode values both pick the Add or Modify controls inside the shared helpers and index
	 * m_bScannerSelected_array.
	 */
	static final int TEST = 0;
	static final int ADD = 1;
	static final int MODIFY = 2;
	
	/**
	 * Index of the tab last shown, written by tabPanelStateChanged; it stays -1 until the user
	 * first switches tabs.
	 */
	private int m_iTabSelected = -1;

	/**
	 * True only while the constructor runs. Adding the first item to an empty combo box selects it
	 * and fires the box's action listener, so without this flag, filling the name lists would
	 * start RetrieveDeviceSettings and the device-class handler before the other lists are filled.
	 */
	boolean m_bInitializing = true;
	
	/**
	 * Device controls for the test tab. Each is replaced by a new instance on every Open click and
	 * is then used by the later button handlers and by dataOccurred to recognise event sources.
	 */
	private Scanner JposScanner;
	private Scale JposScale;

	private javax.swing.JPanel ModifyPanel;
	private javax.swing.JPanel NewPanel;
	private javax.swing.JButton ScaleClaim;
	private javax.swing.JButton ScaleClose;
	private javax.swing.JLabel ScaleData;
	private javax.swing.JButton ScaleDisable;
	private javax.swing.JButton ScaleEnable;
	private javax.swing.JComboBox ScaleList;
	private javax.swing.JButton ScaleOpen;
	private javax.swing.JButton ScaleRelease;
	private javax.swing.JButton ScannerClaim;
	private javax.swing.JButton ScannerClose;
	private javax.swing.JLabel ScannerData;
	private javax.swing.JButton ScannerDisable;
	private javax.swing.JButton ScannerEnable;
	private javax.swing.JComboBox ScannerList;
	private javax.swing.JButton ScannerOpen;
	private javax.swing.JButton ScannerRelease;
	private javax.swing.JPanel TestPanel;
	private javax.swing.JButton cmdDelete;
	private javax.swing.JButton cmdExit;
	private javax.swing.JButton cmdExit1;
	private javax.swing.JButton cmdOK;
	private javax.swing.JButton cmdSave;
	private javax.swing.JButton cmdSave_Add;
	private javax.swing.JDialog dlgTest;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel lblHasDisplay_Add;
	private javax.swing.JLabel lblHasDisplay_Modify;
	private javax.swing.JLabel lblHasScale_Add;
	private javax.swing.JLabel lblHasScale_Modify;
	private javax.swing.JLabel lblScannerModel_Add;
	private javax.swing.JLabel lblScannerModel_Modify;
	private javax.swing.JLabel lblWeightUnit_Add;
	private javax.swing.JLabel lblWeightUnit_Modify;
	private javax.swing.JComboBox lstDeviceClass_Add;
	private javax.swing.JComboBox lstDeviceClass_Modify;
	private javax.swing.JComboBox lstHasDisplay_Add;
	private javax.swing.JComboBox lstHasDisplay_Modify;
	private javax.swing.JComboBox lstHasScale_Add;
	private javax.swing.JComboBox lstHasScale_Modify;
	private javax.swing.JComboBox lstModelNumber_Add;
	private javax.swing.JComboBox lstModelNumber_Modify;
	private javax.swing.JComboBox lstPorts_Add;
	private javax.swing.JComboBox lstPorts_Modify;
	private javax.swing.JComboBox lstScaleNames;
	private javax.swing.JComboBox lstScannerNames;
	private javax.swing.JComboBox lstWeightUnit_Add;
	private javax.swing.JComboBox lstWeightUnit_Modify;
	private javax.swing.JTabbedPane tabPanel;
	private javax.swing.JTextField txtDeviceName;

	/**
	 * Brings every list and flag to a consistent starting state before m_bInitializing is cleared.
	 * The steps must run in this order because each depends on what the earlier ones set up.
	 */
	public Admin()
	{
		// Creates all widgets; every later step uses these fields, which are null until this call.
		initComponents();
		// Registry names must be in ScannerList and ScaleList before InitializeControls decides
		// whether each Open button may be enabled.
		LoadDeviceLists();
		LoadComPortList();
		
		// Fills both model boxes before RetrieveDeviceSettings runs, so that a stored productName
		// can be found and selected.
		LoadScannerModels_Modify();
		// Relies on the name lists that LoadDeviceLists filled.
		InitializeControls();
		// Both device-class boxes start on index 0, "Scanner", so the flags must say scanner
		// before RetrieveDeviceSettings and ShowScannerComponents read them.
		m_bScannerSelected_array[ADD] = true;
		m_bScannerSelected_array[MODIFY] = true;
		// Loads the Modify fields from the first scanner entry, if there is one; it returns at
		// once when lstScannerNames is empty.
		RetrieveDeviceSettings();
		ShowScannerComponents(MODIFY);
		ShowScannerComponents(ADD);

		// From here on, list selections trigger registry reads and form switching.
		m_bInitializing = false;
	}

	// A list of the supported scanner models
		private void LoadScannerModels_Modify() 
		{
			// Both the Add and Modify model boxes get this list in the same order, so an index
			// means the same model in both. HandleModelNumberSelection treats index 0, "MS2020",
			// as the only model whose scale-cable choice stays open, and AddEntry stores the
			// selected string as productName.
			String models[] = { "MS2020", "MS5145", "MS6520", "MS6720", "MS6750",
			"MS7120", "MS7220", "MS7320", "MS7620", "MS9520", 
			"MS9540", "MS9544", "MS700", "MS715",
				"MS720", "MS860","MS951", "MS961", "MS6200", "MX003", "IS4120",
				"IS4220",  "IS4320", "IS4720", "Tech-7", "Tech-8", "Tech-10"};
				
				int iNumModels = models.length;
	
				for(int iCtr=0;iCtr<iNumModels;iCtr++)
				{
					lstModelNumber_Add.addItem(models[iCtr]);
					lstModelNumber_Modify.addItem(models[iCtr]);
				}

				// Selecting index 0 fires each model box's action listener, which runs
				// HandleModelNumberSelection and leaves the scale-cable choice enabled for the
				// first model.
				lstModelNumber_Add.setSelectedIndex(0);
				lstModelNumber_Modify.setSelectedIndex(0);
	}

	/**
	 * Fills both port boxes with the names of serial ports only, in the order the javax.comm
	 * library enumerates them, so Add and Modify offer the same choices.
	 */
	private void LoadComPortList()
	{
		// Initialize the ports vector
		Vector<CommPortIdentifier> portVector = new Vector<CommPortIdentifier>();
		
		// Enumerate the ports and list the serial ones.
		myPorts = CommPortIdentifier.getPortIdentifiers();
		
		while (myPorts.hasMoreElements())
		{
			CommPortIdentifier portId = ((CommPortIdentifier) myPorts.nextElement());
			
			// Other port types are skipped because every profile this tool writes declares
			// deviceBus RS232.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				lstPorts_Modify.addItem(portId.getName());
				lstPorts_Add.addItem(portId.getName());
			}
		}
		// a machine with no serial ports leaves both lists empty
		if (lstPorts_Add.getItemCount() > 0)
		{
			// Both lists received the same ports, so checking the count of one covers both.
			lstPorts_Modify.setSelectedIndex(0);
			lstPorts_Add.setSelectedIndex(0);
		}
	}
	
	/**
	 * Reads every entry in the JavaPOS registry and sorts its logical name into the scanner lists
	 * or the scale lists of both the test and Modify tabs.
	 */
	private void LoadDeviceLists()
	{
		JposEntryRegistry registry;
		registry = JposServiceLoader.getManager().getEntryRegistry();
		// The registry is read only once; the load is skipped when the manager has already loaded
		// it.
		if(registry.isLoaded() == false) registry.load();
		
		// list the scanner and scale entries
		Enumeration entries = registry.getEntries();
		while (entries.hasMoreElements())
		{
			JposEntry entry = (JposEntry) entries.nextElement();
			// Entries without a logicalName property are skipped because the lists hold logical
			// names, and Scanner.open and Scale.open look devices up by that name.
			if(entry.hasPropertyWithName("logicalName")) 
			{
				// hasPropertyWithValue matches any property whose value is "Scanner", normally
				// deviceCategory. The scanner test comes first, so an entry with both values lands
				// only in the scanner lists, and an entry with neither is not listed.
				if(entry.hasPropertyWithValue("Scanner"))
				{
					ScannerList.addItem(entry.getLogicalName());
					lstScannerNames.addItem(entry.getLogicalName());
				}
				else if(entry.hasPropertyWithValue("Scale"))
				{
					ScaleList.addItem(entry.getLogicalName());
					lstScaleNames.addItem(entry.getLogicalName());
				}				
			}
		}
	}
	
	/**
	 * Puts both test rows into the closed state. Only Open can be pressed, and only when its list
	 * holds at least one device name, so an empty registry leaves every test button disabled.
	 */
	private void InitializeControls()
	{
		
		ScannerOpen.setEnabled(ScannerList.getItemCount() > 0);
		ScannerClaim.setEnabled(false);
		ScannerEnable.setEnabled(false);
		ScannerDisable.setEnabled(false);
		ScannerRelease.setEnabled(false);
		ScannerClose.setEnabled(false);
		
		ScaleOpen.setEnabled(ScaleList.getItemCount() > 0);
		ScaleClaim.setEnabled(false);
		ScaleEnable.setEnabled(false);
		ScaleDisable.setEnabled(false);
		ScaleRelease.setEnabled(false);
		ScaleClose.setEnabled(false);
		
	}
	
	/**
	 * Creates the widgets, wires each listener to its matching handler method and places
	 * everything with absolute coordinates on three tabs. Several controls deliberately share a
	 * position, such as the scanner-model and scale-display boxes at y 180, and
	 * ShowScannerComponents makes only one of each pair visible.
	 */
	private void initComponents()
	{
		dlgTest = new javax.swing.JDialog();
		cmdOK = new javax.swing.JButton();
		tabPanel = new javax.swing.JTabbedPane();
		TestPanel = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		ScannerList = new javax.swing.JComboBox();
		ScaleList = new javax.swing.JComboBox();
		ScannerOpen = new javax.swing.JButton();
		ScannerClaim = new javax.swing.JButton();
		ScannerEnable = new javax.swing.JButton();
		ScannerClose = new javax.swing.JButton();
		ScannerRelease = new javax.swing.JButton();
		ScannerDisable = new javax.swing.JButton();
		ScannerData = new javax.swing.JLabel();
		ScaleOpen = new javax.swing.JButton();
		ScaleClaim = new javax.swing.JButton();
		ScaleEnable = new javax.swing.JButton();
		ScaleClose = new javax.swing.JButton();
		ScaleRelease = new javax.swing.JButton();
		ScaleDisable = new javax.swing.JButton();
		ScaleData = new javax.swing.JLabel();
		NewPanel = new javax.swing.JPanel();
		jLabel6 = new javax.swing.JLabel();
		lstDeviceClass_Add = new javax.swing.JComboBox();
		jLabel7 = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		lstPorts_Add = new javax.swing.JComboBox();
		lstModelNumber_Add = new javax.swing.JComboBox();
		lblHasDisplay_Add = new javax.swing.JLabel();
		lblHasScale_Add = new javax.swing.JLabel();
		lstHasScale_Add = new javax.swing.JComboBox();
		cmdExit1 = new javax.swing.JButton();
		cmdSave_Add = new javax.swing.JButton();
		txtDeviceName = new javax.swing.JTextField();
		lblScannerModel_Add = new javax.swing.JLabel();
		lblWeightUnit_Add = new javax.swing.JLabel();
		lstHasDisplay_Add = new javax.swing.JComboBox();
		lstWeightUnit_Add = new javax.swing.JComboBox();
		ModifyPanel = new javax.swing.JPanel();
		cmdExit = new javax.swing.JButton();
		cmdSave = new javax.swing.JButton();
		cmdDelete = new javax.swing.JButton();
		lstScannerNames = new javax.swing.JComboBox();
		lstScaleNames = new javax.swing.JComboBox();
		lstPorts_Modify = new javax.swing.JComboBox();
		lstModelNumber_Modify = new javax.swing.JComboBox();
		lstHasScale_Modify = new javax.swing.JComboBox();
		lstHasDisplay_Modify = new javax.swing.JComboBox();
		lstWeightUnit_Modify = new javax.swing.JComboBox();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		lblScannerModel_Modify = new javax.swing.JLabel();
		lblHasDisplay_Modify = new javax.swing.JLabel();
		lblWeightUnit_Modify = new javax.swing.JLabel();
		lblHasScale_Modify = new javax.swing.JLabel();
		lstDeviceClass_Modify = new javax.swing.JComboBox();

		// The dialog has no layout manager, so its OK button is placed by the setBounds call
		// below.
		dlgTest.getContentPane().setLayout(null);

		cmdOK.setText("OK");
		cmdOK.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cmdOKActionPerformed(evt);
			}
		});

		dlgTest.getContentPane().add(cmdOK);
		cmdOK.setBounds(250, 320, 51, 26);

		// AbsoluteLayout places each component at the x, y, width and height given in its
		// AbsoluteConstraints; -1 keeps the component's preferred size for that dimension.
		getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		setTitle("Example Jpos Administrator");
		addWindowListener(new AdminClosure(this));

		tabPanel.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent evt)
			{
				tabPanelStateChanged(evt);
			}
		});

		TestPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		jLabel1.setText("Scanner Name:");
		TestPanel.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1, -1));

		jLabel2.setText("Scale Name:");
		TestPanel.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 190, -1, -1));

		ScannerList.setToolTipText("Select the name of the scanner device to test.");
		TestPanel.add(ScannerList, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 10, 190, -1));

		ScaleList.setToolTipText("Select the name of the scale device to test.");
		TestPanel.add(ScaleList, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 190, 190, -1));

		ScannerOpen.setText("Open");
		ScannerOpen.setMaximumSize(new java.awt.Dimension(80, 26));
		ScannerOpen.setMinimumSize(new java.awt.Dimension(80, 26));
		ScannerOpen.setPreferredSize(new java.awt.Dimension(80, 26));
		ScannerOpen.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScannerOpenActionPerformed(evt);
			}
		});

		TestPanel.add(ScannerOpen, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, -1, -1));

		ScannerClaim.setText("Claim");
		ScannerClaim.setMaximumSize(new java.awt.Dimension(80, 26));
		ScannerClaim.setMinimumSize(new java.awt.Dimension(80, 26));
		ScannerClaim.setPreferredSize(new java.awt.Dimension(80, 26));
		ScannerClaim.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScannerClaimActionPerformed(evt);
			}
		});

		TestPanel.add(ScannerClaim, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 50, -1, -1));

		ScannerEnable.setText("Enable");
		ScannerEnable.setMaximumSize(new java.awt.Dimension(80, 26));
		ScannerEnable.setMinimumSize(new java.awt.Dimension(80, 26));
		ScannerEnable.setPreferredSize(new java.awt.Dimension(80, 26));
		ScannerEnable.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScannerEnableActionPerformed(evt);
			}
		});

		TestPanel.add(ScannerEnable, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 50, -1, -1));

		ScannerClose.setText("Close");
		ScannerClose.setMaximumSize(new java.awt.Dimension(80, 26));
		ScannerClose.setMinimumSize(new java.awt.Dimension(80, 26));
		ScannerClose.setPreferredSize(new java.awt.Dimension(80, 26));
		ScannerClose.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScannerCloseActionPerformed(evt);
			}
		});

		TestPanel.add(ScannerClose, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 90, -1, -1));

		ScannerRelease.setText("Release");
		ScannerRelease.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScannerReleaseActionPerformed(evt);
			}
		});

		TestPanel.add(ScannerRelease, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 90, 80, -1));

		ScannerDisable.setText("Disable");
		ScannerDisable.setMaximumSize(new java.awt.Dimension(80, 26));
		ScannerDisable.setMinimumSize(new java.awt.Dimension(80, 26));
		ScannerDisable.setPreferredSize(new java.awt.Dimension(80, 26));
		ScannerDisable.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScannerDisableActionPerformed(evt);
			}
		});

		TestPanel.add(ScannerDisable, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 90, -1, -1));

		ScannerData.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		ScannerData.setBorder(new javax.swing.border.EtchedBorder());
		ScannerData.setMaximumSize(new java.awt.Dimension(300, 26));
		ScannerData.setMinimumSize(new java.awt.Dimension(300, 26));
		ScannerData.setPreferredSize(new java.awt.Dimension(300, 26));
		TestPanel.add(ScannerData, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 300, -1));

		ScaleOpen.setText("Open");
		ScaleOpen.setMaximumSize(new java.awt.Dimension(80, 26));
		ScaleOpen.setMinimumSize(new java.awt.Dimension(80, 26));
		ScaleOpen.setPreferredSize(new java.awt.Dimension(80, 26));
		ScaleOpen.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScaleOpenActionPerformed(evt);
			}
		});

		TestPanel.add(ScaleOpen, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, -1, -1));

		ScaleClaim.setText("Claim");
		ScaleClaim.setMaximumSize(new java.awt.Dimension(80, 26));
		ScaleClaim.setMinimumSize(new java.awt.Dimension(80, 26));
		ScaleClaim.setPreferredSize(new java.awt.Dimension(80, 26));
		ScaleClaim.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScaleClaimActionPerformed(evt);
			}
		});

		TestPanel.add(ScaleClaim, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 230, -1, -1));

		ScaleEnable.setText("Enable");
		ScaleEnable.setMaximumSize(new java.awt.Dimension(80, 26));
		ScaleEnable.setMinimumSize(new java.awt.Dimension(80, 26));
		ScaleEnable.setPreferredSize(new java.awt.Dimension(80, 26));
		ScaleEnable.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScaleEnableActionPerformed(evt);
			}
		});

		TestPanel.add(ScaleEnable, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 230, -1, -1));

		ScaleClose.setText("Close");
		ScaleClose.setMaximumSize(new java.awt.Dimension(80, 26));
		ScaleClose.setMinimumSize(new java.awt.Dimension(80, 26));
		ScaleClose.setPreferredSize(new java.awt.Dimension(80, 26));
		ScaleClose.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScaleCloseActionPerformed(evt);
			}
		});

		TestPanel.add(ScaleClose, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 270, -1, -1));

		ScaleRelease.setText("Release");
		ScaleRelease.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScaleReleaseActionPerformed(evt);
			}
		});

		TestPanel.add(ScaleRelease, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 270, -1, -1));

		ScaleDisable.setText("Disable");
		ScaleDisable.setMaximumSize(new java.awt.Dimension(80, 26));
		ScaleDisable.setMinimumSize(new java.awt.Dimension(80, 26));
		ScaleDisable.setPreferredSize(new java.awt.Dimension(80, 26));
		ScaleDisable.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				ScaleDisableActionPerformed(evt);
			}
		});

		TestPanel.add(ScaleDisable, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 270, -1, -1));

		ScaleData.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		ScaleData.setBorder(new javax.swing.border.EtchedBorder());
		ScaleData.setMaximumSize(new java.awt.Dimension(300, 26));
		ScaleData.setMinimumSize(new java.awt.Dimension(300, 26));
		ScaleData.setPreferredSize(new java.awt.Dimension(300, 26));
		TestPanel.add(ScaleData, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 310, 300, -1));

		// Tabs are added in the order test, new, modify, so tabPanelStateChanged records indexes
		// 0, 1 and 2 for them.
		tabPanel.addTab("Device Test", TestPanel);

		NewPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		jLabel6.setText("Device Class:");
		NewPanel.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, 110, 20));

		// Index 0 is "Scanner" and index 1 is "Scale"; DeviceClassSelected_Handler relies on this
		// order to set the scanner flag.
		lstDeviceClass_Add.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "Scanner", "Scale" }));
		lstDeviceClass_Add.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				lstDeviceClass_AddActionPerformed(evt);
			}
		});

		NewPanel.add(lstDeviceClass_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 30, 130, -1));

		jLabel7.setText("Profile Name:");
		NewPanel.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 110, 20));

		jLabel8.setText("Com Port:");
		NewPanel.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 110, 20));

		NewPanel.add(lstPorts_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 130, 130, -1));

		lstModelNumber_Add.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				lstModelNumber_AddActionPerformed(evt);
			}
		});

		NewPanel.add(lstModelNumber_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 180, 130, -1));

		lblHasDisplay_Add.setText("Display:");
		NewPanel.add(lblHasDisplay_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 180, 110, 20));

		lblHasScale_Add.setText("Scale:");
		NewPanel.add(lblHasScale_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 110, 20));

		// The selected index, not the text, is saved as the HasScale property, so "None" becomes
		// "0" and "Single Cable" becomes "1". Reordering these items would change what stored
		// values mean.
		lstHasScale_Add.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "None", "Single Cable" }));
		NewPanel.add(lstHasScale_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 230, 130, -1));

		cmdExit1.setText("Exit");
		cmdExit1.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cmdExit1ActionPerformed(evt);
			}
		});

		NewPanel.add(cmdExit1, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 290, 75, -1));

		cmdSave_Add.setText("Save");
		cmdSave_Add.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cmdSave_AddActionPerformed(evt);
			}
		});

		NewPanel.add(cmdSave_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 290, 75, -1));

		NewPanel.add(txtDeviceName, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 80, 130, 25));

		lblScannerModel_Add.setText("Scanner Model:");
		NewPanel.add(lblScannerModel_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 180, 110, 20));

		lblWeightUnit_Add.setText("Weight Unit:");
		NewPanel.add(lblWeightUnit_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 110, 20));

		// Here the meaning travels as text: index 0 yields "Yes" and any other index yields "No"
		// in HasScaleDisplay, and RetrieveDeviceSettings selects the item by that same text.
		lstHasDisplay_Add.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "Yes", "No" }));
		NewPanel.add(lstHasDisplay_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 180, 130, -1));

		// The index becomes the UsesKilograms property, so "Pounds" is stored as "0" and
		// "Kilograms" as "1".
		lstWeightUnit_Add.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "Pounds", "Kilograms" }));
		NewPanel.add(lstWeightUnit_Add, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 230, 130, -1));

		tabPanel.addTab("New Device", NewPanel);

		ModifyPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		cmdExit.setText("Exit");
		cmdExit.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cmdExitActionPerformed(evt);
			}
		});

		ModifyPanel.add(cmdExit, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 290, 75, -1));

		cmdSave.setText("Save");
		cmdSave.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cmdSaveActionPerformed(evt);
			}
		});

		ModifyPanel.add(cmdSave, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 290, 75, -1));

		cmdDelete.setText("Delete");
		cmdDelete.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cmdDeleteActionPerformed(evt);
			}
		});

		ModifyPanel.add(cmdDelete, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 290, 75, -1));

		lstScannerNames.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				lstScannerNamesActionPerformed(evt);
			}
		});

		ModifyPanel.add(lstScannerNames, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 80, 130, -1));

		lstScaleNames.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				lstScaleNamesActionPerformed(evt);
			}
		});

		// lstScaleNames sits exactly on top of lstScannerNames; ShowScannerComponents makes only
		// one of them visible for the current device class.
		ModifyPanel.add(lstScaleNames, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 80, 130, -1));

		ModifyPanel.add(lstPorts_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 130, 130, -1));

		lstModelNumber_Modify.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				lstModelNumber_ModifyActionPerformed(evt);
			}
		});

		ModifyPanel.add(lstModelNumber_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 180, 130, -1));

		lstHasScale_Modify.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "None", "Single Cable" }));
		ModifyPanel.add(lstHasScale_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 230, 130, -1));

		lstHasDisplay_Modify.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "Yes", "No" }));
		ModifyPanel.add(lstHasDisplay_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 180, 130, -1));

		lstWeightUnit_Modify.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "Pounds", "Kilograms" }));
		ModifyPanel.add(lstWeightUnit_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 230, 130, -1));

		jLabel3.setText("Device Class:");
		ModifyPanel.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, 110, 20));

		jLabel4.setText("Profile Name:");
		ModifyPanel.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 110, 20));

		jLabel5.setText("Com Port:");
		ModifyPanel.add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 110, 20));

		lblScannerModel_Modify.setText("Scanner Model:");
		ModifyPanel.add(lblScannerModel_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 180, 110, 20));

		lblHasDisplay_Modify.setText("Display:");
		ModifyPanel.add(lblHasDisplay_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 180, 110, 20));

		lblWeightUnit_Modify.setText("Weight Unit:");
		ModifyPanel.add(lblWeightUnit_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 110, 20));

		lblHasScale_Modify.setText("Scale:");
		ModifyPanel.add(lblHasScale_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 110, 20));

		lstDeviceClass_Modify.setModel(new javax.swing.DefaultComboBoxModel(new String[]
		{ "Scanner", "Scale" }));
		lstDeviceClass_Modify.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				lstDeviceClass_ModifyActionPerformed(evt);
			}
		});

		ModifyPanel.add(lstDeviceClass_Modify, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 30, 130, -1));

		tabPanel.addTab("Modify Device", ModifyPanel);

		// The tab pane fills a fixed 324 by 375 area, and pack then sizes the frame around it.
		getContentPane().add(tabPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 324, 375));

		pack();
	}

	/**
	 * Disposes this Admin frame, the same action as both Exit buttons.
	 */
	private void cmdOKActionPerformed(java.awt.event.ActionEvent evt)
	{
		dispose();
	}

	private void lstModelNumber_AddActionPerformed(java.awt.event.ActionEvent evt)
	{
		HandleModelNumberSelection(ADD);
	}

	/**
	 * The name field is cleared after AddEntry whether the entry was saved, rejected as a
	 * duplicate or skipped for a blank name.
	 */
	private void cmdSave_AddActionPerformed(java.awt.event.ActionEvent evt)
	{
		AddEntry();
		txtDeviceName.setText("");
	}

	/**
	 * Builds a new registry entry from the New Device tab and saves the registry. A blank name
	 * returns silently, and a name already in the registry shows an error and writes nothing. The
	 * ADD scanner flag decides which service classes and device-specific properties go into the
	 * entry.
	 */
	private void AddEntry()
	{
		String[] strVals = new String[CTRLS_STRING_ARRAY_SIZE];
		String strNewDeviceName = txtDeviceName.getText();
		String strProductDescription;

		// A blank profile name produces no entry and no message.
		if (strNewDeviceName == null || strNewDeviceName.equals(""))
		{
			return;
		}

		JposEntryRegistry registry;

		JposEntry jposEntry;

		registry = JposServiceLoader.getManager().getEntryRegistry();

		// Logical names must be unique in the registry, so an existing name is reported instead of
		// being overwritten.
		if (registry.hasJposEntry(strNewDeviceName))
		{
			JOptionPane.showMessageDialog(this, "A device with that name already exists.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		else
		{
			jposEntry = new SimpleEntry();
			// Fills strVals from the Add controls. For a scanner the display and weight slots stay
			// null, for a scale the model and scale-cable slots stay null, and only the filled
			// slots are read below.
			GetDataFromControls(ADD, m_bScannerSelected_array[ADD], strVals);
			jposEntry.addProperty("logicalName", strNewDeviceName);
			jposEntry.addProperty("jposVersion", "1.7");
			jposEntry.addProperty("deviceCategory", strVals[DEV_TYPE_ARRAY_INDEX]);
			jposEntry.addProperty("vendorName", "Example Instruments, Inc");
			jposEntry.addProperty("vendorURL", "http://www.vendor.example");
			jposEntry.addProperty("productURL", "http://www.vendor.example/corporate/products.htm");
			// Scanner entries carry the chosen model as productName and the scale-cable index as
			// HasScale, for example "1" for Single Cable.
			if (m_bScannerSelected_array[ADD])
			{
				jposEntry.addProperty("serviceInstanceFactoryClass", "Solvono.JavaPos.MetroSO.MetroScannerServiceFactory");
				jposEntry.addProperty("serviceClass", "Solvono.JavaPos.MetroSO.MetroScan");
				jposEntry.addProperty("productName", strVals[MODEL_NUM_ARRAY_INDEX]);
				strProductDescription = "Example bar code scanner";
				jposEntry.addProperty("HasScale", strVals[HAS_SCALE_ARRAY_INDEX]);
			}
			else
			{
				jposEntry.addProperty("serviceInstanceFactoryClass", "Solvono.JavaPos.MetroSO.MetroScaleServiceFactory");
				jposEntry.addProperty("serviceClass", "Solvono.JavaPos.MetroSO.MetroScale");
				// Scale entries get a fixed productName and store the display choice as "Yes" or
				// "No" and the weight unit as "0" for pounds or "1" for kilograms.
				jposEntry.addProperty("productName", "MS2020");
				strProductDescription = "Example bar code scanner/scale";
				jposEntry.addProperty("HasScaleDisplay", strVals[HAS_DISPLAY_ARRAY_INDEX]);
				jposEntry.addProperty("UsesKilograms", strVals[WT_UNITS_ARRAY_INDEX]);
			}
			jposEntry.addProperty("productDescription", strProductDescription);
			// Every profile gets the same fixed serial settings: 9600 baud, 8 data bits, no
			// parity, 1 stop bit and no flow control. Only the port name comes from the form.
			jposEntry.addProperty("deviceBus", "RS232");
			jposEntry.addProperty("portName", strVals[PORT_NUM_ARRAY_INDEX]);
			jposEntry.addProperty("baudRate", "9600");
			jposEntry.addProperty("dataBits", "8");
			jposEntry.addProperty("parity", "None");
			jposEntry.addProperty("stopBits", "1");
			jposEntry.addProperty("flowControl", "None");

			// The entry joins the in-memory registry here; the save below writes it out.
			registry.addJposEntry(jposEntry);
		}

		try
		{
			// The lists change only after the save succeeds. When the save throws, the error
			// dialog appears and the name is added to no list, although the entry was already
			// added to the registry in memory above.
			registry.save();
			if (m_bScannerSelected_array[ADD])
			{
				// Adding the name to both the Modify list and the test list keeps them matched
				// with the registry without reloading it.
				lstScannerNames.addItem(strNewDeviceName);
				lstScannerNames.setSelectedItem(strNewDeviceName);
				ScannerList.addItem(strNewDeviceName);
				ScannerList.setSelectedItem(strNewDeviceName);
			}
			else
			{
				lstScaleNames.addItem(strNewDeviceName);
				lstScaleNames.setSelectedItem(strNewDeviceName);
				ScaleList.addItem(strNewDeviceName);
				ScaleList.setSelectedItem(strNewDeviceName);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error saving the jpos registry", "JCL Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	private void cmdExit1ActionPerformed(java.awt.event.ActionEvent evt)
	{
		dispose();
	}

	/**
	 * Records the index of the newly selected tab whenever the tab pane changes.
	 */
	private void tabPanelStateChanged(javax.swing.event.ChangeEvent evt)
	{
		m_iTabSelected = tabPanel.getSelectedIndex();
	}

	private void lstDeviceClass_AddActionPerformed(java.awt.event.ActionEvent evt)
	{
		DeviceClassSelected_Handler(ADD);
	}

	/**
	 * Runs when the Modify tab's scale name selection changes, including when names are added or
	 * removed; the guard skips it during construction.
	 */
	private void lstScaleNamesActionPerformed(java.awt.event.ActionEvent evt)
	{
		if (m_bInitializing == false)
		{
			RetrieveDeviceSettings();
		}

	}

	/**
	 * Enables the scale-cable choice only when the first model, index 0, is chosen; any other
	 * model forces the choice to "None" and greys it out. For example, picking "MS5145" (index 1)
	 * sets lstHasScale to index 0 and disables both the box and its label, so GetDataFromControls
	 * will store "0".
	 */
	private void HandleModelNumberSelection(int iMode)
	{
		boolean bIsStratos;

		if (iMode == ADD)
		{
			if (lstModelNumber_Add.getSelectedIndex() == 0)
			{
				bIsStratos = true;
			}
			else
			{
				bIsStratos = false;
				lstHasScale_Add.setSelectedIndex(0);
			}
			lblHasScale_Add.setEnabled(bIsStratos);
			lstHasScale_Add.setEnabled(bIsStratos);
		}
		else
		{
			if (lstModelNumber_Modify.getSelectedIndex() == 0)
			{
				bIsStratos = true;
			}
			else
			{
				bIsStratos = false;
				lstHasScale_Modify.setSelectedIndex(0);
			}
			lblHasScale_Modify.setEnabled(bIsStratos);
			lstHasScale_Modify.setEnabled(bIsStratos);
		}
	}

	private void lstModelNumber_ModifyActionPerformed(java.awt.event.ActionEvent evt)
	{
		HandleModelNumberSelection(MODIFY);
	}

	private void cmdExitActionPerformed(java.awt.event.ActionEvent evt)
	{
		dispose();
	}

	private void lstScannerNamesActionPerformed(java.awt.event.ActionEvent evt)
	{
		if (m_bInitializing == false)
		{
			RetrieveDeviceSettings();
		}
	}

	/**
	 * Copies the stored properties of the selected Modify profile into the Modify controls.
	 * m_bScannerSelected_array[MODIFY] decides whether the scanner or the scale name list and
	 * properties are used.
	 */
	private void RetrieveDeviceSettings()
	{
		JComboBox lstDeviceNames;

		if (m_bScannerSelected_array[MODIFY])
		{
			lstDeviceNames = lstScannerNames;
		}
		else
		{
			lstDeviceNames = lstScaleNames;
		}

		String strSelectedItem = (String) lstDeviceNames.getSelectedItem();
		// An empty name list has no selected item, so there is nothing to load.
		if (strSelectedItem == null)
		{
			return;
		}
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		if (registry == null)
		{
			registry.load();
		}
		SimpleEntry entry;
		String prop;

		// The name came from this registry, so the entry is expected to exist; the cast expects
		// the registry to hold SimpleEntry objects, which is what this tool creates.
		entry = (SimpleEntry) registry.getJposEntry(strSelectedItem);

		prop = (String) entry.getPropertyValue("portName");
		// When the stored port is not among the serial ports found now, setSelectedItem on this
		// non-editable box leaves the selection unchanged.
		lstPorts_Modify.setSelectedItem(prop);

		if (m_bScannerSelected_array[MODIFY])
		{
			prop = (String) entry.getPropertyValue("productName");
			lstModelNumber_Modify.setSelectedItem(prop);
			prop = (String) entry.getPropertyValue("HasScale");
			if (prop == null)
			{
				lstHasScale_Modify.setSelectedIndex(0);
			}
			else
			{
				// HasScale holds the index string written by GetDataFromControls, so "1" selects
				// "Single Cable", and a missing property falls back to "None". A non-numeric value
				// makes parseInt throw NumberFormatException, and an index outside 0 to 1 makes
				// setSelectedIndex throw IllegalArgumentException.
				lstHasScale_Modify.setSelectedIndex(Integer.parseInt(prop));
			}
		}
		else
		{
			prop = (String) entry.getPropertyValue("HasScaleDisplay");
			// The display property is matched by its text, "Yes" or "No", against the box's items.
			lstHasDisplay_Modify.setSelectedItem(prop);
			prop = (String) entry.getPropertyValue("UsesKilograms");
			if (prop == null)
			{
				lstWeightUnit_Modify.setSelectedIndex(0);
			}
			else
			{
				// UsesKilograms is an index string: "0" selects Pounds, "1" selects Kilograms, and
				// a missing property selects Pounds.
				lstWeightUnit_Modify.setSelectedIndex(Integer.parseInt(prop));
			}
		}
	}

	private void lstDeviceClass_ModifyActionPerformed(java.awt.event.ActionEvent evt)
	{
		DeviceClassSelected_Handler(MODIFY);

	}

	/**
	 * Switches a tab between its scanner and scale forms when that tab's device-class box changes.
	 * Modes other than ADD and MODIFY return without change, and during construction the flags
	 * keep the values the constructor set.
	 */
	private void DeviceClassSelected_Handler(int iMode)
	{
		JComboBox lstDeviceClass;

		if (iMode == ADD)
		{
			lstDeviceClass = this.lstDeviceClass_Add;
		}
		else if (iMode == MODIFY)
		{
			lstDeviceClass = this.lstDeviceClass_Modify;
		}
		else
		{
			return;
		}

		if (m_bInitializing == false)
		{
			JComboBox lstDeviceNames;
			if (lstDeviceClass.getSelectedIndex() == 0)
			{
				// The flag must change before the name list is selected below, because that
				// selection runs RetrieveDeviceSettings, which reads this flag to choose the list
				// and the properties to load.
				m_bScannerSelected_array[iMode] = true;
				lstDeviceNames = lstScannerNames;
			}
			else
			{
				m_bScannerSelected_array[iMode] = false;
				lstDeviceNames = lstScaleNames;
			}

			// If we are dealing with the modify screen, we need
			// to set the current device properties on the form.
			if (iMode == MODIFY && lstDeviceNames.getItemCount() > 0)
			{
				// setSelectedIndex fires the list's action listener even when index 0 is already
				// selected, so the Modify fields are reloaded from the first profile of the new
				// class.
				lstDeviceNames.setSelectedIndex(0);
			}
			ShowScannerComponents(iMode);
		}
	}

	/**
	 * Shows the controls that belong to the current device class and hides the ones occupying the
	 * same spots. For ADD, the model and scale-cable pair swaps with the display and weight-unit
	 * pair; for MODIFY, lstScannerNames and lstScaleNames also swap. Any other mode value changes
	 * nothing.
	 */
	private void ShowScannerComponents(int iMode)
	{
		if (iMode == ADD)
		{
			lstModelNumber_Add.setVisible(m_bScannerSelected_array[iMode]);
			lblScannerModel_Add.setVisible(m_bScannerSelected_array[iMode]);
			lblHasScale_Add.setVisible(m_bScannerSelected_array[iMode]);
			lstHasScale_Add.setVisible(m_bScannerSelected_array[iMode]);

			lstHasDisplay_Add.setVisible(!m_bScannerSelected_array[iMode]);
			lstWeightUnit_Add.setVisible(!m_bScannerSelected_array[iMode]);
			lblHasDisplay_Add.setVisible(!m_bScannerSelected_array[iMode]);
			lblWeightUnit_Add.setVisible(!m_bScannerSelected_array[iMode]);
		}
		else if (iMode == MODIFY)
		{
			lstScannerNames.setVisible(m_bScannerSelected_array[iMode]);
			lstModelNumber_Modify.setVisible(m_bScannerSelected_array[iMode]);
			lblScannerModel_Modify.setVisible(m_bScannerSelected_array[iMode]);
			lblHasScale_Modify.setVisible(m_bScannerSelected_array[iMode]);
			lstHasScale_Modify.setVisible(m_bScannerSelected_array[iMode]);
			lstScaleNames.setVisible(!m_bScannerSelected_array[iMode]);
			lstHasDisplay_Modify.setVisible(!m_bScannerSelected_array[iMode]);
			lstWeightUnit_Modify.setVisible(!m_bScannerSelected_array[iMode]);
			lblHasDisplay_Modify.setVisible(!m_bScannerSelected_array[iMode]);
			lblWeightUnit_Modify.setVisible(!m_bScannerSelected_array[iMode]);
		}
	}

	private void cmdDeleteActionPerformed(java.awt.event.ActionEvent evt)
	{
		DeleteDevice();
	}

	/**
	 * Removes the selected Modify profile from the registry and saves it; with nothing selected it
	 * does nothing.
	 */
	private void DeleteDevice()
	{
		// nothing is selected when the list is empty
		if ((m_bScannerSelected_array[MODIFY] ? lstScannerNames : lstScaleNames).getSelectedItem() == null)
		{
			return;
		}
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		SimpleEntry entry;

		if (m_bScannerSelected_array[MODIFY])
		{
			entry = (SimpleEntry) registry.getJposEntry((String) lstScannerNames.getSelectedItem());
		}
		else
		{
			entry = (SimpleEntry) registry.getJposEntry((String) lstScaleNames.getSelectedItem());
		}
		// The entry leaves the in-memory registry before the save; when the save throws, only the
		// error dialog shows and the name stays in both lists.
		registry.removeJposEntry(entry);

		try
		{
			registry.save();
			if (m_bScannerSelected_array[MODIFY])
			{
				// The test list is updated first, using the Modify list's selection. Removing the
				// selected item from lstScannerNames moves its selection to another name, so doing
				// that first would remove the wrong item from ScannerList.
				ScannerList.removeItem(lstScannerNames.getSelectedItem());
				lstScannerNames.removeItem(lstScannerNames.getSelectedItem());
			}
			else
			{
				ScaleList.removeItem(lstScaleNames.getSelectedItem());
				lstScaleNames.removeItem(lstScaleNames.getSelectedItem());
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error saving the jpos registry", "JCL Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * MODIFY a device for the current profile.
	 * 
	 * @param evt
	 */
	private void cmdSaveActionPerformed(java.awt.event.ActionEvent evt)
	{
		SaveSettings();
	}

	/**
	 * Writes the Modify controls back into the selected profile and saves the registry; it does
	 * nothing when the current name list is empty.
	 */
	private void SaveSettings()
	{
		SimpleEntry entry;
		// nothing is selected when the list is empty
		if ((m_bScannerSelected_array[MODIFY] ? lstScannerNames : lstScaleNames).getSelectedItem() == null)
		{
			return;
		}

		String[] strVals = new String[CTRLS_STRING_ARRAY_SIZE];
		// Reads the Modify controls into the six-slot array; only the slots for the current device
		// class are filled and used.
		GetDataFromControls(MODIFY, m_bScannerSelected_array[MODIFY], strVals);
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();

		if (m_bScannerSelected_array[MODIFY])
		{
			entry = (SimpleEntry) registry.getJposEntry((String) lstScannerNames.getSelectedItem());
		}
		else
		{
			entry = (SimpleEntry) registry.getJposEntry((String) lstScaleNames.getSelectedItem());
		}
		// deviceCategory is rewritten from the current class, "Scanner" or "Scale"; properties not
		// named here, such as the service classes and baud rate, are left as they were.
		entry.modifyPropertyValue("deviceCategory", strVals[DEV_TYPE_ARRAY_INDEX]);
		entry.modifyPropertyValue("portName", strVals[PORT_NUM_ARRAY_INDEX]);
		if (m_bScannerSelected_array[MODIFY])
		{
			entry.modifyPropertyValue("productName", strVals[MODEL_NUM_ARRAY_INDEX]);
			entry.modifyPropertyValue("HasScale", strVals[HAS_SCALE_ARRAY_INDEX]);
		}
		else
		{
			entry.modifyPropertyValue("HasScaleDisplay", strVals[HAS_DISPLAY_ARRAY_INDEX]);
			entry.modifyPropertyValue("UsesKilograms", strVals[WT_UNITS_ARRAY_INDEX]);
		}

		try
		{
			registry.save();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error saving the jpos registry", "JCL Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Copies the values of the Add or Modify controls, chosen by iMode, into strVals at the
	 * *_ARRAY_INDEX slots. Combo indexes become strings, so lstHasScale index 1 gives "1" in the
	 * HAS_SCALE slot, while the display choice becomes "Yes" or "No". Any other iMode leaves the
	 * port, model, scale-cable and weight slots unset.
	 */
	private void GetDataFromControls(int iMode, boolean bScannerSelected, String[] strVals)
	{
		if (iMode == ADD)
		{
			strVals[PORT_NUM_ARRAY_INDEX] = (String) lstPorts_Add.getSelectedItem();
		}
		else if (iMode == MODIFY)
		{
			strVals[PORT_NUM_ARRAY_INDEX] = (String) lstPorts_Modify.getSelectedItem();
		}

		if (bScannerSelected == true)
		{
			strVals[DEV_TYPE_ARRAY_INDEX] = "Scanner";
			if (iMode == ADD)
			{
				strVals[MODEL_NUM_ARRAY_INDEX] = (String) lstModelNumber_Add.getSelectedItem();
				strVals[HAS_SCALE_ARRAY_INDEX] = Integer.toString(lstHasScale_Add.getSelectedIndex());
			}
			else if (iMode == MODIFY)
			{
				strVals[MODEL_NUM_ARRAY_INDEX] = (String) lstModelNumber_Modify.getSelectedItem();
				strVals[HAS_SCALE_ARRAY_INDEX] = Integer.toString(lstHasScale_Modify.getSelectedIndex());
			}

		}
		else
		{
			strVals[DEV_TYPE_ARRAY_INDEX] = "Scale";
			String strYesNo;
			// Index 0 is "Yes" in both display boxes; every other case, including no selection at
			// index -1, gives "No".
			if (iMode == ADD && lstHasDisplay_Add.getSelectedIndex() == 0)
			{
				strYesNo = "Yes";
			}
			else if (iMode == MODIFY && lstHasDisplay_Modify.getSelectedIndex() == 0)
			{
				strYesNo = "Yes";
			}
			else
			{
				strYesNo = "No";
			}

			strVals[HAS_DISPLAY_ARRAY_INDEX] = strYesNo;

			if (iMode == ADD)
			{
				// getSelectedIndex returns -1 when nothing is selected, which would be stored as
				// "-1".
				strVals[WT_UNITS_ARRAY_INDEX] = Integer.toString(lstWeightUnit_Add.getSelectedIndex());
			}
			else if (iMode == MODIFY)
			{
				strVals[WT_UNITS_ARRAY_INDEX] = Integer.toString(lstWeightUnit_Modify.getSelectedIndex());
			}
		}
	}

	/**
	 * Creates a fresh Scale control, opens the selected logical name and registers this frame for
	 * data and error events. After success, only Claim and Close are enabled.
	 */
	private void ScaleOpenActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			JposScale = new Scale();
			// A JposException from open skips the button changes below, so the row stays in its
			// previous state and the exception is shown in a dialog.
			JposScale.open((String) ScaleList.getSelectedItem());
			JposScale.addDataListener(this);
			JposScale.addErrorListener(this);
			ScaleOpen.setEnabled(false);
			ScaleClaim.setEnabled(true);
			ScaleEnable.setEnabled(false);
			ScaleDisable.setEnabled(false);
			ScaleRelease.setEnabled(false);
			ScaleClose.setEnabled(true);
		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScaleClaimActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// Waits up to 1000 milliseconds for exclusive access; on timeout or failure the
			// JposException is shown and Claim stays enabled.
			JposScale.claim(1000);
			ScaleOpen.setEnabled(false);
			ScaleClaim.setEnabled(false);
			ScaleEnable.setEnabled(true);
			ScaleDisable.setEnabled(false);
			ScaleRelease.setEnabled(true);
			ScaleClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}
	}

	private void ScaleEnableActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			// The device must be enabled first, and async mode and data events must be set before
			// readWeight is called.
			JposScale.setDeviceEnabled(true);
			JposScale.setAsyncMode(true);
			JposScale.setDataEventEnabled(true);

			int iWeightData[] =
			{ 0 };
			// In async mode readWeight returns at once and the weight arrives later in a DataEvent
			// that dataOccurred handles, so iWeightData is not read here.
			JposScale.readWeight(iWeightData, JposConst.JPOS_FOREVER);

			ScaleOpen.setEnabled(false);
			ScaleClaim.setEnabled(false);
			ScaleEnable.setEnabled(false);
			ScaleDisable.setEnabled(true);
			ScaleRelease.setEnabled(true);
			ScaleClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScaleDisableActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// Only device enabling is turned off; the claim stays held, so Enable, Release or
			// Close come next.
			JposScale.setDeviceEnabled(false);
			ScaleOpen.setEnabled(false);
			ScaleClaim.setEnabled(false);
			ScaleEnable.setEnabled(true);
			ScaleDisable.setEnabled(false);
			ScaleRelease.setEnabled(true);
			ScaleClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScaleReleaseActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// Releasing gives up the claim but keeps the device open, so Claim or Close come next.
			JposScale.release();
			ScaleOpen.setEnabled(false);
			ScaleClaim.setEnabled(true);
			ScaleEnable.setEnabled(false);
			ScaleDisable.setEnabled(false);
			ScaleRelease.setEnabled(false);
			ScaleClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScaleCloseActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// Closing ends this control's session; the next Open creates a new Scale instance.
			JposScale.close();
			ScaleOpen.setEnabled(true);
			ScaleClaim.setEnabled(false);
			ScaleEnable.setEnabled(false);
			ScaleDisable.setEnabled(false);
			ScaleRelease.setEnabled(false);
			ScaleClose.setEnabled(false);
		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	/**
	 * Mirrors the scale's disable step: the scanner stays claimed, with Enable, Release or Close
	 * available.
	 */
	private void ScannerDisableActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			JposScanner.setDeviceEnabled(false);
			ScannerOpen.setEnabled(false);
			ScannerClaim.setEnabled(false);
			ScannerEnable.setEnabled(true);
			ScannerDisable.setEnabled(false);
			ScannerRelease.setEnabled(true);
			ScannerClose.setEnabled(true);
		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScannerReleaseActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			JposScanner.release();
			ScannerOpen.setEnabled(false);
			ScannerClaim.setEnabled(true);
			ScannerEnable.setEnabled(false);
			ScannerDisable.setEnabled(false);
			ScannerRelease.setEnabled(false);
			ScannerClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScannerCloseActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			JposScanner.close();
			ScannerOpen.setEnabled(true);
			ScannerClaim.setEnabled(false);
			ScannerEnable.setEnabled(false);
			ScannerDisable.setEnabled(false);
			ScannerRelease.setEnabled(false);
			ScannerClose.setEnabled(false);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScannerEnableActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// Data events must be enabled for dataOccurred to receive scanned labels; enabling the
			// device alone does not deliver them.
			JposScanner.setDeviceEnabled(true);
			JposScanner.setDataEventEnabled(true);
			ScannerOpen.setEnabled(false);
			ScannerClaim.setEnabled(false);
			ScannerEnable.setEnabled(false);
			ScannerDisable.setEnabled(true);
			ScannerRelease.setEnabled(true);
			ScannerClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScannerClaimActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// Uses the same 1000 millisecond claim timeout as the scale.
			JposScanner.claim(1000);
			ScannerOpen.setEnabled(false);
			ScannerClaim.setEnabled(false);
			ScannerEnable.setEnabled(true);
			ScannerDisable.setEnabled(false);
			ScannerRelease.setEnabled(true);
			ScannerClose.setEnabled(true);

		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	private void ScannerOpenActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{

			// A new Scanner control is created on every Open, replacing any earlier one held in
			// JposScanner.
			JposScanner = new Scanner();
			JposScanner.open((String) ScannerList.getSelectedItem());
			// Decoding must be on for the ScanDataLabel property that dataOccurred reads to be
			// filled.
			JposScanner.setDecodeData(true);
			JposScanner.addDataListener(this);
			ScannerOpen.setEnabled(false);
			ScannerClaim.setEnabled(true);
			ScannerEnable.setEnabled(false);
			ScannerDisable.setEnabled(false);
			ScannerRelease.setEnabled(false);
			ScannerClose.setEnabled(true);
		}

		catch (JposException je)
		{
			handleJposException(je);
		}

	}

	/**
	 * Ends the whole JVM with status 0, not just this frame.
	 */
	final void exitForm(java.awt.event.WindowEvent evt)
	{
		System.exit(0);
	}

	/**
	 * Passes the exception itself as the dialog message, so the user sees its string form.
	 */
	private void handleJposException(JposException e)
	{
		JOptionPane.showMessageDialog(this, e);
	}

	/**
	 * Starts the administrator window; all further work runs from its listeners.
	 */
	public static void main(String args[])
	{
		new Admin().show();
	}

	/**
	 * Handles data from the device under test, telling the scanner and the scale apart by
	 * comparing the event source with the current control fields.
	 */
	public void dataOccurred(DataEvent dataEvent)
	{
		if (dataEvent.getSource() == JposScanner)
		{
			try
			{
				// The label bytes are turned into text with the platform's default charset.
				ScannerData.setText(new String(JposScanner.getScanDataLabel()));
				// JavaPOS switches DataEventEnabled off when it delivers a data event, so it is
				// set again here to receive the next scan.
				JposScanner.setDataEventEnabled(true);
			}

			catch (JposException je)
			{
				handleJposException(je);
			}

		}
		else if (dataEvent.getSource() == JposScale)
		{
			// The event status carries the weight in thousandths of the scale's unit. For example,
			// a status of 2350 becomes 2.35 and is shown as "2.35 lb" when the unit is pounds; any
			// other unit is labelled kg.
			double Weight = dataEvent.getStatus() / 1000.0;
			String data = Double.toString(Weight);
			int units;

			try
			{

				units = JposScale.getWeightUnit();
				if (units == ScaleConst.SCAL_WU_POUND)
					ScaleData.setText(data + " lb");
				else
					ScaleData.setText(data + " kg");

				// Data events are re-enabled and a new asynchronous read is started, so the label
				// updates with each new weight.
				JposScale.setDataEventEnabled(true);

				int iWeightData[] = new int[5];

				JposScale.readWeight(iWeightData, JposConst.JPOS_FOREVER);

			}

			catch (JposException je)
			{
				handleJposException(je);
			}

		}
	}

	public void errorOccurred(ErrorEvent errorEvent)
	{
		if ((errorEvent.getSource() == JposScanner) || (errorEvent.getSource() == JposScale))
		{
		}
	}

}
