/*
 * Builds a modal About dialog that loads a banner image and waits until it has loaded, then paints
 * it in the centre panel. A right-hand grid column lists the credit text, and the OK button closes
 * the dialog. All three panels share the main GUI's background colour and are added to the content
 * pane only at the end of the constructor.
 */
package com.ibm.clio.gui;

import com.ibm.clio.Clio;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Dlg_AboutClio extends JDialog implements ActionListener {
	/**
	 * AWT button whose clicks reach actionPerformed through this dialog as listener.
	 */
	Button OkBtn = new Button();

	boolean frameSizeAdjusted = false;

	private final Color bgColor = ClioGUI.bgColor;

	public Dlg_AboutClio(Frame parent) {
		super(parent);
		setModal(true);
		setBackground(bgColor);
		setTitle("About Clio...");
		getContentPane().setLayout(new BorderLayout());
		// Fixed 600 by 260 size and not resizable; with a parent, the dialog opens 100 pixels
		// right of and below the parent's corner.
		setSize(600, 260);
		if (parent != null) {
			setLocation(parent.getX() + 100, parent.getY() + 100);
		}
		setVisible(false);
    setResizable(false);

		JPanel southPanel = new JPanel();
		OkBtn.setLabel("OK");
		southPanel.add(OkBtn);
		OkBtn.setBounds(160, 228, 84, 24);
		OkBtn.addActionListener(this);

		// waitForID blocks the constructor until the banner has loaded or failed; an interruption
		// is ignored and construction goes on.
		MediaTracker tracker = new MediaTracker(this);
		final Image im;
    URL url = Clio.getImageURL("ClioBannerB.gif");
		try {
			im = Toolkit.getDefaultToolkit().getImage(url);
		} catch (Exception e) {
			System.err.println(e);
			// Returning here happens before any panel is added, so the dialog has no content.
			return;
		}
		tracker.addImage(im, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
		}

		// Redraws the banner at the panel's top-left corner on each paint; im is final so this
		// anonymous panel can capture it.
		JPanel centerPanel = new JPanel() {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(im, 0, 0, this);
			}
		};

		JPanel eastPanel = new JPanel();
		GridBagLayout eastLayout = new GridBagLayout();
		eastPanel.setLayout(eastLayout);
		GridBagConstraints eastConstraints = new GridBagConstraints();
		// All labels sit in column 0 on rows 0 to 11; the blank labels on rows 6 to 9 act as
		// vertical spacing.
		gridAdd(eastPanel, new JLabel("The Clio Team:"), eastConstraints, 0, 0, 1, 1);
		gridAdd(eastPanel, new JLabel("Alex Sample"), eastConstraints, 0, 1, 1, 1);
		gridAdd(eastPanel, new JLabel("Blake Example"), eastConstraints, 0, 2, 1, 1);
		gridAdd(eastPanel, new JLabel("Casey Demo"), eastConstraints, 0, 3, 1, 1);
		gridAdd(eastPanel, new JLabel("Dana Placeholder"), eastConstraints, 0, 4, 1, 1);
		gridAdd(eastPanel, new JLabel("Evan Testperson"), eastConstraints, 0, 5, 1, 1);
		gridAdd(eastPanel, new JLabel(" "), eastConstraints, 0, 6, 1, 1);
		gridAdd(eastPanel, new JLabel(" "), eastConstraints, 0, 7, 1, 1);
		gridAdd(eastPanel, new JLabel(" "), eastConstraints, 0, 8, 1, 1);
		gridAdd(eastPanel, new JLabel(" "), eastConstraints, 0, 9, 1, 1);
		gridAdd(eastPanel, new JLabel("Clio is developed at the Example Research Center."), eastConstraints, 0, 10, 1, 1);
		gridAdd(eastPanel, new JLabel("http://clio.example/"), eastConstraints, 0, 11, 1, 1);

		southPanel.setBackground(bgColor);
		centerPanel.setBackground(bgColor);
		eastPanel.setBackground(bgColor);
		
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    getContentPane().add(eastPanel, BorderLayout.EAST);
	}

	/**
	 * Only the OK button closes the dialog; dispose releases its native resources.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == OkBtn) {
			dispose();
		}
	}

	/**
	 * Without a parent the location step is skipped and the dialog keeps its default position.
	 */
	public Dlg_AboutClio() {
		this(null);
	}

	/**
	 * Reuses one constraints object for every cell by overwriting grid position, span, anchor and
	 * padding before each add. This works because GridBagLayout keeps its own copy of the
	 * constraints. The EAST anchor right-aligns each label in its cell, and ipadx widens it by 10
	 * pixels.
	 */
	private void gridAdd(JPanel panel, Component c, GridBagConstraints gbc, int x, int y, int w, int h) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.ipadx = 10;
		panel.add(c, gbc);
	}
}
