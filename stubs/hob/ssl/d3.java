// Stand-in for the maker's hob.ssl.d3 (library not available): DSA and EC key sizes.
package hob.ssl;

public class d3
{
    public static int D1H(d2 dsl_dsa)
    {
        return dsl_dsa.ds_key.getParams().getP().bitLength();
    }

    public static int D1C(d1 dsl_ec)
    {
        return dsl_ec.ds_key.getParams().getCurve().getField().getFieldSize();
    }
}
