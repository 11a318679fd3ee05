/*
 * Renders the Mandelbrot set over the viewed area into an offscreen image on a daemon worker
 * thread, and paints the last finished image. Area and depth changes, zooms, resets and canvas
 * resizes each release the semaphore. The worker loop acquires it, reads the current size and
 * area, computes a whole new image, publishes it through the volatile field and asks for a
 * repaint, with the frame's status bar showing "computing..." and then "ready". A screenshot saves
 * the current image as PNG.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Canvas showing the Mandelbrot set over the viewed area. A worker thread renders the image;
 * every change of area, depth or size wakes it through the semaphore.
 */
public class FractalViewWidget extends Canvas implements Runnable
{
    /**
     * resetView runs before the worker starts, so a release is already pending when the worker
     * first acquires. If the canvas is not laid out yet, that pass is skipped, and the first
     * resize releases again.
     */
    public FractalViewWidget(JFractalView frame)
    {
        this.frame = frame;
        setPreferredSize(new Dimension(400,400));
        resetView();

        // render anew at the new size
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e)
            {
                semaphore.release();
            }
        });

        // As a daemon thread, the endless loop does not keep the JVM alive once the windows are
        // gone.
        Thread worker = new Thread(this,"FractalViewWidget renderer");
        worker.setDaemon(true);
        worker.start();
    }

    public void paint(Graphics g)
    {
        // the last finished image; none before the first one is done
        if (image != null) g.drawImage(image,0,0,this);
    }

    // worker thread
    public void run()
    {
        try {
            while (true) {
                semaphore.acquire();
                int width = getWidth();
                int height = getHeight();
                // nothing to draw before the canvas is laid out
                if (width <= 0 || height <= 0) continue;

                frame.statusBar.setText("computing...");
                BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
                // Gives the complex distance per pixel. With the reset area (-2, 1.5) to (0.5,
                // -1.5) on a 400 pixel canvas, step_real = 2.5/400 = 0.00625 and step_imag =
                // -3/400 = -0.0075, so rows go down toward smaller imaginary parts.
                double step_real = (lr_real-ul_real)/width;
                double step_imag = (lr_imag-ul_imag)/height;
                for (int y = 0; y < height; y++) {
                    double c_imag = ul_imag+y*step_imag;
                    for (int x = 0; x < width; x++) {
                        double c_real = ul_real+x*step_real;
                        double z_real = 0.0, z_imag = 0.0;
                        int n = 0;
                        // Escape-time iteration z = z² + c from z = 0. It stops after itdepth
                        // steps or once |z| exceeds 2, tested as |z|² > 4 to avoid a square root.
                        while (n < itdepth && z_real*z_real+z_imag*z_imag <= 4.0) {
                            // The temporary holds the new real part so the imaginary update still
                            // uses the old z_real.
                            double t = z_real*z_real-z_imag*z_imag+c_real;
                            z_imag = 2.0*z_real*z_imag+c_imag;
                            z_real = t;
                            n++;
                        }
                        // escaped points are coloured by their step, the others stay black
                        if (z_real*z_real+z_imag*z_imag > 4.0)
                            img.setRGB(x,y,Color.HSBtoRGB((float)n/itdepth,1.0f,1.0f));
                    }
                }
                // The field is replaced only when the image is complete, so paint never draws a
                // half-computed frame.
                image = img;
                repaint();
                frame.statusBar.setText("ready");
            }
        } catch (InterruptedException e) {
            // the worker ends
        }
    }

    public final int getIterationDepth() { return itdepth; }
    public final double getUpperLeftReal() { return ul_real; }
    public final double getUpperLeftImag() { return ul_imag; }
    public final double getLowerRightReal() { return lr_real; }
    public final double getLowerRightImag() { return lr_imag; }

    /**
     * Only this method releases the semaphore for setViewedArea, so each area change wakes the
     * worker after all four corners are stored.
     */
    public final void setIterationDepth(int itdepth)
    {
        this.itdepth = itdepth;
        semaphore.release();
    }

    public final void setViewedArea(double ul_real,double ul_imag,
                                    double lr_real,double lr_imag,int itdepth)
    {
        this.ul_real = ul_real;
        this.ul_imag = ul_imag;
        this.lr_real = lr_real;
        this.lr_imag = lr_imag;
        setIterationDepth(itdepth);
    }

    /**
     * The new parser's fields supply the default area. In the constructor, itdepth already holds
     * its field initializer of 200 when this runs.
     */
    public final void resetView()
    {
        // the defaults of FractalSAXParser; the depth is kept
        FractalSAXParser defaults = new FractalSAXParser();
        setViewedArea(defaults.ul_real,defaults.ul_imag,defaults.lr_real,defaults.lr_imag,itdepth);
    }

    public final void zoomIn() { zoom(0.5); }
    public final void zoomOut() { zoom(2.0); }

    /**
     * Example: from the reset area the centre is (-0.75, 0). A factor of 0.5 gives ul (-0.75 -
     * 1.25*0.5, 1.5*0.5) = (-1.375, 0.75) and lr (-0.125, -0.75).
     */
    private final void zoom(double factor)
    {
        // scales width and height around the centre of the area
        double c_real = (ul_real+lr_real)/2.0;
        double c_imag = (ul_imag+lr_imag)/2.0;
        setViewedArea(c_real+(ul_real-c_real)*factor,c_imag+(ul_imag-c_imag)*factor,
                      c_real+(lr_real-c_real)*factor,c_imag+(lr_imag-c_imag)*factor,itdepth);
    }

    /**
     * Nothing is written if the save dialog is cancelled. A write error is shown in a message
     * dialog instead of being thrown.
     */
    public final void takeScreenShot()
    {
        JFileChooser dlg = new JFileChooser();
        if (dlg.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            try {
                ImageIO.write(image,"png",dlg.getSelectedFile());
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(frame,
                                              new StringBuffer().append("File I/O error:\n")
                                                                .append(ioe.getMessage()).toString(),
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private JFractalView frame;
    /**
     * Released by every change that needs a new render and acquired only by the worker loop.
     */
    private Semaphore semaphore = new Semaphore();
    private volatile BufferedImage image;

    // viewed area and iteration depth
    private double ul_real, ul_imag, lr_real, lr_imag;
    private int itdepth = 200;
}
