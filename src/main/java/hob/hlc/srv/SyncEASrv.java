/*
 * Sends passtickets to another EA server over UDP and fetches its passticket list. The constructor
 * decrypts the shared secret and starts the worker threads. send() queues a request in the static
 * LiLstSyncSrv list, and each WorkThread takes requests from it through getDataFromList(). All
 * queue access goes through this object's monitor, and terminate() sets bTerminate and wakes the
 * workers so they leave their loops.
 */
package hob.hlc.srv;

import hob.hlc.HlSet;
import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * synchronization between several ea servers<br>
 * Passtickets are sent to another EA server via UDP.
 */
public class SyncEASrv
{
	/**
	 * Both bits must be set in dotrace: 0x11 or 0x13 enables the trace, but 0x01 alone does not.
	 */
	protected static int TRACE_EA_SYNC_TO_CONSOLE = 0x11;
	
	/**
	 * Runs once when the class loads and logs its version number.
	 */
	static
	{
		Log.ds_log.m_log("hob.ea_server", 800, "SyncEASrv v" + HelperAWT.getStrVersion(2102), 165000, null);
	}

	/**
	 * Target of mode 16: its pnPassTickets is replaced by the list received from the peer.
	 */
	sipset clasipset;
		
	protected boolean bTerminate;
	protected PNode pnSyncSettings;
	private int iCountWorkThreads = 3;
	protected int iDoTrace = 0;

	private WorkThread[] pclaWorkThread;
	protected LiLstSyncSrv psSync;
	private ResourceBundle res;
	
	/** shared secret to be used for sync */
	protected String sSharedSecret;
	
	public SyncEASrv(sipset clasipset, PNode pnSyncSettings)throws Exception
	{
		this.clasipset = clasipset;
		if(pnSyncSettings == null)
			throw new Exception("165039: Invalid parameter!");
		this.pnSyncSettings = pnSyncSettings;

		iDoTrace = pnSyncSettings.readInt("dotrace", 0);

		psSync = new LiLstSyncSrv();
		// The setting holds the encrypted secret; it is decrypted here and kept in sSharedSecret,
		// which is used to encrypt outgoing passwords and decrypt incoming lists.
		String sShaSecEncrypted = pnSyncSettings.readString("sync_shared", "");
		if(sShaSecEncrypted.equals(""))
			throw new Exception("165100: No shared secret specified (sync with other EA server).");
		char chap_erg[][] = new char[1][];
		if(HlSet.AUrps2(sShaSecEncrypted.toCharArray(), "HOB_SYNC".toCharArray(), chap_erg))
		{
			sSharedSecret = new String(chap_erg[0]);
		}
		else
			throw new Exception("165041: Cannot decrypt shared secret (sync with other EA server).");
		if((iDoTrace & TRACE_EA_SYNC_TO_CONSOLE) == TRACE_EA_SYNC_TO_CONSOLE)
			Log.ds_log.m_log("hob.ea_server", 800, "Shared secret for synchronization decrypted", 165300, null);

	    res = CHM.getResourceBundle("hob.hlc.res.RcHlSet");
	    HlSet.setRes(res);

		// Three workers may each have one UDP exchange running, so a slow peer blocks at most
		// three requests at once.
		pclaWorkThread = new WorkThread[iCountWorkThreads]; 
		for(int i = 0; i < iCountWorkThreads; i ++)
		{
			pclaWorkThread[i] = new WorkThread();
			pclaWorkThread[i].setName("SyncEASrv-" + i);
			pclaWorkThread[i].start();
		}
	}

	/**
	 * 
	 * @param pn PNode to be sent; in mode 8 it contains the passticket,<br>
	 * whose password is encrypted before sending<br>
	 * @param in_mode 8: pn contains passticket<br>
	 *                16: retrieve passticket list<br>
	 */
	public synchronized void send(PNode pn, int in_mode)
	{
		// The list operations are static, so every instance shares one queue; notifyAll wakes any
		// worker blocked in getDataFromList.
		LiLstSyncSrv psSync = new LiLstSyncSrv(pn, in_mode);
		LiLstSyncSrv.addLast(psSync);
		notifyAll();
	}

	/**
	 * called from the worker threads
	 */
	synchronized LiLstSyncSrv getDataFromList(String s)
	{
		LiLstSyncSrv pF;
		while(true)
		{
			// An entry already queued is returned even after terminate(); bTerminate is checked
			// only after a wait.
			pF = LiLstSyncSrv.removeFirst();
			if(pF != null)
				return pF;
			else
			{
				try
				{
					// wait() releases the monitor, so send() and terminate() can run while a
					// worker sleeps here.
					wait();
					if(bTerminate)
						return null;
				}
				catch(InterruptedException ie)
				{
					Log.ds_log.m_log("hob.ea_server", 1000, "InterruptedException", 165414, ie);
				}
			}
		}  
	}
  
