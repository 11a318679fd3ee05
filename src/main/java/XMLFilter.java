import java.io.File;
import java.io.FilenameFilter;

/**
 * file name filter for parsing of XML files.
 */
class XMLFilter implements FilenameFilter
{
    public boolean accept(File dir,String name)
    {
        // The match is case-sensitive, so names ending in ".XML" are not listed.
        return (name.endsWith(".xml"));
    }
}
