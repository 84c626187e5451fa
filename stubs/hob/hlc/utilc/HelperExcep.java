// Stand-in for the maker's hob.hlc.utilc.HelperExcep (library not available): exception texts.
package hob.hlc.utilc;

public class HelperExcep
{
    public static String m_get_exception_msg(Exception e)
    {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public static Exception m_get_rethrow_exception(String str_msg, Exception e)
    {
        return new Exception(str_msg, e);
    }
}
