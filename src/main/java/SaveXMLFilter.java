import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * file filter for the Save as dialog: directories and XML files.
 */
class SaveXMLFilter extends FileFilter
{
    public boolean accept(File f)
    {
        // Directories stay listed so the user can walk into them; the match is case-sensitive,
        // as in XMLFilter.
        return (f.isDirectory() || f.getName().endsWith(".xml"));
    }

    public String getDescription()
    {
        return "XML files";
    }
}
