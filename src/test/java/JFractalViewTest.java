/*
 * Drives JFractalView end to end through its AWT menus and dialogs. Each test builds a visible
 * frame on the event thread, fires menu items by label, and answers any modal dialog through a
 * polling thread started before the action. It then checks the widget's area and depth, the
 * spinner, the frame title, written files and shown messages. After each test every window is
 * disposed, so the next test starts clean.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * One test a job: menu items are fired through JFractalView.actionPerformed on the event thread,
 * and modal dialogs are answered from a second thread.
 */
public class JFractalViewTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A limit is needed because answer and waitRendered loop without end when a dialog never
     * appears or a render never finishes.
     */
    @Rule public Timeout timeout = Timeout.seconds(60);

    @After
    public void closeWindows() throws Exception
    {
        // Disposes every window, including those opened by "New" and any dialog left unanswered.
        EventQueue.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    @Test
    public void startShowsRenderedSet() throws Exception
    {
        JFractalView frame = start();
        assertEquals("JFractalView new File",frame.getTitle());
        waitRendered(frame);
    }

    @Test
    public void openReadsReadmeExampleAndRejectsBadNumber() throws Exception
    {
        JFractalView frame = start();
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        // Takes the text between the line "```xml" and the next "```" in README.md; 7 is the
        // length of "```xml\n".
        String readme = new String(Files.readAllBytes(Paths.get("README.md")),"UTF-8");
        int begin = readme.indexOf("```xml\n")+7;
        File example = write("example.xml",readme.substring(begin,readme.indexOf("```",begin)));

        open(frame,example);
        assertArea(view,-0.75,0.25,-0.25,-0.25);
        assertEquals(100,view.getIterationDepth());
        assertEquals(100,find(frame,JSpinner.class).getValue());
        assertEquals("JFractalView "+example.getPath(),frame.getTitle());

        AtomicReference<Object> message = closeMessage();
        // The real part "x" is not a number, so opening fails and the message answerer started
        // above closes the error dialog.
        open(frame,write("bad.xml","<mandelbrot_set><upper_left real=\"x\" imag=\"0\"/></mandelbrot_set>"));
        assertTrue(message.get().toString().startsWith("Error while opening file:"));
        // A failed open leaves the area and title from the previously opened file.
        assertArea(view,-0.75,0.25,-0.25,-0.25);
        assertEquals("JFractalView "+example.getPath(),frame.getTitle());
    }

    @Test
    public void saveAsThenSaveIsReadBackByOpen() throws Exception
    {
        JFractalView frame = start();
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        File file = new File(tmp.getRoot(),"saved.xml");
        answer(JFileChooser.class,chooser -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
        fire(frame,"Save as");
        assertEquals("JFractalView "+file.getPath(),frame.getTitle());

        fire(frame,"Zoom in");
        EventQueue.invokeAndWait(() -> find(frame,JSpinner.class).setValue(77));
        fire(frame,"Save");
        // The saved file is no longer held open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().equals(file.getCanonicalPath()));
        fire(frame,"Reset zoom");
        // The area and depth are changed before opening, so the values checked below can only come
        // from the saved file: the zoomed area and depth 77.
        EventQueue.invokeAndWait(() -> find(frame,JSpinner.class).setValue(5));
        open(frame,file);
        assertArea(view,-1.375,0.75,-0.125,-0.75);
        assertEquals(77,view.getIterationDepth());
    }

    @Test
    public void fileFiltersTakeXmlFilesAndSaveAsAlsoDirectories() throws Exception
    {
        File dir = tmp.getRoot();
        assertTrue(new XMLFilter().accept(dir,"a.xml"));
        // The XML filter matches the extension case-sensitively.
        assertFalse(new XMLFilter().accept(dir,"a.XML"));
        // A directory is accepted though its name has no .xml extension.
        assertTrue(new SaveXMLFilter().accept(dir));
        assertTrue(new SaveXMLFilter().accept(new File(dir,"a.xml")));
        assertFalse(new SaveXMLFilter().accept(new File(dir,"a.png")));
    }

    @Test
    public void screenShotWritesPngOfViewSize() throws Exception
    {
        JFractalView frame = start();
        // Waiting first ensures the widget holds a finished image to write.
        waitRendered(frame);
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        File file = new File(tmp.getRoot(),"shot.png");
        answer(JFileChooser.class,chooser -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
        fire(frame,"ScreenShot");
        BufferedImage image = ImageIO.read(file);
        // The worker renders at the canvas's getWidth and getHeight, so the PNG has the view's
        // size.
        assertEquals(view.getWidth(),image.getWidth());
        assertEquals(view.getHeight(),image.getHeight());
    }

    @Test
    public void newOpensSecondWindowAndKeepsFirst() throws Exception
    {
        JFractalView frame = start();
        fire(frame,"Zoom in");
        fire(frame,"New");
        int shown = 0;
        for (Window w : Window.getWindows()) if (w instanceof JFractalView && w.isShowing()) shown++;
        // Two showing frames means the one from "New" plus the original.
        assertEquals(2,shown);
        assertEquals("JFractalView new File",frame.getTitle());
        // The first frame keeps its zoomed area, so "New" does not reset the existing view.
        assertArea(find(frame,FractalViewWidget.class),-1.375,0.75,-0.125,-0.75);
    }

    @Test
    public void zoomInOutAndReset() throws Exception
    {
        JFractalView frame = start();
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        EventQueue.invokeAndWait(() -> find(frame,JSpinner.class).setValue(30));
        fire(frame,"Zoom in");
        assertArea(view,-1.375,0.75,-0.125,-0.75);
        fire(frame,"Zoom out");
        fire(frame,"Zoom out");
        // One zoom in and two zoom outs give a net factor of 2 around the centre (-0.75, 0). The
        // half width 1.25 becomes 2.5, giving -3.25 to 1.75, and the half height 1.5 becomes 3,
        // giving 3 to -3.
        assertArea(view,-3.25,3.0,1.75,-3.0);
        fire(frame,"Reset zoom");
        assertArea(view,-2.0,1.5,0.5,-1.5);
        // Resetting restores the area but keeps the depth set through the spinner.
        assertEquals(30,view.getIterationDepth());
    }

    @Test
    public void setZoomTakesTypedCornersRejectsBadInputAndCancels() throws Exception
    {
        JFractalView frame = start();
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        EventQueue.invokeAndWait(() -> find(frame,JSpinner.class).setValue(40));
        answer(SelectViewedAreaDialog.class,dlg -> { type(dlg,"-1","1","0","-0.5"); press(dlg,"Ok"); });
        fire(frame,"Set zoom");
        assertArea(view,-1.0,1.0,0.0,-0.5);
        assertEquals(40,view.getIterationDepth());

        AtomicReference<Object> message = closeMessage();
        AtomicReference<Boolean> stayed = new AtomicReference<>();
        answer(SelectViewedAreaDialog.class,dlg -> {
            type(dlg,"-2","2","x","-1");
            press(dlg,"Ok");
            // Records whether the dialog is still visible after Ok with bad input, before Cancel
            // closes it.
            stayed.set(dlg.isVisible());
            press(dlg,"Cancel");
        });
        fire(frame,"Set zoom");
        assertEquals("Wrong input!",message.get());
        assertTrue(stayed.get());
        // Cancel leaves the area that was accepted first.
        assertArea(view,-1.0,1.0,0.0,-0.5);
    }

    @Test
    public void spinnerSetsDepthAndNegativeGoesBackTo200() throws Exception
    {
        JFractalView frame = start();
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        JSpinner spinner = find(frame,JSpinner.class);
        EventQueue.invokeAndWait(() -> spinner.setValue(42));
        assertEquals(42,view.getIterationDepth());
        EventQueue.invokeAndWait(() -> spinner.setValue(-3));
        // A negative depth is replaced by 200 in both the spinner and the widget.
        assertEquals(200,spinner.getValue());
        assertEquals(200,view.getIterationDepth());
    }

    @Test
    public void aboutShowsMessage() throws Exception
    {
        JFractalView frame = start();
        AtomicReference<Object> message = closeMessage();
        fire(frame,"About");
        assertTrue(message.get().toString().startsWith("JFractalViewer"));
    }

    //
    // helpers
    //
    private static JFractalView start() throws Exception
    {
        // The reference carries the frame out of the event-thread lambda.
        AtomicReference<JFractalView> frame = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> { frame.set(new JFractalView()); frame.get().setVisible(true); });
        return frame.get();
    }

    /** Fires the menu item with this label through the frame, as a click does. */
    private static void fire(JFractalView frame,String label) throws Exception
    {
        // Searches the frame's AWT menu bar for the first item with this label. The frame handles
        // the event inside invokeAndWait, so the action finishes before fire returns; if that
        // action shows a modal dialog, it holds up this call until the dialog is answered. An
        // unknown label fails with an AssertionError naming it.
        MenuBar mb = frame.getMenuBar();
        for (int m = 0; m < mb.getMenuCount(); m++) {
            Menu menu = mb.getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                MenuItem item = menu.getItem(i);
                if (label.equals(item.getLabel())) {
                    EventQueue.invokeAndWait(() -> frame.actionPerformed(
                        new ActionEvent(item,ActionEvent.ACTION_PERFORMED,label)));
                    return;
                }
            }
        }
        throw new AssertionError(label);
    }

    /** Once a window holding a part of this type shows, hands that part to the action on the event thread. */
    private static <T> void answer(Class<T> type,Consumer<T> action)
    {
        // Every 50 ms, checks each showing window's component tree for the type. It hands the
        // first match to the action on the event thread and then ends, so one call answers exactly
        // one dialog.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        T part = w.isShowing() ? find(w,type) : null;
                        if (part != null) {
                            EventQueue.invokeLater(() -> action.accept(part));
                            return;
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        // A daemon poller whose dialog never appears does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Closes the next message dialog; the reference then holds its message. */
    private static AtomicReference<Object> closeMessage()
    {
        AtomicReference<Object> message = new AtomicReference<>();
        // Setting the pane's value closes the dialog that shows it.
        answer(JOptionPane.class,pane -> { message.set(pane.getMessage()); pane.setValue(JOptionPane.OK_OPTION); });
        return message;
    }

    /**
     * Depth-first search that returns the component itself when it matches, and null when nothing
     * in the tree matches.
     */
    private static <T> T find(Component c,Class<T> type)
    {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents()) {
                T found = find(child,type);
                if (found != null) return found;
            }
        return null;
    }

    private static void open(JFractalView frame,File file) throws Exception
    {
        // set after hiding, since the toolkit's own file dialog may reset the directory on hide
        answer(FileDialog.class,dlg -> {
            // Once hidden, the dialog reports the directory and file set here to the code that
            // opened it.
            dlg.setVisible(false);
            dlg.setDirectory(file.getParent()+File.separator);
            dlg.setFile(file.getName());
        });
        fire(frame,"Open");
    }

    private File write(String name,String text) throws Exception
    {
        File file = new File(tmp.getRoot(),name);
        Files.write(file.toPath(),text.getBytes("UTF-8"));
        return file;
    }

    /** Fills the dialog's four fields: upper left real and imag, lower right real and imag. */
    private static void type(Container dlg,String... texts)
    {
        int i = 0;
        // Fills TextFields in component order. Fewer than four texts throw an
        // ArrayIndexOutOfBoundsException.
        for (Component c : dlg.getComponents()) if (c instanceof TextField) ((TextField)c).setText(texts[i++]);
    }

    private static void press(SelectViewedAreaDialog dlg,String label)
    {
        // Calls the dialog's own action handler with the matching button as the event source, as a
        // click would.
        for (Component c : dlg.getComponents())
            if (c instanceof Button && label.equals(((Button)c).getLabel()))
                dlg.actionPerformed(new ActionEvent(c,ActionEvent.ACTION_PERFORMED,label));
    }

    /** Waits until the view paints more than one colour and the status bar is back at "ready". */
    private static void waitRendered(JFractalView frame) throws Exception
    {
        FractalViewWidget view = find(frame,FractalViewWidget.class);
        // A black, unrendered view is one colour, so the check needs both "ready" and a second
        // colour.
        BufferedImage img = new BufferedImage(view.getWidth(),view.getHeight(),BufferedImage.TYPE_INT_RGB);
        while (true) {
            view.paint(img.getGraphics());
            if (frame.statusBar.getText().equals("ready"))
                for (int y = 0; y < img.getHeight(); y++)
                    for (int x = 0; x < img.getWidth(); x++)
                        if (img.getRGB(x,y) != img.getRGB(0,0)) return;
            Thread.sleep(100);
        }
    }

    private static void assertArea(FractalViewWidget view,double ulReal,double ulImag,double lrReal,double lrImag)
    {
        // The 1e-12 tolerance absorbs rounding from the zoom arithmetic.
        assertEquals(ulReal,view.getUpperLeftReal(),1e-12);
        assertEquals(ulImag,view.getUpperLeftImag(),1e-12);
        assertEquals(lrReal,view.getLowerRightReal(),1e-12);
        assertEquals(lrImag,view.getLowerRightImag(),1e-12);
    }
}
