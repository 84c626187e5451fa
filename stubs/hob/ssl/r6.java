// Stand-in for the maker's hob.ssl.r6 (library not available): RSA key size.
package hob.ssl;

public class r6
{
    public static int R6D(r3 dsl_rsa)
    {
        return dsl_rsa.ds_key.getModulus().bitLength();
    }
}
