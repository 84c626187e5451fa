// Stand-in for the maker's hob.ssl.d2 (library not available): a DSA public key.
package hob.ssl;

import java.security.interfaces.DSAPublicKey;

public class d2
{
    DSAPublicKey ds_key;
}
