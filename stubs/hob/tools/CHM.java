// Stand-in for the maker's hob.tools.CHM helpers (library not available): bundles, UDP sockets, base64 and file access.
package hob.tools;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Base64;
import java.util.ResourceBundle;

public class CHM
{
    public static ResourceBundle getResourceBundle(String str_base)
    {
        return ResourceBundle.getBundle(str_base);
    }

    // Binds a UDP socket to in_port (-1 or 0: any free port) on the adapter (null: every address).
    public static DatagramSocket m_get_socket_udp(int in_port, InetAddress dsl_adapter, String str_owner) throws SocketException
    {
        return new DatagramSocket(new InetSocketAddress(dsl_adapter, in_port < 0 ? 0 : in_port));
    }

    public static boolean ConHTBa(byte[] pby_in, int in_len, byte[][] ppby_out, int[] pin_out_len)
    {
        ppby_out[0] = Base64.getEncoder().encode(Arrays.copyOf(pby_in, in_len));
        pin_out_len[0] = ppby_out[0].length;
        return true;
    }

    // Returns the decoded length, or -1 for input that is no base64.
    public static int ConBTHe(byte[] pby_in, int in_len, byte[][] ppby_out, int[] pin_out_len)
    {
        try
        {
            ppby_out[0] = Base64.getDecoder().decode(Arrays.copyOf(pby_in, in_len));
        }
        catch (IllegalArgumentException e)
        {
            return -1;
        }
        pin_out_len[0] = ppby_out[0].length;
        return pin_out_len[0];
    }

    public static byte[] getLFile(String str_path, int in_offset, int in_length)
    {
        try (RandomAccessFile dsl_file = new RandomAccessFile(str_path, "r"))
        {
            byte[] pby = new byte[in_length < 0 ? (int) dsl_file.length() - in_offset : in_length];
            dsl_file.seek(in_offset);
            dsl_file.readFully(pby);
            return pby;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static boolean saveLFile(byte[] pby_data, String str_path, int in_offset, int in_length)
    {
        File dsl_file = new File(str_path);
        if (dsl_file.getParentFile() != null)
            dsl_file.getParentFile().mkdirs();
        try (RandomAccessFile dsl_raf = new RandomAccessFile(dsl_file, "rw"))
        {
            int in_len = in_length < 0 ? pby_data.length : in_length;
            if (in_offset == 0)
                dsl_raf.setLength(0);
            dsl_raf.seek(in_offset);
            dsl_raf.write(pby_data, 0, in_len);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
