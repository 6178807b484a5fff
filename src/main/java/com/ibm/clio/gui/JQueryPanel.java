/*
 * Query tab panel: a row of language radio buttons and a Run button above two read-only,
 * fixed-font text panes split vertically. Choosing a language stores its index in queryType and
 * asks the frame to recompute. Run dispatches on the same index: XQuery runs through QuipWrapper,
 * XSLT through EngineQueryHelper. Both runs happen on a background thread behind a working dialog,
 * and their outcome is passed back to the event thread with invokeLater before any dialog or pane
 * is touched.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.db.QuipWrapper;
import com.ibm.clio.mappings.EngineQueryHelper;
import com.ibm.clio.mappings.MappingState;
import com.ibm.clio.nrengine.Engine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The Query tab: the query of the selected cover in the chosen language, in two panes (the
 * query and its result, or the two scripts of an XSLT), and a Run action.
 */
public class JQueryPanel extends JPanel {

  // Query types: 0 = XQuery, 1 = XSLT, 2 = XSLT with minimal union, 3 = SQL
  public static final String[] QUERY_TYPES =
    {"XQuery", "XSLT", "XSLT (minimal union)", "SQL"};

  /**
   * Index into QUERY_TYPES and typeButtons, from 0 to 3; 3 (SQL) disables Run.
   */
  int queryType;

  protected ClioModel clioModel;
  protected JTextArea firstArea;
  protected JTextArea secondArea;
  protected JScrollPane firstPane;
  protected JScrollPane secondPane;
  protected JSplitPane splitPane;
  protected JRadioButton[] typeButtons;
  protected JButton runButton;

