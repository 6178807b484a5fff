/*
 * Modal dialog that asks for a database name, user and password, and remembers earlier
 * database/user pairs. The constructor loads the history into two index-aligned vectors and
 * prefills the editable database box and the user field. Then it blocks in setVisible until
 * Connect or Cancel hides the dialog. The dialog is hidden, not disposed, so the caller can still
 * read exit and the getters afterwards and decide whether to call saveConnHistory.
 */
package com.ibm.clio.gui;

import com.ibm.clio.Clio;
import com.ibm.clio.db.SchemaManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal login dialog for a database, shown by its constructor. The caller reads exit (negative
 * when cancelled) and the typed names. The database and user names typed before are offered
 * again; saveConnHistory keeps them in a file of the working directory.
 */
public class Dlg_ConnectToDB extends JDialog {

  /**
   * This name is appended directly to Clio.clioDir, so that prefix must end with a separator for
   * the file to land inside its directory.
   */
  public static final String HISTORY_FILE = "dbconnections.hist";

  /** 1 after Connect, -1 after Cancel or closing. */
  public int exit;

  protected int dbType;
  protected JComboBox dbNameBox;
  protected JTextField userField;
  protected JPasswordField passwdField;

  // database names and users typed so far, index-aligned:
  protected Vector historyDBs;
  protected Vector historyUsers;

  public Dlg_ConnectToDB(ClioGUI frame, int dbType) {
    this(frame, null, null, dbType);
  }

  /**
   * Pre-filled with the given database and user (either may be null), e.g. to reconnect.
   */
  public Dlg_ConnectToDB(ClioGUI frame, String dbName, String user, int dbType) {
    super(frame, "Connect to " + SchemaManager.getDBTypeDescription(dbType), true);
    this.dbType = dbType;
    // Starts at -1, so closing the window through its frame, which neither button handles, still
    // reads as cancelled.
    exit = -1;
    readConnHistory();

    // The box gets its own copy of the names, so when saveConnHistory later reorders historyDBs,
    // the shown list does not change.
    dbNameBox = new JComboBox(new Vector(historyDBs));
    dbNameBox.setEditable(true);
    userField = new JTextField(15);
    passwdField = new JPasswordField(15);
    // Example: with history A→x, B→y and dbName "B" with a null user, B is selected and the user
    // becomes y. With no dbName, the first (most recent) entry A/x is shown. With no history, the
    // box starts empty.
    if (dbName != null) {
      dbNameBox.setSelectedItem(dbName);
      int i = historyDBs.indexOf(dbName);
      if (user == null && i >= 0)
        user = (String) historyUsers.elementAt(i);
    } else if (historyDBs.size() > 0) {
      dbNameBox.setSelectedIndex(0);
      if (user == null)
        user = (String) historyUsers.elementAt(0);
    } else {
      dbNameBox.setSelectedItem("");
    }
    if (user != null)
      userField.setText(user);
    // The listener is registered after the prefill, so the selection calls above cannot overwrite
    // a user the caller passed in. After that, picking a remembered database replaces the user
    // field with the user stored for it.
    dbNameBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int i = historyDBs.indexOf(dbNameBox.getSelectedItem());
          if (i >= 0)
            userField.setText((String) historyUsers.elementAt(i));
        }
      } );

    JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
    fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
    fields.add(new JLabel("Database:"));
    fields.add(dbNameBox);
    fields.add(new JLabel("User:"));
    fields.add(userField);
    fields.add(new JLabel("Password:"));
    fields.add(passwdField);

    JButton connectButton = new JButton("Connect");
    connectButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A blank database name leaves the dialog open and exit unchanged.
          if (getDatabaseName().length() == 0)
            return;
          exit = 1;
          setVisible(false);
        }
      } );
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          exit = -1;
          setVisible(false);
        }
      } );
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(connectButton);
    buttons.add(cancelButton);
    getRootPane().setDefaultButton(connectButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(frame);
    setVisible(true);
  }

  public String getDatabaseName() {
    // The editor's text is read first because text typed into an editable combo box may not yet be
    // its selected item. A blank entry yields the empty string.
    Object item = dbNameBox.getEditor().getItem();
    if (item == null)
      item = dbNameBox.getSelectedItem();
    return (item == null ? "" : item.toString().trim());
  }

  public String getUser() {
    return userField.getText().trim();
  }

  public String getPasswd() {
    // Not trimmed, unlike the other two getters, so spaces in a password are kept.
    return new String(passwdField.getPassword());
  }

  protected File getHistoryFile() {
    return new File(Clio.clioDir + HISTORY_FILE);
  }

  /**
   * Reads the names typed before: one "database TAB user" per line, most recent first.
   */
  protected void readConnHistory() {
    historyDBs = new Vector();
    historyUsers = new Vector();
    File history = getHistoryFile();
    if (!history.exists())
      return;
    try {
      BufferedReader in = new BufferedReader(new FileReader(history));
      String line;
      while ((line = in.readLine()) != null) {
        if (line.trim().length() == 0)
          continue;
        int tab = line.indexOf('\t');
        // A line without a tab is a database name with an empty user. Only the first tab splits
        // the line, so the user part may itself contain tabs.
        String db = (tab < 0 ? line : line.substring(0, tab));
        String user = (tab < 0 ? "" : line.substring(tab + 1));
        // Only the first line for a database counts. Since the file is written most recent first,
        // older duplicates are dropped.
        if (!historyDBs.contains(db)) {
          historyDBs.add(db);
          historyUsers.add(user);
        }
      }
      in.close();
    } catch (IOException e) {
      // A read failure is only logged; the entries read up to that point stay in the lists.
      System.err.println("Reading connection history: " + e);
    }
  }

  /**
   * Puts the database and user of this dialog first in the history and writes it (never the
   * password).
   */
  public void saveConnHistory() {
    String db = getDatabaseName();
    // A blank name leaves the lists unchanged, but the file is still rewritten from them.
    if (db.length() > 0) {
      // Removing an existing entry first keeps each database listed once; for example, saving B
      // over the history A, B gives B, A.
      int i = historyDBs.indexOf(db);
      if (i >= 0) {
        historyDBs.removeElementAt(i);
        historyUsers.removeElementAt(i);
      }
      historyDBs.insertElementAt(db, 0);
      historyUsers.insertElementAt(getUser(), 0);
    }
    try {
      // The whole file is overwritten each time, with one tab-separated line per pair in the two
      // vectors.
      PrintWriter out = new PrintWriter(new FileWriter(getHistoryFile()));
      for (int i = 0; i < historyDBs.size(); i++)
        out.println(historyDBs.elementAt(i) + "\t" + historyUsers.elementAt(i));
      out.close();
    } catch (IOException e) {
      System.err.println("Writing connection history: " + e);
    }
  }
}
