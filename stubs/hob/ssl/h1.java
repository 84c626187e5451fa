// Stand-in for the maker's hob.ssl.h1 certificate functions (library not available): parsing with CertificateFactory, keys with KeyFactory.
package hob.ssl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

public class h1
{
    private static BigInteger m_num(i2 dsl_par, int in_idx)
    {
        i1 dsl_elem = dsl_par.p[in_idx];
        return new BigInteger(1, Arrays.copyOfRange(dsl_elem.b, dsl_elem.o, dsl_elem.o + dsl_elem.l));
    }

    private static byte[] m_time(long lo_time)
    {
        return ByteBuffer.allocate(8).putLong(lo_time).array();
    }

    // Parses a DER X.509 certificate into pdsl_out[0]; 0 = ok.
    public static int H1p1(byte[] pby_buf, int in_off, int in_len, int in_arg1, int in_arg2, Object o_arg, int in_arg3, x1[] pdsl_out)
    {
        try
        {
            X509Certificate dsl_cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pby_buf, in_off, in_len));
            x1 dsl_acc = new x1();
            dsl_acc.IRD = new i1(dsl_cert.getIssuerX500Principal().getEncoded());
            dsl_acc.SRD = new i1(dsl_cert.getSubjectX500Principal().getEncoded());
            PublicKey dsl_key = dsl_cert.getPublicKey();
            dsl_acc.Pty = 3;
            if (dsl_key instanceof RSAPublicKey)
            {
                dsl_acc.Pty = 0;
                dsl_acc.SPar = new i2(((RSAPublicKey) dsl_key).getModulus().toByteArray(), ((RSAPublicKey) dsl_key).getPublicExponent().toByteArray());
            }
            else if (dsl_key instanceof DSAPublicKey)
            {
                DSAParams dsl_params = ((DSAPublicKey) dsl_key).getParams();
                dsl_acc.Pty = 1;
                dsl_acc.SPar = new i2(((DSAPublicKey) dsl_key).getY().toByteArray(), dsl_params.getP().toByteArray(), dsl_params.getQ().toByteArray(), dsl_params.getG().toByteArray());
            }
            else if (dsl_key instanceof ECPublicKey)
            {
                ECPoint dsl_w = ((ECPublicKey) dsl_key).getW();
                AlgorithmParameters dsl_params = AlgorithmParameters.getInstance("EC");
                dsl_params.init(((ECPublicKey) dsl_key).getParams());
                dsl_acc.Pty = 2;
                dsl_acc.SPar = new i2(dsl_w.getAffineX().toByteArray(), dsl_w.getAffineY().toByteArray(), dsl_params.getEncoded());
            }
            dsl_acc.NBe = new i2(m_time(dsl_cert.getNotBefore().getTime()));
            dsl_acc.NAf = new i2(m_time(dsl_cert.getNotAfter().getTime()));
            pdsl_out[0] = dsl_acc;
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    // Compares two encoded DNs: returns 0, pin_rc[0] 0 when equal.
    public static int H1h1(i1 dsl_dn1, i1 dsl_dn2, int[] pin_rc)
    {
        pin_rc[0] = H1g1(dsl_dn1.b, dsl_dn1.o, dsl_dn1.l, dsl_dn2.b, dsl_dn2.o, dsl_dn2.l);
        return 0;
    }

    public static int H1M(i2 dsl_par, r3[] pdsl_out)
    {
        try
        {
            pdsl_out[0] = new r3();
            pdsl_out[0].ds_key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(m_num(dsl_par, 0), m_num(dsl_par, 1)));
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static int H1O(i2 dsl_par, d2[] pdsl_out)
    {
        try
        {
            pdsl_out[0] = new d2();
            pdsl_out[0].ds_key = (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(
                new DSAPublicKeySpec(m_num(dsl_par, 0), m_num(dsl_par, 1), m_num(dsl_par, 2), m_num(dsl_par, 3)));
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static int H1N(i2 dsl_par, d1[] pdsl_out)
    {
        try
        {
            AlgorithmParameters dsl_params = AlgorithmParameters.getInstance("EC");
            i1 dsl_enc = dsl_par.p[2];
            dsl_params.init(Arrays.copyOfRange(dsl_enc.b, dsl_enc.o, dsl_enc.o + dsl_enc.l));
            pdsl_out[0] = new d1();
            pdsl_out[0].ds_key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(new ECPoint(m_num(dsl_par, 0), m_num(dsl_par, 1)), dsl_params.getParameterSpec(ECParameterSpec.class)));
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    // Compares in_count elements; 0 = equal.
    public static int H1T(i2 dsl_a, int in_idx_a, i2 dsl_b, int in_idx_b, int in_count)
    {
        for (int i = 0; i < in_count; i++)
        {
            i1 dsl_ea = dsl_a.p[in_idx_a + i];
            i1 dsl_eb = dsl_b.p[in_idx_b + i];
            if (H1g1(dsl_ea.b, dsl_ea.o, dsl_ea.l, dsl_eb.b, dsl_eb.o, dsl_eb.l) != 0)
                return 1;
        }
        return 0;
    }

    // Compares two byte ranges; 0 = equal.
    public static int H1g1(byte[] pby1, int in_o1, int in_l1, byte[] pby2, int in_o2, int in_l2)
    {
        return Arrays.equals(pby1, in_o1, in_o1 + in_l1, pby2, in_o2, in_o2 + in_l2) ? 0 : 1;
    }
}
