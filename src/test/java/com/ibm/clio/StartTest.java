/*
 * Starts the program through Clio.main, lets the event thread settle, then checks the visible main
 * window's four tabs, its tool bar and its four menus in order. Exceptions thrown on any thread
 * meanwhile are collected and fail the test, and the previous handler is restored afterwards.
 */
package com.ibm.clio;

import static com.ibm.clio.GuiTests.find;
import static com.ibm.clio.GuiTests.idle;
import static com.ibm.clio.GuiTests.visibleGUI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.gui.ClioGUI;

import java.util.Vector;

import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.junit.Test;

/** Starts the program as its main does and looks at the main window (needs a display). */
public class StartTest {

  @Test
  public void theMainWindowOpensWithItsTabsToolBarAndMenus() throws Exception {
    final Vector<Throwable> errors = new Vector<Throwable>();
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // Uncaught exceptions, such as those on the event thread, are collected here instead of only
    // being printed.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
    try {
      Clio.main(new String[0]);
      // idle runs three empty event-thread tasks, so the window work queued by main finishes
      // first.
      idle();

      ClioGUI gui = visibleGUI();
      assertNotNull("no visible main window", gui);

      JTabbedPane tabs = (JTabbedPane) find(gui.getContentPane(), JTabbedPane.class);
      String[] titles = {"Source", "Target", "Schema View", "Query"};
      assertEquals(titles.length, tabs.getTabCount());
      for (int i = 0; i < titles.length; i++)
        assertEquals(titles[i], tabs.getTitleAt(i));
      assertTrue(((JToolBar) find(gui.getContentPane(), JToolBar.class)).getComponentCount() > 0);
      JMenuBar menus = gui.getJMenuBar();
      String[] menuNames = {"File", "Database", "Mappings", "Help"};
      assertEquals(menuNames.length, menus.getMenuCount());
      for (int i = 0; i < menuNames.length; i++)
        assertEquals(menuNames[i], menus.getMenu(i).getText());
      assertTrue(errors.toString(), errors.isEmpty());
      gui.dispose();
    } finally {
      // Restoring the handler keeps later tests' exceptions out of this collector.
      Thread.setDefaultUncaughtExceptionHandler(previous);
    }
  }
}
