/*
 * Runs a small RADIUS responder on UDP. The constructor reads the port, listen adapter and
 * encrypted shared secret from a PNode, opens the socket, and starts three WorkThread instances
 * before starting itself as the receive thread. run() queues each datagram in the shared
 * LiLstRadiusPacket list psSync and wakes idle workers. Each worker parses an Access-Request,
 * decrypts the User-Password, and logs on to the authentication server through cipset.connect in
 * connectEA. It then answers with an Access-Accept, Access-Reject or Access-Challenge signed with
 * the shared secret. The static readWSPSett resolves web-server settings from getfiles results,
 * and connectEA calls it too; terminate() closes the socket, which ends run() and then the
 * workers.
 */
package hob.hlc.srv;

import hob.hlc.HlSet;
import hob.hlc.cipset;
import hob.hlc.objects.entry_dod;
import hob.hlc.objects.section_dod;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.HelperExcep;
import hob.hlc.utilc.HlSetUtil;
import hob.ssl.m5;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

/*
 * Simple RADIUS server: receives Access-Requests via UDP and authenticates
 * them against the EA server
 */
public class RadiusSimu extends Thread {
    
    static {
        // Runs once when the class is loaded, so the version line is logged before any instance
        // exists.
        Log.ds_log.m_log("hob.ea_server", 800, "RadiusServer v" + HelperAWT.getStrVersion(2106), 121000, null);
    }
    
    /**
     * Read web server settings
     * @param claHlSet
     * an instance of {@link HlSet}
     * @param sID
     * identifier of the object
     * @param ppbTrans returns information about used settings; can be NULL
     * <pre>
     * [2][1] at return: true: information found
     * </pre>
     * @param psPass
     * can be NULL; [0] returns the identifier of the found web server entry
     * @param psGetMethod
     * can be NULL; [0] returns the property "get_method" of the first entry
     * @param iInherit
     * inherit mode passed to getfiles()
     * @param sMyDN
     * used for exceptions; can be NULL
     * @param resPA
     * for exceptions, if not NULL
     * @return
     * read data as byte[]; or an exception is thrown, if request is invalid
     * @exception Exception
     * if error
     */
    public static Object readWSPSett(HlSet claHlSet, String sID, 
            boolean[][] ppbTrans, String[] psPass, int[] psGetMethod, 
            int iInherit, String sMyDN, ResourceBundle resPA) 
            throws Exception 
    {
        
        // Resolves settings from the flat vectors getfiles returns: each vector holds triples of
        // an unused element, a DN string and a byte[] payload, so index 1 is the DN and index 2
        // the data of the first triple. The first triple of each vector, when it has data, decides
        // by its get_method: 2 redirects to the DN in direct_from, 1 skips it, and any other value
        // returns it. Every later triple is returned only when its get_method is 0; if nothing
        // matches, an exception naming the DN is thrown.
        Vector[] pv=claHlSet.getfiles(sID, new String[] {"hobl" }, new int[] {iInherit}  );
        if (pv==null || pv.length==0)
            throw new Exception("121700: Invalid return data.");
        
        // Kept outside the loops so the result-taking branches can report the DN of the triple
        // being inspected.
        String sCurrentDN=null;
        byte[] pbyUserData=null;
        for(int j=0; j<pv.length; j++) {
            if (pv[j]==null)
                continue;
            
            // k walks the flat vector three elements at a time; the k++ on the next line skips the
            // first element of each triple.
            int k=0;
            while (k<pv[j].size()) {
                k++;
                sCurrentDN=(String) pv[j].elementAt(k++);
                pbyUserData=(byte[]) pv[j].elementAt(k++);
                // A triple without payload is skipped; if it is the first triple, k is already
                // past 3, so the first-entry rules below are never applied to this vector.
                if (pbyUserData==null)
                    continue;
                
                PNode pnFirstFound=new PNode(pbyUserData);
                // get_method defaults to 1 when the payload does not set it, so a first entry
                // without the property is skipped.
                int iGetMethod=pnFirstFound.readInt("get_method", 1);
                
                // k is exactly 3 only right after reading the first triple of the vector, so this
                // branch handles the first entry alone.
                if (k==3) {
                    if (psGetMethod!=null)
                        psGetMethod[0]=iGetMethod;
                    
                    if (iGetMethod==2) { // direct from?
                        // An empty direct_from makes a redirect impossible, so the call fails at
                        // once instead of searching.
                        String sDN_DirectFrom=pnFirstFound.readString("direct_from", "");
                        if (sDN_DirectFrom.length()==0)
                            throw new Exception("121003: No direct DN specified.");
                        
                        // Cleared so that only a payload of the matching DN can be returned from
                        // the search below.
                        pbyUserData=null;
                        // Searches the same vector for the target DN, ignoring case; the two
                        // increments step iEntry from the first element of a triple to its
                        // payload, and the loop's own increment moves on to the next triple.
                        for(int iEntry=0; iEntry<pv[j].size(); iEntry++) {
                            iEntry++;
                            String sDN=(String) pv[j].elementAt(iEntry++);
                            if (sDN.equalsIgnoreCase(sDN_DirectFrom)) {
                                pbyUserData=(byte[]) pv[j].elementAt(iEntry);
                                if (pbyUserData!=null) {
                                    // ppbTrans[2][1] tells the caller that web-server data was
                                    // found; the length checks let callers pass null or smaller
                                    // arrays without an exception.
                                    if (ppbTrans!=null 
                                    && ppbTrans.length>=3 
                                    && ppbTrans[2].length>=2)
                                        ppbTrans[2][1]=true;
                                    
                                    if (psPass!=null)
                                        psPass[0]=sDN;
                                    
                                    // clone() gives the caller its own copy of the payload held in
                                    // the vector.
                                    return pbyUserData.clone();
                                }
                            }
                        }
                        // not found in the list: read the entries of this DN directly
                        if (psPass!=null)
                            psPass[0]=sDN_DirectFrom;
                        
                        // The target DN was not among the vector's triples, so its ID is looked up
                        // through an HlSetUtil bound to the same HlSet, and its own files are read
                        // with inherit mode 0.
                        HlSetUtil claHlSetUtil=new HlSetUtil();
                        claHlSetUtil.setReferenceEA(claHlSet);
                        String sID_DirectFrom=claHlSetUtil.getID(sDN_DirectFrom);
                        Vector[] pvDirectFrom=claHlSet.getfiles(sID_DirectFrom, new String[] {"hobl" }, new int[] {0}  );
                        
                        byte[] pbyDirectFrom=null;
                        // Accepted only when getfiles yields exactly one vector holding one triple
                        // with a non-null payload at index 2; any other shape falls through to the
                        // error below.
                        if (pvDirectFrom!=null && pvDirectFrom.length==1 
                        && pvDirectFrom[0].size()==3 
                        && (pbyDirectFrom=(byte[]) pvDirectFrom[0].elementAt(2)) 
                            !=null) 
                        {
                            if (ppbTrans!=null 
                            && ppbTrans.length>=3 
                            && ppbTrans[2].length>=2)
                                ppbTrans[2][1]=true;
                            
                            return pbyDirectFrom;
                        }
                        // With a resource bundle the message text comes from the bundle, without
                        // one a fixed English text is used; both carry a numeric prefix.
                        if (resPA!=null) {
                            String sMsg="121002: ";
                            sMsg+=MessageFormat.format(resPA.getString("\ub6e3"), 
                                new String[] {sDN_DirectFrom, 
                                resPA.getString("\u2706")} 
                                );
                            throw new Exception(sMsg);
                        }
                        else
                            throw new Exception("121012: No data or corrupted " 
                                + "data returned from \"" + sDN_DirectFrom 
                                + "\" by inheriting via \"Inherit settings " 
                                + "from\".");
                    }
                    else if (iGetMethod==1) // ignore current one
                        continue;
                    else {
                        // we take exactly this as result!                
                        if (ppbTrans!=null && ppbTrans.length>=3 
                        && ppbTrans[2].length>=2)
                            ppbTrans[2][1]=true;
                        if (psPass!=null)
                            psPass[0]=sCurrentDN;
                        return pbyUserData.clone();
                    }
                }
                // further entries are taken only if their get_method is 0
                if (iGetMethod==0) { // take it as result
                    // For triples after the first, a get_method of 2 is not followed as a
                    // redirect; it is skipped like any other value except 0.
                    if (ppbTrans!=null && ppbTrans.length>=3 
                    && ppbTrans[2].length>=2)
                        ppbTrans[2][1]=true;
                    if (psPass!=null)
                        psPass[0]=sCurrentDN;
                    return pbyUserData.clone();
                }
            }
        }
        
        // Chooses the name shown in the error: sMyDN when given, otherwise the DN of the first
        // triple in pv[0], otherwise the raw sID.
        String sDNOfOwn=sID;
        if (sMyDN!=null)
            sDNOfOwn=sMyDN;
        else if (pv[0].size()>=1)
            sDNOfOwn=(String) pv[0].elementAt(1);
        
        if (resPA!=null) {
            String sMsg="121301: ";
            sMsg+=MessageFormat.format(resPA.getString("\ub6e1"), 
                new String[] {sDNOfOwn}) + "(webserver settings)";
            throw new Exception(sMsg);
        }
        else
            throw new Exception(MessageFormat.format("121401: No webserver " 
                + "settings found for item \"{0}\".", 
                new String[] {sDNOfOwn}  ));
    }
    
    
    /**
     * Raw shared-secret bytes, the UTF-8 form of the decrypted secret; used both to decrypt
     * User-Password attributes and to compute the response authenticator.
     */
    protected byte[] pbySharedSecret;
    /**
     * Receive socket, also used by the workers to send replies; set to null on shutdown, which
     * ends the run() loop.
     */
    protected DatagramSocket dgsRecv;
    /**
     * Optional address that connectEA uses as host when the loopback address is not forced; may be
     * null.
     */
    String strg_ip_connect_no_ssl;
    /**
     * Configuration node of the server, read in the constructor and again per request for port,
     * nonsecure and srvtype.
     */
    protected PNode pnHlserverEASrv;
    /**
     * From the ldap property; connectEA uses it to choose the login context.
     */
    protected boolean bLDAP=false;
    /**
     * Set by terminate(); it only changes the log level of the receive error that follows the
     * socket close.
     */
    private boolean bCommandTerminate=false;
    /**
     * Fixed number of worker threads; it also bounds every loop over pclaWorkThread.
     */
    private int iCountWorkThreads=3;
    protected int iDoTrace=0;
    private WorkThread []pclaWorkThread ;
    
