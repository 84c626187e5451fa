// Stand-in for the maker's hob.ssl.i2 (library not available): a list of byte ranges.
package hob.ssl;

public class i2
{
    public int c;
    public i1[] p;

    public i2(byte[]... ppby)
    {
        c = ppby.length;
        p = new i1[c];
        for (int i = 0; i < c; i++)
            p[i] = new i1(ppby[i]);
    }
}
