package hob.hlc.srv;

import static org.junit.jupiter.api.Assertions.*;
import static hob.hlc.srv.RadiusSimuTest.attr;
import static hob.hlc.srv.RadiusSimuTest.concat;
import static hob.hlc.srv.RadiusSimuTest.md5;
import static hob.hlc.srv.RadiusSimuTest.text;

import hob.tools.CHM;
import hob.tools.PNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RadiusClientTest
{
    @TempDir
    static Path dsg_dir;
    static RadiusSimu claRadiusSimu;
    static int iPort;
    static DatagramSocket dgsOutside;
    // how the outside server answers user dave: 3 reject, 11 challenge (accept when its State comes back)
    static volatile int iOutsideMode;

    @BeforeAll
    static void start() throws Exception
    {
        dgsOutside = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        PNode pnDir = new PNode(Files.readAllBytes(Paths.get("stubs/directory.hxml")));
        PNode pnRadius = pnDir.getExistingChild("cn=dave,o=example").getExistingChild("radius");
        pnRadius.writeInt("racfport", dgsOutside.getLocalPort(), 0);
        pnRadius.writeInt("extauthradtimeout", 2, 0);
        Files.write(dsg_dir.resolve("directory.hxml"), pnDir.toByteArray());
        System.setProperty("directory", dsg_dir.resolve("directory.hxml").toString());
        Thread thOutside = new Thread(RadiusClientTest::outside);
        thOutside.setDaemon(true);
        thOutside.start();

        try (DatagramSocket dgsFree = new DatagramSocket(0)) { iPort = dgsFree.getLocalPort(); }
        claRadiusSimu = RadiusSimuTest.radiusSimu(iPort, null);
    }

    @AfterAll
    static void stop()
    {
        claRadiusSimu.terminate();
        dgsOutside.close();
    }

    // A small outside RADIUS server: Reject with a message, or Challenge with State "st-1" and Accept when it comes back.
    static void outside()
    {
        byte[] pbySecret = text("testing123");
        try
        {
            while (true)
            {
                DatagramPacket dgp = new DatagramPacket(new byte[4096], 4096);
                dgsOutside.receive(dgp);
                byte[] pbyReq = Arrays.copyOf(dgp.getData(), dgp.getLength());
                boolean bStateBack = new String(pbyReq, 0, pbyReq.length, "ISO-8859-1").contains("\u0018\u0006st-1");
                int iCode = iOutsideMode == 3 ? 3 : bStateBack ? 2 : 11;
                byte[] pbyAttrs = iCode == 3 ? attr(18, text("denied outside")) : iCode == 11 ? concat(attr(18, text("enter code")), attr(24, text("st-1"))) : new byte[0];
                byte[] pbyHead = {(byte) iCode, pbyReq[1], 0, (byte) (20 + pbyAttrs.length)};
                byte[] pbyResp = concat(pbyHead, md5(pbyHead, Arrays.copyOfRange(pbyReq, 4, 20), pbyAttrs, pbySecret), pbyAttrs);
                dgsOutside.send(new DatagramPacket(pbyResp, pbyResp.length, dgp.getSocketAddress()));
            }
        }
        catch (Exception e)
        {
        }
    }

    static PNode settings(String sUser, String sPassword, String sShared)
    {
        PNode pn = new PNode();
        pn.writeString("racfip", "127.0.0.1", "");
        pn.writeInt("racfport", iPort, 0);
        pn.writeString("radiusshared", sShared, "");
        pn.writeString("user", sUser, "");
        pn.writeString("password", sPassword, "");
        pn.writeInt("radiusidentifier", 42, -1);
        pn.writeInt("extauthradtimeout", 2, 0);
        return pn;
    }

    static RadiusClient client() throws Exception
    {
        return new RadiusClient(CHM.getResourceBundle("hob.hlc.srv.res.Rcsipset"), CHM.getResourceBundle("hob.hlc.res.RcHlSet"));
    }

    // The encoded HOB_RADIUS node that a reject or challenge throws.
    static PNode refusal(PNode pnSettings)
    {
        Exception e = assertThrows(Exception.class, () -> client().authenticate(pnSettings, "test", null));
        PNode pn = new PNode(text(e.getMessage()));
        assertEquals("HOB_RADIUS", pn.getName(), e.getMessage());
        assertEquals(42, pn.readInt("radiusidentifier", -1));
        return pn;
    }

    @Test
    void acceptReturns() throws Exception
    {
        client().authenticate(settings("alice", "alice-pw", "s3cret"), "test", null);
    }

    @Test
    void relayedRejectCarriesItsMessage()
    {
        iOutsideMode = 3;
        PNode pn = refusal(settings("dave", "any", "s3cret"));
        assertEquals(3, pn.readInt("radiuscode", -1));
        assertTrue(pn.readString("radiusreply", "").endsWith("denied outside"));
    }

    @Test
    void relayedChallengeAndTheAnswerWithItsState() throws Exception
    {
        iOutsideMode = 11;
        PNode pn = refusal(settings("dave", "any", "s3cret"));
        assertEquals(11, pn.readInt("radiuscode", -1));
        assertEquals("enter code", pn.readString("radiusreply", "").substring(pn.readString("radiusreply", "").length() - 10));
        assertEquals("st-1", new String(Base64.getDecoder().decode(pn.readString("radiusserverstate", ""))));
        PNode pnAnswer = settings("dave", "123456", "s3cret");
        pnAnswer.writeString("radiusserverstate", pn.readString("radiusserverstate", ""), "");
        client().authenticate(pnAnswer, "test", null);
    }

    @Test
    void backupServerWhenPrimaryIsSilent() throws Exception
    {
        try (DatagramSocket dgsSilent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            PNode pn = settings("alice", "alice-pw", "other");
            pn.writeInt("racfport", dgsSilent.getLocalPort(), 0);
            pn.writeInt("extauthradtimeout", 1, 0);
            pn.writeString("ext_auth_ip_bkp", "127.0.0.1", "");
            pn.writeInt("ext_auth__port_bkp", iPort, 0);
            pn.writeString("radiusshared_bkp", "s3cret", "");
            client().authenticate(pn, "test", null);
        }
    }

    @Test
    void wrongSharedSecretFailsAuthenticatorCheck()
    {
        Exception e = assertThrows(Exception.class, () -> client().authenticate(settings("alice", "alice-pw", "wrong"), "test", null));
        assertTrue(e.getMessage().startsWith("120010"), e.getMessage());
    }
}
