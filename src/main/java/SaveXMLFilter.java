import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * file filter for the Save as dialog: directories and XML files.
 */
class SaveXMLFilter extends FileFilter
{
    public boolean accept(File f)
    {
        // Directories stay listed so the user can walk into them; files match as in the Open dialog.
        return (f.isDirectory() || new XMLFilter().accept(f.getParentFile(),f.getName()));
    }

    public String getDescription()
    {
        return "XML files";
    }
}
