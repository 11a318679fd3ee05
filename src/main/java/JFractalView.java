/*
 * Runs a fractal viewer window: an AWT frame whose menus and iteration-depth spinner drive a
 * FractalViewWidget, and which loads and stores the viewed area as small XML files. Menu events
 * reach actionPerformed, which hands them to the private action methods or straight to the widget;
 * spinner changes go through stateChanged into the widget. Opening parses a file with
 * FractalSAXParser and passes its corners and depth to the widget and spinner. Saving builds a DOM
 * from the widget's current values in the same element layout and writes it out. fileName is
 * shared state: null for an unsaved window, set by opening or Save as, and read by the title and
 * Save.
 */
import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JFractalView extends Frame implements ActionListener,ChangeListener
{
    /**
     * Program entry point.
     */
    public static void main(String[] args)
    {
        // Each window is independent, and File > New can open more of them in the same JVM.
        JFractalView mainwindow = new JFractalView();
        mainwindow.setVisible(true);
    }

    // Constructor
    public JFractalView()
    {
        // No file is known yet, so the title shows the placeholder for an unsaved window.
        setTitleText();
        setSize(400,400);

        // menus
        MenuBar mb = new MenuBar();
        Menu fileMenu = new Menu("File");
        fileMenu.add(fileNew = new MenuItem("New"));
        fileMenu.add(fileOpen = new MenuItem("Open"));

        fileMenu.add(fileSave = new MenuItem("Save"));
        fileMenu.add(fileSaveAs = new MenuItem("Save as"));

        fileMenu.addSeparator();
        fileMenu.add(screenShot = new MenuItem("ScreenShot"));

        fileMenu.addSeparator();
        fileMenu.add(fileQuit = new MenuItem("Quit"));
        mb.add(fileMenu);

        Menu viewMenu = new Menu("View");
        viewMenu.add(viewResetZoom = new MenuItem("Reset zoom"));
        viewMenu.add(viewZoomIn    = new MenuItem("Zoom in"));
        viewMenu.add(viewZoomOut   = new MenuItem("Zoom out"));
        viewMenu.add(viewSetZoom   = new MenuItem("Set zoom"));
        mb.add(viewMenu);

        Menu helpMenu = new Menu("Help");
        helpMenu.add(helpAbout = new MenuItem("About"));
        // Registers Help as the menu bar's help menu, which the platform may place apart from the
        // other menus.
        mb.setHelpMenu(helpMenu);

        setMenuBar(mb);

        // shortcuts for menu items
        fileNew.setShortcut(new MenuShortcut(KeyEvent.VK_N,false));
        // Every item registers this frame so that actionPerformed receives it. A shortcut built
        // with false needs only the platform's menu modifier key (for example Ctrl+N), not Shift
        // as well.
        fileNew.addActionListener(this);
        fileQuit.setShortcut(new MenuShortcut(KeyEvent.VK_Q,false));
        fileQuit.addActionListener(this);
        fileOpen.setShortcut(new MenuShortcut(KeyEvent.VK_O,false));
        fileOpen.addActionListener(this);
        screenShot.setShortcut(new MenuShortcut(KeyEvent.VK_PRINTSCREEN,false));
        screenShot.addActionListener(this);

        fileSave.setShortcut(new MenuShortcut(KeyEvent.VK_S,false));
        fileSave.addActionListener(this);
        // Save as has no shortcut and is reached only through the menu.
        fileSaveAs.addActionListener(this);

        viewResetZoom.setShortcut(new MenuShortcut(KeyEvent.VK_BACK_SPACE,false));
        viewResetZoom.addActionListener(this);
        viewZoomIn.setShortcut(new MenuShortcut(KeyEvent.VK_PLUS,false));
        viewZoomIn.addActionListener(this);
        viewZoomOut.setShortcut(new MenuShortcut(KeyEvent.VK_MINUS,false));
        viewZoomOut.addActionListener(this);
        viewSetZoom.setShortcut(new MenuShortcut(KeyEvent.VK_ENTER,false));
        viewSetZoom.addActionListener(this);

        helpAbout.setShortcut(new MenuShortcut(KeyEvent.VK_F1,false));
        helpAbout.addActionListener(this);

        setLayout(new BorderLayout());
        // Labels
        statusBar = new Label("ready",Label.LEFT);

        // Fractal viewer
        add(view=new FractalViewWidget(this),BorderLayout.CENTER);

        // buttons and fractal parameter panel
        Panel buttonpanel = new Panel();
        // 5-pixel gaps; the status label goes west and the spinner east.
        buttonpanel.setLayout(new BorderLayout(5,5));

        // add status bar
        buttonpanel.add(statusBar,BorderLayout.WEST);
 
        // add iteration depth spinner field
        buttonpanel.add(itdepthspinner=new JSpinner(),BorderLayout.EAST);
        itdepthspinner.setToolTipText("Iteration Depth");
        // The spinner starts at the widget's current depth, and its listener is added only
        // afterwards, so this first value does not call stateChanged during construction.
        itdepthspinner.setValue(new Integer(view.getIterationDepth()));
        itdepthspinner.addChangeListener(this);

        add(buttonpanel,BorderLayout.SOUTH);
        // pack sizes the frame to its components' preferred sizes, so it runs last, once the
        // menus, widget and bottom panel are all in place.
        pack();
    }

    // event management
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

             // Sources are matched by identity against the stored menu items; an event from any
             // other source matches none and is ignored.
             if (source == fileQuit) quitAction();
        else if (source == fileNew) newAppAction();
        else if (source == fileOpen) openAction();
        else if (source == fileSave) saveAction();
        else if (source == fileSaveAs) saveAsAction();
        else if (source == screenShot) view.takeScreenShot();
        else if (source == viewResetZoom) view.resetView();
        else if (source == viewZoomIn) view.zoomIn();
        else if (source == viewZoomOut) view.zoomOut();
        else if (source == viewSetZoom) setZoomAction();
        else if (source == helpAbout) helpAboutAction();
    }

    public void stateChanged(ChangeEvent e)
    {
        int value = ((Integer)itdepthspinner.getValue()).intValue();
        // A negative entry such as -5 is replaced by 200. That setValue fires another change
        // event, which passes 200 to the widget, so the spinner never hands the widget a negative
        // depth.
        if (value<0) itdepthspinner.setValue(new Integer(200));
        else view.setIterationDepth(value);
    }

    //
    // menu action functions
    //
    private final void quitAction()
    {
        // System.exit ends the whole JVM, so Quit in any window also closes every window opened
        // with New.
        dispose();
        System.exit(0);
    }

    private final void newAppAction()
    {
        // The new window gets its own widget, spinner and fileName, and shares no state with this
        // one.
        JFractalView mainwindow = new JFractalView();
        mainwindow.setVisible(true);
    }

    private final void openAction()
    {
        FileDialog dlg = new FileDialog(this,"Open a new fractal description.",FileDialog.LOAD);
        dlg.setFilenameFilter(new XMLFilter());
        // The dialog is modal, so setVisible blocks until the user picks a file or cancels.
        dlg.setVisible(true);

        // no file chosen when the dialog was cancelled
        String filename = (dlg.getFile() != null)
                ? new StringBuffer().append(dlg.getDirectory()).append(dlg.getFile()).toString()
                : null;

        if (filename != null) {
            try {
                // create a parser object
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                // If the parser does not recognise one of these features, setFeature throws, and
                // the catch below reports that like any other failure to open.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
                SAXParser saxParser = factory.newSAXParser();

                // parse the file with our local parser
                FractalSAXParser handler = new FractalSAXParser();
                // Parsing runs to completion here. Handler fields keep their defaults for any
                // element the file leaves out: a file holding only iteration_depth keeps the
                // default corners.
                saxParser.parse(new File(filename),handler);

                // set the new fractal view parameters
                view.setViewedArea(handler.ul_real,handler.ul_imag,handler.lr_real,handler.lr_imag,handler.iteration_depth);
                // Setting the spinner fires stateChanged, which sends the same depth to the widget
                // again; a negative depth from the file, such as -1, becomes 200 there.
                itdepthspinner.setValue(new Integer(handler.iteration_depth));
                // set file name
                fileName = filename;
                // fileName changes only after a successful parse, so a failed open keeps the
                // previous name and title.
                setTitleText();
            } catch (Throwable t) {
                // Catching Throwable turns every failure into a message box instead of letting it
                // leave the event handler; this covers I/O errors, malformed XML and number errors
                // wrapped in SAXException.
                JOptionPane.showMessageDialog(this,
                                              new StringBuffer().append("Error while opening file:\n")
                                                                .append(t.getMessage()).toString(),
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private final void helpAboutAction()
    {
        JOptionPane.showMessageDialog(this,
                                      "JFractalViewer\n"+
                                      "GPL-Software hacked for you by Max Beispiel.",
                                      "JFractalView",JOptionPane.INFORMATION_MESSAGE);
    }

    private final void setTitleText()
    {
        // The title is "JFractalView " followed by the full path, or "new File" while fileName is
        // null.
        setTitle(new StringBuffer().append("JFractalView ").append((fileName != null)?fileName:"new File").toString());
    }

    private final void saveAction()
    {
        // With no name yet, Save hands over to Save as, which sets fileName and calls back here.
        // If that chooser is cancelled, nothing is written.
        if (fileName == null) saveAsAction();
        else {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.newDocument();
                // Builds the layout FractalSAXParser reads: a root holding iteration_depth as
                // text, plus upper_left and lower_right with real and imag attributes. The reader
                // does not check the root's name.
                Element rootElement = doc.createElement("mandelbrot_set");
                doc.appendChild(rootElement);
                Element itdepth = doc.createElement("iteration_depth");
                rootElement.appendChild(itdepth);
                itdepth.appendChild(doc.createTextNode(String.valueOf(view.getIterationDepth())));
                Element ul = doc.createElement("upper_left");
                // Double.toString output parses back to the same double, so a saved view reopens
                // with exactly the same corners.
                ul.setAttribute("real",String.valueOf(view.getUpperLeftReal()));
                ul.setAttribute("imag",String.valueOf(view.getUpperLeftImag()));
                rootElement.appendChild(ul);
                Element lr = doc.createElement("lower_right");
                lr.setAttribute("real",String.valueOf(view.getLowerRightReal()));
                lr.setAttribute("imag",String.valueOf(view.getLowerRightImag()));
                rootElement.appendChild(lr);

                // write document to file
                TransformerFactory tFactory = TransformerFactory.newInstance();
                // With no stylesheet, newTransformer returns an identity transform that only
                // serialises the DOM.
                Transformer transformer = tFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                // try-with-resources closes the writer even if transform throws; FileWriter
                // overwrites any existing file at this path.
                try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
                    StreamResult result = new StreamResult(out);
                    transformer.transform(source,result);
                }
                // Updates the title, which matters when Save as has just changed fileName.
                setTitleText();
            } catch (ParserConfigurationException pce) {
                // Each failure kind gets its own message. Nothing is retried, and fileName keeps
                // any value Save as just gave it.
                JOptionPane.showMessageDialog(this,
                                              new StringBuffer().append("DOM Parser configuration error:\n")
                                                                .append(pce.getMessage()).toString(),
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);                
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                                              new StringBuffer().append("File I/O error:\n")
                                                                .append(ioe.getMessage()).toString(),
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);                
            } catch (TransformerConfigurationException tce) {
                JOptionPane.showMessageDialog(this,
                                              new StringBuffer().append("Error while preparing XML builder:\n")
                                                                .append(tce.getMessage()).toString(),
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);                
            } catch (TransformerException te) {
                JOptionPane.showMessageDialog(this,
                                              new StringBuffer().append("Error while building XML file:\n")
                                                                .append(te.getMessage()).toString(),
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);                
            }
        }
    }

    private final void saveAsAction()
    {
        // A null fileName opens the chooser in the user's default directory; otherwise it starts
        // from the current file's path.
        JFileChooser dlg = new JFileChooser(fileName);
        dlg.setFileFilter(new SaveXMLFilter());
        if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The chosen path is stored before saving and used exactly as selected; no extension
            // is appended.
            fileName = dlg.getSelectedFile().getAbsolutePath();
            saveAction();
        }
    }

    private final void setZoomAction()
    {
        // The dialog starts filled with the widget's current corners.
        SelectViewedAreaDialog dlg = new SelectViewedAreaDialog(this,
                                         view.getUpperLeftReal(), view.getUpperLeftImag(),
                                         view.getLowerRightReal(),view.getLowerRightImag());
        // showDialog blocks until Ok or Cancel. Only Ok applies the new corners, and the current
        // iteration depth is kept.
        if (dlg.showDialog())
            view.setViewedArea(dlg.getUpperLeftReal(), dlg.getUpperLeftImag(),
                               dlg.getLowerRightReal(),dlg.getLowerRightImag(),view.getIterationDepth());
    }

    // describe components
    private MenuItem fileNew;
    private MenuItem fileOpen;
    private MenuItem fileSave;
    private MenuItem fileSaveAs;
    private MenuItem fileQuit;

    private MenuItem screenShot;

    private MenuItem viewResetZoom;
    private MenuItem viewZoomIn;
    private MenuItem viewZoomOut;
    private MenuItem viewSetZoom;

    private MenuItem helpAbout;

    // Labels
    public Label statusBar;

    private FractalViewWidget view;
    /**
     * Null until a file is opened or saved under a name; read by the title, Save and Save as.
     */
    private String fileName;

    /**
     * Holds the iteration depth shown to the user; stateChanged forwards its value to the widget.
     */
    private JSpinner itdepthspinner;
}
