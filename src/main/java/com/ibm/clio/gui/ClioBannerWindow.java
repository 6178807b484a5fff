package com.ibm.clio.gui;

import com.ibm.clio.Clio;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JWindow;

/**
 * Class <code>ClioBannerWindow</code>
 * shows the Clio banner image upon startup in a JWindow.
 */
public class ClioBannerWindow extends JWindow {
    
    /**
     * Size the banner image is scaled to; centering and the text position are computed from these
     * values, not from the packed size.
     */
    private static final int WIDTH  = 245;
    private static final int HEIGHT = 216;
    
    /**
     * Constructor to create Clio's startup window.
     */
    public ClioBannerWindow() {
        super();
        
        BannerImage banner = new BannerImage(this);
        getContentPane().add(banner);
        pack();        
        Point location = getLocation();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers by the constants: on a 1024x768 screen the offset is ((1024-245)/2, (768-216)/2)
        // = (389, 276).
        location.translate((screen.width - WIDTH) / 2, (screen.height - HEIGHT) / 2);
        setLocation(location);
    } // ClioBannerWindow

    public static void main(String[] args) {
        ClioBannerWindow dialog = new ClioBannerWindow();
        dialog.setVisible(true);
    } // main

    //----------------------------------------------------------------------------
    /**
     * Class <code>BannerImage</code>
     * contains the Clio banner image.
     *
     */
    static class BannerImage extends Canvas {
        Image im;
        // The banner's size; unqualified, the names would be ImageObserver's WIDTH and HEIGHT flags.
        private static final int WIDTH = ClioBannerWindow.WIDTH, HEIGHT = ClioBannerWindow.HEIGHT;
        private final ClioBannerWindow owner;
        
        public BannerImage(ClioBannerWindow o) {
            this.owner = o;
            MediaTracker tracker = new MediaTracker(this);
            
            // get Clio icon, which is loaded in another thread
            try {
                URL url = Clio.getImageURL("ClioBannerB.gif");   
                im = Toolkit.getDefaultToolkit().getImage(url);   
            }
            catch(Exception e) {
                System.err.println(e);
                // If the lookup throws, the error is printed and the constructor returns before
                // the image is tracked or the canvas sized.
                return;
            }
            
            
            tracker.addImage(im, 0);
            
            setSize(new Dimension(WIDTH,HEIGHT));
            
            try {
                // Blocks until the image has loaded so the window does not open empty; an
                // interrupt just ends the wait.
                tracker.waitForID(0);
            } catch (InterruptedException ie) {}
            
        } // BannerImage
        
        public void paint(Graphics g) {
            g.drawImage(im, 0, 0, WIDTH, HEIGHT, this);
            
            g.setFont(ClioGUI.SMALL_ARIAL_FONT);
            // Assumes about 6 pixels per character so the text ends near the right edge: 14
            // characters give x = 245 - 84 = 161.
            g.drawString("YML-03-26-2003", WIDTH - ("YML-03-26-2003".length() * 6), HEIGHT - 8);
            
        } // paint
        
        
    } // BannerImage
    
} // ClioBannerWindow
