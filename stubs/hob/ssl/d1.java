// Stand-in for the maker's hob.ssl.d1 (library not available): an EC public key.
package hob.ssl;

import java.security.interfaces.ECPublicKey;

public class d1
{
    ECPublicKey ds_key;
}
