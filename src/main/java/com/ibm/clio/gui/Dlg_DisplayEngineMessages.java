/*
 * Non-modal dialog that shows the engine event manager's new events, one line each, in a
 * read-only, wrapping, fixed-font area. The constructor builds the window and calls refresh once.
 * Refresh can be called again on the same dialog to replace the text, because it marks the events
 * handled after reading them. OK only hides the window, so it can be refreshed and shown again.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Non-modal window listing the engine's messages, errors and warnings raised since they were
 * last shown; showing them marks them handled.
 */
public class Dlg_DisplayEngineMessages extends JDialog {

  protected ClioModel clioModel;
  protected JTextArea messages;
  protected JButton okButton;

  public Dlg_DisplayEngineMessages(ClioModel model) {
    super((Frame) model.getFrame(), "Engine Messages", false);
    messages = new JTextArea(15, 60);
    messages.setEditable(false);
    messages.setFont(ClioGUI.FIXED_FONT);
    messages.setLineWrap(true);
    okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
        }
      } );
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo((Frame) model.getFrame());
    refresh(model);
  }

  /**
   * Reads the new engine events into the window and marks them handled.
   */
  public void refresh(ClioModel model) {
    clioModel = model;
    StringBuffer text = new StringBuffer();
    // The events are read before markAllHandled is called below; marking them first would leave
    // nothing new to list here.
    Collection events = Engine.getEventManager().getNewEvents();
    for (Iterator i = events.iterator(); i.hasNext(); ) {
      EngineException event = (EngineException) i.next();
      // 0 message, 1 error, 2 warning
      if (event.severity == 1)
        text.append("ERROR: ");
      else if (event.severity == 2)
        text.append("WARNING: ");
      else
        text.append("MESSAGE: ");
      text.append(event.getMessage());
      String detail = event.getDetail();
      // A null or empty detail adds no parentheses.
      if (detail != null && detail.length() > 0)
        text.append(" (").append(detail).append(")");
      text.append("\n");
    }
    if (events.size() == 0)
      text.append("No new messages.\n");
    Engine.getEventManager().markAllHandled();
    messages.setText(text.toString());
    // Setting the caret to 0 scrolls the area back to the top after the text is replaced.
    messages.setCaretPosition(0);
  }
}
