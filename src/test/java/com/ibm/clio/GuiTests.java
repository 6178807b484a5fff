package com.ibm.clio;

import static org.junit.Assert.assertTrue;

import com.ibm.clio.gui.ClioGUI;
import com.ibm.clio.gui.SchemaViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** What the tests that drive the windows share. */
public class GuiTests {

  /** The first component below the container (depth first) that passes the test. */
  static Component first(Container c, Predicate<Component> test) {
    for (Component child : c.getComponents()) {
      Component found = test.test(child) ? child : child instanceof Container ? first((Container) child, test) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  public static Component find(Container c, Class kind) {
    return first(c, kind::isInstance);
  }

  /** The button with the text or, as the tool bar's have, the tool tip. */
  public static AbstractButton button(Container c, String text) {
    return (AbstractButton) first(c, b -> b instanceof AbstractButton
      && (text.equals(((AbstractButton) b).getText()) || text.equals(((AbstractButton) b).getToolTipText())));
  }

  /** The Schema View's frame button with the command. */
  public static AbstractButton frameButton(SchemaViewer viewer, String command) {
    for (AbstractButton b : viewer.getFrameButtons())
      if (b != null && b.getActionCommand().equals(command))
        return b;
    return null;
  }

  public static void click(AbstractButton b) throws Exception {
    SwingUtilities.invokeAndWait(() -> b.doClick());
  }

  /** Clicks later, as the click may open a modal dialog. */
  public static void clickLater(AbstractButton b) {
    SwingUtilities.invokeLater(() -> b.doClick());
  }

  /** The item with the text anywhere below the menu bar, menu or popup. */
  public static JMenuItem menuItem(MenuElement menu, String text) {
    for (MenuElement e : menu.getSubElements()) {
      if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
        return (JMenuItem) e;
      JMenuItem found = menuItem(e, text);
      if (found != null)
        return found;
    }
    return null;
  }

  /** The main window made visible last. */
  public static ClioGUI visibleGUI() {
    ClioGUI gui = null;
    for (Frame f : Frame.getFrames())
      if (f instanceof ClioGUI && f.isVisible())
        gui = (ClioGUI) f;
    return gui;
  }

  public static void idle() throws Exception {
    for (int i = 0; i < 3; i++)
      SwingUtilities.invokeAndWait(() -> {});
  }

  /** How long waitFor waits; each test class sets its own. */
  public static int seconds = 30;

  /** Waits (seconds at most) until the condition holds, then lets the event thread catch up. */
  public static void waitFor(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue("timed out", condition.getAsBoolean());
    idle();
  }

  /** A showing window that is of the kind or holds one, or null. */
  public static Window showing(Class kind) {
    for (Window w : Window.getWindows())
      if (w.isShowing() && (kind.isInstance(w) || find(w, kind) != null))
        return w;
    return null;
  }

  /** The same, waited for. */
  public static Window window(Class kind) throws Exception {
    Window[] w = new Window[1];
    waitFor(() -> (w[0] = showing(kind)) != null);
    return w[0];
  }
}
