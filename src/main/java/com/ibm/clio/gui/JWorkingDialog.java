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

  public void setLabel(final String text) {
    onEventThread(new Runnable() {
        public void run() {
          label.setText(text);
        }
      } );
  }

  /** Starts the progress animation. */
  public void spinWheels() {
    onEventThread(new Runnable() {
        public void run() {
          wheels.setIndeterminate(true);
        }
      } );
  }

  /** Stops the progress animation. */
  public void stopWheels() {
    onEventThread(new Runnable() {
        public void run() {
          wheels.setIndeterminate(false);
        }
      } );
  }

  /** Shown and hidden on the event thread as well, in the order of the calls. */
  public void setVisible(final boolean visible) {
    onEventThread(new Runnable() {
        public void run() {
          JWorkingDialog.super.setVisible(visible);
        }
      } );
  }

  /** Worker threads call this dialog: the change runs on the event thread, which paints it. */
  protected void onEventThread(Runnable change) {
    if (SwingUtilities.isEventDispatchThread())
      change.run();
    else
      SwingUtilities.invokeLater(change);
  }

  /** The engine reports a step: shown as the label. */
  public void progressReport(String message) {
    setLabel(message);
  }
}
