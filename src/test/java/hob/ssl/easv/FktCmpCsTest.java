/*
 * Runs FktCmpCs.FktCmpBinCerts on DER certificate files: each flag bit from 1 to 0x20 selects one
 * check; a match yields {1, 0}, a mismatch yields 0 with an errinf from -100 to -106 naming the
 * check, and unparsable input gives a negative result.
 */
package hob.ssl.easv;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class FktCmpCsTest
{
    // a1, a2: CN=a, RSA 1024, other keys and validity; b: CN=b, RSA 2048; ec: CN=a, EC P-256
    static byte[] cert(String sName) throws Exception
    {
        // The path is relative, so the tests need the project root as working directory.
        return Files.readAllBytes(Paths.get("src/test/resources/certs/" + sName + ".der"));
    }

    // Returns {result, errinf}.
    static int[] compare(byte[] pby1, byte[] pby2, int iFlags)
    {
        // Seeded with 99 so an expected errinf of 0 proves the call wrote it.
        int[] piErrinf = {99};
        int iRet = FktCmpCs.FktCmpBinCerts(pby1, 0, pby1.length, pby2, 0, pby2.length, iFlags, piErrinf);
        return new int[] {iRet, piErrinf[0]};
    }

    @Test
    void sameCertificateIsEqualUnderAllBits() throws Exception
    {
        assertArrayEquals(new int[] {1, 0}, compare(cert("a1"), cert("a1"), 0x3F));
        // only the parts asked for count: a2 has the same issuer, subject, key type and size
        assertArrayEquals(new int[] {1, 0}, compare(cert("a1"), cert("a2"), 1 | 2 | 4));
    }

    @Test
    void eachDifferingPartHasItsOwnErrinf() throws Exception
    {
        assertArrayEquals(new int[] {0, -100}, compare(cert("a1"), cert("b"), 1));
        assertArrayEquals(new int[] {0, -101}, compare(cert("a1"), cert("b"), 2));
        // Bit 4 gives -102 for a differing key type (RSA against EC) and -103 for differing RSA
        // sizes (1024 against 2048).
        assertArrayEquals(new int[] {0, -102}, compare(cert("a1"), cert("ec"), 4));
        assertArrayEquals(new int[] {0, -103}, compare(cert("a1"), cert("b"), 4));
        assertArrayEquals(new int[] {0, -104}, compare(cert("a1"), cert("a2"), 8));
        assertArrayEquals(new int[] {0, -105}, compare(cert("a1"), cert("a2"), 0x10));
        assertArrayEquals(new int[] {0, -106}, compare(cert("a1"), cert("a2"), 0x20));
        // a1 and a2 differ under bits 8, 0x10 and 0x20, yet only bit 8's -104 is reported.
        assertArrayEquals(new int[] {0, -104}, compare(cert("a1"), cert("a2"), 0x3F));
        assertArrayEquals(new int[] {1, 0}, compare(cert("ec"), cert("ec"), 0x3F));
    }

    @Test
    void unparsableCertificates() throws Exception
    {
        byte[] pbyJunk = "no certificate".getBytes();
        // The result shows which input failed to parse: -3 for the first, -4 for the second.
        assertEquals(-3, compare(pbyJunk, cert("a1"), 0x3F)[0]);
        assertEquals(-4, compare(cert("a1"), pbyJunk, 0x3F)[0]);
    }
}
