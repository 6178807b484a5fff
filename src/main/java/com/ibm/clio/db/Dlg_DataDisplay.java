/*
 * Shows data in a read-only, monospaced text area that fills a dialog owned by the given frame;
 * closing the window hides and disposes of the dialog.
 */
package com.ibm.clio.db;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.TextArea;

/**
 * This dialog shows data read-only, e.g. the result of a query.
 */
public class Dlg_DataDisplay extends java.awt.Dialog
{

    public Dlg_DataDisplay(java.awt.Frame parent)
    {
        super(parent);
        setLayout(new BorderLayout());
        setSize(456,251);
        setTitle("Data");
        dataTextArea.setEditable(false);
        dataTextArea.setFont(new Font("MonoSpaced", Font.PLAIN, 11));
        add(dataTextArea, BorderLayout.CENTER);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent event)
            {
                setVisible(false);
                dispose();
            }
        });
    }

    /**
     * Initialized right after the super call, before the rest of the constructor runs, so the area
     * already exists when the constructor configures and adds it.
     */
    protected TextArea dataTextArea = new TextArea();

}
