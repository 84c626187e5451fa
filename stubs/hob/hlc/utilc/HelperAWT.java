// Stand-in for the maker's hob.hlc.utilc.HelperAWT (library not available): version text and a simple attribute parser.
package hob.hlc.utilc;

public class HelperAWT
{
    public static String getStrVersion(int in_module)
    {
        return String.valueOf(in_module);
    }

    // The text after str_marker up to the next quote; str_default when the marker is missing.
    public static String m_simple_parsing_invalid_dod(String str_data, String str_marker, String str_default)
    {
        int in_pos = str_data.indexOf(str_marker);
        if (in_pos < 0)
            return str_default;
        in_pos += str_marker.length();
        int in_end = str_data.indexOf('"', in_pos);
        return in_end < 0 ? str_data.substring(in_pos) : str_data.substring(in_pos, in_end);
    }
}