    /**
     * FIFO of received packets shared by run() and all workers; additions and removals are made
     * while holding its monitor.
     */
    protected LiLstRadiusPacket psSync;
    
    protected ResourceBundle res;
    protected ResourceBundle resSipset;

    /**
     * State value sent in the Access-Challenge built for a password reset; connectEA checks the
     * State a client returns by comparing its base64 form, ignoring case, with
     * str_pseudo_state_reset_pw_b64.
     */
    static String str_pseudo_state_reset_pw = "HOB_pseudo_773";
    static String str_pseudo_state_reset_pw_b64 = "SE9CX3BzZXVkb183NzM=";
    
    /**
     * Throws if the node is null, the listen address cannot be resolved, or the shared secret is
     * missing or cannot be decrypted; on return the workers and the receive thread are already
     * running.
     */
    public RadiusSimu(PNode pnEASrv, String str_ip_adap_listen, 
        String str_ip_connect_no_ssl)
        throws Exception 
    {
        if (pnEASrv==null)
            throw new Exception("121039: Invalid parameter!");
        pnHlserverEASrv=pnEASrv;
        this.strg_ip_connect_no_ssl=str_ip_connect_no_ssl;
        
        // Trace and LDAP flags are read once here, so later changes to these properties are not
        // seen by this instance.
        bLDAP=pnHlserverEASrv.readBool("ldap", false);
        iDoTrace=pnHlserverEASrv.readInt("dotrace", 0);
        
        // 1812 is the standard RADIUS authentication port, used when radius_simu_port is not set.
        int inl_port=pnHlserverEASrv.readInt("radius_simu_port", 1812);

        // A null adapter requests a socket without a given local address; otherwise the adapter
        // string is resolved first, which throws if it cannot be.
        if (str_ip_adap_listen==null) {
            dgsRecv=CHM.m_get_socket_udp(inl_port, null, "RadiusSimu");
            Log.ds_log.m_log("hob.ea_server", 800, "UDP socket created on port " + inl_port, 121502, null);
        }else {
            dgsRecv=CHM.m_get_socket_udp(inl_port, InetAddress.getByName(str_ip_adap_listen), "RadiusSimu");
            Log.ds_log.m_log("hob.ea_server", 800, "UDP socket created on port " + inl_port + "; Adapter: " + str_ip_adap_listen, 121503, null);
        }

        // The stored secret is encrypted: AUrps2 with the fixed key string yields the plain
        // characters in ppchShaSec[0], and a false result aborts construction.
        String sSharedSecretEncoded=pnHlserverEASrv.readString("radius_simu_shared", "");
        if (sSharedSecretEncoded.equals(""))
            throw new Exception("121100: No shared secret specified.");
        char[][] ppchShaSec=new char[1][];
        if (!HlSet.AUrps2(sSharedSecretEncoded.toCharArray(), "HOB_RADIUS".toCharArray(), ppchShaSec))
            throw new Exception("121041: Cannot decrypt shared secret.");
        sSharedSecretEncoded=new String(ppchShaSec[0]);
        
        // Encoded as UTF-8; these bytes, not the characters, enter every MD5 computation of
        // password and reply.
        pbySharedSecret=sSharedSecretEncoded.getBytes("UTF8");
        
        // HlSet.setRes gives HlSet the same bundle; both bundles supply message texts used in
        // replies and logs.
        res=CHM.getResourceBundle("hob.hlc.res.RcHlSet");
        HlSet.setRes(res);
        resSipset=CHM.getResourceBundle("hob.hlc.srv.res.Rcsipset");

        // Queue and worker array are filled before start(), so run() never sees a null list or
        // array.
        psSync=new LiLstRadiusPacket();
        pclaWorkThread=new WorkThread[iCountWorkThreads];
        for(int i=0; i<iCountWorkThreads; i++) {
            pclaWorkThread[i]=new WorkThread();
            pclaWorkThread[i].setName("RadiusSimu-" + i);
            pclaWorkThread[i].start();
        }
        // Starts the receive loop in run() once everything it uses is set up.
        start();
    }

