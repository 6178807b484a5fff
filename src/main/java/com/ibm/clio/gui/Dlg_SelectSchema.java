/*
 * Lets the user pick one loaded schema for either the source or the target side, move its
 * collection names between an "available" list and a "selected" list, and then register that
 * schema with the schema manager on a background thread. The constructor builds the layout, fills
 * the combo box with the schemas allowed for the requested side, and fills both lists for the
 * first entry; choosing another entry rebuilds the lists from that schema. The move buttons call
 * add and remove on the collection returned by the schema's getSelectedCollections. Done and
 * Cancel set exit and hide the dialog, which ends the modal wait in the constructor.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.db.WSDLSchemaWrapper;
import com.ibm.clio.db.XMLSchemaWrapper;
import com.ibm.clio.nrengine.Engine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;

public class Dlg_SelectSchema extends JDialog {
	
	/**
	 * Every schema known to the schema manager, read once in the constructor; the combo box shows
	 * a filtered subset of it.
	 */
	protected Vector schemas;
	/**
	 * Compared against SchemaManager.SOURCE_SCHEMA and TARGET_SCHEMA to choose the combo-box
	 * filter, the title, the register call and which main tab is shown after loading.
	 */
	protected int sourceOrTarget;
	protected ClioGUI guiFrame;
	protected ClioModel clioModel;
	/**
	 * Outcome for the caller: 0 while open or if closed another way, 1 after Done, -1 after
	 * Cancel.
	 */
	public int exit;
	
	public Dlg_SelectSchema(ClioModel model, int sourceOrTarget) {
		// The model's frame must be a JFrame here; the code also casts it to ClioGUI, and to
		// ClioNestedGUI when loading, so a frame of another type causes a ClassCastException.
		super((javax.swing.JFrame)model.getFrame());
			
		this.clioModel = model;
		this.guiFrame = (ClioGUI)clioModel.getFrame();
		this.schemas = this.clioModel.getSchemaManager().getSchemas();
		this.sourceOrTarget = sourceOrTarget;
		
		exit = 0;
		
		// Because the dialog is modal, the setVisible(true) at the end of the constructor blocks
		// until Done or Cancel hides the dialog, so callers can read exit as soon as construction
		// returns.
		setModal(true);
		setModal(true);
		setTitle("Select source schemas");
		getContentPane().setLayout(null);
		setSize(386,304);
		setVisible(false);
		getContentPane().add(nameComboBox);
		nameComboBox.setFont(new Font("Dialog", Font.BOLD, 11));
		nameComboBox.setBounds(13,32,208,23);
		addButton.setText(">");
		addButton.setActionCommand("jbutton");
		getContentPane().add(addButton);
		addButton.setFont(new Font("Dialog", Font.BOLD, 12));
		addButton.setBounds(173,84,48,24);
		addAllButton.setText(">>");
		addAllButton.setActionCommand("jbutton");
		getContentPane().add(addAllButton);
		addAllButton.setFont(new Font("Dialog", Font.BOLD, 12));
		addAllButton.setBounds(173,120,48,24);
		delButton.setText("<");
		delButton.setActionCommand("jbutton");
		getContentPane().add(delButton);
		delButton.setFont(new Font("Dialog", Font.BOLD, 12));
		delButton.setBounds(173,156,48,24);
		delAllButton.setText("<<");
		delAllButton.setActionCommand("jbutton");
		getContentPane().add(delAllButton);
		delAllButton.setFont(new Font("Dialog", Font.BOLD, 12));
		delAllButton.setBounds(173,192,48,24);
		doneButton.setText("Done");
		doneButton.setActionCommand("jbutton");
		getContentPane().add(doneButton);
		doneButton.setBounds(197,265,84,24);
		cancelButton.setText("Cancel");
		cancelButton.setActionCommand("jbutton");
		getContentPane().add(cancelButton);
		cancelButton.setBounds(289,265,84,24);
		getContentPane().add(nameLabel);
		nameLabel.setForeground(Color.black);
		nameLabel.setFont(new Font("Dialog", Font.BOLD, 11));
		nameLabel.setBounds(232,30,139,25);
		JScrollPane1.setOpaque(true);
		getContentPane().add(JScrollPane1);
		JScrollPane1.setBounds(12,76,148,178);
		JScrollPane1.getViewport().add(sourceList);
		sourceList.setFont(new Font("Dialog", Font.PLAIN, 11));
		sourceList.setBounds(0,0,145,175);
		JScrollPane2.setOpaque(true);
		getContentPane().add(JScrollPane2);
		JScrollPane2.setBounds(231,76,145,178);
		JScrollPane2.getViewport().add(selectedList);
		selectedList.setFont(new Font("Dialog", Font.PLAIN, 11));
		selectedList.setBounds(0,0,142,175);
		JLabel1.setText("Available Collections:");
		getContentPane().add(JLabel1);
		JLabel1.setForeground(Color.black);
		JLabel1.setBounds(13,58,145,18);
		JLabel2.setText("Loaded Schemas:");
		getContentPane().add(JLabel2);
		JLabel2.setForeground(Color.black);
		JLabel2.setBounds(13,10,145,18);
		JLabel3.setText("Selected Collections:");
		getContentPane().add(JLabel3);
		JLabel3.setForeground(Color.black);
		JLabel3.setBounds(232,58,145,18);
		
		// Both lists need DefaultListModel, because every handler below casts the list models to
		// that class to add and remove rows.
		this.sourceList.setModel(new DefaultListModel());
		this.selectedList.setModel(new DefaultListModel());
		
		for (int i=0;i<this.schemas.size();i++) {
			SchemaWrapper schema = (SchemaWrapper)this.schemas.elementAt(i);
			
			// A schema is offered if it is already assigned to the requested side or is not
			// assigned at all; schemas assigned only to the other side are skipped.
			if ((this.sourceOrTarget == SchemaManager.SOURCE_SCHEMA &&
							clioModel.getSchemaManager().isSourceSchema(schema))
					||
						(this.sourceOrTarget == SchemaManager.TARGET_SCHEMA &&
							clioModel.getSchemaManager().isTargetSchema(schema))
						||
							clioModel.getSchemaManager().isNotAssigned(schema)){
			
					this.nameComboBox.addItem(schema);
			}
		}
		
		// Listeners are not registered yet, so addItem and setSelectedIndex fire nothing here; the
		// lists for the first entry are therefore filled by calling the handler directly.
		if (nameComboBox.getModel().getSize()>0) {
			nameComboBox.setSelectedIndex(0);
			this.nameComboBox_itemStateChanged_Interaction1();
		}
		if (this.sourceOrTarget == SchemaManager.TARGET_SCHEMA) {
			this.setTitle("Select the Target Schema");
		}
		
		//{{REGISTER_LISTENERS
		SymItem lSymItem = new SymItem();
		// Registering after the combo box is filled keeps the addItem calls above from reaching
		// the item handler.
		nameComboBox.addItemListener(lSymItem);
		SymAction lSymAction = new SymAction();
		addButton.addActionListener(lSymAction);
		addAllButton.addActionListener(lSymAction);
		delButton.addActionListener(lSymAction);
		delAllButton.addActionListener(lSymAction);
		doneButton.addActionListener(lSymAction);
		cancelButton.addActionListener(lSymAction);
		selAllDoneButton.addActionListener(lSymAction);
		connButton.addActionListener(lSymAction);
		//}}
		
		setVisible(true);
	}
	
	
	
	/**
	 * Show the dialog centered over the main frame.
	 */
	public void setVisible(boolean b) {
		if (b ) {
			if (this.sourceOrTarget == SchemaManager.SOURCE_SCHEMA) 
				setLocation(50,50);
			else
				setLocation(150,150);
			
			Rectangle pBounds = this.guiFrame.getBounds();
			// Overrides the side-dependent location with one near the centre of the main frame;
			// 191 is about half the 386-pixel width. A frame at (0,0) sized 1000x800 puts the
			// dialog at (309,370).
			setLocation(pBounds.x + pBounds.width/2 - 191 , pBounds.y + pBounds.height/2 - 30);
		}
		super.setVisible(b);
	}
	
	/**
	 * The 386x304 size set in the constructor is treated as the content size: after
	 * super.addNotify the insets are known, and they are added once. For example, insets of 4, 4,
	 * 23 and 4 give a window of 394x331.
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize();
		
		super.addNotify();
		
		// addNotify can run again if the peer is recreated; this flag keeps the insets from being
		// added a second time.
		if (frameSizeAdjusted)
			return;
		frameSizeAdjusted = true;
		
		// Adjust size of frame according to the insets
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
	}
	
	// Used by addNotify
	boolean frameSizeAdjusted = false;
	
	//{{DECLARE_CONTROLS
	javax.swing.JComboBox nameComboBox = new javax.swing.JComboBox();
	javax.swing.JButton selAllDoneButton = new javax.swing.JButton();
	javax.swing.JButton addButton = new javax.swing.JButton();
	javax.swing.JButton addAllButton = new javax.swing.JButton();
	javax.swing.JButton delButton = new javax.swing.JButton();
	javax.swing.JButton delAllButton = new javax.swing.JButton();
	javax.swing.JButton doneButton = new javax.swing.JButton();
	javax.swing.JButton cancelButton = new javax.swing.JButton();
	javax.swing.JLabel nameLabel = new javax.swing.JLabel();
	javax.swing.JScrollPane JScrollPane1 = new javax.swing.JScrollPane();
	javax.swing.JList sourceList = new javax.swing.JList();
	javax.swing.JScrollPane JScrollPane2 = new javax.swing.JScrollPane();
	javax.swing.JList selectedList = new javax.swing.JList();
	javax.swing.JButton connButton = new javax.swing.JButton();
	javax.swing.JLabel JLabel1 = new javax.swing.JLabel();
	javax.swing.JLabel JLabel2 = new javax.swing.JLabel();
	javax.swing.JLabel JLabel3 = new javax.swing.JLabel();
	//}}
	
	JWorkingDialog wDialog;
	
	
	class SymItem implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent event) {
			Object object = event.getSource();
			if (object == nameComboBox)
				nameComboBox_itemStateChanged(event);
		}
	}
	
	void nameComboBox_itemStateChanged(java.awt.event.ItemEvent event) {
		this.nameComboBox_itemStateChanged_Interaction1();
	}
	
	/**
	 * Rebuilds both lists from scratch for the chosen schema. Each available collection goes to
	 * the selected list if the schema's selected collections contain it, and to the available list
	 * otherwise. Any exception is swallowed, so a failure can leave the lists partly filled.
	 */
	void nameComboBox_itemStateChanged_Interaction1() {
		try {
			
			sourceList.setModel(new DefaultListModel());
			selectedList.setModel(new DefaultListModel());
			
			int index = nameComboBox.getSelectedIndex();
			// An empty combo box gives -1; both lists then stay empty.
			if (index < 0)
				return;
			
			SchemaWrapper schema = (SchemaWrapper)nameComboBox.getSelectedItem();
			
			Vector collectionList = schema.getAvailableCollections();
			for (int i=0;i<collectionList.size();i++) {
				String collection = (String)collectionList.elementAt(i);
				if (schema.getSelectedCollections().contains(collection)) {
					((DefaultListModel)this.selectedList.getModel()).addElement(collection);	
				}
				else {
					((DefaultListModel)this.sourceList.getModel()).addElement(collection);
				}
			}
			
			this.sourceList.setSelectedIndex(0);
			
			// For XML and WSDL schemas the four move buttons are disabled, so their collection
			// split cannot be changed here; other schemas get them enabled again.
			if (schema instanceof XMLSchemaWrapper || schema instanceof WSDLSchemaWrapper) {
				this.addButton.setEnabled(false);
				this.addAllButton.setEnabled(false);
				this.delButton.setEnabled(false);
				this.delAllButton.setEnabled(false);
			} else {
				this.addButton.setEnabled(true);
				this.addAllButton.setEnabled(true);
				this.delButton.setEnabled(true);
				this.delAllButton.setEnabled(true);
			}
			
		}
		catch (Exception e) {
		}
	}
	
	
	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == addButton)
				addButton_actionPerformed(event);
			else if (object == addAllButton)
				addAllButton_actionPerformed(event);
			else if (object == delButton)
				delButton_actionPerformed(event);
			else if (object == delAllButton)
				delAllButton_actionPerformed(event);
			else if (object == doneButton)
				doneButton_actionPerformed(event);
			else if (object == cancelButton)
				cancelButton_actionPerformed(event);
			else if (object == selAllDoneButton)
				selAllDoneButton_actionPerformed(event);
			else if (object == connButton)
				connButton_actionPerformed(event);
		}
	}
	
	
	/**
	 * Moves every selected row of the available list to the selected list. Removing a row also
	 * removes it from the JList selection, so the loop keeps taking the lowest remaining selected
	 * index until none is left. With [a,b,c,d] and rows 1 and 3 selected, b is moved, then d (now
	 * at index 2), leaving [a,c].
	 */
	void addButton_actionPerformed(java.awt.event.ActionEvent event) {
		int index = -1;
		DefaultListModel dlm = (DefaultListModel)this.sourceList.getModel();
		
		if (this.sourceList.getSelectedIndex() < 0)
			return;
		
		// Shows the name of the schema whose collections are being picked in the label beside the
		// combo box.
		this.nameLabel.setText(this.nameComboBox.getSelectedItem().toString());
		SchemaWrapper schema = (SchemaWrapper)nameComboBox.getSelectedItem();
		
		while ((index = this.sourceList.getSelectedIndex()) >= 0) {
			String collection = (String)dlm.elementAt(index);
			schema.getSelectedCollections().add(collection);		
			((DefaultListModel)this.selectedList.getModel()).addElement(collection);
			
			dlm.removeElementAt(index);
		}
	}
	
	void addAllButton_actionPerformed(java.awt.event.ActionEvent event) {
		// Selects every row of the available list, then reuses the single-move handler.
		this.sourceList.setSelectionInterval(0, this.sourceList.getModel().getSize()-1);
		this.addButton_actionPerformed(event);
	}
	
	/**
	 * Mirror of addButton_actionPerformed: rows go back to the end of the available list, so their
	 * order can differ from the schema's order until the combo selection is changed and the lists
	 * are rebuilt.
	 */
	void delButton_actionPerformed(java.awt.event.ActionEvent event) {
		int index = -1;
		SchemaWrapper schema = (SchemaWrapper)nameComboBox.getSelectedItem();
		DefaultListModel dlm = (DefaultListModel)this.selectedList.getModel();
		
		while ((index = this.selectedList.getSelectedIndex()) >= 0) {
			String collection = (String)dlm.elementAt(index);
			schema.getSelectedCollections().remove(collection); 
			((DefaultListModel)this.sourceList.getModel()).addElement(collection);
			
			((DefaultListModel)this.selectedList.getModel()).removeElementAt(index);
		}
	}
	
	void delAllButton_actionPerformed(java.awt.event.ActionEvent event) {
		// Selects every row of the selected list, then reuses the single-remove handler.
		this.selectedList.setSelectionInterval(0, this.selectedList.getModel().getSize()-1);
		this.delButton_actionPerformed(event);
	}
	
	//Loads a schema only if it is not already loaded. 
	void doneButton_actionPerformed(java.awt.event.ActionEvent event) {
		
		// Create the working dialog
		wDialog = new JWorkingDialog((Frame)clioModel.getFrame());
		// The working dialog is created here on the event thread and is shown and hidden by the
		// loader thread below.
		wDialog.setLabel("Loading schema...");
		
		// Create a new thread to load the schema
		Thread loadSchemaThread = new Thread() {
			// Runs the registration off the event thread so that this dialog can be hidden at
			// once; the finally block hides the working dialog on every path, including the early
			// returns.
			public void run() {
				
				SchemaManager sManager = clioModel.getSchemaManager();
				
				SchemaWrapper ss = (SchemaWrapper)nameComboBox.getSelectedItem();
				wDialog.spinWheels();
				wDialog.setVisible(true);
				
				
				try {
					
					// Clear any existing events
					Engine.getEventManager().markAllHandled();
					
					// Requires the main frame to be a ClioNestedGUI; a ClassCastException here
					// falls into the catch below.
					ClioNestedGUI nestedGUI = (ClioNestedGUI)clioModel.getFrame();
					
					if (sourceOrTarget == SchemaManager.SOURCE_SCHEMA){
						
						// A schema already registered on this side is not loaded again; the views
						// are only refreshed.
						if (sManager.getSourceSchemas().contains(ss)){
							nestedGUI.updateSchemas(sourceOrTarget);
							return;
						}
						
						// A non-zero status opens the engine messages. Unless
						// SchemaManager.showStopper reports the status as fatal, the views are
						// refreshed and the main tab at index 1 is selected.
						int status = sManager.registerSourceSchema(ss, wDialog);
						if (status != 0){	
							displayEngineMessages();
						}
						
						if (!SchemaManager.showStopper(status)){
							nestedGUI.updateSchemas(sourceOrTarget);
							((ClioGUI)clioModel.getFrame()).mainTabPane.setSelectedIndex(1);
						}				
					}
					else{
						if (sManager.getTargetSchemas().contains(ss)){
							nestedGUI.updateSchemas(sourceOrTarget);	
							return;
						}
							// Same flow as the source side, but a successful load selects the main
							// tab at index 2.
							int status = sManager.registerTargetSchema(ss, wDialog);
							if (status != 0)
								displayEngineMessages();
						
							if (!SchemaManager.showStopper(status)){
								nestedGUI.updateSchemas(sourceOrTarget);	
								((ClioGUI)clioModel.getFrame()).mainTabPane.setSelectedIndex(2);
							}
					}
					
				}
				catch (Exception ex) {
					
					// Failures that left unhandled engine events are shown as engine messages;
					// otherwise the exception itself is reported.
					if (Engine.getEventManager().hasUnhandledEvents()) {
						displayEngineMessages();
					}
					else {
						error(ex);
					}
				} finally {
					wDialog.stopWheels();
					wDialog.setVisible(false);
				}
			}
		};
		// Start thread and display the working dialog
		loadSchemaThread.start();
		
		// Set as soon as the thread starts, without waiting for the load to finish, so the
		// constructor can return while registration is still running.
		exit = 1;
		setVisible(false); //hide dialog
		
	}
	
	void cancelButton_actionPerformed(java.awt.event.ActionEvent event) {	
		// Only records the outcome and hides the dialog; collection moves made while the dialog
		// was open are not undone here.
		exit = -1;
		setVisible(false); //hide dialog	
	}
	
	void selAllDoneButton_actionPerformed(java.awt.event.ActionEvent event) {
	}
	
	
	void connButton_actionPerformed(java.awt.event.ActionEvent event) {
	}
	
	
	Dlg_DisplayEngineMessages engMsgDlg = null;
	
	/**
	 * Keeps one messages dialog per instance. Later calls hide it and refresh it from the model
	 * before showing it again.
	 */
	void displayEngineMessages() {
		
		if (this.engMsgDlg==null) {
			this.engMsgDlg = new Dlg_DisplayEngineMessages(this.clioModel);
		}
		else {
			this.engMsgDlg.setVisible(false);
			this.engMsgDlg.refresh(this.clioModel);
		}
		
		this.engMsgDlg.setVisible(true);
	}
	
	protected void error(Exception e) {
		// Shows the exception's toString text over the main frame and prints the stack trace to
		// standard error.
		javax.swing.JOptionPane.showMessageDialog((javax.swing.JFrame)clioModel.getFrame(), e.toString(), "Schema Loading Error", 
				javax.swing.JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
	}
}
