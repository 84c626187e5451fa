// Stand-in for the maker's hob.hlc.HlSet (library not available): secret encryption, the metering/sync datagram and the directory access.
package hob.hlc;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HlSet
{
    public static final int iIdxMode = 0;
    public static final int iIdxRemPortUDP = 1;

    protected static ResourceBundle res;

    public static void setRes(ResourceBundle dsl_res)
    {
        res = dsl_res;
    }

    public abstract Vector[] getfiles(String str_id, String[] pstr_types, int[] pin_inherit) throws Exception;

    private static Cipher m_get_cipher(int in_mode, char[] pch_key, byte[] pby_iv) throws Exception
    {
        byte[] pby_key = MessageDigest.getInstance("SHA-256").digest(new String(pch_key).getBytes(StandardCharsets.UTF_8));
        Cipher dsl_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        dsl_cipher.init(in_mode, new SecretKeySpec(pby_key, "AES"), new GCMParameterSpec(128, pby_iv));
        return dsl_cipher;
    }

    // Encrypts with a key derived from pch_key; the result is base64 text.
    public static boolean AUrps1(char[] pch_clear, char[] pch_key, char[][] ppch_out)
    {
        try
        {
            byte[] pby_iv = new byte[12];
            new SecureRandom().nextBytes(pby_iv);
            byte[] pby_enc = m_get_cipher(Cipher.ENCRYPT_MODE, pch_key, pby_iv).doFinal(new String(pch_clear).getBytes(StandardCharsets.UTF_8));
            ppch_out[0] = Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + pby_enc.length).put(pby_iv).put(pby_enc).array()).toCharArray();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Decrypts text made by AUrps1 with the same key; false for anything else.
    public static boolean AUrps2(char[] pch_enc, char[] pch_key, char[][] ppch_out)
    {
        try
        {
            byte[] pby_all = Base64.getDecoder().decode(new String(pch_enc).trim());
            byte[] pby_clear = m_get_cipher(Cipher.DECRYPT_MODE, pch_key, java.util.Arrays.copyOf(pby_all, 12)).doFinal(pby_all, 12, pby_all.length - 12);
            ppch_out[0] = new String(pby_clear, StandardCharsets.UTF_8).toCharArray();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Datagram: mode (1 byte), reply port (2), interval (4), presence bits (1: key, 2: counts, 4: data), then each array present as 4-byte length and bytes.
    public static byte[] setupSendData(int in_mode, int in_reply_port, byte[] pby_key, byte[] pby_counts, int in_interval, byte[] pby_data)
    {
        byte[][] ppby_parts = {pby_key, pby_counts, pby_data};
        int in_len = 8;
        int in_flags = 0;
        for (int i = 0; i < 3; i++)
            if (ppby_parts[i] != null)
            {
                in_flags |= 1 << i;
                in_len += 4 + ppby_parts[i].length;
            }
        ByteBuffer dsl_buf = ByteBuffer.allocate(in_len);
        dsl_buf.put((byte) in_mode).putShort((short) in_reply_port).putInt(in_interval).put((byte) in_flags);
        for (byte[] pby_part : ppby_parts)
            if (pby_part != null)
                dsl_buf.putInt(pby_part.length).put(pby_part);
        return dsl_buf.array();
    }

    // Returns {mode without the 4 bit, reply port} and fills ppby_trans with the arrays present, or null for no such datagram.
    public static int[] readRecvData(byte[] pby_recv, byte[][] ppby_trans, boolean bo_udp) throws UnsupportedEncodingException
    {
        if (pby_recv == null || pby_recv.length < 8 || (pby_recv[7] & 0xF8) != 0)
            return null;
        ByteBuffer dsl_buf = ByteBuffer.wrap(pby_recv);
        int in_mode = dsl_buf.get() & 0xFF;
        int in_port = dsl_buf.getShort() & 0xFFFF;
        dsl_buf.getInt();
        int in_flags = dsl_buf.get();
        byte[][] ppby_found = new byte[2][];
        int in_found = 0;
        for (int i = 0; i < 3; i++)
            if ((in_flags & (1 << i)) != 0)
            {
                if (dsl_buf.remaining() < 4)
                    return null;
                int in_len = dsl_buf.getInt();
                if (in_len < 0 || in_len > dsl_buf.remaining() || in_found == 2)
                    return null;
                ppby_found[in_found] = new byte[in_len];
                dsl_buf.get(ppby_found[in_found++]);
            }
        if (dsl_buf.hasRemaining())
            return null;
        ppby_trans[0] = ppby_found[0];
        ppby_trans[1] = ppby_found[1];
        return new int[] {in_mode & ~4, in_port};
    }

    // Puts each header value and the data length (4 bytes each) in front of the data.
    public static byte[] addHOBHeader(byte[] pby_data, int[] pin_header)
    {
        ByteBuffer dsl_buf = ByteBuffer.allocate(4 * pin_header.length + 4 + pby_data.length);
        for (int in_value : pin_header)
            dsl_buf.putInt(in_value);
        return dsl_buf.putInt(pby_data.length).put(pby_data).array();
    }
}
