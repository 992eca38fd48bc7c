/*
 * Shows a small always-on-top calculator window that evaluates typed expressions with a Script and
 * shows the result in a label above the input box. A pressed Enter or a picked history entry
 * reaches actionPerformed, which runs the expression, stores the value in lastResult and formats
 * it through display. The radio buttons change the shared default FormatVar and redisplay
 * lastResult, and a context menu copies, logs or pops out the shown result. Only one instance is
 * tracked in a static field, which the static helpers use for re-showing, hiding, script
 * generation and grid alignment.
 */
package dk.talrozo.main;

import dk.talrozo.script.Script;
import dk.talrozo.vars.FormatVar;
import dk.talrozo.vars.Var;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class PopupCalculator extends PopupBase implements ActionListener, MouseListener, KeyListener
{
    private enum DisplayFormat {DSI, DE, D4, D9, DInt, DStr, DHex, DBin};

    /**
     * The most recently constructed window; the constructor replaces it, and it stays null until
     * the first one is built.
     */
    private static PopupCalculator popupCalculator = null;

    private JPanel mainPanel = null;
    private JLabel resultLabel = null;
    private JComboBox<String> inputComboBox = null;
    private Script script;
    /**
     * Kept so that a change of display format can reformat the last value without running the
     * expression again; a failed evaluation leaves it unchanged.
     */
    private Var lastResult;
    private PopupMenu popupMenu = null;
    private final String inputToolTip = "Write an expression and press ENTER, note that 1 and 1.0 is not the same";
    /**
     * With lastTime, this detects the same expression arriving twice within one second, so a
     * second event for one Enter is ignored.
     */
    private String lastExpression = "";
    private long lastTime = 0;

    // Cache format objects
    DecimalFormat dfEE  = new DecimalFormat("0.0##############E0;-0.0##############E0");
    /**
     * Scientific patterns whose mantissa has at least one and at most 4 or 9 fraction digits; for
     * example df4E formats 12345 as "1.2345E4".
     */
    DecimalFormat df4E  = new DecimalFormat("0.0###E0;-0.0###E0");
    DecimalFormat df9E  = new DecimalFormat("0.0########E0;-0.0########E0");

    /**
     * Fixed-point patterns that always show at least one fraction digit, so df4 formats 2 as "2.0"
     * and 1.23456 as "1.2346".
     */
    DecimalFormat dfE  = new DecimalFormat("#########0.0##############;-#########0.0##############");
    DecimalFormat df4  = new DecimalFormat("#########0.0###;-#########0.0###");
    DecimalFormat df9  = new DecimalFormat("#########0.0########;-#########0.0########");

    public PopupCalculator()
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Forces '.' as the decimal separator whatever the default locale, so all six formats
        // print the same separator.
        dfs.setDecimalSeparator('.');

        dfEE.setDecimalFormatSymbols(dfs);
        df4E.setDecimalFormatSymbols(dfs);
        df9E.setDecimalFormatSymbols(dfs);
        dfE.setDecimalFormatSymbols(dfs);
        df4.setDecimalFormatSymbols(dfs);
        df9.setDecimalFormatSymbols(dfs);

        // Any earlier calculator window is hidden before the static field is pointed at this one.
        closeAll();
        popupCalculator = this;

        setTitle("Calculator");
        definePopupName("Calculator", true);
        setLayout(new BorderLayout());

        script = new Script();

        add(makePanel());
        setAlwaysOnTop(true);
        // Each time the window is activated, keyboard focus goes back to the input box, so typing
        // can start right away.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                inputComboBox.requestFocusInWindow();
            }
        });

        setPreferredSize(new Dimension(600, 100));

        pack();
    }

    public static void closeAll()
    {
        if (popupCalculator != null) popupCalculator.setVisible(false);
    }

    public static PopupCalculator getInstance()
    {
        return popupCalculator;
    }


    /**
     * Returns true only when a calculator has already been built, which also makes it visible
     * again; with no instance it returns false.
     */
    public static boolean reShow()
    {
        if (popupCalculator != null) popupCalculator.setVisible(true);
        if (popupCalculator != null) return true;
        return false;
    }

    private Component makePanel()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.addMouseListener(this);
        GridBagConstraints c = null;

        // Result display
        resultLabel = new FontAdjust.FontLabel("--");
        // The result label and the input box share column 0 with weightx 1, so they take all extra
        // width, while the format buttons sit in pairs in columns 1 to 4.
        resultLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 5, 0, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 1.0;
        mainPanel.add(resultLabel, c);
        resultLabel.addMouseListener(this);

        inputComboBox = new FontAdjust.FontComboBox<String>();
        c = new GridBagConstraints();
        inputComboBox.setEditable(true);
        inputComboBox.addActionListener(this);
        inputComboBox.setActionCommand("Calc");
        inputComboBox.setMaximumRowCount(20);
        inputComboBox.setToolTipText(inputToolTip);
        // Mouse and key listeners go on the editor component itself, because the combo box's inner
        // text field receives the events, not the combo box.
        inputComboBox.getEditor().getEditorComponent().addMouseListener(this);
        inputComboBox.getEditor().getEditorComponent().addKeyListener(this);

        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(0, 5, 5, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 1.0;
        mainPanel.add(inputComboBox, c);
        
        String tip = "The way to show the result, selected format will be used if possible.";
        ButtonGroup grp = new ButtonGroup();
        JRadioButton radioButton = new FontAdjust.FontRadioButton("SI");
        c = new GridBagConstraints();
        radioButton.setActionCommand("DSI");
        radioButton.addActionListener(this);
        radioButton.setSelected(true);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 1;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("EE");
        c = new GridBagConstraints();
        // The EE button sends "DEE", which actionPerformed maps to FormatVar's DE format with 9
        // decimals.
        radioButton.setActionCommand("DEE");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 1;
        c.gridy = 1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("4");
        c = new GridBagConstraints();
        radioButton.setActionCommand("D4");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 2;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("9");
        c = new GridBagConstraints();
        radioButton.setActionCommand("D9");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 2;
        c.gridy = 1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("Int");
        c = new GridBagConstraints();
        radioButton.setActionCommand("DInt");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 3;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("Str");
        c = new GridBagConstraints();
        radioButton.setActionCommand("DStr");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 3;
        c.gridy = 1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("HEX");
        c = new GridBagConstraints();
        radioButton.setActionCommand("DHex");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 4;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        radioButton = new FontAdjust.FontRadioButton("BIN");
        c = new GridBagConstraints();
        radioButton.setActionCommand("DBin");
        radioButton.addActionListener(this);
        radioButton.setToolTipText(tip);
        grp.add(radioButton);
        c.gridx = 4;
        c.gridy = 1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(radioButton, c);

        popupMenu = new PopupMenu();
        MenuItem mi = new MenuItem("Result to clipboard");
        mi.addActionListener(this);
        mi.setActionCommand("clipboard");
        popupMenu.add(mi);
        mi = new MenuItem("To log window");
        mi.addActionListener(this);
        mi.setActionCommand("log");
        popupMenu.add(mi);
        mi = new MenuItem("Result popup");
        mi.addActionListener(this);
        mi.setActionCommand("ResultPopup");
        popupMenu.add(mi);

        // The AWT popup menu must belong to a component hierarchy that holds the component it is
        // shown over, so it is added to mainPanel, which contains resultLabel.
        mainPanel.add(popupMenu);
        return mainPanel;
    }

    /**
     * Formats with the shared default FormatVar, so the chosen display format applies here and
     * also to any open PopupVarDisplay, which gets the value as a list.
     */
    public void display(Var value)
    {
        resultLabel.setText(FormatVar.getDefault().formatVar(value));
        if (PopupVarDisplay.isPopupVisible())
            PopupVarDisplay.showVar(FormatVar.getDefault().formatVarAsList(value));
    }

    @Override
    public void actionPerformed(ActionEvent event) 
    {
        // Enter in the editable combo box arrives as "comboBoxEdited", while a selection arrives
        // with the "Calc" command set above; both paths evaluate the editor text.
        if (event.getActionCommand().equals("Calc") || event.getActionCommand().equals("comboBoxEdited"))
        {
            String s = (String)inputComboBox.getEditor().getItem();
            try 
            {
                // Suppresses a repeat of the same text within 1000 ms: an evaluation at t=0
                // followed by a second event at t=300 returns here. lastExpression and lastTime
                // change only on success, so a failing expression is tried again every time.
                if (s.equals(lastExpression) && (System.currentTimeMillis() - lastTime < 1000))
                    return;
                // This keyword bypasses the script and shows Var.gl directly.
                if (s.equals("InternalVarList"))
                {
                    lastResult = Var.gl;
                }
                else
                {
                    lastResult = script.execute(s);
                }
                lastExpression = s;
                lastTime = System.currentTimeMillis();
                // Success restores the normal editor background and tooltip that an earlier error
                // may have changed.
                inputComboBox.getEditor().getEditorComponent().setBackground(Support.colorScheme.textBackground);
                display(lastResult);
                ((JTextField)inputComboBox.getEditor().getEditorComponent()).selectAll();
                inputComboBox.setToolTipText(inputToolTip);
                // History is updated only when the drop-down list is closed, so picking an entry
                // from the open list does not reorder it.
                if (!inputComboBox.isPopupVisible())
                {
                    for (int i = 0; i < inputComboBox.getItemCount(); i++)
                    {
                        // An expression already in the history is not added again, and returning
                        // here is harmless because everything else is already done.
                        if (inputComboBox.getItemAt(i).equals(s))
                            return;
                    }
                    // Caps the history: with 51 entries the one at index 50 is dropped before
                    // inserting at the top, so the list never grows past 51.
                    if (inputComboBox.getItemCount() > 50)
                        inputComboBox.removeItemAt(50);
                    inputComboBox.insertItemAt(s, 0);
                }
            } 
            catch (Exception e) 
            {
                // On failure the editor turns to the error colour and its tooltip shows the
                // exception message, while the label keeps the last good result.
                inputComboBox.getEditor().getEditorComponent().setBackground(Support.colorScheme.errorBackground);
                inputComboBox.setToolTipText(e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        else if (event.getActionCommand().equals("DSI"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DSI);
            // Decimals -1 is passed with the SI format, while EE, 9 and 4 set 9 or 4 decimals;
            // HEX, BIN, Int and Str leave the decimals setting as it is.
            FormatVar.getDefault().setDecimals(-1);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("DEE"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DE);
            FormatVar.getDefault().setDecimals(9);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("D9"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DX);
            FormatVar.getDefault().setDecimals(9);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("D4"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DX);
            FormatVar.getDefault().setDecimals(4);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("DHex"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DHex);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("DBin"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DBin);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("DInt"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DInt);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("DStr"))
        {
            FormatVar.getDefault().setFormat(FormatVar.DisplayFormat.DStr);
            display(lastResult);
        }
        else if (event.getActionCommand().equals("clipboard"))
        {
            // Copies the formatted label text, so the clipboard gets the result in the currently
            // selected display format.
            StringSelection stringSelection = new StringSelection(resultLabel.getText());
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();

            clpbrd.setContents(stringSelection, null);
        }
        else if (event.getActionCommand().equals("log"))
        {
            String s = (String)inputComboBox.getEditor().getItem();
            // Logs the current editor text together with the displayed result.
            InterfaceThreads.log(";; Calculator: " + s + " -> " + resultLabel.getText());
        }
        else if (event.getActionCommand().equals("ResultPopup"))
        {
            Point p = getLocationOnScreen();
            // Places the result popup 100 pixels above this window, clamped at the top of the
            // screen.
            p.y -= 100;
            if (p.y < 0) p.y = 0;
            new PopupVarDisplay(p);
            // Called after the popup exists so that display sees it as visible and fills it with
            // lastResult.
            display(lastResult);

            inputComboBox.requestFocusInWindow();
            inputComboBox.requestFocus();
        }
    }

    // MouseListener interface

    @Override public void mouseClicked(MouseEvent event) 
    {
    }

    @Override public void mouseEntered(MouseEvent event) 
    {
    }

    @Override public void mouseExited(MouseEvent event) 
    {
    }

    @Override public void mousePressed(MouseEvent event) 
    {
        // Both press and release are checked, because platforms differ on which of the two is the
        // popup trigger.
        if (event.isPopupTrigger())
            popupMenu.show(resultLabel, event.getX(), event.getY());
    }

    @Override public void mouseReleased(MouseEvent event) 
    {
        if (event.isPopupTrigger())
            popupMenu.show(resultLabel, event.getX(), event.getY());
    }

    @Override public void keyPressed(KeyEvent event) 
    {
        // The context-menu key opens the menu at the input box's location within mainPanel, used
        // as an offset from the result label.
        if (event.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) 
            popupMenu.show(resultLabel, (int)inputComboBox.getLocation().getX(), (int)inputComboBox.getLocation().getY());
    }

    @Override public void keyReleased(KeyEvent event) 
    {
    }

    @Override public void keyTyped(KeyEvent event) 
    {
    }

    // Log & resume support

    public static List<String> generateScript()
    {
        // Returns an empty list when no calculator exists or it is hidden; otherwise one line that
        // reopens it at its current location.
        List<String> list = new ArrayList<String>();
        if (popupCalculator != null && popupCalculator.isVisible())
        {
            list.add("#ShowPopupSystem Calculator " + popupCalculator.generateLocationParams());
        }
        return list;
    }

    public static void alignGridAll(int pixels)
    {
        // Does nothing unless a calculator exists and is visible.
        if (popupCalculator != null && popupCalculator.isVisible())
            popupCalculator.alignGrid(pixels);
    }
}
