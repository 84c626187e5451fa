// Stand-in for the maker's hob.ssl.r3 (library not available): an RSA public key.
package hob.ssl;

import java.security.interfaces.RSAPublicKey;

public class r3
{
    RSAPublicKey ds_key;
}
