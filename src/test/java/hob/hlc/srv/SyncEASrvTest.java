/*
 * Runs a MeterSrv with its own sipset and a shared secret as the receiving side, then builds
 * SyncEASrv senders, each with a separate sipset, that send passtickets and list requests over
 * loopback UDP. The tests check the receiver's pnPassTickets for tickets that arrived and the
 * sender's for the fetched list. They also check that a ticket without a password is not stored,
 * that terminate leaves no SyncEASrv- thread alive, and that a sender with another secret changes
 * nothing on either side.
 */
package hob.hlc.srv;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.tools.PNode;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncEASrvTest
{
    @TempDir
    static Path dsg_dir;
    static MeterSrv claMeterSrv;
    /**
     * Receiver state shared by every test, so tickets from earlier tests stay in its list.
     */
    static sipset clasipsetReceiver = new sipset();
    static int iPort;

    static String secret(String sClear)
    {
        char[][] ppch = new char[1][];
        // Both sides get the secret in the form AUrps1 yields with HOB_SYNC as second argument.
        HlSet.AUrps1(sClear.toCharArray(), "HOB_SYNC".toCharArray(), ppch);
        return new String(ppch[0]);
    }

    @BeforeAll
    static void start() throws Exception
    {
        try (DatagramSocket dgsFree = new DatagramSocket(0)) { iPort = dgsFree.getLocalPort(); }
        claMeterSrv = new MeterSrv(dsg_dir + File.separator, 60, 1, "239.255.13.70", clasipsetReceiver, secret("sync-secret"));
        claMeterSrv.startReceive(iPort, false);
    }

    @AfterAll
    static void stop()
    {
        claMeterSrv.stopAll();
    }

    static SyncEASrv sync(sipset clasipset, String sSecret) throws Exception
    {
        PNode pnSettings = new PNode();
        pnSettings.writeString("sync_ip", "127.0.0.1", "");
        // Points the sender at the MeterSrv started above.
        pnSettings.writeInt("sync_port", iPort, 0);
        pnSettings.writeString("sync_shared", secret(sSecret), "");
        return new SyncEASrv(clasipset, pnSettings);
    }

    static PNode ticket(String sName, String sPassword)
    {
        PNode pn = new PNode();
        pn.setName(sName);
        pn.writeString("user", "alice", "");
        pn.writeString("password", sPassword, "");
        return pn;
    }

    static void waitFor(BooleanSupplier bs) throws Exception
    {
        // Polls up to 100 times at 50 ms, about 5 seconds, because send does not wait for
        // delivery; the final assert fails the test if the condition never holds.
        for (int i = 0; i < 100 && !bs.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(bs.getAsBoolean());
    }

    @Test
    void passticketIsSentAndListFetched() throws Exception
    {
        sipset clasipsetSender = new sipset();
        SyncEASrv claSync = sync(clasipsetSender, "sync-secret");
        try
        {
            // Type 8 sends one ticket; type 16 with no ticket asks for the list, which lands in
            // the sender's sipset.
            claSync.send(ticket("pt1", "ticket-1"), 8);
            waitFor(() -> clasipsetReceiver.pnPassTickets.getExistingChild("pt1") != null);
            assertEquals("ticket-1", clasipsetReceiver.pnPassTickets.getExistingChild("pt1").readString("password", ""));
            claSync.send(null, 16);
            waitFor(() -> clasipsetSender.pnPassTickets.getExistingChild("pt1") != null);
            assertEquals("ticket-1", clasipsetSender.pnPassTickets.getExistingChild("pt1").readString("password", ""));
        }
        finally
        {
            claSync.terminate();
        }
    }

    @Test
    void noPasswordWrongSecretAndTerminate() throws Exception
    {
        SyncEASrv claSync = sync(new sipset(), "sync-secret");
        claSync.send(ticket("pt2", ""), 8);
        claSync.send(ticket("pt3", "ticket-3"), 8);
        // Waits for pt3, sent after pt2, before checking that pt2 was not stored.
        waitFor(() -> clasipsetReceiver.pnPassTickets.getExistingChild("pt3") != null);
        assertNull(clasipsetReceiver.pnPassTickets.getExistingChild("pt2"));
        claSync.terminate();
        // After terminate, no thread whose name starts with SyncEASrv- may still be alive.
        for (Thread th : Thread.getAllStackTraces().keySet())
            assertFalse(th.getName().startsWith("SyncEASrv-") && th.isAlive(), th.getName());

        sipset clasipsetWrong = new sipset();
        PNode pnBefore = clasipsetWrong.pnPassTickets;
        SyncEASrv claWrong = sync(clasipsetWrong, "other-secret");
        try
        {
            claWrong.send(ticket("pt4", "ticket-4"), 8);
            claWrong.send(null, 16);
            // No answer is expected here, so a fixed wait gives any message time to arrive before
            // checking.
            Thread.sleep(1500);
            assertNull(clasipsetReceiver.pnPassTickets.getExistingChild("pt4"));
            // The same PNode object is still in place, so no fetched list replaced it.
            assertSame(pnBefore, clasipsetWrong.pnPassTickets);
        }
        finally
        {
            claWrong.terminate();
        }
    }
}
