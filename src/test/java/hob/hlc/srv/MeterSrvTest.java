/*
 * Drives one MeterSrv through a loopback client socket; all tests share this instance, started
 * once on a free UDP port with a temporary install folder. Requests built with HlSet.setupSendData
 * go out, and the tests check the replies, the in-memory counts read back through getMetActual,
 * and the day, settings and licence files written under met_v2. Because the server, its counts and
 * its files are shared, the tests depend on timing: sleeps wait for files to be written and for
 * silent clients to be dropped. Later tests also change the port set, metering type and search
 * answering, and reset what others rely on. The last test exercises BigHashtable on its own.
 */
package hob.hlc.srv;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.tools.PNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeterSrvTest
{
    @TempDir
    static Path dsg_dir;
    static MeterSrv claMeterSrv;
    static DatagramSocket dgsClient;
    static int iPort;

    @BeforeAll
    static void start() throws Exception
    {
        dgsClient = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Two-second receive timeout, so ask returns null instead of blocking when the server
        // sends no answer.
        dgsClient.setSoTimeout(2000);
        // Free port found by binding port 0 and releasing it; the server binds it right after.
        try (DatagramSocket dgsFree = new DatagramSocket(0)) { iPort = dgsFree.getLocalPort(); }
        claMeterSrv = new MeterSrv(dsg_dir + File.separator, 1, 3, "239.255.13.70", new sipset(), "");
        // The receiver must be listening before any test sends.
        claMeterSrv.startReceive(iPort, false);
    }

    @AfterAll
    static void stop()
    {
        claMeterSrv.stopAll();
        dgsClient.close();
    }

    // A client's metering request: key = own IP and DN, counts = status byte and per emulation number and count.
    static byte[] request(String sDN, int... piEmuCounts)
    {
        byte[] pbyIP = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
        byte[] pbyDN = sDN.getBytes(StandardCharsets.UTF_8);
        // Key layout: one length byte and the IP text, then a two-byte big-endian length and the
        // DN; for "cn=job" that is 3 + 9 + 6 = 18 bytes.
        ByteBuffer bbKey = ByteBuffer.allocate(3 + pbyIP.length + pbyDN.length);
        bbKey.put((byte) pbyIP.length).put(pbyIP).putShort((short) pbyDN.length).put(pbyDN);
        // Counts layout: status byte 3, then one big-endian short per value; request("cn=job", 7,
        // 2) gives 3, 0, 7, 0, 2, that is emulation 7 with count 2.
        ByteBuffer bbCounts = ByteBuffer.allocate(1 + 2 * piEmuCounts.length).put((byte) 3);
        for (int i : piEmuCounts)
            bbCounts.putShort((short) i);
        // Carries the client's own port so the answer comes back to dgsClient.
        return HlSet.setupSendData(1, dgsClient.getLocalPort(), bbKey.array(), bbCounts.array(), 0, null);
    }

    static byte[] ask(byte[] pbySend) throws Exception
    {
        dgsClient.send(new DatagramPacket(pbySend, pbySend.length, InetAddress.getLoopbackAddress(), iPort));
        DatagramPacket dgpRecv = new DatagramPacket(new byte[4096], 4096);
        try
        {
            dgsClient.receive(dgpRecv);
        }
        catch (SocketTimeoutException e)
        {
            // null means no answer within the timeout; tests use it to check that the server
            // stayed silent.
            return null;
        }
        // Trimmed to the received length, so replies can be compared whole with assertArrayEquals.
        return Arrays.copyOf(dgpRecv.getData(), dgpRecv.getLength());
    }

    // The counts of the client with sDN among the records getMetActual returns for emulation iEmu, or null.
    static byte[] actualCounts(int iEmu, String sDN)
    {
        PNode pnInfo = new PNode();
        pnInfo.writeInt("emus", iEmu, -1);
        // The PNode filter asks for emulation iEmu only.
        ByteBuffer bb = ByteBuffer.wrap(claMeterSrv.getMetActual(pnInfo));
        // Skips the fixed 18-byte head; an answer that ends there has nothing to search.
        bb.position(18);
        if (!bb.hasRemaining())
            return null;
        // Skips the block of emulation numbers, an int count followed by two bytes per emulation;
        // the per-client records come next.
        bb.position(bb.position() + 4 + 2 * bb.getInt());
        while (bb.hasRemaining())
        {
            // Each record is an int length followed by that many bytes.
            byte[] pbyRecord = new byte[bb.getInt()];
            bb.get(pbyRecord);
            // The record opens with a length byte and its bytes, then another length byte and its
            // bytes, so iOff lands on the two-byte DN length; with lengths 9 and 0, iOff = 1 + 9 +
            // 1 + 0 = 11.
            int iOff = 1 + pbyRecord[0] + 1 + pbyRecord[1 + pbyRecord[0]];
            int iLenDN = ((pbyRecord[iOff] & 0xFF) << 8) | (pbyRecord[iOff + 1] & 0xFF);
            if (new String(pbyRecord, iOff + 2, iLenDN, StandardCharsets.UTF_8).equals(sDN))
                return Arrays.copyOfRange(pbyRecord, iOff + 2 + iLenDN, pbyRecord.length);
        }
        return null;
    }

    static String today()
    {
        // Same yy-MM-dd form the server uses to name its day and licence files.
        return new SimpleDateFormat("yy-MM-dd").format(new Date());
    }

    @Test
    void requestIsAnsweredCountedAndLogged() throws Exception
    {
        // A request is answered with a fixed reply, built here the same way for comparison; the
        // counts then show emulation 7 with count 2.
        assertArrayEquals(HlSet.setupSendData(3, 0, null, null, 1, null), ask(request("cn=job", 7, 2)));
        assertArrayEquals(new byte[] {0, 7, 0, 2}, Arrays.copyOfRange(actualCounts(7, "cn=job"), 1, 5));
        // Waits over two seconds for the server to write its day, settings and licence files.
        Thread.sleep(2500);
        String sDay = new String(Files.readAllBytes(dsg_dir.resolve("met_v2/" + today() + ".hxml")), StandardCharsets.UTF_8);
        // The day file must list emulation 7 with one client and a total of one.
        assertTrue(sDay.contains("\n7=1\n") && sDay.contains("total=1"), sDay);
        PNode pnSettings = new PNode(Files.readAllBytes(dsg_dir.resolve("met_v2/settings/metsettings.hxml")));
        // The settings file keeps a peak count per emulation, one for 7 after this single client.
        assertEquals(1, pnSettings.getNode("Peak Values").getNode("7").readInt("count", 0));
        String sLic = new String(Files.readAllBytes(dsg_dir.resolve("met_v2/licenses/" + today() + ".lic")), StandardCharsets.ISO_8859_1);
        assertTrue(sLic.contains("cn=job"));
    }

    @Test
    void laterRequestMergesIntoCounts() throws Exception
    {
        assertNotNull(ask(request("cn=merge", 11, 2)));
        assertNotNull(ask(request("cn=merge", 12, 1)));
        // the new emulation first, then the earlier one kept with count 0
        assertArrayEquals(new byte[] {0, 12, 0, 1, 0, 11, 0, 0}, Arrays.copyOfRange(actualCounts(12, "cn=merge"), 1, 9));
        // Asked for emulation 11 alone, the client is no longer found, because its count there is
        // now 0.
        assertNull(actualCounts(11, "cn=merge"));
    }

    @Test
    void silentClientIsDropped() throws Exception
    {
        assertNotNull(ask(request("cn=drop", 13, 1)));
        assertNotNull(actualCounts(13, "cn=drop"));
        // After 3.5 seconds without another request, the server must have dropped this client.
        Thread.sleep(3500);
        assertNull(actualCounts(13, "cn=drop"));
    }

    @Test
    void searchIsAnsweredOnlyWhenOn() throws Exception
    {
        byte[] pbySearch = HlSet.setupSendData(0, dgsClient.getLocalPort(), null, null, 0, null);
        claMeterSrv.setRespondOnSearch(false);
        // With answering turned off, a search gets no reply and ask times out.
        assertNull(ask(pbySearch));
        claMeterSrv.setRespondOnSearch(true);
        try
        {
            assertArrayEquals(HlSet.setupSendData(2, 0, null, null, 0, null), ask(pbySearch));
        }
        finally
        {
            // Turned off again even when an assert fails, because other tests expect the shared
            // server not to answer searches.
            claMeterSrv.setRespondOnSearch(false);
        }
    }

    @Test
    void syncIsRefusedWithoutSharedSecret() throws Exception
    {
        char[][] ppch = new char[1][];
        HlSet.AUrps1("ticket-x".toCharArray(), "".toCharArray(), ppch);
        PNode pnTicket = new PNode();
        pnTicket.setName("pt-x");
        pnTicket.writeString("password", new String(ppch[0]), "");
        // Message type 12 with a passticket and type 20 below must both get no reply and leave the
        // ticket list unchanged.
        assertNull(ask(HlSet.setupSendData(12, dgsClient.getLocalPort(), null, null, 0, pnTicket.toByteArray())));
        assertNull(claMeterSrv.clasipset.pnPassTickets.getExistingChild("pt-x"));
        assertNull(ask(HlSet.setupSendData(20, dgsClient.getLocalPort(), null, null, 0, null)));
    }

    @Test
    void zeroAndOddCountsKeepTheActualQueryWhole() throws Exception
    {
        // earlier clients fall silent and are dropped
        Thread.sleep(3000);
        // A zero count and a counts part without any emulation pair must not break the later
        // getMetActual queries.
        assertNotNull(ask(request("cn=zero", 41, 0)));
        assertNotNull(ask(request("cn=odd", 51)));
        // all emulations asked, none in use: the block of emulation numbers is there and empty
        assertEquals(0, ByteBuffer.wrap(claMeterSrv.getMetActual(new PNode())).getInt(18));
        // The odd-length client must not appear as a user of emulation 51.
        assertNull(actualCounts(51, "cn=odd"));
    }

    @Test
    void stoppedPortIsClosedAndTheOtherKeepsServing() throws Exception
    {
        int iOther;
        try (DatagramSocket dgsFree = new DatagramSocket(0)) { iOther = dgsFree.getLocalPort(); }
        claMeterSrv.startReceive(iOther, false);
        claMeterSrv.setRespondOnSearch(true);
        try
        {
            // Only the second port is stopped, while search answering is on; it is reset in
            // finally.
            claMeterSrv.stopReceive(iOther);
        }
        finally
        {
            claMeterSrv.setRespondOnSearch(false);
        }
        // Binding the port again throws unless stopReceive released it.
        new DatagramSocket(iOther).close();
        // The first port must still answer requests.
        assertNotNull(ask(request("cn=port", 61, 1)));
    }

    @Test
    void meteringOffAndOnAgainKeepsOneTimer() throws Exception
    {
        claMeterSrv.setMeteringType(0);
        // Metering is switched off and on again, and the receiver is restarted on the same port.
        claMeterSrv.setMeteringType(3);
        claMeterSrv.startReceive(iPort, false);
        // Gives any extra timer thread time to start before counting.
        Thread.sleep(1500);
        // Exactly one TimeCounter thread may be alive, so switching metering on again must not
        // start a second timer.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(th -> th instanceof MeterSrv.TimeCounter).count());
        assertNotNull(ask(request("cn=again", 71, 1)));
    }

    /**
     * Writes one record in the layout getMeteringLicences reads: a two-byte total length, the NAT
     * IP after a length byte, a length byte 1 with the own IP 'x', the DN after a two-byte length,
     * then status 3 and one emulation with count 1.
     */
    static void licRecord(ByteArrayOutputStream baos, String sNatIP, String sDN, int iEmu) throws Exception
    {
        byte[] pbyNat = sNatIP.getBytes(StandardCharsets.UTF_8);
        byte[] pbyDN = sDN.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(2 + 1 + pbyNat.length + 2 + 2 + pbyDN.length + 5);
        bb.putShort((short) bb.capacity()).put((byte) pbyNat.length).put(pbyNat).put((byte) 1).put((byte) 'x');
        bb.putShort((short) pbyDN.length).put(pbyDN).put((byte) 3).putShort((short) iEmu).putShort((short) 1);
        baos.write(bb.array());
    }

    @Test
    void licenceRecordsAreReadInEachIdentMode() throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        licRecord(baos, "10.1.1.1", "cn=lic", 21);
        licRecord(baos, "10.1.1.2", "cn=lic", 22);
        String sYesterday = new SimpleDateFormat("yy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        // Yesterday's file, so it cannot collide with today's file, which the server writes
        // itself.
        Files.write(dsg_dir.resolve("met_v2/licenses/" + sYesterday + ".lic"), baos.toByteArray());
        for (int iMode = 1; iMode <= 3; iMode++)
        {
            PNode pnInfo = new PNode();
            // met_lic_id chooses how records are told apart: mode 1 merges the two into one
            // licence without own IP, mode 2 keeps two without DN, mode 3 keeps two with both.
            pnInfo.writeInt("met_lic_id", iMode, 3);
            PNode pnLic = claMeterSrv.getMeteringLicences(pnInfo);
            // by DN alone both records are one licence using both emulations
            int iLicences = iMode == 1 ? 1 : 2;
            // No child numbered after the last licence, so exactly iLicences are listed.
            assertNull(pnLic.getExistingChild(String.valueOf(iLicences)), "mode " + iMode);
            for (int i = 0; i < iLicences; i++)
            {
                PNode pnOne = pnLic.getExistingChild(String.valueOf(i));
                assertEquals(iMode == 2 ? null : "cn=lic", pnOne.readString("dn", null), "mode " + iMode);
                assertEquals(iMode == 1 ? null : "x", pnOne.readString("own_ip", null), "mode " + iMode);
            }
            // In every mode each emulation is counted once in the data node.
            assertEquals(1, pnLic.getNode("data").readInt("21", 0));
            assertEquals(1, pnLic.getNode("data").readInt("22", 0));
        }
    }

    @Test
    void boughtUsersAndLicencesAreSavedAndReadBack() throws Exception
    {
        PNode pnBought = new PNode();
        pnBought.writeInt("31", 5, 0);
        assertNotNull(claMeterSrv.putBoughtCurr(pnBought));
        PNode pnInfo = new PNode();
        pnInfo.writeInt("emus", 31, -1);
        pnInfo.writeInt("version", 1, 0);
        // With version 1, the int at offset 8 of the answer holds the bought count for the
        // emulation asked, 5 here.
        assertEquals(5, ByteBuffer.wrap(claMeterSrv.getMetActual(pnInfo)).getInt(8));

        PNode pnLic = new PNode();
        pnLic.setName("Bought Licences");
        pnLic.writeInt("31", 4, 0);
        claMeterSrv.putBoughtLic(pnLic);
        pnLic = new PNode();
        pnLic.setName("Bought Licences");
        pnLic.writeInt("32", 2, 0);
        // The second putBoughtLic replaces the whole node: 32 is present and 31 is gone.
        claMeterSrv.putBoughtLic(pnLic);
        PNode pnRead = claMeterSrv.getMeteringLicences(new PNode()).getExistingChild("Bought Licences");
        assertEquals(2, pnRead.readInt("32", 0));
        assertNull(pnRead.readString("31", null));
    }

    @Test
    void bigHashtableSpansSeveralTables()
    {
        // With a size argument of 2, five keys have to span several inner tables.
        BigHashtable ht = new BigHashtable(2);
        for (int i = 0; i < 5; i++)
            ht.put("k" + i, i);
        // put returns the previous value, 3 for k3.
        assertEquals(3, ht.put("k3", 33));
        ht.remove("k0");
        ht.remove("k1");
        // Removing a key that is absent must not change the size.
        ht.remove("missing");
        ht.put("k5", 5);
        assertEquals(4, ht.size());
        assertEquals(33, ht.get("k3"));
        assertNull(ht.get("k1"));
        int iSum = 0;
        for (Enumeration e = ht.elements(); e.hasMoreElements(); )
            iSum += (Integer) e.nextElement();
        // Values left are k2=2, k3=33, k4=4 and k5=5, which sum to 44.
        assertEquals(2 + 33 + 4 + 5, iSum);
        int iKeys = 0;
        for (Enumeration e = ht.keys(); e.hasMoreElements(); e.nextElement())
            iKeys++;
        assertEquals(4, iKeys);
    }
}
