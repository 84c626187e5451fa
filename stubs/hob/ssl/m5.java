// Stand-in for the maker's hob.ssl.m5 MD5 (library not available): the state array is a handle to a MessageDigest.
package hob.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class m5
{
    private static final Map<int[], MessageDigest> dsg_states = Collections.synchronizedMap(new IdentityHashMap<int[], MessageDigest>());

    public static void M5I(int[] pin_state)
    {
        try
        {
            dsg_states.put(pin_state, MessageDigest.getInstance("MD5"));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static void M5U(int[] pin_state, byte[] pby_data, int in_offset, int in_length)
    {
        dsg_states.get(pin_state).update(pby_data, in_offset, in_length);
    }

    // Writes the 16-byte digest to pby_out at in_offset and ends the state.
    public static void M5F(int[] pin_state, byte[] pby_out, int in_offset)
    {
        System.arraycopy(dsg_states.remove(pin_state).digest(), 0, pby_out, in_offset, 16);
    }
}
