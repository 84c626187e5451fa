// Stand-in for the maker's hob.hlc.objects.entry_dod (library not available): one desktop-on-demand entry.
package hob.hlc.objects;

public class entry_dod
{
    private String str_give_KB;

    public String getStr_give_KB()
    {
        return str_give_KB;
    }
}
