// Stand-in for the maker's hob.ssl.x1 (library not available): the parts of a parsed certificate.
package hob.ssl;

public class x1
{
    public i1 IRD;  // issuer DN, encoded
    public i1 SRD;  // subject DN, encoded
    public int Pty; // public key type: 0 RSA, 1 DSA, 2 EC, 3 other
    public i2 SPar; // public key numbers
    public i2 NBe;  // validity start
    public i2 NAf;  // validity end
}
