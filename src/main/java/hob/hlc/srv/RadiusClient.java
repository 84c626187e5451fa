/*
 * Sends one RADIUS Access-Request over UDP and turns the reply into a normal return or an
 * exception. authenticate reads server addresses, secrets, credentials and any earlier State from
 * a PNode, builds the packet with prepareSendData, and tries the primary server twice and then an
 * optional backup twice. It checks the reply's header and Response Authenticator, then parses its
 * attributes. An accept returns normally; a reject or a challenge is thrown as an Exception whose
 * message is an encoded PNode, so callers must read that message to get the reply text and, for a
 * challenge, the new server state.
 */
package hob.hlc.srv;

import hob.hlc.utilc.HelperExcep;
import hob.ssl.m5;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ResourceBundle;

/**
 * Fields are overwritten by each authenticate call and read by prepareSendData, so they hold the
 * state of the latest call only.
 */
public class RadiusClient
{
    /**
     * Bit 0x40 turns tracing on; 0x41 adds the console bit 0x01 and 0x42 adds the file bit 0x02,
     * and each is matched only when 0x40 is set too.
     */
    private static int TRACE_RADIUSCLIENT_TO_FILE=0x42;
    private static int TRACE_RADIUSCLIENT_TO_CONSOLE=0x41;

    /**
     * Only used for the text of the reject log line; resSipset gives the text of the challenge log
     * line.
     */
    ResourceBundle res;
    ResourceBundle resSipset;
    /**
     * Length of pbySharedSecret, kept in step with it; both are replaced by the backup secret
     * before any backup attempt, and the reply check uses whichever secret was set last.
     */
    int iLenSharedSecret;
    private byte[] pbySharedSecret;
    /**
     * Raw State bytes, decoded from the configured state string or null; prepareSendData adds them
     * as a State attribute when not null, and reply parsing resets and refills them.
     */
    private byte[] pbyServState=null;
    private DatagramSocket socUDP;
    /**
     * Charset for the user name, password and Reply-Message text; the shared secret always uses
     * UTF8.
     */
    private String sEncodingToRadius;
    /**
     * -1 means not configured, which authenticate rejects; the low byte is sent in the header and
     * must come back in the reply.
     */
    private int iIdentifier=-1;
    private String sUserName;
    private String sOwner;
    private String sUserPw;

    public RadiusClient(ResourceBundle resSipset,ResourceBundle resHlSet)
        throws Exception
    {
        this.resSipset=resSipset;
        res=resHlSet;
    }