	/**
	 * terminate workthreads<br>
	 */
	public synchronized void terminate()
	{
		String sMsg = "SyncEASrv terminate.";
		Log.ds_log.m_log("hob.ea_server", 800, sMsg, 165301, null);
		sipset.writeLogL(2, "\tSync Server", sMsg);
		bTerminate = true;
		notifyAll();
		for(int i = 0; i < iCountWorkThreads; i ++)
		{
	        if(pclaWorkThread[i] != null)
	        {
	            // Waits at most 10 × 50 ms = 500 ms for each thread, so up to 1.5 s in total.
	            // wait(50) rather than sleep releases the monitor, which lets the woken workers
	            // leave getDataFromList.
	            int iCount = 10;
	            while((pclaWorkThread[i] != null) && (pclaWorkThread[i].isAlive()) && (iCount > 0))
	            {
	                iCount--;
	                try{wait(50);}catch(Exception e){}
	            }
	        }
		}
	}
  
	class WorkThread extends Thread
	{
		boolean bLeaveLoop = false;
	
		public void run()
		{
			LiLstSyncSrv psLiLstSyncSrv;
			while(true)
			{
				psLiLstSyncSrv = getDataFromList(toString());
				// A worker leaves as soon as termination is flagged, even if it has just taken an
				// entry, and that entry is not sent.
				if(bTerminate)
					return;
				if(psLiLstSyncSrv == null)
				{
					Log.ds_log.m_log("hob.ea_server", 800, "psLiLstSyncSrv == null", 165302, null);
					continue;
				}
				byte abyToSend[] = null;
				// Only mode 8 builds a payload; other modes such as 16 send abyToSend as null.
				if(psLiLstSyncSrv.in_mode == 8)
				{
					if(psLiLstSyncSrv.myPnode == null)
					{
						Log.ds_log.m_log("hob.ea_server", 800, "psLiLstSyncSrv.myPnode == null", 165303, null);
						continue;
					}
					String sClearPT = psLiLstSyncSrv.myPnode.readString("password", "");
					if((sClearPT == null) || (sClearPT.length() <= 0))
					{
						Log.ds_log.m_log("hob.ea_server", 800, "sClearPT == null", 165304, null);
						continue;
					}
					char chap_out[][] = new char[1][];
					chap_out[0] = null;
					if(HlSet.AUrps1(sClearPT.toCharArray(), sSharedSecret.toCharArray(), chap_out) == false)
					{
						Log.ds_log.m_log("hob.ea_server", 800, "cannot encrypt passticket", 165305, null);
						continue;
					}
					String sEncryptedPT = new String(chap_out[0]);

					// The clone receives the encrypted password, so the queued PNode keeps its
					// clear password.
					PNode pnToSend = (PNode)psLiLstSyncSrv.myPnode.clone();

					pnToSend.writeString("password", sEncryptedPT, "");
					abyToSend = pnToSend.toByteArray();
				}
				commMetUDP(abyToSend, psLiLstSyncSrv.in_mode);
			} //end main loop
		}
		
