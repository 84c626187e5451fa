/*
 * Starts the server as a separate JVM, reading a settings file in a temporary folder that names
 * one working test plug-in and one class that does not exist. Through the plug-in's log file, the
 * test checks that the plug-in was started with its parameters and stopped once the process is
 * destroyed. It also checks that the server output reports the plug-in that could not be started.
 */
package hob.hlc.srv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntprServerTest
{
    // A plug-in that notes its calls in plugin.log of the install folder.
    public static class Plugin extends ea_serv_plugin
    {
        /**
         * Set in m_start and used by m_stop, so m_stop needs m_start to have run first on the same
         * instance.
         */
        private Path dsl_log;

        public void m_start(String str_params, String str_install_dir) throws Exception
        {
            dsl_log = Path.of(str_install_dir, "plugin.log");
            // Creates or overwrites the log, so the start call is always its first line; the test
            // reads whatever follows that line as the stop record.
            Files.writeString(dsl_log, "start " + m_get_name() + " " + str_params + "\n");
        }

        public void m_stop() throws Exception
        {
            Files.writeString(dsl_log, "stop\n", StandardOpenOption.APPEND);
        }
    }

    @Test
    void startLoadsPluginsAndStopsThemAtShutdown(@TempDir Path dsl_dir) throws Exception
    {
        int iPort;
        // Gets a free port by binding port 0 and closing it again; another process could still
        // take the port before the server binds it.
        try (DatagramSocket dgsFree = new DatagramSocket(0)) { iPort = dgsFree.getLocalPort(); }
        Files.writeString(dsl_dir.resolve("settings.hxml"), "__.settings\nport=" + iPort + "\nmet_type=0\n__.plugins\n"
            + Plugin.class.getName() + "=p1 p2\nno.such.Plugin=x\n/__.plugins\n/__.settings\n");
        Process prServer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), EntprServer.class.getName(), dsl_dir.toString())
            .redirectErrorStream(true).redirectOutput(dsl_dir.resolve("server.out").toFile()).start();
        Path dsl_log = dsl_dir.resolve("plugin.log");
        // Polls up to 200 times at 50 ms, about 10 seconds, until the plug-in has started in the
        // other process.
        for (int i = 0; i < 200 && !Files.exists(dsl_log); i++)
            Thread.sleep(50);
        assertEquals("start " + Plugin.class.getName() + " p1 p2\n", Files.readString(dsl_log));
        // The test expects the server to call m_stop on its plug-ins when it is terminated this
        // way, and waits up to 20 seconds for it to exit.
        prServer.destroy();
        assertTrue(prServer.waitFor(20, TimeUnit.SECONDS));
        // Drops the first line, the start record, and requires exactly one stop line after it.
        assertEquals("stop\n", Files.readString(dsl_log).substring(Files.readString(dsl_log).indexOf('\n') + 1));
        assertTrue(new String(Files.readAllBytes(dsl_dir.resolve("server.out")), StandardCharsets.UTF_8).contains("Plug-in no.such.Plugin not started"));
    }
}