    /*
     * internal use
    */       
    @Override
    public void run() {
        // One 4096-byte packet and buffer serve every receive; 4096 is also the largest packet the
        // workers accept.
        DatagramPacket dgpRecv=new DatagramPacket(new byte[4096], 4096);
        
        // Ends when dgsRecv is null or receive() throws; terminate() both closes and clears it.
        while(dgsRecv!=null) {
            try {
                // Blocks until a datagram arrives and shrinks the packet length to that datagram's
                // size.
                dgsRecv.receive(dgpRecv);
            
                if (dgpRecv.getLength()>0) {
                    if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER))
                        Log.ds_log.m_trace("hob.ea_server", 
                            "Received from " + dgpRecv.getAddress() + ":" 
                        + dgpRecv.getPort(), dgpRecv.getData());

                    // lock list of reports
                    synchronized(psSync) {
                        // Added under the queue monitor, the same lock the workers hold around
                        // removeFirst.
                        psSync.addLast(new LiLstRadiusPacket(dgpRecv));
                    } //end synchronized
                    // Only workers that flagged bWait are notified; a busy worker finds the packet
                    // when it next polls the queue before waiting.
                    for (int i=0; i<iCountWorkThreads; i++) {
                        if (pclaWorkThread[i]!=null && pclaWorkThread[i].bWait) {
                            synchronized(pclaWorkThread[i]) {
                                pclaWorkThread[i].notifyAll();
                            }
                        }
                    }
                }
                // Restores the full capacity, because receive() left the length at the size of the
                // last datagram and would cut a longer next one.
                dgpRecv.setLength(4096);
            }catch(IOException e) {
                Log.ds_log.m_log("hob.ea_server", 1000, "IOException", 121504, e);
                // After terminate() the expected close error is logged at level 3 instead of 0.
                sipset.writeLogL((bCommandTerminate ? 3 : 0), "\tRADIUS Server", e.toString());
                if (dgsRecv!=null) {
                    dgsRecv.close();
                    dgsRecv=null;
                }
                break;
            }
        }
        
        // Shutdown: every worker is told to leave and woken, even if it is not waiting.
        for(int i=0; i<iCountWorkThreads; i++) {  
            if (pclaWorkThread[i]!=null) {
                pclaWorkThread[i].bLeaveLoop=true;
                synchronized(pclaWorkThread[i]) {
                    pclaWorkThread[i].notifyAll();
                }
            }
        }

        // Waits at most 10 × 50 ms = 500 ms per worker for it to end; a worker still busy after
        // that is not waited for further.
        for(int i=0; i<iCountWorkThreads; i++) {
            if (pclaWorkThread[i]!=null) {
                int iCount=10;
                while ((pclaWorkThread[i]!=null) && (pclaWorkThread[i].isAlive()) && (iCount-->0)) {
                    try { Thread.sleep(50); }catch(Exception e) {}
                }
            }
        }

        if (dgsRecv!=null) {
            dgsRecv.close();
            dgsRecv=null;
        }
    }

    /*
    * starter can terminate the server by using this method
    */
    public void terminate() {
        // Closing the socket is what stops run(): its blocked receive() throws, and the worker
        // shutdown follows.
        if (dgsRecv!=null) {
            dgsRecv.close();
            dgsRecv=null;
        }
        
        String sMsg=resSipset.getString("\u7017");
        Log.ds_log.m_log("hob.ea_server", 800, sMsg, 121505, null);
        sipset.writeLogL(2, "\tRADIUS Server", sMsg);
        bCommandTerminate=true;
    }
    
    /**
     * Handles queued Access-Requests one at a time; each instance owns its send buffer, MD5 state
     * and work arrays, while the socket, secret and queue are shared with run() and the other
     * workers.
     */
    class WorkThread extends Thread {

        /**
         * Set while the thread is inside its wait block; run() notifies only workers with this
         * flag.
         */
        boolean bWait=false; //used to notify new item for job
        /**
         * Set by run() at shutdown; checked before waiting and after waking, so the worker exits
         * at its first empty poll once the queue is drained.
         */
        boolean bLeaveLoop=false;
        /**
         * Owner text for log lines; it starts as remote address plus a fixed label and is replaced
         * as the user name, certificate or DN becomes known, also inside connectEA and addAttr.
         */
        String sOwner;
        
        public void run() {
            LiLstRadiusPacket psRecv=null;
            int iLenCurrAttr, iLenAttrValue, iHelpMD5, iPosMD5;
            // Per-worker buffers reused for every request: 24 ints of MD5 state, a 60000-byte
            // reply buffer whose header is rewritten each time, and a 16-byte block for one MD5
            // digest.
            int iLenSharedSecret=pbySharedSecret.length;
            int[] piMD5=new int[24];
            byte[] pbySend=new byte[60000];
            byte[] pbyMD5Hash, pbyPassword, pbyWork=new byte[16];
            
            while (true) {
                psRecv=null;
                synchronized(psSync) {
                    // removeFirst returns null on an empty queue, which sends the worker into the
                    // wait block below.
                    psRecv=psSync.removeFirst();
                }
                if (psRecv==null) {
                    try {
                        synchronized(this) {
                            bWait=true;
                            // The emptiness check inside the monitor catches a packet queued after
                            // the poll but before bWait was set, when run() skipped the notify;
                            // without it the worker could sleep with work waiting.
                            if (!bLeaveLoop && psSync.isEmpty())
                                wait();
                            bWait=false;
                            // After waking, the worker leaves only when asked; otherwise it polls
                            // the queue again.
                            if (bLeaveLoop)
                                break;
                            else
                                continue;
                        }
                    }catch(InterruptedException e) { 
                        // An interrupt is logged and the worker simply polls again.
                        Log.ds_log.m_log("hob.ea_server", 1000, "Exception", 121506, e);
                        continue;
                    }
                }
            
                // Remote address and port identify the client in every log line of this request.
                String sRemoteIP=psRecv.inAdr.getHostAddress() + ":" 
                    + String.valueOf(psRecv.iRemotePort);
                sOwner=sRemoteIP + "\tRADIUS Server";
                String sUsername=null;
                String sPasswordClearRecv=null;
                byte[] pbyRecvState=null;
                byte[] pbyStateRealRadius=null;
                String sStateRealRadiusSrv="";
                String sErrStringAttr=null;
                
                byte[] pbyRecv=psRecv.pbyData;
                if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER)) {
                    Log.ds_log.m_trace("hob.ea_server", 
                        "Investigate data (" + sOwner + ")", pbyRecv);
                }

                int iLenTotal;
                // The length of the queued data stands for the datagram length; iPosAttr starts
                // after the 20-byte header of code, identifier, length and authenticator.
                int iLenRecv=pbyRecv.length;
                int iPosAttr=20;
                // bUseLocalIP is set only on the success path. The table below keeps, per vendor
                // item (settings, passticket, web-server data), [0] whether the client asked for
                // it and [1] whether connectEA obtained it; settings start as requested even
                // without a vendor attribute.
                boolean bUseLocalIP;
                
                // array[attribute][function][0]=information requested?
                boolean[][] ppbAttrHOB=new boolean[][] {{true,false},
                                                        {false,false},
                                                        {false,false}};
                    
                // Each bad packet up to the attribute walk is only logged and dropped with
                // continue; no reply is sent.
                if (iLenRecv<=0) {
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Error read length: " + iLenRecv, 121005, 
                        null);
                    sipset.writeLogL(0, sOwner, "121005 Error read length: " 
                        + iLenRecv);
                    continue;
                }
                // Fewer than 20 bytes cannot hold the header; more than 4096 exceeds the receive
                // buffer.
                if (iLenRecv<iPosAttr || iLenRecv>4096) {
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Invalid packet length: " + iLenRecv, 
                        121010, null);
                    sipset.writeLogL(0, sOwner, "121010 Invalid packet length: " 
                        + iLenRecv);
                    continue;
                }
                // Code 1 is Access-Request, the only code answered.
                if (pbyRecv[0]!=1) {
                    // not an access-request!
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Invalid Code (not an access-request) " 
                        + pbyRecv[0], 121017, null);
                    sipset.writeLogL(0, sOwner, "121017 Invalid Code (not an access-request) " 
                        + pbyRecv[0]);
                    continue;
                }
                sipset.writeLogL(3, sOwner, "121720: RADIUS Access-Request");
                Log.ds_log.m_log("hob.ea_server", 800, 
                    sOwner + ": RADIUS Access-Request ", 121720, null);
                
                // Bytes 2 and 3 hold the packet length, big-endian; e.g. 0x00, 0x2C gives 44. It
                // must equal the received length exactly, so extra bytes after the packet also
                // drop it.
                iLenTotal=((pbyRecv[2]&0xFF)<<8) | (pbyRecv[3]&0xFF);
                if (iLenRecv!=iLenTotal) {
                    sipset.writeLogL(0, sOwner, "121022 invalid length info: " + iLenTotal 
                        + " (received-len " + iLenRecv + ")");
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Invalid length info: " + iLenTotal 
                        + " (received-len " + iLenRecv + ")",
                        121022, null);
                    continue;
                }
                if (iLenTotal<20 || iLenTotal>4096) {
                    sipset.writeLogL(0, sOwner, 
                        "121062 invalid length of RADIUS packet: "
                        + iLenTotal);
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Invalid length of RADIUS packet: "
                        + iLenTotal,
                        121062, null);
                    continue;
                }

                // iPosPw stays -1 until a User-Password is found, which also detects a second one.
                int iPosPw= -1;
                byte[] pbyCertificate=null;
                int iLenCert=0;
                // Certificate chunks from several vendor attributes are kept in arrival order,
                // with their total length in iLenCert, and joined later.
                Vector vCert=new Vector(); // elements are of type byte[]
                // Walks the attributes until the end or the first error; an error stored in
                // sErrStringAttr ends the loop and leads to an Access-Reject with that text.
                while(sErrStringAttr==null) {
                    // iLenTotal is reused here as the number of unparsed bytes; 0 means the
                    // attributes ended exactly at the packet end.
                    iLenTotal=iLenRecv-iPosAttr;
                    if (iLenTotal==0)
                        break;
                    if (iLenTotal<2) {
                        Log.ds_log.m_log("hob.ea_server", 1000, 
                            sOwner + ": remaining data are too short to hold an attribute pos="
                            + iPosAttr + " length=" + iLenTotal,
                            121018, null);
                        sErrStringAttr="121018 remaining data are too short to hold an attribute pos="
                            + iPosAttr + " length=" + iLenTotal;
                        sipset.writeLogL(0, sOwner, sErrStringAttr);
                        break;
                    }
                    // The second byte of an attribute is its full length including the two header
                    // bytes; less than 2 could never advance the position.
                    iLenCurrAttr=pbyRecv[iPosAttr+1]&0xFF;
                    if (iLenCurrAttr<2) {
                        sErrStringAttr="121016: Invalid RADIUS data: invalid length info pos="
                            + iPosAttr + " length=" + iLenCurrAttr;
                        Log.ds_log.m_log("hob.ea_server", 1000, 
                            sOwner + ": Invalid RADIUS data: invalid length info pos="
                            + iPosAttr + " length=" + iLenCurrAttr,
                            121016, null);
                        sipset.writeLogL(0, sOwner, sErrStringAttr);
                        break;
                    }
                    if (iLenCurrAttr>iLenTotal) {
                        Log.ds_log.m_log("hob.ea_server", 1000, 
                            sOwner + ": length info is longer than remaining data pos="
                            + iPosAttr + " length=" + iLenCurrAttr,
                            121019, null);
                        sErrStringAttr="121019 length info is longer than remaining data pos="
                            + iPosAttr + " length=" + iLenCurrAttr;
                        sipset.writeLogL(0, sOwner, sErrStringAttr);
                        break;
                    }

                    // iLenTotal now holds the start of the current attribute, so its type is at
                    // iLenTotal and its value starts at iLenTotal+2; iPosAttr already points to
                    // the next attribute.
                    iLenTotal=iPosAttr; // store old position
                    iPosAttr+=iLenCurrAttr; // position of next attribute
                    iLenAttrValue=iLenCurrAttr-2; // for data
                    
                    // Types other than 1, 2, 24 and 26 are skipped without error.
                    switch (pbyRecv[iLenTotal]&0xFF) {
                    case 1: // User-Name
                        if (iLenAttrValue<1) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": Please enter user name.", 121060, null);
                            sErrStringAttr="121060: Please enter user name.";
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else if (sUsername!=null) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": more than one User-Name in packet - not allowed", 121020, null);
                            sErrStringAttr="121020 more than one User-Name in packet - not allowed";
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else {
                            try {
                                // The user name is decoded as UTF-8 from the value bytes.
                                sUsername=new String(pbyRecv, iLenTotal+2, iLenAttrValue, "UTF8");
                                // From here on the log owner shows the user name.
                                sOwner=sRemoteIP + " (via RADIUS)\t" + sUsername; // update owner
                                sipset.writeLogL(3, sOwner, "121520: RADIUS Access-Request with user name: " + sUsername);
                                Log.ds_log.m_log("hob.ea_server", 800, 
                                    sOwner + ": RADIUS Access-Request with user name: " + sUsername, 121520, null);
                            }catch(Exception e) {
                                Log.ds_log.m_log("hob.ea_server", 1000, 
                                    sOwner + ": cannot convert user-name to UTF8", 
                                    121021, e);
                                sErrStringAttr="121021 cannot convert user-name to UTF8";
                                sipset.writeLogL(0, sOwner, sErrStringAttr);
                            }
                        }
                        break;
                    case 2: // User-Password
                        // A hidden password is a multiple of 16 bytes, and 16 to 128 is the RADIUS
                        // range; lengths inside the range that are not multiples of 16 are caught
                        // in the loop below.
                        if (iLenAttrValue<16 || iLenAttrValue>128) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": length of password-attribute is " + iLenAttrValue, 
                                121061, null);
                            sErrStringAttr="121061: length of password-attribute is " + iLenAttrValue;
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else if (iPosPw>=0) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": more than one User-Password in packet - not allowed", 
                                121012, null);
                            sErrStringAttr="121012 more than one User-Password in packet - not allowed";
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else {
                            iPosPw=iLenTotal;
                            // One slot per ciphertext byte, at most 128.
                            pbyPassword=new byte[(pbyRecv[iPosPw+1]&0xFF)-2]; // now alloc; max. length is 130 - 2 = 128
                            iHelpMD5=0;
                            // The first block is keyed with the request authenticator at bytes 4
                            // to 19 of the request.
                            pbyMD5Hash=pbyRecv;
                            iPosMD5=4;
                            do {
                                iHelpMD5++;
                                // Stops before reading past the value: a 20-byte value decrypts
                                // block 1 (16 ≤ 20), fails the loop test 20 ≠ 16, then block 2
                                // would need 32 > 20 and fails here.
                                if (((pbyRecv[iPosPw+1]&0xFF)-2) < (iHelpMD5<<4) ) {
                                    Log.ds_log.m_log("hob.ea_server", 1000, 
                                    sOwner + ": more than one User-Password in packet - not allowed", 
                                    121025, null);
                                    sErrStringAttr="121025 length of password not like expected";
                                    sipset.writeLogL(0, sOwner, sErrStringAttr);
                                    break;
                                }
                                
                                // decrypt the next 16 bytes of the user password
                                m5.M5I(piMD5);
                                // MD5 over the shared secret followed by 16 bytes: the
                                // authenticator for the first block, the previous ciphertext block
                                // afterwards.
                                m5.M5U(piMD5, pbySharedSecret, 0, iLenSharedSecret);
                                m5.M5U(piMD5, pbyMD5Hash, iPosMD5, 16);
                                m5.M5F(piMD5, pbyWork, 0);
                                // XORs the 16 digest bytes into block iHelpMD5, filling indexes 15
                                // down to 0 of that block.
                                iLenTotal=16;
                                do {
                                    iLenTotal--;
                                    pbyPassword[(iHelpMD5<<4)-16 + iLenTotal]=(byte) (pbyRecv[iPosPw+2+(iHelpMD5<<4)-16+iLenTotal] ^ pbyWork[iLenTotal]);
                                }while(iLenTotal>0);

                                pbyMD5Hash=pbyRecv;
                                // The next block is keyed by the ciphertext block just decrypted,
                                // which starts 16 bytes before the current end.
                                iPosMD5=iPosPw+2+(iHelpMD5<<4) - 16;
                            } while(((pbyRecv[iPosPw+1]&0xFF)-2) != (iHelpMD5<<4));
                            
                            // True only when the loop ended normally, that is, when the length was
                            // an exact multiple of 16.
                            if ((((pbyRecv[iPosPw+1]&0xFF)-2) == (iHelpMD5<<4)) && (iHelpMD5>=0)) {
                                // throw out trailing zeros
                                iHelpMD5=iHelpMD5<<4; // set to length
                                // Removes the zero padding: a 6-character password in one 16-byte
                                // block loses 10 zeros and keeps length 6; a password that itself
                                // ends in zero bytes loses them too.
                                while(iHelpMD5>0 && pbyPassword[iHelpMD5-1]==0)
                                    iHelpMD5--;
                                try {
                                    sPasswordClearRecv=new String(pbyPassword, 0, iHelpMD5, "UTF8");
                                } catch(Exception e) {
                                    Log.ds_log.m_log("hob.ea_server", 1000, 
                                        sOwner + ": cannot convert password to UTF8", 
                                        121021, e);
                                    sErrStringAttr="121021 cannot convert password to UTF8";
                                    sipset.writeLogL(0, sOwner, sErrStringAttr);
                                }
                            }
                        }
                        break;
                    case 24: // State
                        if (iLenAttrValue<1) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": length of state-attribute is <1", 
                                121063, null);
                            sErrStringAttr="121063: length of state-attribute is <1";
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else if (pbyRecvState!=null) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": twice state attribute - not allowed", 
                                121026, null);
                            sErrStringAttr="121026 twice state attribute - not allowed";
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else {
                            // state sent by the client; passed on as base64
                            pbyRecvState=new byte[iLenAttrValue];
                            // The raw State is kept for the duplicate check and base64-encoded for
                            // connectEA, which passes it on as radiusserverstate.
                            System.arraycopy(pbyRecv, iLenTotal+2, pbyRecvState, 0, iLenAttrValue);
                            
                        byte[][] ppbyServStateBase64=new byte[1][];
                        ppbyServStateBase64[0]=null;
                        int[] pnRetLen=new int[]{0};
                        // On failure the state stays empty, and this break leaves only the switch,
                        // so the request goes on without a state and no error is set.
                        if (!CHM.ConHTBa(pbyRecvState, pbyRecvState.length, ppbyServStateBase64, pnRetLen) ) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                            sOwner + ": Cannot convert server state to base64", 
                            121035, null);
                            sipset.writeLogL(0, sOwner, "120035: Cannot convert server state to base64.");
                            sStateRealRadiusSrv="";
                            break;
                        }
                        // pnRetLen[0] bounds the string, not the array length.
                        sStateRealRadiusSrv = new String(ppbyServStateBase64[0], 0, pnRetLen[0] );
                        }
                        break;
                    case 26: // Vendor-Specific
                        // A Vendor-Specific value needs at least 4 vendor-id bytes and 1 sub-type
                        // byte, 7 with the header.
                        if (iLenCurrAttr<(4+2+1)) { // vendor id, vendor type, vendor len
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": Attribute vendor ID is too short: " 
                                    + iLenCurrAttr, 
                                121049, null);
                            sErrStringAttr="121049: Attribute vendor ID is too short: " 
                                + iLenCurrAttr;
                            sipset.writeLogL(0, sOwner, sErrStringAttr);
                        }
                        else {
                            // The vendor ID is the first 4 value bytes, big-endian; any other
                            // vendor rejects the whole request.
                            int iVendorId=((pbyRecv[iLenTotal+2]&0xFF)<<24
                                | (pbyRecv[iLenTotal+3]&0xFF)<<16
                                | (pbyRecv[iLenTotal+4]&0xFF)<<8
                                | pbyRecv[iLenTotal+5]&0xFF);
                            if (iVendorId!=4738882) { // HOB vendor ID
                                Log.ds_log.m_log("hob.ea_server", 1000, 
                                    sOwner + ": Unknown vendor ID.", 
                                    121029, null);
                                sErrStringAttr="121029: Unknown vendor ID.";
                                sipset.writeLogL(0, sOwner, sErrStringAttr);
                            }
                            else {
                                // it is an HOB-internal attribute; 
                                // vendor-id is ok; now parse the sub-type
                                iLenTotal+=6;
                                // iLenTotal now points past the vendor id to the sub-type byte,
                                // which is read as a bit set; afterwards it points to the payload.
                                iHelpMD5=(pbyRecv[iLenTotal++]&0xFF);

                                // Bit value 2 marks the settings request.
                                if ((iHelpMD5&2)==2) {
                                    // HOB attribute 1: Wake-on-LAN / DesktopOnDemand settings
                                    ppbAttrHOB[0][0]=true;
                                }
                                // Bit 1, or the exact values 128 and 0, mean the rest of the value
                                // is a certificate chunk of value length minus 5; e.g. a 100-byte
                                // value carries 95 certificate bytes.
                                if ((iHelpMD5&1)==1 || iHelpMD5==128 || iHelpMD5==0) {
                                    // certificates; sub-types 128 and 0 are also accepted
                                    iLenCurrAttr=iLenAttrValue-4-1;
                                    // An empty chunk is ignored.
                                    if (iLenCurrAttr>0) {
                                        byte[] pbyCert=new byte[iLenCurrAttr];
                                        System.arraycopy(pbyRecv, iLenTotal, pbyCert, 0, iLenCurrAttr);
                                        vCert.add(pbyCert);
                                        iLenCert+=iLenCurrAttr;
                                    }
                                }
                                // Bits 4 and 8 request the passticket and the web-server data;
                                // several bits may be set in one sub-type.
                                if ((iHelpMD5&4)==4) {
                                    // passticket
                                    ppbAttrHOB[1][0]=true;
                                }
                                if ((iHelpMD5&8)==8) {
                                    // userdata of web server
                                    ppbAttrHOB[2][0]=true;
                                }
                            }
                        }
                        break;
                    }
                }
                
                // The reply reuses the request header layout; attributes start at 20, and
                // iLenToSend grows with each addAttr.
                int iLenToSend=20;
                if (sErrStringAttr!=null) {
                    // send access-reject
                    pbySend[0]=3;
                    // An attribute error is answered with Access-Reject (code 3) and the error
                    // text as Reply-Message (type 18); the authentication server is not contacted.
                    iLenToSend=addAttr(pbySend, iLenToSend, 
                        18, sErrStringAttr, null);
                }else {
                    String sWakeOnLAN_Settings=null;
                    String sPassticket=null;
                    byte[] pbyUserdataWebserver=null;
                    String sErrConnEA=null;
                    
                    try {
                        // Port of the authentication server, 13270 unless set; a nonsecure setting
                        // of false (default true) forces the loopback address in connectEA.
                        int iServPort=pnHlserverEASrv.readInt("port", 13270);
                        if (pnHlserverEASrv.readBool("nonsecure", true))
                            bUseLocalIP=false;
                        else
                            bUseLocalIP=true;

                        // from certificates, create data
                        if (vCert.size()>0) {
                            // All certificate chunks are joined into one array in arrival order;
                            // chunks of 243 and 95 bytes give 338 bytes.
                            pbyCertificate=new byte[iLenCert];
                            int iPosInsert=0;
                            for(int i=0; i<vCert.size(); i++) {
                                byte[] pbyData=(byte[]) vCert.get(i);
                                System.arraycopy(pbyData, 0, pbyCertificate, iPosInsert, pbyData.length);
                                iPosInsert+=pbyData.length;
                            }
                            sOwner=sRemoteIP + " (via RADIUS)\tCertificate Authentication";
                            sipset.writeLogL(3, sOwner, "121521: RADIUS Access-Request with Certificate Authentication");
                            Log.ds_log.m_log("hob.ea_server", 800, 
                                sOwner + ": RADIUS Access-Request with Certificate Authentication", 
                                121521, null);
                        }
                        
                        // connectEA either returns three values (settings text, passticket,
                        // web-server bytes), each possibly an error text, or throws; a throw leads
                        // to a reject or challenge below.
                        Object[] poRet=connectEA(sRemoteIP, sUsername, sPasswordClearRecv, 
                            sStateRealRadiusSrv, iServPort, bUseLocalIP, ppbAttrHOB, pbyCertificate); 
                            // throws exception, if error
                        sWakeOnLAN_Settings=(String) poRet[0]; // or NULL
                        sPassticket=(String) poRet[1]; // or NULL
                        pbyUserdataWebserver=(byte[]) poRet[2]; // or NULL
                    } catch(Exception e) {
                        // send access-reject
                        // CHALLENGE and REJECT from the EA server are not logged as exceptions
                        String sChallenge="radiuscode=" + String.valueOf(11);
                        // Messages carrying a radiuscode of 11 or 3 are expected outcomes and are
                        // not logged as exceptions.
                        String sReject="radiuscode=" + String.valueOf(3);
                        sErrConnEA=HelperExcep.m_get_exception_msg(e);
                        if ((sErrConnEA.indexOf(sChallenge)==-1) && (sErrConnEA.indexOf(sReject)==-1)) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": Exception", 121729, e);
                            sipset.m_print_throwable(e, 0, sOwner, "121729");
                        }
                    }
                    
                    // Any failure of connectEA is answered from its message text; if neither
                    // marker below matches, the reject carries no Reply-Message, because addAttr
                    // drops an empty string.
                    if (sErrConnEA!=null) { // send to RADIUS request message as reply message
                        String sReplyMsg="";
                        pbySend[0]=3; //reject is default, can be changed below
                        // Messages with this marker carry a PNode answer, either as XML from
                        // "<?xml" on or as the PNode bytes of the whole text; radiuscode then
                        // selects reject (3), challenge (11) or an unsupported-code text.
                        if(sErrConnEA.indexOf("HOB_RADIUS")!=-1) {
                        // exception message may contain the answer in xml format
                        PNode pnAnswerRadius=null;
                        int in_pos=sErrConnEA.indexOf("<?xml");
                        if (in_pos!=-1) {
                          String str_pnode=sErrConnEA.substring(in_pos);
                          pnAnswerRadius = new PNode();          
                          pnAnswerRadius.decodeXML( str_pnode );
                        }
                        else {
                        try {
                            pnAnswerRadius=new PNode(sErrConnEA.getBytes("UTF8"));
                        }catch(UnsupportedEncodingException dsl_e) {
                            Log.ds_log.m_log("hob.ea_server", 1000, 
                                sOwner + ": Cannot decode exception message with UTF8; do it simple.", 
                                121734, dsl_e);
                            pnAnswerRadius=new PNode(sErrConnEA.getBytes());
                        }
                        }
                        // From here sErrConnEA is only the log text; the client receives
                        // sReplyMsg, taken from radiusreply.
                        sErrConnEA=resSipset.getString("\u7019");
                        sReplyMsg=pnAnswerRadius.readString("radiusreply", "");
                        boolean bo_write_as_info = false;
                        iLenTotal=pnAnswerRadius.readInt("radiuscode", -1);
                        if (iLenTotal==3) { // Access-Reject
                            sErrConnEA+=res.getString("\u7340") + sReplyMsg;
                        }
                        else if (iLenTotal==11) { // Access-Challenge
                            // Challenge: the real server's state, base64 in radiusserverstate, is
                            // decoded and sent back as State (type 24), so the client returns it
                            // with its next request.
                            pbySend[0]=11;
                            // add state!
                            sStateRealRadiusSrv=pnAnswerRadius.readString("radiusserverstate", "");
                            if (!sStateRealRadiusSrv.equals("")) {
                                byte[][] ppbyRA=new byte[1][];
                                ppbyRA[0]=null;
                                int[] pnRL=new int[]{0};
                                byte[] pbyToDecode = sStateRealRadiusSrv.getBytes();
                                // A result of 0 or less means the decoding failed; the challenge
                                // is then sent without State.
                                int iRet=CHM.ConBTHe( pbyToDecode, pbyToDecode.length, ppbyRA, pnRL );
                                if( iRet <= 0 ) {
                                    // conversion failed!
                                    Log.ds_log.m_log("hob.ea_server", 1000, 
                                        sOwner + ": Cannot do base64 decoding of the data (" 
                                        + iRet + ").", 121334, null);
                                    sipset.writeLogL(0, sOwner, "121334: Cannot do base64 decoding of the data (" + iRet + ").");
                                }
                                else {
                                    pbyStateRealRadius=new byte[pnRL[0]];
                                    System.arraycopy(ppbyRA[0], 0, pbyStateRealRadius, 0, pnRL[0]);
                                    iLenToSend=addAttr(pbySend, iLenToSend, 24, null, pbyStateRealRadius);
                                }
                            }
                            // Challenges are logged as information (levels 3 and 800), rejects and
                            // unknown codes as errors.
                            sErrConnEA+=res.getString("\u7341") + sReplyMsg;
                            bo_write_as_info=true;
                        }
                        else
                            sErrConnEA+="RADIUS Server replied unsupported code: " 
                                + String.valueOf(iLenTotal) + "  " + sReplyMsg;                            
                        Log.ds_log.m_log("hob.ea_server", (bo_write_as_info?800:1000), 
                            sOwner + ": " + sErrConnEA, 121734, null);
                        sipset.writeLogL(bo_write_as_info?3:0, sOwner, sErrConnEA);                        
                        }
                        else if(sErrConnEA.indexOf(res.getString("\u7773"))!=-1) {
                            // send challenge with pseudo state!
                            Log.ds_log.m_log("hob.ea_server", 800, 
                                sOwner + ": " + sErrConnEA, 121534, null);
                            sipset.writeLogL(3, sOwner, sErrConnEA);
                            // finally: send information as challenge!
                            sReplyMsg=sErrConnEA;
                            // For the message matched above, the client gets an Access-Challenge
                            // with the pseudo state; when it returns that State, connectEA treats
                            // the password of the next request as a new password.
                            pbySend[0]=11;
                            pbyStateRealRadius=str_pseudo_state_reset_pw.getBytes();
                            iLenToSend=addAttr(pbySend, iLenToSend, 24, null, pbyStateRealRadius);
                        }

                        // sReplyMsg shall be added as reply-message also on challenges
                        iLenToSend=addAttr(pbySend, iLenToSend, 18, sReplyMsg, null);
                    }else {                        
                        // send to RADIUS request message passticket or nothing
                        pbySend[0]=2;
                        // Accept path; the settings item is always requested, so this branch runs
                        // for every accepted request.
                        if (ppbAttrHOB[0][0]) { // Wake-on-LAN
                            // [0][1] is set by connectEA only when a giveKB value was found; the
                            // text then goes out both as Reply-Message and as vendor sub-type 2.
                            if (ppbAttrHOB[0][1]) {
                                // send via reply message and vendor-specific-attribute
                                iLenToSend=addAttr(pbySend, iLenToSend, 18, sWakeOnLAN_Settings, null);                                
                                pbyCertificate=setupSubAttrHOB(sWakeOnLAN_Settings, 2);
                                iLenToSend=addAttr(pbySend, iLenToSend, 26, null, pbyCertificate);
                            }else {
                                // send via reply message with string; only if we get anything AND anything is no error
                                boolean bo_write_reply_msg = true;
                                // Without settings, the error text from connectEA is sent as
                                // Reply-Message unless it is the 121040 text or the web-server
                                // user_profile has bit 1 set.
                                if ((ppbAttrHOB[2][0]) && (ppbAttrHOB[2][1]) ) {
                                    PNode ds_pn_userdata = new PNode (pbyUserdataWebserver);
                                    int user_profile = ds_pn_userdata.readInt ("user_profile", 0 );
                                    if ( (user_profile & 1) == 1 ) 
                                        bo_write_reply_msg = false;
                                }
                                if((sWakeOnLAN_Settings!=null) && (sWakeOnLAN_Settings.indexOf("121040")==-1) && bo_write_reply_msg) 
                                    iLenToSend=addAttr(pbySend, iLenToSend, 18, sWakeOnLAN_Settings, null);                                
                            }
                        }
                        // Passticket: vendor sub-type 4 when decrypted, otherwise the error text
                        // as Reply-Message.
                        if (ppbAttrHOB[1][0]) { // passticket
                            if (ppbAttrHOB[1][1]) {
                                // send via vendor-specific-attribute
                                pbyCertificate=setupSubAttrHOB(sPassticket, 4);
                                iLenToSend=addAttr(pbySend, iLenToSend, 26, null, pbyCertificate);
                            }else {
                                // send via reply message with string
                                iLenToSend=addAttr(pbySend, iLenToSend, 18, sPassticket, null);
                            }
                        }
                        if (ppbAttrHOB[2][0]) {
                            // get user profile:
                            boolean bo_check_userprofile_failed = false;
                            if ( ppbAttrHOB[2][1] ) {
                                PNode ds_pn_userdata = new PNode (pbyUserdataWebserver);
                                int user_profile = ds_pn_userdata.readInt ("user_profile", 0 );
                                // user_profile bit 1 turns the answer into an Access-Reject;
                                // attributes already added to the buffer stay in it.
                                if ( (user_profile & 1) == 1 ) {
                                    // send access-reject
                                    pbySend[0]=3;
                                    iLenToSend=addAttr(pbySend, iLenToSend, 18, resSipset.getString("\u7027") + sUsername, null);
                                    bo_check_userprofile_failed = true;
                                }
                            }
                            // Found web-server data go out as vendor sub-type 8, split by
                            // setupSubAttrHOB beyond 248 bytes; otherwise the error bytes are sent
                            // as a Reply-Message string.
                            if ( !bo_check_userprofile_failed ) {
                            if (ppbAttrHOB[2][1]) {
                                // send via vendor-specific-attribute
                                pbyCertificate=setupSubAttrHOB(pbyUserdataWebserver, 8);
                                iLenToSend=addAttr(pbySend, iLenToSend, 26, null, pbyCertificate);
                            }else {
                                // send via reply message with string
                                iLenToSend=addAttr(pbySend, iLenToSend, 18, new String(pbyUserdataWebserver), null);
                            }
                            }
                        }
                    }
                }
                
                // The identifier must match the request so the client can pair the reply with it.
                pbySend[1]=pbyRecv[1]; // use old ID from request
                // The length is written big-endian and covers the whole reply, header included.
                pbySend[2]=(byte) (iLenToSend>>8);
                pbySend[3]=(byte) iLenToSend;

                // calculate MD5 with received request
                m5.M5I(piMD5);
                // Response authenticator: MD5 of code, identifier and length, the request
                // authenticator, the reply attributes and the shared secret, written into bytes 4
                // to 19 of the reply.
                m5.M5U(piMD5, pbySend, 0, 4);
                m5.M5U(piMD5, pbyRecv, 4, 16);
                // With no attributes only the header part and the secret are hashed.
                if (iLenToSend>20)
                    m5.M5U(piMD5, pbySend, 20, iLenToSend-20);
                m5.M5U(piMD5, pbySharedSecret, 0, iLenSharedSecret);
                m5.M5F(piMD5, pbySend, 4);

                try {
                    // Sent from the receive socket to the request's source address and port; a
                    // send failure is logged and the worker moves on to the next packet.
                    dgsRecv.send(new DatagramPacket(pbySend, iLenToSend, 
                        psRecv.inAdr, psRecv.iRemotePort));
                    if (EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER))
                        Log.ds_log.m_trace("hob.ea_server", 
                            "RadiusSimu responds (" + sOwner + ")", pbySend, 
                            0, iLenToSend);
                }catch(Exception eSend) {
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Exception", 121344, eSend);
                    sipset.m_print_throwable(eSend, 0, sOwner);
                    sipset.writeLogL(0, sOwner, eSend.getMessage());
                }
            }
        }
        
        /**
         * Logs on to the authentication server for one request and collects what the vendor
         * attributes asked for. A failed log-on propagates as an exception; a failure reading an
         * item becomes an error text in the returned array, and success sets the matching
         * ppbTrans[i][1]. ppbTrans is the worker's own table, so the caller sees these flags.
         */
        private Object[] connectEA(String sRemoteIP, String sUsername, 
            String sUserPW, String sState, int iPort, boolean bUseLocalIP, 
            boolean[][] ppbTrans, byte[] pbyCertificate) 
            throws Exception 
        {
            cipset claCipset=new cipset();
            Startup suConnEA=new Startup();
                
            // Bit 0x20 is added to the connection state flags before connecting.
            suConnEA.conn_state|=0x20;
            suConnEA.port=iPort;
            // The loopback address wins over strg_ip_connect_no_ssl; with neither, hostip1 keeps
            // its Startup default.
            if (bUseLocalIP)
                suConnEA.hostip1="127.0.0.1";
            else if (strg_ip_connect_no_ssl!=null) {
                suConnEA.hostip1=strg_ip_connect_no_ssl;
                sipset.writeLogL(0, sOwner, "Using special adapter/IP for connect: " + suConnEA.hostip1);
            }
            suConnEA.user=sUsername;
            // With LDAP the context "*" is used, but a user name containing @ on srvtype 2, the
            // default, gets an empty context.
            if (bLDAP)
                suConnEA.context="*";
            if (bLDAP && sUsername.indexOf("@")!=-1 
                && pnHlserverEASrv.readInt("srvtype", 
                2)==2) 
            {
                suConnEA.context="";
            }

            // The RADIUS client's address and port are passed on as radiusfrom.
            suConnEA.radiusfrom=sRemoteIP;
            
            if (pbyCertificate!=null) {
                // certificate is passed as base64
                byte[][] ppbyCertBase64=new byte[1][];
                ppbyCertBase64[0]=null;
                int[] pnRetLen=new int[]{0};
                
                // The joined certificate is sent base64-encoded; a failed conversion aborts the
                // log-on.
                if (!CHM.ConHTBa(pbyCertificate, pbyCertificate.length, 
                    ppbyCertBase64, pnRetLen)) 
                {
                    throw new Exception(
                        "RADIUS Server: Conversion to base64 failed.");
                }
                suConnEA.cert = new String(ppbyCertBase64[0], 0, pnRetLen[0] ); // (note: use really the return value)
            }
            
            // An empty or missing password is not sent; otherwise it is encrypted with AUrps1
            // keyed by the user name.
            if (sUserPW!=null && !sUserPW.equals("")) {
                // encrypt the password with the user name
                char[][] ppchPwd=new char[1][];
                ppchPwd[0]=null;
                if (!HlSet.AUrps1(sUserPW.toCharArray(), sUsername.toCharArray(), ppchPwd))
                    throw new Exception("RADIUS Server: Password encryption failed.");
                suConnEA.password=new String(ppchPwd[0]);
            }
            // An empty state, from no State attribute or a failed encoding, is not passed on.
            if (!sState.equals("")) {
                suConnEA.radiusserverstate=sState;
                // handle pseudo state for password reset!
                if (suConnEA.radiusserverstate.equalsIgnoreCase(str_pseudo_state_reset_pw_b64)) {
                    // The returned pseudo state means the password of this request is the new
                    // password of a reset; bit 0x200 marks that in conn_state.
                    suConnEA.newpassword=suConnEA.password;
                    suConnEA.conn_state|=0x200;
                }
            }
            
            // Throws on a failed log-on; the worker builds the reject or challenge from the
            // message.
            PNode pnConnect=claCipset.connect(suConnEA);
            
            String str_weburl=pnConnect.readString("weburl", "");

            // weburl holds the DN after a tab, which replaces everything after the first tab in
            // sOwner: "addr:port (via RADIUS)(tab)user" with weburl "x(tab)cn=user" becomes
            // "addr:port (via RADIUS)(tab)cn=user".
            if (str_weburl.length()>0) {
                // append the DN to the owner
                int in_pos=sOwner.indexOf("\t");
                if (in_pos!=-1) {
                  sOwner = sOwner.substring(0, in_pos+1);
                }
                in_pos=str_weburl.indexOf("\t");
                String str_dn="";
                if (in_pos!=-1)
                  str_dn=str_weburl.substring(in_pos+1);
                sOwner += str_dn;

            }
            
            Object[] poRet=new Object[3];
            poRet[0]=null;
            poRet[1]=null;
            poRet[2]=null;
                        
            // Settings: the id from the log-on reply names the item whose "hobj" file is read with
            // inherit mode 0; exactly one vector with one triple is expected.
            if (ppbTrans[0][0]) { // read settings for DesktopOnDemand
                String sID=pnConnect.readString("id", null);
                if (sID==null || sID.equals("")) 
                    poRet[0]="121036: No ID specified.";
                else {
                    String[] psArg={"hobj"};
                    
                    Vector[] pv=claCipset.getfiles(sID, psArg, new int[] {0} );
                    if (pv==null || pv.length!=1 || pv[0]==null 
                    || pv[0].size()!=3) 
                    {
                        poRet[0]="121038: Invalid return data.";
                    }
                    else {
                        // Index 2 of the triple is the file content and index 1 its DN, used in
                        // the message when the content is missing.
                        byte[] pbySettingsAll=(byte[]) pv[0].elementAt(2);
                        if (pbySettingsAll==null) {
                          poRet[0]=MessageFormat.format(
                                "121040: No DesktopOnDemand settings found for item {0}.", 
                                new String[] {(String) pv[0].elementAt(1)} );
                          sipset.writeLogL(3, sOwner, (String) poRet[0]);
                        }
                        else {
                            // read data: old PNode format, very old format or XStream format
                            String str_data=new String(pbySettingsAll, "UTF8");
                            // The format is chosen by markers: "__." with "/__." is parsed as
                            // PNode, else "<root" with "</root>" by a plain text search for
                            // giveKB, else XStream as section_dod.
                            int in_pos_start_very_old = str_data.indexOf("<root");
                            int in_pos_end_very_old = str_data.indexOf("</root>");
                            int in_pos_start = str_data.indexOf("__.");
                            int in_pos_end = str_data.indexOf("/__.");
                            if (in_pos_start!=-1 && in_pos_end!=-1) {
                              sipset.writeLogL(3, sOwner, "File " + psArg[0] + " has old format format.");
                              PNode pnDoD=new PNode(pbySettingsAll);
                              poRet[0]=pnDoD.readString("giveKB", null);
                            }
                            else if (in_pos_start_very_old!=-1 && in_pos_end_very_old!=-1) {
                              sipset.writeLogL(3, sOwner, "File " + psArg[0] + " has very old format format.");
                              String str_give_kb = HelperAWT.m_simple_parsing_invalid_dod (str_data, "giveKB=\"", "");
                              if ( str_give_kb==null || str_give_kb.length()==0) {
                                poRet[0]=null;
                                //finally: write info to client-logging
                                sipset.writeLogL(3, sOwner, "Cannot read 'giveKB' from file " + psArg[0]);
                              } else
                                poRet[0] = str_give_kb;
                            }
                            else {
                            sipset.writeLogL(3, sOwner, "File " + psArg[0] + " has new format.");
                            poRet[0]=null;
                            try {
                              section_dod dsl_section_dod = (section_dod) section_dod.m_get_xstream().fromXML(str_data);
                              if (dsl_section_dod != null) {
                                ArrayList dsl_list_back = (ArrayList ) dsl_section_dod.getContent();
                                if (dsl_list_back != null) {
                                  // When the list holds several entries, the giveKB of the last
                                  // one is kept.
                                  for (int i=0; i<dsl_list_back.size(); i++) {
                                    entry_dod dsl_entry = (entry_dod) dsl_list_back.get(i);
                                    poRet[0]=dsl_entry.getStr_give_KB();
                                  }
                                }
                              }
                            } catch (Exception e) {
                            Log.ds_log.m_log("hob.ea_server", 1000, sOwner + ": Exception", 121844, e);
                                sipset.m_print_throwable(e, 0, "\tSync Server");
                                //finally: write info to client-logging
                                sipset.writeLogL(1, sOwner, "File " + psArg[0] + " cannot be read.");
                                poRet[0] = null;
                            }
                            }
                            // Within this branch, any path that found no giveKB ends in the 121037
                            // text; only a found value sets ppbTrans[0][1].
                            if (poRet[0]==null) // no 'giveKB' found
                                poRet[0]="121037: No entry for DesktopOnDemand data found.";
                            else
                                ppbTrans[0][1]=true; // we have data!
                        }
                    }
                }
            }
            if (ppbTrans[1][0]) { // read passticket
                // Passticket: the password field of the log-on reply, decrypted with AUrps2 keyed
                // by the user name.
                poRet[1]=pnConnect.readString("password", null);
                if (poRet[1]==null)
                    poRet[1]="121141: No passticket found.";
                else {
                  char[][] ppchPwd=new char[1][];
                  ppchPwd[0]=null;
                  if (!HlSet.AUrps2(((String) poRet[1]).toCharArray(), 
                    sUsername.toCharArray(), ppchPwd)) 
                  {
                    poRet[1]="121456: Cannot decrypt passticket";
                  }
                  else {
                    poRet[1]=new String(ppchPwd[0]);
                    ppbTrans[1][1]=true; // we have data!
                  }
                }
            }
            if (ppbTrans[2][0]) { // read information of web server
                // Web-server data: readWSPSett runs on the same connection with inherit mode 2 and
                // sets ppbTrans[2][1] itself when it finds data; its exception message becomes the
                // byte payload.
                String sID=pnConnect.readString("id", null);
                if (sID==null || sID.equals(""))
                    poRet[2]="121236: No ID specified.".getBytes();
                else {
                    String[] psPass={""};
                    try {
                        poRet[2]=readWSPSett(claCipset, sID, ppbTrans, 
                            psPass, null, 2, null, null);
                    } catch(Exception eReadWSPSett) {
                        Log.ds_log.m_log("hob.ea_server", 1000, 
                            sOwner + ": Exception", 121834, eReadWSPSett);
                        String sMsg=eReadWSPSett.getMessage();
                        poRet[2]=sMsg.getBytes();
                        sipset.writeLogL(3, sOwner, sMsg);
                    }
                }
            }
            
            // Disconnect errors are only logged, so the results already collected are still
            // returned.
            try {
                claCipset.disconnect();
            } catch(Exception e) {
                Log.ds_log.m_log("hob.ea_server", 1000, 
                    sOwner + ": Exception", 121833, e);
            }
            
            return poRet;
        }

        /**
         * Appends one attribute at iPos and returns the new end. A string is encoded as UTF-8 and
         * replaces pbyData. Empty data adds nothing, and type 26 data is copied unchanged because
         * it already holds its headers. Other data above 253 bytes is dropped, since the value
         * length plus 2 must fit one octet. Running past the buffer returns 0.
         */
        private int addAttr(byte[] pbyTarget, int iPos, int iAttrIdx, String s, 
            byte[] pbyData
            ) 
        {
            if (s!=null) {
                try {
                    pbyData=s.getBytes("UTF8");
                }catch (Exception e) {
                    Log.ds_log.m_log("hob.ea_server", 1000, 
                        sOwner + ": Exception", 121832, e);
                    sipset.m_print_throwable(e, 0, "\tSync Server");
                    sipset.writeLogL(0, sOwner, e.getMessage());
                    pbyData=s.getBytes();
                }
            }
            
            int iLenMsg=pbyData.length;
            
            if (iLenMsg<=0)
                return iPos;
            if (iAttrIdx==26) { // Vendor-Specific: data already contain the attribute headers
                if ((iPos+iLenMsg)>=pbyTarget.length) {
                    sipset.writeLogL(0, sOwner, 
                        "RadiusSimu.addAttr(): Data HLS.RADIUS_ATTR_VENDOR_SPECIFIC "
                        + "are too long.");
                    return 0;
                }
                System.arraycopy(pbyData, 0, pbyTarget, iPos, iLenMsg);
                iPos+=iLenMsg;
                return iPos;
            }
            
            // A 300-byte Reply-Message, for example, is left out while the packet is still sent.
            if (iLenMsg>253) // does not fit into one attribute
                return iPos;
            
            // Type, then value length plus the 2 header bytes.
            pbyTarget[iPos++]=(byte) iAttrIdx;
            pbyTarget[iPos++]=(byte) (iLenMsg+2);
            // Keeps the copy inside the 60000-byte reply buffer; a value that would reach its end
            // makes the call return 0.
            if ((iPos+iLenMsg)>=pbyTarget.length) {
                sipset.writeLogL(0, sOwner, 
                    "RadiusSimu.addAttr(): Data, which shall be copied are too long.");
                return 0;
            }
            System.arraycopy(pbyData, 0, pbyTarget, iPos, iLenMsg);
            iPos+=iLenMsg;
            return iPos;
        }

        /**
         * Encodes the text as UTF-8, falling back to the platform charset, and builds the vendor
         * attributes from the bytes.
         */
        private byte[] setupSubAttrHOB(String sData, int iVendorTypeHOB) {
            byte[] pbyValue;
            try {
                pbyValue=sData.getBytes("UTF8");
            }catch(Exception e) {
                Log.ds_log.m_log("hob.ea_server", 1000, 
                    sOwner + ": cannot convert to UTF8: " + sData, 
                    121150, e);
                pbyValue=sData.getBytes();
            }
            return setupSubAttrHOB(pbyValue, iVendorTypeHOB); 
        }
        
        /**
         * Builds one or more Vendor-Specific attributes carrying pbyValue under sub-type
         * iVendorTypeHOB. Each full 248-byte chunk gets length 255 and the sub-type with bit 7 set
         * to say more follows; the last chunk gets length 7 plus its size and the plain sub-type.
         * E.g. 600 bytes give attributes of 255, 255 and 111 bytes, 621 in all. An empty value
         * yields an empty array, which addAttr ignores.
         */
        private byte[] setupSubAttrHOB(byte[] pbyValue, int iVendorTypeHOB) {

        int iLenValue=pbyValue.length;
        int iPos=0, iPosSrc=0, iCountSplittedAttr;
        int iLenToProcess=iLenValue, iMaxData=248; // we must not send more than 255 octets per attribute; split and write more than one attribute if more data is to send
        boolean bTooLarge=false;
        
        iCountSplittedAttr=iLenToProcess/iMaxData;
        if ((iLenToProcess%iMaxData)>0)
            iCountSplittedAttr++;
        // 7 header bytes per attribute: type, length, four vendor-id bytes and the sub-type.
        byte[] pbyVendor=new byte[iCountSplittedAttr*7 + iLenToProcess]; // additional length: each attribute for data needs 7 additional bytes: 1 = type 26; 1 = length; 4=vendor; 1=vendor-type HOB
        
        while(iLenToProcess>0) {
            bTooLarge=false;
            // now create one Vendor-Specific attribute with the HOB vendor ID
            pbyVendor[iPos++]=26;
            // Exactly 248 remaining bytes are not too large: they form the last attribute, of
            // length 255, without the more-follows bit.
            if (iLenToProcess>iMaxData) {
                bTooLarge=true;
                pbyVendor[iPos++]=(byte) 255;
            }
            else
                pbyVendor[iPos++]=(byte) (7+iLenToProcess);
            // Four vendor-id bytes in network order.
            pbyVendor[iPos++]=0;
            pbyVendor[iPos++]=72;
            pbyVendor[iPos++]=79;
            pbyVendor[iPos++]=66;
            // now complete AV
            if (!bTooLarge) {
                pbyVendor[iPos++]=(byte) iVendorTypeHOB;
                System.arraycopy(pbyValue, iPosSrc, pbyVendor, iPos, iLenToProcess);
                break; // finished!
            }
            pbyVendor[iPos++]=(byte) (iVendorTypeHOB |(1<<7)); // set "more attribute follows"
            System.arraycopy(pbyValue, iPosSrc, pbyVendor, iPos, iMaxData);
            // Advances source and target by one chunk; the loop ends through the break once the
            // rest fits.
            iPosSrc+=iMaxData; // copy following part
            iPos+=iMaxData;
            iLenToProcess-=iMaxData;
        }
        
        return pbyVendor;
        }
        
        
        
    } // end class WorkThread
    
} // end class RadiusSimu
