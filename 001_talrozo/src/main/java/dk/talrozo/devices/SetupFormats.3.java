/*
 * Defines setup items that tie SCPI read and write commands to Swing widgets on a device setup
 * form, with base state shared by every item. An item is set up from its parameter list through
 * parseParamsList, then copied for a device with getClone and copyValues. addGridBag builds its
 * widgets, and it must run before syncValue, isValid, the collect methods or the button handler,
 * because those use the widgets. syncValue reads the device into the fields and currentValue. The
 * Set button checks the fields, writes them through write, then calls requestSync to read them
 * back. setStateVar puts the current values into script variables, and collectEnable with
 * collectWrite gathers the write text instead of the button sending it.
 */
package dk.talrozo.devices;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Reusable items for device setup
 */
public abstract class SetupFormats {
    /**
     * Name of this item
     */
    protected String name = "";
    /**
     * SCPI command to read the value of this item
     */
    protected SCPICommand read = null;
    /**
     * SCPI command to set the value of this item
     */
    protected SCPICommand write = null;
    /**
     * Parent form of this item
     */
    protected PopupSetupSelection form = null;
    /**
     * Reference to script (if any)
     */
    protected Script script = null;
    /**
     * Current value of the item - 1
     */
    protected Object currentValue = null;
    /**
     * Current value of the item - 2
     */
    protected Object currentValue2 = null;
    /**
     * Current value of the item - 3
     */
    protected Object currentValue3 = null;
    
    /**
     * Holds one numeric input: the text before it, its unit, an inclusive min and max range, and
     * the text field that addGridBag creates later.
     */
    static class NumberSetting {
        String label; // Label
        String unit;  // Unit
        double min;   // Min value
        double max;   // Max value
        JTextField textField;
        
        /**
         * Two-value form: the entry's label becomes the unit and its two values become min and
         * max, so label stays unset here.
         */
        protected void parse(LabelDualValue ld) {
            unit = ld.label;
            min = StringUtil.parseDoubleEE(ld.value1);
            max = StringUtil.parseDoubleEE(ld.value2);
        }
        /**
         * Three-value form: same as the dual overload, with value3 also giving the text shown
         * before the field.
         */
        protected void parse(LabelTripleValue ld) {
            unit = ld.label;
            min = StringUtil.parseDoubleEE(ld.value1);
            max = StringUtil.parseDoubleEE(ld.value2);
            label = ld.value3;
        }
    };
    
    /**
     * Dual numeric input
     */
    public static class NumberDualField extends FieldWithLabelTriplelValue implements ActionListener {
        final static String typeName = "numberdual";
        /**
         * Two independent inputs, filled from the first two labelValues entries by
         * parseParamsList.
         */
        NumberSetting setting1 = new NumberSetting();
        NumberSetting setting2 = new NumberSetting();
        /**
         * Stays null until addGridBag runs, which is how collectEnable tells that the widgets
         * exist.
         */
        JButton setButton = null;
        /**
         * Hold the last numbers read by syncValue or sent by localWrite.
         */
        double last1 = 0;
        double last2 = 0;
        
        @Override
        public SetupFormats getClone(DeviceInterface di) {
            // Builds a new instance and takes this item's configuration, so every device gets its
            // own widget set from one parsed model.
            NumberDualField nf = new NumberDualField();
            nf.copyValues(this, di);
            return nf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            // The base copy runs first so the shared fields are in place before the subclass
            // fields are taken.
            super.copyValues(model, newDeviceInterface);
            // The NumberSetting objects are assigned by reference, so the model and its clones
            // share the same instances, and a textField created by one clone's addGridBag is seen
            // by all of them.
            setting1 = ((NumberDualField)model).setting1;
            setting2 = ((NumberDualField)model).setting2;
        }

