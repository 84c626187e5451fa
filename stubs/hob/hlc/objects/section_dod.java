// Stand-in for the maker's hob.hlc.objects.section_dod (library not available): desktop-on-demand settings in XML, read with XStream.
package hob.hlc.objects;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;

public class section_dod
{
    private ArrayList content = new ArrayList();

    public static XStream m_get_xstream()
    {
        XStream dsl_xstream = new XStream();
        dsl_xstream.alias("section_dod", section_dod.class);
        dsl_xstream.alias("entry_dod", entry_dod.class);
        dsl_xstream.allowTypes(new Class[] {section_dod.class, entry_dod.class});
        return dsl_xstream;
    }

    public ArrayList getContent()
    {
        return content;
    }
}
