/*
 * Reads fractal view parameters from an XML document as a SAX handler: the corners come from the
 * real and imag attributes of upper_left and lower_right, and the iteration depth from the text of
 * iteration_depth. startElement and endElement raise and clear a flag so that characters parses
 * only text inside that element. The public fields start at defaults, and whatever elements the
 * file contains overwrite them; the caller reads them after parsing.
 */
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FractalSAXParser extends DefaultHandler implements ContentHandler
{
    public FractalSAXParser()
    {
        ;
    }

    public void startElement(String namespaceURI,String lName,String qName,Attributes attrs)
        throws SAXException
    {
        try {
            if (qName == "iteration_depth") {
                itdepth_tag = true;
            } else if (qName == "upper_left") {
                ul_real = Double.parseDouble(attrs.getValue("real"));
                ul_imag = Double.parseDouble(attrs.getValue("imag"));
            } else if (qName == "lower_right") {
                lr_real = Double.parseDouble(attrs.getValue("real"));
                lr_imag = Double.parseDouble(attrs.getValue("imag"));
            }
        } catch (NumberFormatException e) {
            // The number error is rethrown as a SAXException, so the whole parse stops and the
            // caller receives a SAXException.
            throw new SAXException(e.toString());
        }
    }

    public void endElement(String namespaceURI,String sName,String qName)
        throws SAXException
    {
        if (qName == "iteration_depth") itdepth_tag = false;
    }

    public void characters(char[] buf,int offset,int len)
        throws SAXException
    {
        try {
            if (itdepth_tag) iteration_depth = Integer.parseInt(new String(buf,offset,len));
        } catch (NumberFormatException e) {
            throw new SAXException(e.toString());
        }
    }

    // default values if not set in XML file
    public int iteration_depth = 200;
    public double ul_real = -2.0;
    public double ul_imag =  1.5;
    public double lr_real =  0.5;
    public double lr_imag = -1.5;

    /**
     * True only between the start and end of iteration_depth.
     */
    private boolean itdepth_tag = false;
}