		private void commMetUDP(byte abyToSend[], int in_mode)
		{
			DatagramSocket dgsSend = null;
			DatagramSocket dgsRec = null;
			// The reply socket is made first because its local port goes into the request, so the
			// peer can answer on it.
			try{dgsRec = CHM.m_get_socket_udp(-1, null, "SyncEASrv");}
			catch(Exception e)
			{
				sipset.m_print_throwable(e, 0, "\tSync Server");
				Log.ds_log.m_log("hob.ea_server", 1000, "cannot create DatagramSocket", 165306, e);
				return;
			}
			if(dgsRec == null)
			{
				Log.ds_log.m_log("hob.ea_server", 1000, "dgsRec == null", 165307, null);
				return;
			}
			// ORs 4 into the mode: mode 8 becomes 12 and mode 16 becomes 20.
			byte abySend[] = HlSet.setupSendData(4 | in_mode, dgsRec.getLocalPort(), null, null, 0, abyToSend);
			if(abySend == null)
			{
				Log.ds_log.m_log("hob.ea_server", 1000, "pbySend == null", 165308, null);
				dgsRec.close();
				return;
			}
            String str_destination = "";
			try
			{
				// Defaults are localhost and port 13270 when the settings lack sync_ip or
				// sync_port.
				str_destination = pnSyncSettings.readString("sync_ip", "localhost") + ":" + pnSyncSettings.readInt("sync_port", 13270);
				if(EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER))
					Log.ds_log.m_trace("hob.ea_server", "will send to " + str_destination, abySend, 0, abySend.length);
				DatagramPacket dgpSend = new DatagramPacket(abySend, 0, 
						InetAddress.getByName(pnSyncSettings.readString("sync_ip", "localhost")), 
						pnSyncSettings.readInt("sync_port", 13270));
				// The whole buffer from setupSendData is sent as the datagram.
				dgpSend.setLength(dgpSend.getData().length);
				dgsSend = CHM.m_get_socket_udp(-1, null, "SyncEASrv");
				dgsSend.send(dgpSend);
			}
			catch(Throwable e)
	    	{
				sipset.m_print_throwable(e, 0, "\tSync Server");
	    		Log.ds_log.m_log("hob.ea_server", 1000, "send on UDP failed. Server: " + str_destination, 165310, e);
	    		if(dgsSend != null)
	    			dgsSend.close();
	    		dgsRec.close();
	    		return;
	    	}
			byte abyRecv[] = null;
			try
	    	{
				// A passticket list reply may be large, so mode 16 gets a 1,000,000-byte buffer
				// instead of 4096.
				DatagramPacket dgpRec = new DatagramPacket(new byte[4096], 4096);
				if(in_mode == 16)
					dgpRec = new DatagramPacket(new byte[1000000], 1000000);
				// After 15 s without a reply, receive throws an InterruptedIOException, which is
				// logged below as a timeout.
				dgsRec.setSoTimeout(15000);
				dgsRec.receive(dgpRec);
				int iLenRec = dgpRec.getLength();
				if(iLenRec <= 0)
					return;
				abyRecv = dgpRec.getData();
				if(EntprServer.dsg_logger_ea_srv.isLoggable(Level.FINER))
					Log.ds_log.m_trace("hob.ea_server", "received", abyRecv, 0, iLenRec);
				// For modes other than 16, the reply is only received and traced; its content is
				// not used.
				if(in_mode != 16)
					return;
				String sPNDecrypted = null;
				char chap_erg[][] = new char[1][];
				char cha_tmp[] = new char[iLenRec];
				// Maps each byte to a char from 0 to 255 so AUrps2 gets the raw ciphertext. The
				// length is limited to iLenRec because the 1,000,000-byte buffer is mostly unused.
				for(int i = 0; i < iLenRec; i ++)
					cha_tmp[i] = (char)(abyRecv[i] & 0xFF);
				if(HlSet.AUrps2(cha_tmp, sSharedSecret.toCharArray(), chap_erg) == true)
				{
					sPNDecrypted = new String(chap_erg[0]);
					// Text before "<?xml" is dropped and the rest is parsed as XML; without that
					// marker, the text is treated as a serialized PNode in UTF-8.
					int iPos = sPNDecrypted.indexOf("<?xml");
					if(iPos != -1)
					{
						String sXML = sPNDecrypted.substring(iPos);
						clasipset.pnPassTickets = new PNode();
						clasipset.pnPassTickets.decodeXML(sXML);
					}
					else
					{
						clasipset.pnPassTickets = new PNode(sPNDecrypted.getBytes("UTF8"));
					}
				}
				else
				{
					Log.ds_log.m_log("hob.ea_server", 1000, "Cannot decrypt passticket-PNode", 165311, null);
				}
	    	}
			catch(InterruptedIOException iioe)
	    	{
				Log.ds_log.m_log("hob.ea_server", 1000, "UDP timeout elapsed. Server: " + str_destination, 165312, iioe);
				return;
	    	}
	    	catch(IOException ioe)
	    	{
	    		Log.ds_log.m_log("hob.ea_server", 1000, "IOException. Server: " + str_destination, 165313, ioe);
	    		sipset.m_print_throwable(ioe, 0, "\tSync Server");
	    		return;
	    	}
	    	catch(Throwable ee)
	    	{
	    		Log.ds_log.m_log("hob.ea_server", 1000, "Throwable. Server: " + str_destination, 165314, ee);
	    		// Pausing 1 s after an unexpected error slows this worker down before it takes the
	    		// next request.
	    		try{Thread.sleep(1000);}catch(Exception e){}
	    		return;
	    	}
			finally
			{
				// Also runs on the early returns inside the try, so both sockets are closed on
				// every path past a successful send.
				dgsSend.close();
				dgsSend = null;
				dgsRec.close();
				dgsRec = null;
			}
		}
	}
}
