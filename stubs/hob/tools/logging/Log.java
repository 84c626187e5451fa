// Stand-in for the maker's hob.tools.logging.Log (library not available): writes to java.util.logging.
package hob.tools.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
    public static Log ds_log = new Log();

    public void m_log(String str_logger, int in_level, String str_msg, Integer dsl_code, Throwable dsl_thr)
    {
        m_log(Logger.getLogger(str_logger), in_level, str_msg, dsl_code, dsl_thr);
    }

    // in_level is a java.util.logging level number (1000 SEVERE, 900 WARNING, 800 INFO, 500 FINE).
    public void m_log(Logger dsl_logger, int in_level, String str_msg, Integer dsl_code, Throwable dsl_thr)
    {
        dsl_logger.log(Level.parse(String.valueOf(in_level)), (dsl_code == null ? "" : dsl_code + ": ") + str_msg, dsl_thr);
    }

    public void m_trace(String str_logger, String str_msg, byte[] pby_data)
    {
        m_trace(str_logger, str_msg, pby_data, 0, pby_data.length);
    }

    // Hex dump at FINER.
    public void m_trace(String str_logger, String str_msg, byte[] pby_data, int in_offset, int in_length)
    {
        Logger dsl_logger = Logger.getLogger(str_logger);
        if (!dsl_logger.isLoggable(Level.FINER))
            return;
        StringBuilder dsl_sb = new StringBuilder(str_msg);
        for (int i = 0; i < in_length; i++)
            dsl_sb.append(i % 16 == 0 ? "\n" : " ").append(String.format("%02X", pby_data[in_offset + i] & 0xFF));
        dsl_logger.finer(dsl_sb.toString());
    }
}
