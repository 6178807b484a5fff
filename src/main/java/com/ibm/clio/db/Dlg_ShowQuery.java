/*
 * Shows a query string read-only in a scrolling, bold monospaced text area, with Dismiss and
 * Preview buttons placed at fixed pixel positions. The constructors chain from parent only, to
 * parent plus modality, to the full form, which stores the state, query and title, fills the text
 * area and shows the dialog at once without modality. addNotify shifts every component by the
 * window insets once, setVisible centres the dialog over its parent, and Dismiss hides and
 * disposes both this dialog and any previewer it holds.
 */
package com.ibm.clio.db;

import com.ibm.clio.mappings.ClioState;

import java.awt.Font;

public class Dlg_ShowQuery extends java.awt.Dialog
{

    public Dlg_ShowQuery(java.awt.Frame parent)
    {
        super(parent);
        // With a null layout, the setBounds calls below are the only positioning, so each size and
        // position is in absolute pixels relative to the dialog's top-left.
        setLayout(null);
        setBackground(java.awt.Color.lightGray);
        setSize(456,251);
        setVisible(false);
        JScrollPane1.setOpaque(true);
        add(JScrollPane1);
        JScrollPane1.setBounds(12,12,432,192);
        queryTextArea.setEditable(false);
        queryTextArea.setDoubleBuffered(true);
        JScrollPane1.getViewport().add(queryTextArea);
        queryTextArea.setFont(new Font("MonoSpaced", Font.BOLD, 11));
        queryTextArea.setBounds(0,0,429,189);
        dismissButton.setText("Dismiss");
        dismissButton.setActionCommand("Dismiss");
        add(dismissButton);
        dismissButton.setBounds(300,216,99,27);
        previewButton.setToolTipText("Execute Query");
        previewButton.setText("Preview");
        previewButton.setActionCommand("Preview");
        add(previewButton);
        previewButton.setBounds(60,216,99,27);
        setTitle("Query");
        SymWindow aSymWindow = new SymWindow( this );
        this.addWindowListener(aSymWindow);
        SymAction lSymAction = new SymAction();
        dismissButton.addActionListener(lSymAction);
        previewButton.addActionListener(lSymAction);
    }

    public Dlg_ShowQuery(java.awt.Frame parent, boolean modal)
    {
        this(parent);
        setModal(modal);
    }

    public Dlg_ShowQuery(java.awt.Frame parent, ClioState state, String query, String qTitle)
    {
        this(parent,false);
        this.setTitle(qTitle);
        this.state = state;
        this.query = query;
        this.qTitle = qTitle;
        queryTextArea.setText(query);
        // Since the dialog is non-modal, this shows it and returns without waiting for the user.
        this.setVisible(true);
        this.dataPreviewer = null;
    }

    public void addNotify()
    { 
           // Record the size of the window prior to calling parents addNotify.
           java.awt.Dimension d = getSize();
   
           // Insets are known only once the peer exists, so the size is recorded before this call
           // and the components are adjusted after it.
           super.addNotify();
   
           // The flag stops the components from being shifted a second time if addNotify runs
           // again, for example when a disposed dialog is shown again.
           if (fComponentsAdjusted)
               return;
           // Adjust components according to the insets
           setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
           java.awt.Component components[] = getComponents();
           for (int i = 0; i < components.length; i++)
               {
                   java.awt.Point p = components[i].getLocation();
                   p.translate(getInsets().left, getInsets().top);
                   components[i].setLocation(p);
               }
           // Used for addNotify check.
           fComponentsAdjusted = true;
    } 
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    public Dlg_ShowQuery(java.awt.Frame parent, String title, boolean modal)
    {
        this(parent,modal);
        setTitle(title);
    }

    public void setVisible(boolean b)
    {
        if (b)
        {
            java.awt.Rectangle bounds = getParent().getBounds();
            java.awt.Rectangle abounds = getBounds();
            // Example: a parent at (100,100) sized 800x600 and a dialog of 464x278 give x =
            // 100+336/2 = 268 and y = 100+322/2 = 261.
            setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
                bounds.y + (bounds.height - abounds.height)/2);
        }
        super.setVisible(b);
    }

    protected String query;
    protected String qTitle;
    protected ClioState state;
    protected Dlg_DataDisplay dataPreviewer;
    javax.swing.JScrollPane JScrollPane1 = new javax.swing.JScrollPane();
    javax.swing.JTextArea queryTextArea = new javax.swing.JTextArea();
    javax.swing.JButton dismissButton = new javax.swing.JButton();
    javax.swing.JButton previewButton = new javax.swing.JButton();

    static class SymWindow extends java.awt.event.WindowAdapter
    {
        SymWindow(Dlg_ShowQuery adaptee)
        {
            this.adaptee = adaptee;
        }

        public void windowClosing(java.awt.event.WindowEvent event)
        {   
            Object object = event.getSource();
            // The source check limits this to closing events that come from the dialog this
            // adapter was built for.
            if (object == adaptee)
                adaptee.Dlg_ShowQuery_WindowClosing(event);
        }

        private final Dlg_ShowQuery adaptee;
    }

    void Dlg_ShowQuery_WindowClosing(java.awt.event.WindowEvent event)
    {
        setVisible(false);
    }

    class SymAction implements java.awt.event.ActionListener
    {
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            Object object = event.getSource();
            if (object == dismissButton)
                dismissButton_actionPerformed(event);
            else if (object == previewButton)
                previewButton_actionPerformed(event);
        }
    }

    void dismissButton_actionPerformed(java.awt.event.ActionEvent event)
    {
        // The previewer is closed first so that it does not stay open after the dialog that owns
        // it is disposed.
        if(dataPreviewer != null)
        {
            dataPreviewer.setVisible(false);
            dataPreviewer.dispose();
        }
        setVisible(false);
        dispose();
    }

    void previewButton_actionPerformed(java.awt.event.ActionEvent event)
    {
    }
}
