// Stand-in for the maker's hob.hlc.res.RcHlSet bundle (library not available): the texts RadiusSimu and the directory stand-in read.
package hob.hlc.res;

import hob.tools.HashtableResourceBundle;

public class RcHlSet extends HashtableResourceBundle
{
    protected final void getContents()
    {
        put("\u7340", "The RADIUS server rejected the logon: ");
        put("\u7341", "The RADIUS server asks: ");
        put("\u7773", "The password has expired and must be changed.");
    }
}
