/*
 * Modal dialog that edits the model's options through their setters. The constructor builds five
 * editors prefilled from the option object and lays them out in a label/field grid above the
 * buttons, with each spinner bounded by its SpinnerNumberModel. OK first commits any half-typed
 * spinner text, then writes all five values back and disposes the dialog. Cancel disposes it
 * without calling any setter, so the options keep their earlier values.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.ClioOptions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog editing the options; OK sets them, Cancel leaves them.
 */
public class Dlg_ClioOptions extends JDialog {

  protected ClioModel clioModel;
  protected ClioOptions options;

  protected JSpinner maxDepthSpinner;
  protected JSpinner acceptanceSpinner;
  protected JCheckBox automaticMatchingBox;
  protected JSpinner sampleSizeSpinner;
  protected JTextField quipField;

  public Dlg_ClioOptions(ClioGUI frame, ClioModel model) {
    super(frame, "Options", true);
    clioModel = model;
    options = model.getOptions();

    // The initial value must lie within the bounds, or SpinnerNumberModel throws
    // IllegalArgumentException and the dialog is not built; a stored depth of 0 or 150, for
    // example, would fail here. Afterwards the user can only pick 1 to 100.
    maxDepthSpinner = new JSpinner(new SpinnerNumberModel(options.getMaxRecursiveDepth(), 1, 100, 1));
    // The acceptance rate is edited as a double from 0.0 to 1.0 in steps of 0.05 and narrowed back
    // to float when OK is pressed.
    acceptanceSpinner = new JSpinner(new SpinnerNumberModel((double) options.getAcceptanceRate(),
                                                            0.0, 1.0, 0.05));
    automaticMatchingBox = new JCheckBox("", options.getAutomaticMatching());
    // The sample size has a lower bound of 1 and no practical upper bound; the arrow buttons move
    // it by 10 rows.
    sampleSizeSpinner = new JSpinner(new SpinnerNumberModel(options.getDesiredSampleSize(), 1,
                                                            Integer.MAX_VALUE, 10));
    quipField = new JTextField(options.getQuipCommand(), 20);

    JPanel fields = new JPanel(new GridLayout(5, 2, 5, 5));
    fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
    fields.add(new JLabel("Maximum recursive depth:"));
    fields.add(maxDepthSpinner);
    fields.add(new JLabel("Acceptance rate of suggestions:"));
    fields.add(acceptanceSpinner);
    fields.add(new JLabel("Automatic matching:"));
    fields.add(automaticMatchingBox);
    fields.add(new JLabel("Desired sample size (rows):"));
    fields.add(sampleSizeSpinner);
    fields.add(new JLabel("XQuery processor command:"));
    fields.add(quipField);

    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          okPressed();
        }
      } );
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          dispose();
        }
      } );
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    // Pressing Enter in any field acts as OK.
    getRootPane().setDefaultButton(okButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * Sets the options from the fields (the spinners only hold valid values) and closes.
   */
  protected void okPressed() {
    try {
      // Text typed into a spinner's editor only becomes its value on commit, so without these
      // calls a number typed without pressing Enter or leaving the field would be lost. The first
      // commit that fails skips the ones after it, so those spinners also report their last valid
      // value.
      maxDepthSpinner.commitEdit();
      acceptanceSpinner.commitEdit();
      sampleSizeSpinner.commitEdit();
    } catch (java.text.ParseException e) {
      // the spinners keep their last valid values
    }
    options.setMaxRecursiveDepth(((Number) maxDepthSpinner.getValue()).intValue());
    options.setAcceptanceRate(((Number) acceptanceSpinner.getValue()).floatValue());
    options.setAutomaticMatching(automaticMatchingBox.isSelected());
    options.setDesiredSampleSize(((Number) sampleSizeSpinner.getValue()).intValue());
    options.setQuipCommand(quipField.getText().trim());
    setVisible(false);
    dispose();
  }
}
