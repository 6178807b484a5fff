package com.ibm.clio.help;

import com.ibm.clio.gui.ClioGUI;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows the help pages shipped under "help/" on the class path in a window of their own. Built
 * while the menus are set up, so the constructor only remembers the frame.
 */
public class HelpManager {

  public static final String HELP_INDEX = "help/index.html";

  protected ClioGUI gui;
  protected JFrame helpFrame;
  protected JEditorPane helpPane;

  public HelpManager(ClioGUI gui) {
    this.gui = gui;
    helpFrame = null;
  }

  /**
   * Opens (or brings to front) the help window on the contents page.
   */
  public void showContents() {
    URL index = ClassLoader.getSystemResource(HELP_INDEX);
    if (index == null) {
      JOptionPane.showMessageDialog(gui, "The help pages (" + HELP_INDEX + ") are not installed.",
                                    "Help", JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (helpFrame == null) {
      helpFrame = new JFrame("Help");
      helpPane = new JEditorPane();
      helpPane.setEditable(false);
      helpPane.addHyperlinkListener(new HyperlinkListener() {
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
              showPage(e.getURL());
          }
        } );
      helpFrame.getContentPane().setLayout(new BorderLayout());
      helpFrame.getContentPane().add(new JScrollPane(helpPane), BorderLayout.CENTER);
      helpFrame.setSize(600, 500);
      helpFrame.setLocationRelativeTo(gui);
    }
    showPage(index);
    helpFrame.setVisible(true);
    helpFrame.toFront();
  }

  protected void showPage(URL page) {
    try {
      helpPane.setPage(page);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(helpFrame, e.toString(), "Help",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
}
