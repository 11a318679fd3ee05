/*
 * Provides a modal dialog for editing the two corners of the viewed area as text. The constructor
 * fills four text fields from the given values. showDialog makes the dialog visible, which blocks
 * until actionPerformed hides it, and then reports whether Ok was pressed. On Ok the fields are
 * parsed into the doubles returned by the getters; a parse error keeps the dialog open for
 * correction.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class SelectViewedAreaDialog extends Dialog implements ActionListener
{
    public SelectViewedAreaDialog(Frame owner,
                                  double ul_real,double ul_imag,
                                  double lr_real,double lr_imag)
    {
        super(owner,"Select fractal subset",true);

        // The grid has four rows of three cells, filled in add order. The first row is a blank
        // cell and the two headers, then one row per corner, then a blank cell, Cancel and Ok.
        setLayout(new GridLayout(4,3,5,5));
        add(new Panel());
        add(new Label("Real"));
        add(new Label("Imag"));
        add(new Label("Upper left:"));
        add(this.ul_real = new TextField(String.valueOf(ul_real)));
        add(this.ul_imag = new TextField(String.valueOf(ul_imag)));
        add(new Label("Lower right:"));
        add(this.lr_real = new TextField(String.valueOf(lr_real)));
        add(this.lr_imag = new TextField(String.valueOf(lr_imag)));
        add(new Panel());
        pack();
        add(cancelbutton = new Button("Cancel"));
        add(okbutton = new Button("Ok"));

        okbutton.addActionListener(this);
        cancelbutton.addActionListener(this);
    }

    public final boolean showDialog()
    {
        setVisible(true);
        return accepted;
    }

    public final double getUpperLeftReal() { return ulreal; }
    public final double getUpperLeftImag() { return ulimag; }
    public final double getLowerRightReal() { return lrreal; }
    public final double getLowerRightImag() { return lrimag; }

    public void actionPerformed(ActionEvent e)
    {
        // accepted is true for Ok and false for Cancel; Cancel only hides the dialog.
        if (accepted = (e.getSource() == okbutton)) {
            // entry follows the field being parsed, in the order lr_real, lr_imag, ul_real,
            // ul_imag. If lr_imag holds "abc", that field is cleared and focused. The return skips
            // setVisible(false), so the dialog stays open.
            TextField entry = lr_real;
            try {
                lrreal = Double.parseDouble(lr_real.getText());
                lrimag = Double.parseDouble((entry = lr_imag).getText());
                ulreal = Double.parseDouble((entry = ul_real).getText());
                ulimag = Double.parseDouble((entry = ul_imag).getText());
            } catch (NumberFormatException ne) {
                JOptionPane.showMessageDialog(this,
                                              "Wrong input!",
                                              "JFractalView",JOptionPane.ERROR_MESSAGE);
                entry.setText("");
                entry.requestFocus();
                return;
            }
        }
        setVisible(false);
    }

    private Button okbutton;
    private Button cancelbutton;

    boolean accepted = false;
    double ulreal, ulimag, lrreal, lrimag;

    private TextField ul_real;
    private TextField ul_imag;
    private TextField lr_real;
    private TextField lr_imag;
}