    /**
     * Every failure closes the socket where one is open, writes a numbered message to the logs and
     * throws; only an Access-Accept reply returns without an exception.
     */
    public void authenticate
        (PNode pnRadius,
         String sOwner,
         String sAdapterIP)
        throws Exception
    {
        int iMAX_TRIES=2;
        // Seconds from the config turned into milliseconds; the default 15 gives a 15000 ms wait
        // for each receive.
        int iTIMEOUT=pnRadius.readInt("extauthradtimeout",15)*1000;
        String sMsg="";
        this.sOwner=sOwner;
        int iDoTrace=pnRadius.readInt("dotrace",0);
        // Tracing is only announced here; the packet traces below go through Log.ds_log.m_trace
        // regardless of this setting.
        if ((iDoTrace&0x40)==0x40)
        {
            String str_msg="RadiusClient-Tracing enabled";
            if ((iDoTrace&TRACE_RADIUSCLIENT_TO_CONSOLE)==TRACE_RADIUSCLIENT_TO_CONSOLE)
            {
                str_msg=str_msg+" (to console)";
            }
            if ((iDoTrace&TRACE_RADIUSCLIENT_TO_FILE)==TRACE_RADIUSCLIENT_TO_FILE)
            {
                str_msg=str_msg+" (to file)";
            }
            Log.ds_log.m_log
                ("hob.ea_server",
                 800,
                 str_msg,
                 new Integer(120001),
                 null);
        }
        sEncodingToRadius="UTF8";
        int iRadiusSettings=pnRadius.readInt("radius_settings",0);
        // A radius_settings value of exactly 1 switches text encoding to ISO 8859-1; any other
        // value keeps UTF-8.
        if (iRadiusSettings==1)
        {
            sEncodingToRadius="8859_1";
        }
        // The backup port defaults to the same value as the primary port, and the primary address
        // defaults to the loopback address.
        int iServPort=pnRadius.readInt("racfport",13273);
        int iServPort_bkp=pnRadius.readInt("ext_auth__port_bkp",13273);
        String sServIP=pnRadius.readString("racfip","127.0.0.1");
        String sSharedSecret=pnRadius.readString("radiusshared","");
        // An empty secret is refused before any socket is opened, so nothing needs closing here.
        if (sSharedSecret.equals(""))
        {
            sMsg="120000: No shared secret specified.";
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "No shared secret specified.",
                 new Integer(120000),
                 null);
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        sUserName=pnRadius.readString("user","guest");
        if (sUserName.length()==0)
        {
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Username must not be empty.",
                 new Integer(120160),
                 null);
            sMsg="120160: Username must not be empty.";
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        sUserPw=pnRadius.readString("password","");
        // A non-empty state string comes from an earlier challenge; the error text shows it is
        // base64, and its decoded bytes are sent back as the State attribute.
        String sServerState=pnRadius.readString("radiusserverstate","");
        if (!sServerState.equals(""))
        {
            byte[][] ppbyDecoded=new byte[1][];
            ppbyDecoded[0]=null;
            int[] pnDecodedLen={0};
            byte[] pbyToDecode=sServerState.getBytes();
            int iRet=CHM.ConBTHe(pbyToDecode,pbyToDecode.length,ppbyDecoded,pnDecodedLen);
            // A result of zero or less from the decoder means failure; the count is put into the
            // message.
            if (iRet<=0)
            {
                sMsg="120034: Cannot do base64 decoding of the data ("+iRet+").";
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            pbyServState=new byte[pnDecodedLen[0]];
            System.arraycopy(ppbyDecoded[0],0,pbyServState,0,pnDecodedLen[0]);
        }
        // These work buffers are filled by prepareSendData and reused by the reply check below, so
        // they must be the ones passed to the last prepareSendData call.
        byte[] pbyWork=new byte[16];
        int[] piMD5=new int[24];
        pbySharedSecret=sSharedSecret.getBytes("UTF8");
        iLenSharedSecret=pbySharedSecret.length;
        iIdentifier=pnRadius.readInt("radiusidentifier",-1);
        if (iIdentifier==-1)
        {
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Invalid RADIUS identifier.",
                 new Integer(120022),
                 null);
            sMsg="120022: Invalid RADIUS identifier.";
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        byte[] pbyMyIP;
        // With no adapter address the socket is taken with -1 and no address, and the local host
        // address becomes the NAS-IP-Address.
        if (sAdapterIP==null)
        {
            socUDP=CHM.m_get_socket_udp(-1,null,"RadiusClient");
            try
            {
                pbyMyIP=InetAddress.getLocalHost().getAddress();
            }
            catch (Exception e)
            {
                Log.ds_log.m_log
                    (EntprServer.dsg_logger_ea_srv,
                     1000,
                     "Exception"+e,
                     new Integer(120808),
                     e);
                sipset.m_print_throwable(e,0,sOwner);
                closeSocket(socUDP);
                throw HelperExcep.m_get_rethrow_exception
                    (sMsg,e);
            }
        }
        else
        {
            // With an adapter address the socket is bound to it, and the same address is sent as
            // NAS-IP-Address.
            socUDP=CHM.m_get_socket_udp(0,InetAddress.getByName(sAdapterIP),"RadiusClient");
            pbyMyIP=InetAddress.getByName(sAdapterIP).getAddress();
        }
        // The timeout applies to each receive, so one server can take up to two timeouts before
        // the backup is tried.
        socUDP.setSoTimeout(iTIMEOUT);
        // One 4096-byte receive packet serves all attempts on both servers.
        DatagramPacket dgp=new DatagramPacket(new byte[4096],4096);
        byte[] pbySend=new byte[4096];
        // Builds the whole request and returns its length; it also checks user name, password,
        // state and address lengths and closes the socket when it throws.
        int iLenSendData=prepareSendData
            (pbySend,
             pbyMyIP,
             piMD5,
             pbyWork);
        boolean bo_receive_ok=false;
        int iCountTries=0;
        String str_error_first_server="";
        // Up to iMAX_TRIES sends to the primary server, each waiting iTIMEOUT ms; any send or
        // receive failure counts as a try and is logged, not thrown.
        while (iCountTries<iMAX_TRIES)
        {
            ++iCountTries;
            Log.ds_log.m_trace
                ("hob.ea_server",
                 "send to real Radius "+sServIP+" (by "+sOwner+")",
                 pbySend,
                 0,iLenSendData);
            // receive shrinks the packet length to the size of the last datagram, so the full 4096
            // bytes must be restored before each new receive.
            dgp.setLength(4096);
            try
            {
                socUDP.send(new DatagramPacket(pbySend,iLenSendData,InetAddress.getByName(sServIP),iServPort));
                socUDP.receive(dgp);
                bo_receive_ok=true;
                break;
            }
            catch (Exception eRecv)
            {
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "Communication with RADIUS server failed ("+sServIP+":"+String.valueOf(iServPort)+"): "+eRecv,
                     new Integer(120003),
                     eRecv);
                // Only the last primary failure text is kept; it is used in the final error if the
                // backup fails too.
                str_error_first_server="120003: "+
                    "Communication with RADIUS server failed ("+sServIP+":"+String.valueOf(iServPort)+"): "+eRecv;
                sipset.writeLogL(0,sOwner,str_error_first_server);
                sipset.m_print_throwable(eRecv,0,sOwner);
            }
        }
        if (!bo_receive_ok) // First server down, try to communicate with second.
        {
            // With no backup address configured, the primary failure ends the call.
            String sServIP_bkp=pnRadius.readString("ext_auth_ip_bkp","");
            if (sServIP_bkp.equals(""))
            {
                closeSocket(socUDP);
                throw new Exception(
                    "120003: "
                    +"Communication with RADIUS server failed: "
                    +str_error_first_server);
            }
            String sSharedSecretBak=pnRadius.readString("radiusshared_bkp","");
            if (sSharedSecretBak.equals(""))
            {
                closeSocket(socUDP);
                sMsg="120345: No shared secret specified for backup server.";
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            // Replacing the secret here also changes the reply check below, which must use the
            // secret of the server that answered.
            pbySharedSecret=sSharedSecretBak.getBytes("UTF8");
            iLenSharedSecret=pbySharedSecret.length;
            pbySend=new byte[4096];
            pbyWork=new byte[16];
            piMD5=new int[24];
            // The request is rebuilt, giving a new random Request Authenticator and a password
            // hidden with the backup secret; the identifier and state stay the same.
            iLenSendData=prepareSendData
                (pbySend,
                 pbyMyIP,
                 piMD5,
                 pbyWork);
            iCountTries=0;
            while (iCountTries<iMAX_TRIES)
            {
                ++iCountTries;
                sipset.writeLogL(3,sOwner,"Contact backup server ("+
                    sServIP_bkp+":"+String.valueOf(iServPort_bkp)+")");
                Log.ds_log.m_trace
                    ("hob.ea_server",
                     "send to real Radius-backup "+sServIP_bkp+" (by "+sOwner+")",
                     pbySend,
                     0,iLenSendData);
                dgp.setLength(4096);
                try
                {
                    socUDP.send(new DatagramPacket(pbySend,iLenSendData,InetAddress.getByName(sServIP_bkp),iServPort_bkp));
                    socUDP.receive(dgp);
                    bo_receive_ok=true;
                    break;
                }
                catch (Exception eBackup)
                {
                    Log.ds_log.m_log
                        (EntprServer.dsg_logger_ea_srv,
                         1000,
                         "Exception",
                         new Integer(120807),
                         eBackup);
                    sipset.m_print_throwable(eBackup,0,sOwner);
                    sMsg="120120: "
                         +"Communication with Backup RADIUS server failed ("
                         +sServIP_bkp+":"+String.valueOf(iServPort_bkp)+"): "+eBackup;
                    sipset.writeLogL(0,sOwner,sMsg);
                }
            }
        }
        // The thrown text joins the primary failure and the last backup failure on two lines.
        if (!bo_receive_ok) // Backup server down, too.
        {
            closeSocket(socUDP);
            Log.ds_log.m_log(
                "hob.ea_server",
                1000,str_error_first_server+"; "+sMsg,
                new Integer(120103),
                null);
            throw new Exception(str_error_first_server+"\n"+sMsg);
        }
        // server is live and responds
        byte[] pbyRecv=dgp.getData();
        int iLenRecv=dgp.getLength();
        if (iLenRecv<=0)
        {
            closeSocket(socUDP);
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Read length: "+iLenRecv,
                 new Integer(120006),
                 null);
            sMsg="120006: Read length: "+iLenRecv;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        Log.ds_log.m_trace
            ("hob.ea_server",
             "received from real Radius ("+sOwner+")",
             pbyRecv,
             0,iLenRecv);
        // A RADIUS header is 20 bytes: code, identifier, two length bytes and a 16-byte
        // authenticator.
        if (iLenRecv<20)
        {
            closeSocket(socUDP);
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Packet too short "+iLenRecv,
                 new Integer(120007),
                 null);
            sMsg="120007: Packet too short "+iLenRecv;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        // The length field is big-endian and must equal the datagram size; bytes 0x00 0x39 give
        // 57, so a 57-byte datagram passes.
        int iml1=((pbyRecv[2]&0xFF)<<8)|(pbyRecv[3]&0xFF);
        if (iml1!=iLenRecv)
        {
            closeSocket(socUDP);
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Length field has invalid cont="+iml1+" UDP="+iLenRecv,
                 new Integer(120008),
                 null);
            sMsg="120008: "
                +"Length field has invalid cont="+iml1+" UDP="+iLenRecv;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        // A reply with another identifier answers some other request and is rejected.
        if ((pbyRecv[1]&0xFF)!=iIdentifier)
        {
            closeSocket(socUDP);
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Identifier invalid "+pbyRecv[1],
                 new Integer(120009),
                 null);
            sMsg="120009: Identifier invalid "+pbyRecv[1];
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        // The Response Authenticator is recomputed from the reply's code, identifier and length,
        // the Request Authenticator taken from the request just sent, the reply attributes from
        // byte 20 on and the shared secret, and the result is written into pbyWork.
        m5.M5I(piMD5);
        m5.M5U(piMD5,pbyRecv,0,4);
        m5.M5U(piMD5,pbySend,4,16);
        m5.M5U(piMD5,pbyRecv,20,iLenRecv-20);
        m5.M5U(piMD5,pbySharedSecret,0,iLenSharedSecret);
        m5.M5F(piMD5,pbyWork,0);
        // Compares the 16 computed bytes with reply bytes 4 to 19, from the last byte down to the
        // first, and stops at the first difference.
        iml1=16;
        do
        {
            --iml1;
            if (pbyWork[iml1]!=pbyRecv[4+iml1])
            {
                closeSocket(socUDP);
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "Response Authenticator invalid. Possible problem: Shared secret for communication to RADIUS is wrong",
                     new Integer(120010),
                     null);
                sMsg="120010: "
                    +"Response Authenticator invalid. Possible problem: Shared secret for communication to RADIUS is wrong.";
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
        }
        while (iml1>0);
        // Only codes 2 (accept), 3 (reject) and 11 (challenge) are handled; any other code fails.
        int iCodeRecv=pbyRecv[0]&0xFF;
        if (iCodeRecv!=2 && iCodeRecv!=3 && iCodeRecv!=11)
        {
            closeSocket(socUDP);
            Log.ds_log.m_log
                ("hob.ea_server",
                 1000,
                 "Unsupported RADIUS code "+iCodeRecv,
                 new Integer(120011),
                 null);
            sMsg="120011: Unsupported RADIUS code "+iCodeRecv;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        // Holds the reply code and identifier, and later the reply text and state, for the
        // exception thrown on reject or challenge.
        PNode pnExcp=new PNode();
        pnExcp.writeInt("radiuscode",iCodeRecv,-1);
        pnExcp.writeInt("radiusidentifier",iIdentifier,-1);
        if (iCodeRecv==2) //accept
        {
            closeSocket(socUDP);
            return;
        }
        // The State that was sent is dropped, so that only a State found in this reply counts and
        // a second one in the same reply can be detected.
        pbyServState=null;
        sServerState="";
        // Attributes start after the 20-byte header; each is a type byte, a length byte that
        // includes these two bytes, and the value.
        int iReadPos=20;
        String sReplyMsg="";
        int iml3=0;
        do
        {
            iml3=iLenRecv-iReadPos;
            // Exactly 0 bytes left ends the loop; 1 or 2 leftover bytes cannot hold an attribute
            // header with a value and fail.
            if (iml3<3)
            {
                if (iml3==0)
                {
                    break;
                }
                closeSocket(socUDP);
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "remaining length attribute too short pos="+iReadPos+" length="+iml3,
                     new Integer(120012),
                     null);
                sMsg="120012: "
                    +"remaining length attribute too short pos="+iReadPos+" length="+iml3;
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            // A length below 2 could not even cover its own header and would keep the read
            // position from moving forward.
            int iWholeLenOfThisAttr=pbyRecv[iReadPos+1]&0xFF;
            if (iWholeLenOfThisAttr<2)
            {
                closeSocket(socUDP);
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "length attribute invalid pos="+iReadPos+" length="+iWholeLenOfThisAttr,
                     new Integer(120013),
                     null);
                sMsg="120013: "
                    +"length attribute invalid pos="+iReadPos+" length="+iWholeLenOfThisAttr;
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            // Example: at position 40 of a 50-byte reply, 10 bytes remain, so an attribute length
            // of 12 fails.
            if (iWholeLenOfThisAttr>iml3)
            {
                closeSocket(socUDP);
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "length attribute behind record end pos="+iReadPos+" length="+iWholeLenOfThisAttr,
                     new Integer(120014),
                     null);
                sMsg="120014: "
                    +"length attribute behind record end pos="+iReadPos+" length="+iWholeLenOfThisAttr;
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            // iml3 now holds the start of the current attribute while iReadPos already points to
            // the next one.
            iml3=iReadPos;
            iReadPos+=iWholeLenOfThisAttr;
            int iLenAttrValue=iWholeLenOfThisAttr-2;
            switch (pbyRecv[iml3]&0xFF)
            {
            case 18: //Reply-Message
                // Several Reply-Message attributes are joined in order with no separator.
                String sCurrentReplyMsg=new String(pbyRecv,iml3+2,iLenAttrValue,sEncodingToRadius);
                sReplyMsg+=sCurrentReplyMsg;
                break;
            case 24: //State
                // Not null here means this reply already had a State attribute.
                if (pbyServState!=null)
                {
                    closeSocket(socUDP);
                    Log.ds_log.m_log
                        ("hob.ea_server",
                         1000,
                         "more than one state in packet - not allowed",
                         new Integer(120015),
                         null);
                    sMsg="120015: "
                        +"more than one state in packet - not allowed";
                    sipset.writeLogL(0,sOwner,sMsg);
                    throw new Exception(sMsg);
                }
                pbyServState=new byte[iLenAttrValue];
                System.arraycopy(pbyRecv,iml3+2,pbyServState,0,iLenAttrValue);
                byte[][] ppbyServStateBase64=new byte[1][];
                ppbyServStateBase64[0]=null;
                int[] pnRetLen={0};
                // The State bytes are turned back into a string with the same encoding that was
                // read from radiusserverstate, so the caller can pass it in again for the next
                // request.
                if (!CHM.ConHTBa(pbyServState,pbyServState.length,ppbyServStateBase64,pnRetLen))
                {
                    closeSocket(socUDP);
                    Log.ds_log.m_log
                        ("hob.ea_server",
                         1000,
                         "Cannot convert server state to base64.",
                         new Integer(120035),
                         null);
                    sMsg="120035: "
                        +"Cannot convert server state to base64.";
                    sipset.writeLogL(0,sOwner,sMsg);
                    throw new Exception(sMsg);
                }
                sServerState=new String(ppbyServStateBase64[0],0,pnRetLen[0]);
                break;
            default:
                // Unknown attributes are logged at level 1 and skipped; they do not end the call.
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "Attribute type not supported "+(pbyRecv[iml3]&0xFF)
                     +" length="+iLenAttrValue,
                     new Integer(120039),
                     null);
                sMsg="120039: "
                    +"Attribute type not supported "+(pbyRecv[iml3]&0xFF)
                    +" length="+iLenAttrValue;
                sipset.writeLogL(1,sOwner,sMsg);
            }
        }
        while (true);
        // Only the reject and challenge paths reach this point, since an accept returned earlier.
        pnExcp.setName("HOB_RADIUS");
        if (iCodeRecv==3) //reject
        {
            closeSocket(socUDP);
            sipset.writeLogL(0,sOwner,"120050: "
                +res.getString("\u7340")+sReplyMsg);
            pnExcp.writeString("radiusreply",sReplyMsg,"");
            throw new Exception(pnExcp.encode());
        }
        //else code==11 => challenge
        closeSocket(socUDP);
        sipset.writeLogL(3,sOwner,"120051: "
            +resSipset.getString("\u7019")
            +" Challenge");
        pnExcp.writeString("radiusreply",sReplyMsg,"");
        pnExcp.writeString("radiusserverstate",sServerState,"");
        throw new Exception(pnExcp.encode());
    }

    /**
     * Close errors are logged, not thrown, so the exception already being raised by the caller is
     * not replaced.
     */
    private DatagramSocket closeSocket(DatagramSocket socToClose)
    {
        if (socToClose!=null)
        {
            try
            {
                socToClose.close();
            }
            catch (Exception eh1)
            {
                Log.ds_log.m_log
                    ("hob.ea_server",
                     1000,
                     "Exception",
                     new Integer(120060),
                     eh1);
            }
        }
        // Always returns null, whatever the socket was.
        return null;
    }

    /**
     * Writes an Access-Request into pbySend with the header, User-Name, hidden User-Password,
     * NAS-Port, an optional State and NAS-IP-Address, in that order, and returns the total length.
     * It reads iIdentifier, sUserName, sUserPw, sEncodingToRadius, pbyServState and the current
     * shared secret, and leaves the Request Authenticator in pbySend bytes 4 to 19 for the reply
     * check.
     */
    private int prepareSendData
        (byte[] pbySend,
         byte[] pbyMyIP,
         int[] piMD5,
         byte[] pbyWork)
        throws Exception
    {
        SecureRandom claRandom=new SecureRandom();
        String sMsg="";
        int iml1;
        byte[] pbyReqAuth=new byte[16];
        // A fresh random Request Authenticator is made on each call, so the backup request does
        // not reuse the primary one.
        claRandom.nextBytes(pbyReqAuth);
        int iml2;
        //Fill packet with RADIUS.header
        pbySend[0]=1; //code=access request
        // Only the low byte of the identifier fits in the header.
        pbySend[1]=(byte)iIdentifier;
        //We will later write length-field here.
        System.arraycopy(pbyReqAuth,0,pbySend,4,16);
        
        //add attribute username
        byte[] pbyUsername=sUserName.getBytes(sEncodingToRadius);
        int iLenUserName=pbyUsername.length;
        // One attribute can carry at most 253 value bytes, because its length byte also counts the
        // two header bytes.
        if (iLenUserName<1 || iLenUserName>253)
        {
            closeSocket(socUDP);
            sMsg="120153: "
                +"username has invalid length "+iLenUserName;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        pbySend[20]=1; //attr=User-Name
        pbySend[21]=(byte)(2+iLenUserName); //length
        System.arraycopy(pbyUsername,0,pbySend,22,iLenUserName);
        //add attribute password
        int iLenPw=0;
        // The password is copied straight into its final place and hidden there in place below.
        if (sUserPw!=null)
        {
            byte[] pbyPw=sUserPw.getBytes(sEncodingToRadius);
            iLenPw=pbyPw.length;
            if (iLenPw>128)
            {
                closeSocket(socUDP);
                sMsg="120052: "
                    +"password too long "+iLenPw;
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            System.arraycopy(pbyPw,0,pbySend,22+iLenUserName+2,iLenPw);
        }
        // An empty password is treated as one byte so that one 16-byte block of zeros is still
        // sent.
        if (iLenPw==0)
        {
            iLenPw=1; //minimum-length
        }
        // Rounds up to a multiple of 16: 20 bytes gives ((20+15)>>4)<<4 = 32, 1 byte gives 16, and
        // 128 stays 128.
        int iLenPw16=((iLenPw+15)>>4)<<4;
        if (iLenPw16<16 || iLenPw16>128)
        {
            closeSocket(socUDP);
            sMsg="120152: "
                +"hashed password has invalid length "+iLenPw16;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        pbySend[22+iLenUserName]=2; //User-Password
        pbySend[22+iLenUserName+1]=(byte)(2+iLenPw16); //with length
        //now we will hash the password according to specification of RADIUS
        iml1=22+iLenUserName+2; //points to begin in pbySend
        int iml4=iml1+iLenPw16;
        // The space between the real password end and the 16-byte boundary is zeroed, so stale
        // bytes in a reused buffer are not hidden and sent.
        int iPosPadding=iml1+iLenPw;
        while (iPosPadding<iml4)
        {
            pbySend[iPosPadding++]=0; //padding
        }
        // The first block uses the Request Authenticator; each later block uses the previous
        // hidden block as it now stands in pbySend.
        byte byLastResult[]=pbyReqAuth; //value MD5-Result[i-1] in spec RADIUS
        int iPosLastResult=0;
        // Number of 16-byte blocks, from 1 to 8.
        int iLenLastResult=iLenPw16>>4; //for loop-counter
        do
        {
            // For each block a 16-byte result is made in pbyWork from the shared secret and the
            // previous 16 bytes, then XORed into the password block.
            m5.M5I(piMD5);
            m5.M5U(piMD5,pbySharedSecret,0,iLenSharedSecret);
            m5.M5U(piMD5,byLastResult,iPosLastResult,16);
            m5.M5F(piMD5,pbyWork,0);
            iml4=16;
            do
            {
                --iml4;
                pbySend[iml1+iml4]=(byte)(pbySend[iml1+iml4]^pbyWork[iml4]);
            }
            while (iml4>0);
            // Points the next round at the block just hidden, which is why the blocks must be done
            // in order.
            byLastResult=pbySend;
            iPosLastResult=iml1;
            iml1+=16; //next position
        }
        while (--iLenLastResult>0);
        //now add attribute NAS-Port
        pbySend[iml1++]=6; //attr=NAS-Port
        pbySend[iml1++]=6; //length
        pbySend[iml1++]=0;
        pbySend[iml1++]=0;
        pbySend[iml1++]=0;
        pbySend[iml1++]=8;
        //add attribute state
        if (pbyServState!=null)
        {
            iml2=pbyServState.length;
            if (iml2<1 || iml2>253)
            {
                closeSocket(socUDP);
                sMsg="120154: "
                    +"state has invalid length "+iml2;
                sipset.writeLogL(0,sOwner,sMsg);
                throw new Exception(sMsg);
            }
            pbySend[iml1++]=24; // state attribute
            pbySend[iml1++]=(byte)(2+iml2);
            System.arraycopy(pbyServState,0,pbySend,iml1,iml2);
            iml1+=iml2;
        }
        //Now add attribute NAS-IP-Address
        pbySend[iml1++]=4;
        iml2=pbyMyIP.length;
        // Only a 4-byte (IPv4) address passes; a 16-byte IPv6 address fails here.
        if (iml2!=4)
        {
            closeSocket(socUDP);
            sMsg="120155: "
                +"NAS-IP-address has invalid length "+iml2;
            sipset.writeLogL(0,sOwner,sMsg);
            throw new Exception(sMsg);
        }
        pbySend[iml1++]=(byte)(2+iml2);
        System.arraycopy(pbyMyIP,0,pbySend,iml1,iml2);
        iml1+=iml2;
        //now write length-field in RADIUS-header of pbySend
        pbySend[2]=(byte)(iml1>>8);
        pbySend[3]=(byte)(iml1);
        return iml1;
    }
}
