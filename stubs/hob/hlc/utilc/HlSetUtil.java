// Stand-in for the maker's hob.hlc.utilc.HlSetUtil (library not available): looks up directory items.
package hob.hlc.utilc;

import hob.hlc.HlSet;
import hob.hlc.cipset;

public class HlSetUtil
{
    private HlSet dsl_hlset;

    public void setReferenceEA(HlSet dsl_hlset)
    {
        this.dsl_hlset = dsl_hlset;
    }

    // The id of the directory item with this DN (in the directory stand-in the DN itself), null when there is none.
    public String getID(String str_dn) throws Exception
    {
        return dsl_hlset.getfiles(str_dn, new String[] {""}, new int[] {0})[0].isEmpty() ? null : str_dn;
    }
}