  public JQueryPanel(ClioModel model) {
    clioModel = model;
    queryType = 0;

    setLayout(new BorderLayout(5, 5));
    setBackground(ClioGUI.bgColor);

    JPanel chooser = new JPanel(new FlowLayout(FlowLayout.LEFT));
    chooser.setOpaque(false);
    JLabel typeLabel = new JLabel("Query language:");
    typeLabel.setForeground(Color.black);
    chooser.add(typeLabel);
    ButtonGroup group = new ButtonGroup();
    typeButtons = new JRadioButton[QUERY_TYPES.length];
    for (int i = 0; i < QUERY_TYPES.length; i++) {
      // A final copy of the loop index for the listener, so each button sets its own language.
      final int type = i;
      typeButtons[i] = new JRadioButton(QUERY_TYPES[i], i == queryType);
      typeButtons[i].setOpaque(false);
      typeButtons[i].addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setQueryType(type);
          }
        } );
      group.add(typeButtons[i]);
      chooser.add(typeButtons[i]);
    }
    runButton = new JButton("Run...");
    runButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          runQuery();
        }
      } );
    chooser.add(runButton);
    add(chooser, BorderLayout.NORTH);

    firstArea = createArea();
    secondArea = createArea();
    firstPane = new JScrollPane(firstArea);
    secondPane = new JScrollPane(secondArea);
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, firstPane, secondPane);
    // The upper pane takes 60% of any extra height and starts 300 pixels tall.
    splitPane.setResizeWeight(0.6);
    splitPane.setDividerLocation(300);
    add(splitPane, BorderLayout.CENTER);
    // Start with empty panes titled for the default language, XQuery.
    showQuery("", "", "XQuery", "Result");
  }

  protected JTextArea createArea() {
    JTextArea area = new JTextArea();
    area.setEditable(false);
    area.setFont(ClioGUI.FIXED_FONT);
    return area;
  }

  /**
   * Chooses the query language and recomputes the shown query.
   */
  public void setQueryType(int type) {
    queryType = type;
    // Selecting the button here keeps the radio group in step when this is called from code rather
    // than by a click.
    typeButtons[type].setSelected(true);
    runButton.setEnabled(type != 3);
    // queryType is set before this call, so anything the frame reads during the call sees the new
    // language.
    clioModel.getFrame().queryButtonPressed(clioModel);
  }

  /**
   * Shows two texts under their titles; null shows as empty.
   */
  public void showQuery(String q1, String q2, String title1, String title2) {
    firstArea.setText(q1 == null ? "" : q1);
    // Setting the caret to 0 scrolls each pane back to the top.
    firstArea.setCaretPosition(0);
    secondArea.setText(q2 == null ? "" : q2);
    secondArea.setCaretPosition(0);
    firstPane.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
                                         title1 == null ? "" : title1));
    secondPane.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
                                          title2 == null ? "" : title2));
    repaint();
  }

  /**
   * @return the two XSLT scripts (nested generator) of the selected cover
   */
  public String[] calculateXSLT() {
    return clioModel.getMappingState().getUnionXSLTs();
  }

  /**
   * @return the two XSLT scripts (minimal union generator) of the selected cover
   */
  public String[] calculateXSLTwMU() {
    return clioModel.getMappingState().getMUXSLTs();
  }

  protected void error(String mesg) {
    JOptionPane.showMessageDialog(this, mesg, "Cannot run the query", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Runs the shown query on the source data: an XQuery through QuiP into the Result pane, an
   * XSLT into a file the user picks.
   */
  protected void runQuery() {
    MappingState map = clioModel.getMappingState();
    // No selected cover means there is no query, so nothing runs.
    if (map.getSelectedCoverIndexes().length == 0) {
      error("There is no query to run: create a mapping first.");
      return;
    }
    // Types 1 and 2 share the file-based XSLT path; type 3 (SQL) is only reported.
    if (queryType == 0)
      runXQuery();
    else if (queryType == 1 || queryType == 2)
      runXSLT();
    else
      error("SQL runs on the database; copy the query from the pane.");
  }

  /**
   * The assigned source data; asks for it when there is none.
   */
  protected File getSourceData() {
    File input = clioModel.getSchemaManager().getSourceData();
    // With no source data, the frame's source assignment is offered once and the manager is asked
    // again. If the result is still null, the error is shown and callers stop.
    if (input == null) {
      ((ClioGUI) clioModel.getFrame()).assignSourceInstance();
      input = clioModel.getSchemaManager().getSourceData();
      if (input == null)
        error("Assign an input XML file (Database->Assign Source Data...).");
    }
    return input;
  }

  protected void runXQuery() {
    // The pane text is read here on the event thread, before the worker starts.
    final String query = firstArea.getText();
    final File input = getSourceData();
    if (input == null)
      return;
    final String quipCall = clioModel.getOptions().getQuipCommand();
    final String resultFile;
    final String queryFile;
    try {
      // Temporary files for the query text and its result; their paths are passed to QuipWrapper,
      // and the files are deleted when the JVM exits.
      File result = File.createTempFile("result", ".xml");
      File queryTemp = File.createTempFile("query", ".xq");
      result.deleteOnExit();
      queryTemp.deleteOnExit();
      resultFile = result.getAbsolutePath();
      queryFile = queryTemp.getAbsolutePath();
    } catch (IOException e) {
      error(e.toString());
      return;
    }
    final JWorkingDialog wDialog = new JWorkingDialog((Frame) clioModel.getFrame());
    wDialog.setLabel("Running the XQuery...");
    Thread runThread = new Thread("Run XQuery") {
        public void run() {
          wDialog.spinWheels();
          wDialog.setVisible(true);
          String result = null;
          String failure = null;
          // Marking the pending engine events handled first means hasUnhandledErrors afterwards
          // only reports events raised during this run.
          Engine.getEventManager().markAllHandled();
          try {
            result = QuipWrapper.executeQuery(clioModel, query, input, quipCall,
                                              resultFile, queryFile);
          } catch (Exception e) {
            e.printStackTrace();
            failure = e.toString();
          } finally {
            wDialog.stopWheels();
            wDialog.setVisible(false);
          }
          final String shown = result;
          final String failed = failure;
          // Swing components are only updated back on the event thread. A thrown exception takes
          // precedence over engine errors, which take precedence over showing the result; a null
          // result with no errors shows nothing.
          SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (failed != null)
                  error(failed);
                else if (Engine.getEventManager().hasUnhandledErrors())
                  ((ClioGUI) clioModel.getFrame()).displayEngineMessages();
                else if (shown != null)
                  showQuery(query, shown, "XQuery", "Result");
              }
            } );
        }
      };
    runThread.start();
  }

  protected void runXSLT() {
    File input = getSourceData();
    if (input == null)
      return;
    // The chooser starts in the working directory and accepts only files; cancelling or choosing a
    // directory returns without running.
    JFileChooser fileChooser = new JFileChooser(new File("."));
    fileChooser.setDialogTitle("Store the result in");
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    File output = fileChooser.getSelectedFile();
    if (output == null || output.isDirectory())
      return;
    runXSLT(input, output);
  }

  /**
   * Runs the XSLT scripts of the selected cover on input and stores the result in output.
   */
  protected void runXSLT(File input, File output) {
    final String inputName = input.getAbsolutePath();
    final String outputName = output.getAbsolutePath();
    // The selected covers and the language are captured before the thread starts, so changing
    // either during the run does not affect it.
    final int[] indexes = clioModel.getMappingState().getSelectedCoverIndexes();
    final int type = queryType;
    final JWorkingDialog wDialog = new JWorkingDialog((Frame) clioModel.getFrame());
    wDialog.setLabel("Running the XSLT scripts...");
    Thread runThread = new Thread("Run XSLT") {
        public void run() {
          wDialog.spinWheels();
          wDialog.setVisible(true);
          String failure = null;
          try {
            // Type 2 uses the minimal union generator and type 1 the nested one, matching
            // calculateXSLTwMU and calculateXSLT.
            if (type == 2)
              EngineQueryHelper.executeXSLTwMU(clioModel.getEngine(), indexes, inputName,
                                               outputName);
            else
              EngineQueryHelper.executeXSLT(clioModel.getEngine(), indexes, inputName,
                                            outputName);
          } catch (RuntimeException e) {
            e.printStackTrace();
            failure = e.getMessage();
          } finally {
            wDialog.stopWheels();
            wDialog.setVisible(false);
          }
          final String failed = failure;
          // Success or failure is reported on the event thread after the working dialog has been
          // hidden.
          SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (failed != null)
                  error(failed);
                else
                  JOptionPane.showMessageDialog(JQueryPanel.this,
                                                "The result was stored in\n   " + outputName);
              }
            } );
        }
      };
    runThread.start();
  }
}
