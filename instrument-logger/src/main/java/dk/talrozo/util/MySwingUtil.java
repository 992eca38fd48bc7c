/*
 * Static Swing helpers. They make fixed-size fillers and set a component's size limits, provide a
 * listener base class that only needs componentResized, and walk a container tree recursively to
 * set tooltip text or add a key listener on every JComponent. colorChooser shows one shared color
 * chooser inside an OK/Cancel dialog.
 */
package dk.talrozo.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicComboPopup;

public class MySwingUtil {
  /**
   * A single chooser is reused by every colorChooser call, so it keeps its last state between
   * dialogs.
   */
  private static JColorChooser tcc = new JColorChooser();

  /**
   * Creates a Filler Box component with specified dimensions
   * 
   * @param width
   *          Filler minimum, preferred and maximum width in pixels.
   * @param height
   *          Filler minimum, preferred and maximum height in pixels.
   * @return a Filler component.
   */
  public static Box.Filler boxFiller(int width, int height) {
    // Using the same Dimension for minimum, preferred and maximum keeps the filler rigid in
    // layouts that honour these sizes.
    Dimension d = new Dimension(width, height);
    return new Box.Filler(d, d, d);
  }

  /**
   * Sets maximum, minimum, and preferred dimensions of a JComponent.
   * 
   * @param comp
   *          JComponent containing the component to be modified.
   * @param width
   *          updated component width in pixels.
   * @param height
   *          updated component height in pixels.
   * @see #boxFiller(int, int)
   */
  public static void setCompDim(JComponent comp, int width, int height) {
    Dimension d = new Dimension(width, height);
    comp.setMaximumSize(d);
    comp.setMinimumSize(d);
    comp.setPreferredSize(d);
  }

  /**
   * Component listener where only componentResized has to be implemented.
   */
  public static abstract class ResizeListener extends ComponentAdapter {
    @Override
    public abstract void componentResized(ComponentEvent e);
  }

  public static void removeMenus(Container comp) {
    List<Component> toRemove = new ArrayList<>();
    for (Component c : comp.getComponents()) {
      if (c instanceof JPopupMenu && !(c instanceof BasicComboPopup)) {
        toRemove.add(c);
      }
      if (c instanceof Container) {
        removeMenus((Container) c);
      }
    }
    // The collected menus are not removed yet
  }

  public static void setToolTipTextAll(Container comp, String text) {
    // The container itself is handled here and each child container through recursion, so every
    // nested JComponent is reached.
    if (comp instanceof JComponent) {
      ((JComponent) comp).setToolTipText(text);
    }
    for (Component c : comp.getComponents()) {
      if (c instanceof Container) {
        setToolTipTextAll((Container) c, text);
      } else if (c instanceof JComponent) {
        ((JComponent) c).setToolTipText(text);
      }
    }
  }

  public static void addKeyListenerAll(Container comp, KeyListener kl) {
    if (comp instanceof JComponent) {
      ((JComponent) comp).addKeyListener(kl);
    }
    for (Component c : comp.getComponents()) {
      if (c instanceof Container) {
        addKeyListenerAll((Container) c, kl);
      } else if (c instanceof JComponent) {
        ((JComponent) c).addKeyListener(kl);
      }
    }
  }

  /**
   * The given color preselects the chooser; the method returns null when the dialog is cancelled
   * or closed, and the chosen color otherwise.
   */
  public static Color colorChooser(Component parent, String title, Color color) {
    tcc.setColor(color);
    int result = JOptionPane.showConfirmDialog(parent, tcc, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result == JOptionPane.OK_OPTION) {
      color = tcc.getColor();
    } else {
      color = null;
    }
    return color;
  }

}
