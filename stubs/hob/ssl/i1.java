// Stand-in for the maker's hob.ssl.i1 (library not available): a byte range.
package hob.ssl;

public class i1
{
    public byte[] b;
    public int o;
    public int l;

    public i1(byte[] b)
    {
        this.b = b;
        this.l = b.length;
    }
}