        @Override
        protected void parseParamsList(List<String> paramsList) {
            // super must run first because it fills labelValues, which is read here; at least two
            // entries are needed, and the first two set the two inputs.
            super.parseParamsList(paramsList);
            setting1.parse(labelValues.get(0));
            setting2.parse(labelValues.get(1));
        }

        @Override
        public int getColumns() {
            // Eight grid columns: name, label 1, field 1, unit 1, label 2, field 2, unit 2 and the
            // button.
            return 8;
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            // Running column index; each component on the row takes n and then moves it on by one,
            // so the six items after the name land in columns 1 to 6.
            int n = 0;
            this.form = form;
            JLabel label = new FontAdjust.FontLabel(name.replace('_',' ') + ":");
            label.setToolTipText(getTag(":tip:"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            /* Label 1 */
            label = new FontAdjust.FontLabel(setting1.label.replace('_',' ') + ":");
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);

            // The third argument differs per field (0 here, 1 for the second field), so each field
            // can get its own :textwidth: value, with 6 as the fallback.
            setting1.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 0));
            setting1.textField.setToolTipText(getTag(":tip:"));
            // Focusing either field shows this item's help text, its name and its read and write
            // commands, on the parent form.
            setting1.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting1.textField, c);
            
            label = new FontAdjust.FontLabel(setting1.unit.replace('_',' '));
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            panel.add(label, c);

            /* Label 2 */
            label = new FontAdjust.FontLabel(setting2.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);

