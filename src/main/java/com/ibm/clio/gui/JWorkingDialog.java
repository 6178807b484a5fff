package com.ibm.clio.gui;

import com.ibm.clio.nrengine.EngineCallBackInterface;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small non-modal window that says what is being done while a worker thread runs; the caller
 * goes on after showing it. It also receives the engine's progress reports.
 */
public class JWorkingDialog extends JDialog implements EngineCallBackInterface {

  protected JLabel label;
  protected JProgressBar wheels;

  public JWorkingDialog(Frame owner) {
    super(owner, "Working...", false);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    label = new JLabel("Working...");
    wheels = new JProgressBar();
    wheels.setIndeterminate(false);
    panel.add(label, BorderLayout.NORTH);
    panel.add(wheels, BorderLayout.CENTER);
    getContentPane().add(panel);
    setSize(300, 90);
    setLocationRelativeTo(owner);
  }

  public void setLabel(String text) {
    final String t = text;
    if (SwingUtilities.isEventDispatchThread())
      label.setText(t);
    else
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            label.setText(t);
          }
        } );
  }

  /** Starts the progress animation. */
  public void spinWheels() {
    wheels.setIndeterminate(true);
  }

  /** Stops the progress animation. */
  public void stopWheels() {
    wheels.setIndeterminate(false);
  }

  /** The engine reports a step: shown as the label. */
  public void progressReport(String message) {
    setLabel(message);
  }
}
