/*
 * Runs a RadiusSimu on a free loopback port and acts as a RADIUS client against it, building
 * Access-Request packets by hand: plain attributes, the hidden User-Password, and HOB
 * vendor-specific attributes split into pieces. Before a test looks at a reply's code and
 * attribute values, each reply is checked for the request's identifier, its own length and its
 * Response Authenticator. The codes are 2 for accept, 3 for reject and 11 for challenge.
 * RadiusClientTest reuses the static helpers and radiusSimu to start its own server.
 */
package hob.hlc.srv;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.tools.CHM;
import hob.tools.PNode;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RadiusSimuTest
{
    static final byte[] pbySecret = "s3cret".getBytes(StandardCharsets.UTF_8);
    static RadiusSimu claRadiusSimu;
    static DatagramSocket dgsClient;
    static int iPort;
    /**
     * Identifier of the last packet sent; packet increments it so each request gets a new one,
     * wrapping past 255 when cast to a byte.
     */
    static int iId;

    @BeforeAll
    static void start() throws Exception
    {
        dgsClient = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Short timeout, so requests the server drops give null instead of blocking.
        dgsClient.setSoTimeout(1500);
        try (DatagramSocket dgsFree = new DatagramSocket(0)) { iPort = dgsFree.getLocalPort(); }
        claRadiusSimu = radiusSimu(iPort, "127.0.0.1");
    }

    // A RadiusSimu on this port with the shared secret "s3cret".
    static RadiusSimu radiusSimu(int iPort, String sAdapter) throws Exception
    {
        char[][] ppchShared = new char[1][];
        // The server is given the secret in the form AUrps1 produces with HOB_RADIUS as second
        // argument, while the clear bytes stay in pbySecret for hashing.
        HlSet.AUrps1("s3cret".toCharArray(), "HOB_RADIUS".toCharArray(), ppchShared);
        PNode pnSettings = new PNode();
        pnSettings.writeInt("radius_simu_port", iPort, 0);
        pnSettings.writeString("radius_simu_shared", new String(ppchShared[0]), "");
        return new RadiusSimu(pnSettings, sAdapter, null);
    }

    @AfterAll
    static void stop()
    {
        claRadiusSimu.terminate();
        dgsClient.close();
    }

    static byte[] attr(int iType, byte[] pbyValue)
    {
        // Type byte, then total length including these two bytes, then the value; a value over 253
        // bytes would not fit the length byte, which is why vendor splits its data.
        byte[] pby = new byte[pbyValue.length + 2];
        pby[0] = (byte) iType;
        pby[1] = (byte) pby.length;
        System.arraycopy(pbyValue, 0, pby, 2, pbyValue.length);
        return pby;
    }

    static byte[] text(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] md5(byte[]... ppby) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] pby : ppby)
            md.update(pby);
        return md.digest();
    }

    // User-Password hidden as RFC 2865 5.2 says.
    static byte[] password(String sPassword, byte[] pbyAuth) throws Exception
    {
        // Zero-padded to a multiple of 16: an 8-byte password becomes 16 bytes, and a 17-byte one
        // becomes 32.
        byte[] pby = Arrays.copyOf(text(sPassword), (text(sPassword).length + 15) / 16 * 16);
        byte[] pbyLast = pbyAuth;
        for (int i = 0; i < pby.length; i += 16)
        {
            // Each 16-byte block is XORed with MD5 of the secret and the previous hidden block;
            // the first block uses the Request Authenticator.
            byte[] pbyHash = md5(pbySecret, pbyLast);
            for (int j = 0; j < 16; j++)
                pby[i + j] ^= pbyHash[j];
            // The chain continues from the hidden block, not from the clear text.
            pbyLast = Arrays.copyOfRange(pby, i, i + 16);
        }
        return attr(2, pby);
    }

    // HOB vendor-specific attributes: sub-type and data, split into pieces of 248 bytes with the "more follows" bit.
    static byte[] vendor(int iSubType, byte[] pbyData)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int iPos = 0;
        // Written as do-while, so even empty data yields one attribute; pbyAskAll relies on that.
        do
        {
            // At most 248 data bytes per piece: with the 2 header bytes and 5 vendor bytes that is
            // 255, the largest length a byte holds; 600 bytes give pieces of 248, 248 and 104.
            int iLen = Math.min(248, pbyData.length - iPos);
            boolean bMore = iPos + iLen < pbyData.length;
            // Four vendor id bytes come first, then the sub-type, with its top bit 128 set when
            // another piece follows.
            baos.writeBytes(attr(26, concat(new byte[] {0, 72, 79, 66, (byte) (iSubType | (bMore ? 128 : 0))}, Arrays.copyOfRange(pbyData, iPos, iPos + iLen))));
            iPos += iLen;
        }
        while (iPos < pbyData.length);
        return baos.toByteArray();
    }

    static byte[] concat(byte[]... ppby)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte[] pby : ppby)
            baos.writeBytes(pby);
        return baos.toByteArray();
    }

    static byte[] auth()
    {
        byte[] pbyAuth = new byte[16];
        new SecureRandom().nextBytes(pbyAuth);
        return pbyAuth;
    }

    static byte[] packet(int iCode, byte[] pbyAuth, byte[]... ppbyAttrs)
    {
        // The length bytes are filled in afterwards because they cover the whole packet: 4 header
        // bytes, 16 authenticator bytes and all attributes.
        byte[] pby = concat(new byte[] {(byte) iCode, (byte) ++iId, 0, 0}, pbyAuth, concat(ppbyAttrs));
        pby[2] = (byte) (pby.length >> 8);
        pby[3] = (byte) pby.length;
        return pby;
    }

    // Sends the packet; returns the reply after checking its identifier and Response Authenticator, or null when none comes.
    static byte[] ask(byte[] pbyRequest) throws Exception
    {
        dgsClient.send(new DatagramPacket(pbyRequest, pbyRequest.length, InetAddress.getLoopbackAddress(), iPort));
        DatagramPacket dgp = new DatagramPacket(new byte[4096], 4096);
        try
        {
            dgsClient.receive(dgp);
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
        byte[] pby = Arrays.copyOf(dgp.getData(), dgp.getLength());
        // A reply must carry the identifier of its request, and its header length must match the
        // bytes received.
        assertEquals(pbyRequest[1], pby[1]);
        assertEquals(pby.length, ((pby[2] & 0xFF) << 8) | (pby[3] & 0xFF));
        // The Response Authenticator is MD5 of code, identifier and length, then the Request
        // Authenticator, the reply attributes and the secret, so a different secret on either side
        // fails here.
        assertArrayEquals(md5(Arrays.copyOf(pby, 4), Arrays.copyOfRange(pbyRequest, 4, 20), Arrays.copyOfRange(pby, 20, pby.length), pbySecret),
            Arrays.copyOfRange(pby, 4, 20));
        return pby;
    }

    static byte[] logon(String sUser, String sPassword, byte[]... ppbyMore) throws Exception
    {
        byte[] pbyAuth = auth();
        // A fresh random authenticator per logon, also used to hide the password.
        return ask(packet(1, pbyAuth, attr(1, text(sUser)), password(sPassword, pbyAuth), concat(ppbyMore)));
    }

    // The values of all attributes of this type (for 26 of this HOB sub-type), joined.
    static String value(byte[] pbyReply, int iType, int iSubType)
    {
        StringBuilder sb = new StringBuilder();
        // Steps from offset 20 by each attribute's length byte; for type 26 the sub-type is at
        // offset 6 with the more-follows bit masked off, and its data starts at offset 7.
        for (int iPos = 20; iPos < pbyReply.length; iPos += pbyReply[iPos + 1] & 0xFF)
            if ((pbyReply[iPos] & 0xFF) == iType && iType != 26)
                sb.append(new String(pbyReply, iPos + 2, (pbyReply[iPos + 1] & 0xFF) - 2, StandardCharsets.UTF_8));
            else if ((pbyReply[iPos] & 0xFF) == iType && (pbyReply[iPos + 6] & 0x7F) == iSubType)
                sb.append(new String(pbyReply, iPos + 7, (pbyReply[iPos + 1] & 0xFF) - 7, StandardCharsets.UTF_8));
        // Returns null rather than an empty string when nothing matched, so tests can assert
        // absence.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * One vendor attribute with no data and sub-type bits 2, 4 and 8 combined; tests that send it
     * then read those sub-types from the reply.
     */
    static final byte[] pbyAskAll = vendor(2 | 4 | 8, new byte[0]);

    @Test
    void rightPasswordIsAcceptedWithPassticket() throws Exception
    {
        byte[] pbyReply = logon("alice", "alice-pw", pbyAskAll);
        assertEquals(2, pbyReply[0]);
        // The accepted reply carries at least 16 characters in sub-type 4.
        assertTrue(value(pbyReply, 26, 4).length() >= 16);
        assertEquals("alice-kb", value(pbyReply, 18, 0));
        assertEquals("alice-kb", value(pbyReply, 26, 2));
        // hobl of alice says get_method 1: the settings of o=example
        assertTrue(value(pbyReply, 26, 8).contains("webserver=http://localhost:8080/example"));
    }

    @Test
    void settingsInXStreamFormAndDirectFrom() throws Exception
    {
        byte[] pbyReply = logon("carol", "carol-pw", pbyAskAll);
        assertEquals(2, pbyReply[0]);
        assertEquals("carol-kb", value(pbyReply, 26, 2));
        assertTrue(value(pbyReply, 26, 8).contains("webserver=http://localhost:8080/websrv"));
    }

    @Test
    void userProfileBitRejects() throws Exception
    {
        byte[] pbyReply = logon("erin", "erin-pw", pbyAskAll);
        assertEquals(3, pbyReply[0]);
        // The reject message holds a text from the Rcsipset bundle followed by the user name.
        assertTrue(value(pbyReply, 18, 0).contains(CHM.getResourceBundle("hob.hlc.srv.res.Rcsipset").getString("\u7027") + "erin"));
    }

    @Test
    void wrongPasswordAndUnknownUserAreRejectedWithoutReason() throws Exception
    {
        for (byte[] pbyReply : new byte[][] {logon("alice", "wrong"), logon("nobody", "x")})
        {
            assertEquals(3, pbyReply[0]);
            // No Reply-Message, so the reply does not say whether the user or the password was
            // wrong.
            assertNull(value(pbyReply, 18, 0));
        }
    }

    @Test
    void faultyAttributesAreRejectedWithReason() throws Exception
    {
        byte[] pbyAuth = auth();
        // Each malformed request gets a Reply-Message starting with its own code: two User-Name
        // attributes, a User-Password that is not a multiple of 16 long, or a vendor attribute
        // with another vendor id.
        assertTrue(value(ask(packet(1, pbyAuth, attr(1, text("alice")), attr(1, text("alice")), password("alice-pw", pbyAuth))), 18, 0).startsWith("121020"));
        assertTrue(value(ask(packet(1, auth(), attr(1, text("alice")), attr(2, new byte[8]))), 18, 0).startsWith("121061"));
        assertTrue(value(ask(packet(1, auth(), attr(1, text("alice")), attr(26, new byte[] {0, 0, 0, 9, 4}))), 18, 0).startsWith("121029"));
        byte[] pbyPast = attr(1, text("alice"));
        // Claims 40 bytes for an attribute that ends sooner, so it runs past the end of the
        // packet.
        pbyPast[1] = 40;
        byte[] pbyReply = ask(packet(1, auth(), pbyPast));
        assertEquals(3, pbyReply[0]);
        assertTrue(value(pbyReply, 18, 0).startsWith("121019"));
    }

    @Test
    void noAccessRequestOrWrongLengthIsDropped() throws Exception
    {
        // Code 4 is not an Access-Request, and the test expects no answer.
        assertNull(ask(packet(4, auth(), attr(1, text("alice")))));
        byte[] pbyLong = packet(1, auth(), attr(1, text("alice")));
        // Three bytes beyond the length in the header, and again the test expects no answer rather
        // than a reject.
        assertNull(ask(Arrays.copyOf(pbyLong, pbyLong.length + 3)));
    }

    @Test
    void expiredPasswordIsChallengedAndChanged() throws Exception
    {
        byte[] pbyReply = logon("bob", "bob-old");
        assertEquals(11, pbyReply[0]);
        // The challenge carries its State, which the next request must send back.
        assertEquals("HOB_pseudo_773", value(pbyReply, 24, 0));
        assertTrue(value(pbyReply, 18, 0).contains(CHM.getResourceBundle("hob.hlc.res.RcHlSet").getString("\u7773")));

        // Sends the new password together with the State from the challenge to complete the
        // change.
        pbyReply = logon("bob", "bob-new", attr(24, text("HOB_pseudo_773")), pbyAskAll);
        assertEquals(2, pbyReply[0]);
        // very old form of the settings, and bob's own web server settings (get_method 0)
        assertEquals("bob-kb", value(pbyReply, 26, 2));
        assertTrue(value(pbyReply, 26, 8).contains("webserver=http://localhost:8080/bob"));
        assertEquals(2, logon("bob", "bob-new")[0]);
        // After the change only the new password is accepted.
        assertEquals(3, logon("bob", "bob-old")[0]);
    }

    @Test
    void certificateLogonComparesWithDirectory() throws Exception
    {
        byte[] pbyCert = Files.readAllBytes(Paths.get("src/test/resources/certs/a1.der"));
        byte[] pbyOther = Files.readAllBytes(Paths.get("src/test/resources/certs/a2.der"));
        // Sub-type 1 carries a DER certificate; only the one matching the stored entry is
        // accepted.
        assertEquals(2, logon("carol", "-", vendor(1, pbyCert))[0]);
        assertEquals(3, logon("carol", "-", vendor(1, pbyOther))[0]);
        // the certificate alone, without User-Password
        assertEquals(2, ask(packet(1, auth(), attr(1, text("carol")), vendor(1, pbyCert)))[0]);
    }
}