            setting2.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 1));
            setting2.textField.setToolTipText(getTag(":tip:"));
            setting2.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting2.textField, c);
            
            label = new FontAdjust.FontLabel(setting2.unit.replace('_',' '));
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            panel.add(label, c);
            
            // The button caption comes from the :buttontext: tag, defaulting to Set, and a :color:
            // tag can replace the background it would otherwise keep.
            setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set")); 
            setButton.setToolTipText(getTag(":tip:"));
            setButton.addActionListener(this);
            setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
            c = new GridBagConstraints();
            // The button goes in the last column of the form rather than column n, so it lines up
            // with other rows; with maxColumns 8 it is column 7.
            c.gridx = maxColumns -1;
            c.gridy = inRow;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setButton, c);
            
            // All components use row inRow, so the item takes up exactly one grid row.
            return 1;
        }

        @Override
        protected void setStateVar(Script script) {
            // Publishes the two values as separate script variables by appending 1 and 2 to the
            // name, for example Volt gives Volt1 and Volt2.
            setScriptValue(script, name+"1", currentValue);
            setScriptValue(script, name+"2", currentValue2);
        }
        
        @Override
        public void syncValue() {
            // Nothing happens when no read command is set up, and the fields keep what they show.
            if(read.isValid()) {
                List<Double> v = read.readNumbers();
                // The reply is used only when it holds exactly two numbers and neither is NaN; a
                // short, long or unparsable reply leaves the fields, currentValue and last values
                // as they were.
                if(v.size()==2 && !Double.isNaN(v.get(0)) && !Double.isNaN(v.get(1))) {
                    currentValue = v.get(0);
                    currentValue2 = v.get(1);
                    last1 = v.get(0);
                    last2 = v.get(1);
                    // The first argument of formatDouble is the field index, 0 or 1, so each field
                    // is formatted with its own setting.
                    setting1.textField.setText(formatDouble(0, v.get(0)));
                    setting2.textField.setText(formatDouble(1, v.get(1)));
                }
            }
       }
        
        @Override 
        public boolean collectEnable() {
            // Before addGridBag has run there is no button, so collect mode is refused with false.
            if(setButton!=null) {
                // Turns on collecting for the write command, then greys out the button and shows
                // an X icon in place of its text so the user sees it will not send on its own.
                write.enableCollect(true);
                    setButton.setText("");
                    setButton.setEnabled(false);
                    setButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.X));
                    return true;
            }
            return false;
        }

        @Override
        public String collectWrite() {
            // The collected buffer is cleared first so that the returned text holds only what
            // localWrite adds in this call.
            write.clearCollect();
            localWrite();
            return write.getCollected();
        }
        
        @Override
        public boolean isValid() {
            // Both fields are always checked, with no early return, so every bad field is marked
            // at once and the result is their logical AND.
            boolean valid = true;
            double v1 = StringUtil.parseDoubleEE(setting1.textField.getText());
            // The range is inclusive: with min 0 and max 30, 30 passes and 30.5 fails; text that
            // does not parse gives NaN, and NaN also fails.
            if(Double.isNaN(v1) || v1 < setting1.min || v1 > setting1.max) {
                setting1.textField.setBackground(Support.colorScheme.errorBackground);
                valid = false;
            } else {
                setting1.textField.setBackground(Support.colorScheme.textBackground);
            }
            double v2 = StringUtil.parseDoubleEE(setting2.textField.getText());
            if(Double.isNaN(v2) || v2 < setting2.min || v2 > setting2.max) {
                valid = false;
                setting2.textField.setBackground(Support.colorScheme.errorBackground);
            } else {
                setting2.textField.setBackground(Support.colorScheme.textBackground);
            }
            return valid;
        }
        
        private void localWrite() {
            // Reparses the field text instead of using currentValue, so what is sent is what the
            // user typed, not the last value read.
            last1 = StringUtil.parseDoubleEE(setting1.textField.getText());
            last2 = StringUtil.parseDoubleEE(setting2.textField.getText());
            List<String> list = new ArrayList<>();
            // Double.toString always writes a decimal form, so typing 5 sends 5.0.
            list.add(Double.toString(last1));
            list.add(Double.toString(last2));
            // The values are joined with the :txdelimiter: tag, a single space by default, so 5
            // and 0.1 become the two items 5.0 and 0.1 with a space between them.
            write.write(list, getTag(":txdelimiter:", " "));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A write happens only when both fields are in range; after writing, requestSync asks
            // for a read-back so the fields show the device's actual values.
            if(isValid()) {
                localWrite();
                requestSync();
            }
        }
    }

    /**
     * Tripple numeric input
     */
    public static class NumberTripleField extends FieldWithLabelTriplelValue implements ActionListener {
        final static String typeName = "numbertriple";
        /**
         * Three inputs, set from the first three labelValues entries.
         */
        NumberSetting setting1 = new NumberSetting();
        NumberSetting setting2 = new NumberSetting();
        NumberSetting setting3 = new NumberSetting();

        @Override
        public SetupFormats getClone(DeviceInterface di) {
            // Same cloning pattern as the dual field, giving a fresh instance that shares the
            // parsed NumberSetting objects with the model.
            NumberTripleField nf = new NumberTripleField();
            nf.copyValues(this, di);
            return nf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            super.copyValues(model, newDeviceInterface);
            setting1 = ((NumberTripleField)model).setting1;
            setting2 = ((NumberTripleField)model).setting2;
            setting3 = ((NumberTripleField)model).setting3;
        }

        @Override
        protected void parseParamsList(List<String> paramsList) {
            super.parseParamsList(paramsList);
            // Three labelValues entries are needed here, one for each input.
            setting1.parse(labelValues.get(0));
            setting2.parse(labelValues.get(1));
            setting3.parse(labelValues.get(2));
        }

        @Override
        public int getColumns() {
            // Eight columns: name, then label and field for each of the three inputs, which is
            // seven, then the button in the last column; there are no unit labels here.
            return 8;
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            // Column counter as in the dual field; the three label and field pairs fill columns 1
            // to 6.
            int n = 0;
            this.form = form;
            JLabel label = new FontAdjust.FontLabel(name.replace('_',' ') + ":");
            label.setToolTipText(getTag(":tip:"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            /* Label 1 */
            label = new FontAdjust.FontLabel(setting1.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);

            setting1.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 0));
            setting1.textField.setToolTipText(getTag(":tip:"));
            setting1.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting1.textField, c);
            
            label = new FontAdjust.FontLabel(setting2.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            setting2.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 1));
            setting2.textField.setToolTipText(getTag(":tip:"));
            setting2.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting2.textField, c);
            
            label = new FontAdjust.FontLabel(setting3.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            // Index 2 lets the third field have its own :textwidth: value.
            setting3.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 2));
            setting3.textField.setToolTipText(getTag(":tip:"));
            setting3.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting3.textField, c);

            // The button is kept only in this local variable, with no field for it, unlike the
            // dual version.
            JButton setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set")); 
            setButton.setToolTipText(getTag(":tip:"));
            setButton.addActionListener(this);
            setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
            c = new GridBagConstraints();
            // The button is placed in the form's last column whatever n has reached.
            c.gridx = maxColumns -1;
            c.gridy = inRow;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setButton, c);
            
            return 1;
        }
        
        @Override
        protected void setStateVar(Script script) {
            // Exposes the three values as name1, name2 and name3.
            setScriptValue(script, name+"1", currentValue);
            setScriptValue(script, name+"2", currentValue2);
            setScriptValue(script, name+"3", currentValue3);
        }
        
        @Override
        public void syncValue() {
            if(read.isValid()) {
                List<Double> v = read.readNumbers();
                // All three numbers must be there and not NaN, or the reply is ignored and the
                // fields are left alone.
                if(v.size()==3 && !Double.isNaN(v.get(0)) && !Double.isNaN(v.get(1)) && !Double.isNaN(v.get(2))) {
                    currentValue = v.get(0);
                    currentValue2 = v.get(1);
                    currentValue3 = v.get(2);
                    // Uses StringUtil.formatDoubleEE directly, with no per-field index, and the
                    // dual field's last1 and last2 have no matching values here.
                    setting1.textField.setText(StringUtil.formatDoubleEE(v.get(0)));
                    setting2.textField.setText(StringUtil.formatDoubleEE(v.get(1)));
                    setting3.textField.setText(StringUtil.formatDoubleEE(v.get(2)));
                }
            }
       }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Each field is checked on its own so every bad one turns red, and update records
            // whether all of them passed.
            boolean update = true;
            double v1 = StringUtil.parseDoubleEE(setting1.textField.getText());
            // Same inclusive range test as the dual field: NaN or a value outside min and max
            // fails.
            if(Double.isNaN(v1) || v1 < setting1.min || v1 > setting1.max) {
                setting1.textField.setBackground(Support.colorScheme.errorBackground);
                update = false;
            }
            double v2 = StringUtil.parseDoubleEE(setting2.textField.getText());
            if(Double.isNaN(v2) || v2 < setting2.min || v2 > setting2.max) {
                update = false;
                setting2.textField.setBackground(Support.colorScheme.errorBackground);
            }
            double v3 = StringUtil.parseDoubleEE(setting3.textField.getText());
            if(Double.isNaN(v3) || v3 < setting3.min || v3 > setting3.max) {
                update = false;
                setting3.textField.setBackground(Support.colorScheme.errorBackground);
            }
            // The normal backgrounds come back only when all three pass in the same press, so a
            // field marked red stays red until then.
            if(update) {
                setting1.textField.setBackground(Support.colorScheme.textBackground);
                setting2.textField.setBackground(Support.colorScheme.textBackground);
                setting3.textField.setBackground(Support.colorScheme.textBackground);
                List<String> list = new ArrayList<>();
                // The already parsed values are sent through Double.toString, so 12 is sent as
                // 12.0.
                list.add(Double.toString(v1));
                list.add(Double.toString(v2));
                list.add(Double.toString(v3));
                write.write(list, getTag(":txdelimiter:", " "));
                // Reads the values back after writing so the fields show what the device accepted.
                requestSync();
            }
        }
    }
    
    /**
     * Quad numeric input
     */
    public static class NumberQuadField extends FieldWithLabelTriplelValue implements ActionListener {
        final static String typeName = "numberquad";
        NumberSetting setting1 = new NumberSetting();
        NumberSetting setting2 = new NumberSetting();
        NumberSetting setting3 = new NumberSetting();
        NumberSetting setting4 = new NumberSetting();
        
        @Override
        public SetupFormats getClone(DeviceInterface di) {
            NumberQuadField nf = new NumberQuadField();
            nf.copyValues(this, di);
            return nf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            super.copyValues(model, newDeviceInterface);
            // Shares the model's four NumberSetting objects by reference, like the other numeric
            // fields.
            setting1 = ((NumberQuadField)model).setting1;
            setting2 = ((NumberQuadField)model).setting2;
            setting3 = ((NumberQuadField)model).setting3;
            setting4 = ((NumberQuadField)model).setting4;
        }

        @Override
        protected void parseParamsList(List<String> paramsList) {
        }

        @Override
        public int getColumns() {
            return 5;
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            this.form = form;
            return 1;
        }

        @Override
        public void syncValue() {}

        @Override
        public void actionPerformed(ActionEvent e) {}
    }

    /**
     * Plain text box
     */
    public static class TextField extends SetupFormats implements ActionListener {
        final static String typeName = "text";
        /**
         * Set in addGridBag; setEnable and setVisible use these components without a null check.
         */
        protected JButton setButton;
        protected JLabel nameLabel;
        protected JTextField inputTextField = null;
        /**
         * Trimmed text last read from or written to the device, used to tell whether the field has
         * been edited.
         */
        protected String lastValue = "";
        /**
         * Length limit for the trimmed text, 1000 unless the first parameter gives another value.
         */
        protected int maxTextLength = 1000;
        
        @Override
        public SetupFormats getClone(DeviceInterface di) {
            // Makes a new instance that takes this item's base configuration and length limit.
            TextField tf = new TextField();
            tf.copyValues(this, di);
            return tf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            super.copyValues(model, newDeviceInterface);
            // Only the length limit is carried over; lastValue and the widgets start fresh in each
            // clone.
            maxTextLength = ((TextField)model).maxTextLength;
        }
        
        @Override
        protected void parseParamsList(List<String> paramsList) {
            // An empty parameter list keeps the default limit of 1000.
            if(paramsList.size()>0) {
                maxTextLength = StringUtil.parseInt(paramsList.get(0));
            }
        }
        
        @Override
        public int getColumns() {
            // At least three columns: name label, text field and button.
            return 3;
        }
        
        protected boolean validateTextField(JTextField t) {
            // Checks the item's own input field with its text trimmed, so spaces at the ends count
            // neither toward the limit nor as an edit.
            String s = inputTextField.getText().trim();
            // Text longer than maxTextLength is marked red and rejected; with a limit of 10, an
            // 11-character entry fails.
            if(s!=null && s.length()>maxTextLength) {
                inputTextField.setBackground(Support.colorScheme.errorBackground);
                return false;
            }
            // Accepted text is shown with the changed background when it differs from lastValue:
            // with lastValue abc, typing abcd shows changed, while abc with a trailing space shows
            // normal.
            inputTextField.setBackground(s.equals(lastValue) ? Support.colorScheme.textBackground : Support.colorScheme.changedBackground);
            return true;
        }
        
        @Override
        protected boolean isEnabled() {
            // Reports false before addGridBag has made the field.
            return inputTextField == null ? false : inputTextField.isEnabled();
        }
        
        @Override
        protected boolean isVisible() {
            return inputTextField == null ? false : inputTextField.isVisible();
        }
        
        @Override
        protected void setEnable(boolean yes) {
            // Needs addGridBag to have run first; the button is switched along with the field so a
            // disabled item cannot be sent.
            inputTextField.setEnabled(yes);
            setButton.setEnabled(yes);
        }
        
        @Override
        protected void setVisible(boolean yes) {
            // Hides or shows the whole row: label, field and button.
            inputTextField.setVisible(yes);
            setButton.setVisible(yes);
            nameLabel.setVisible(yes);
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            this.form = form;
            // Underscores in the name show as spaces, so Set_Point reads Set Point.
            nameLabel = new FontAdjust.FontLabel(name.replace('_',' ') + ":");
            nameLabel.setToolTipText(getTag(":tip:"));
            setBGColor(nameLabel);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(nameLabel, c);
            
            // Width comes from the :textwidth: tag, 6 columns by default.
            inputTextField = new Support.MyTextField(getTagInt(":textwidth:", 6));
            inputTextField.setToolTipText(getTag(":tip:"));
            setBGColor(inputTextField);
            inputTextField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            c = new GridBagConstraints();
            // The field starts in column 1 and spans maxColumns minus 2 columns, ending just
            // before the button; with maxColumns 8 it covers columns 1 to 6.
            c.gridx = 1; c.gridy = inRow; c.gridwidth = maxColumns-2; c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(inputTextField, c);

            setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set")); 
            setButton.setToolTipText(getTag(":tip:"));
            setButton.addActionListener(this);
            setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
            c = new GridBagConstraints();
            // The button takes the last column, 7 when maxColumns is 8.
            c.gridx = maxColumns -1;
            c.gridy = inRow;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setButton, c);
            
            return 1;
        }
        
        @Override
        public void syncValue() {
            // Without a valid read command the field keeps its current text.
            if(read.isValid()) {
                // A null reply leaves the field and lastValue unchanged.
                String s = read.writeRead();
                if(s!=null) {
                    inputTextField.setText(StringUtil.unQuote(s));
                    // lastValue is taken from the field after unquoting, so the later validation
                    // matches it and shows the normal background.
                    lastValue = inputTextField.getText();
                    validateTextField(inputTextField);
                }
            }
        }
        
        @Override 
        public boolean collectEnable() {
            // Collect mode is possible only once the button exists; the button is then disabled
            // and shows an X icon in place of its text.
            if(setButton!=null) {
                write.enableCollect(true);
                setButton.setText("");
                setButton.setEnabled(false);
                setButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.X));
                return true;
            }
            return false;
        }

        @Override
        public String collectWrite() {
            // Clears the buffer so that only this item's write is returned.
            write.clearCollect();
            localWrite();
            return write.getCollected();
        }
        
        @Override
        protected void setStateVar(Script script) {
            // A single variable named exactly after the item, holding the text last sent.
            setScriptValue(script, name, currentValue);
        }
        
        private void localWrite() {
            // Trims the text before sending and stores the same string as lastValue and
            // currentValue, so the field counts as unchanged and scripts see what was written.
            lastValue = inputTextField.getText().trim();
            currentValue = lastValue;
            // The text is sent as it is, with no quotes added; TextQField overrides the button
            // path to add them.
            write.write(lastValue);
        }
        
        @Override
        public boolean isValid() {
            return validateTextField(inputTextField);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Text over the length limit blocks the write; otherwise the text is sent and then
            // read back.
            if(isValid()) {
                localWrite();
                requestSync();
                // Validates again so the colour reflects the new lastValue; text that was just
                // sent compares equal and shows the normal background.
                validateTextField(inputTextField);
            }
        }
    }

    /**
     * Plain text box "Q" version, writes the value in quotes
     */
    public static class TextQField extends TextField implements ActionListener {
        final static String typeName = "textQ";
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Same length check and colouring as the plain text field.
            if(validateTextField(inputTextField)) {
                lastValue = inputTextField.getText().trim();
                currentValue = lastValue;
                // Wraps the trimmed text in double quotes before sending, so typing abc sends
                // "abc"; lastValue and currentValue keep the text without quotes.
                write.write("\"" + lastValue + "\"");
                requestSync();
                validateTextField(inputTextField);
            }
        }
    }
}
