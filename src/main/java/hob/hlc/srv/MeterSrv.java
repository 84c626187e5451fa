/*
 * Collects per-client usage counts that arrive as packets and turns them into per-interval day
 * logs, license files and peak values. PacketReceiver threads read UDP datagrams from sockets
 * opened by startReceive and append them to a shared PacketStruct queue. PacketReader workers take
 * entries from that queue, merge each client's emu counts into htClients under a key built from
 * the sender IP and the client data, and send replies over UDP or TCP. The TimeCounter thread
 * wakes once per interval, runs investHT over htClients to count, age out and record entries, and
 * rewrites the day's .hxml file and the settings file's peak values. setMeteringType and
 * setRespondOnSearch set the mode flags, and startCounter starts or stops the timer and workers,
 * so packets are processed only when a mode is on and a port is open.
 */
package hob.hlc.srv;

import hob.hlc.HlSet;
import hob.hlc.util.FileUtils;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// 
// Hauptklasse für das EMU-Metering.
// 
public class MeterSrv implements FilenameFilter
{
    // Vorbereitete Antwort auf Metering-Anfragen
    protected byte[] pbyReplyOnMetering;
    // Konstanten für interne Steuerung des Meterings
    protected boolean bDoConsuming = false;
    /**
     * Set by setMeteringType from the metering type. bWriteHxml makes the timer write the day
     * .hxml file and the peak values. bWriteLic makes investHT append license records, and it also
     * makes the timer delete day logs that are older than one year.
     */
    protected boolean bWriteHxml = false;
    protected boolean bWriteLic = false;
  
    /**
     * Static, so the search-reply mode is shared by every MeterSrv instance. stopAll resets it,
     * and PacketReader answers mode-0 packets only while it is true.
     */
    public static boolean bRespondOnSearch = false;
  
    /**
     * Bit flags that make up the calling mode passed to investHT. 1 ages out and resets entries, 2
     * counts active sessions per emu, and 8 appends license records. The timer always sets 1 and
     * adds 2 and 8 according to bWriteHxml and bWriteLic.
     */
    protected int iCM_GET_OUTDATED_USERS = 1;
    protected int iCM_GET_SESSIONS_USERS = 2;
    protected int iCM_WRITE_LIC = 8;
    /**
     * Size of the PacketReader pool that startCounter creates. Every loop over pclaWorkThread uses
     * it as its bound, so it has to match the array length while workers exist.
     */
    protected int iCountWorkThreads = 3;
    // Hauptmetering-Timer
    protected long lStart;
    /**
     * Per-day cache for getMaxConCurr. It holds one child per emu number with lastupdate
     * (yy-MM-dd), value (the scanned peak count) and date (seconds since 1970), so the day logs
     * are scanned at most once per emu and day.
     */
    private PNode pnConCurrMax = new PNode();
    // Server-Sockets
    private Hashtable htRecSockets;
    // Threads, die Datagrammpakete verarbeiten
    protected PacketReader[] pclaWorkThread;
    // Intervall in Sekunden
    protected int iInterval;
    // Gesammelte Client-Daten (Key -> Emu-Counts)
    protected BigHashtable htClients;
    // Timer-Thread
    protected TimeCounter tTimer;
    // Pfad zu den LOG-Dateien
    protected File fLogPath;
    // Pfad zu den Lizenz-dateien
    protected File fLicPath;
    // Felder fuer Such-Parameter
    private File fSearchPath;
    /**
     * Search parameters stored by findFiles and read back by accept while File.list runs. Both
     * methods are synchronized on this instance, so another search cannot replace these values in
     * the middle of a listing.
     */
    private String strSearchExt;
    private int iSearchFileLen;
    private String strPerS = null;
    private String strPerE = null;
    // Vollstaendiger Pfad zur Datei mit gekaufter Anzahl
    protected static String sFullPathSettings;
    // Pool für eingehende Packete
    protected PacketStruct psSync;
    // Flag wie weit das Metering geht (0-3):
    // 0, kein Metering
    // 1, nur Aktivenmessung
    // 2, Aktivenmessung + Logging
    // 3, Aktivenmessung + Logging + Lizenzierung
    private static int iMeterType;
    // IP-Adresse der Multicast-Gruppe
    InetAddress group;
    /**
     * Group that was in effect before the last setMulticastGrp call. startReceive compares its
     * address with group to decide whether an open multicast receiver has to leave the old group
     * and join the new one.
     */
    InetAddress groupOld;
    // Pfad zum Root-Verzeichnis der Anwendung
    String str_path_root;
    // Shared Secret fuer die ea-sync-Verschluesselung
    protected String sSharedSecret = "";
    /**
     * Provides pnPassTickets. PacketReader adds decrypted sync nodes to it and encodes it as a
     * whole for mode-16 requests.
     */
    sipset clasipset;
    // Empfangs-Socket, wird auch zum Senden der Antworten benutzt
    DatagramSocket dgsReceive;
    // 
    // Konstruktor für die Metering-Klasse.
    // 
    // @param str_root Anwendungspfad.
    // @param iInterval Metering-Intervall (wird gebraucht um beim Beenden des Servers Datenverluste zu vermeiden).
    // @param iMeterType Metering-Typ (siehe Klassenkonstanten).
    // @param sMulticastGrp IP-Adresse der Multicast-Gruppe.
    // @param sShaSecEncrypted Shared Secret fuer die ea-sync-Verschluesselung (optional)
    // 
    public MeterSrv(String str_root, int iInterval, int iMeterType,
            String sMulticastGrp, sipset clasipset, String sShaSecEncrypted) throws Exception
    {
        String str_met_dir;
        String str_met_dir_old;
        // Speichere Stammverzeichnis der Applikation.
        str_path_root = str_root;
        // Setze Zeit des Metering-Intervalls.
        this.iInterval = iInterval;
        this.clasipset = clasipset;
        // Both fields start with the same address, so startReceive sees no group change until
        // setMulticastGrp moves group.
        group = InetAddress.getByName(sMulticastGrp);
        groupOld = InetAddress.getByName(sMulticastGrp);
        // These paths are built by plain string concatenation. str_root must therefore end with a
        // path separator, or they will not point into the same directory as new
        // File(str_path_root, "met_v2") below.
        sFullPathSettings = str_path_root + "met_v2" + File.separator + "settings" + File.separator + "metsettings.hxml";
        // Verzeichnis mit Meterdateien. Ggf. v1 nach v2 server/portal kopieren.
        str_met_dir = str_path_root + "met_v2";
        // Abweichender Pfad v1 server/portal
        str_met_dir_old = str_path_root + "portal.db" + File.separator + "met_v2";
        // If the metering directory is missing, the contents of the older portal.db location are
        // copied into it. A failed copy is only logged; start-up continues, and the next block
        // creates the directory if it still does not exist.
        File dsl_dir_test = new File(str_met_dir);
        if (!dsl_dir_test.exists())
        {
        	// Kopiere aktuelle Met-Dateien aus V1 nach V2.
        	String str_msg = "Metering directory does not exist. Copying existing directory '"+str_met_dir_old+"' to '"+str_met_dir+"'.";
        	sipset.writeLogL(1, "\tMeteringServer", str_msg);
        	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 900, str_msg, new Integer(2001), null);
        	try
        	{
        		long lo_copied = FileUtils.m_copy_directory(str_met_dir_old, str_met_dir, false, null, null);
        		str_msg = "Copied: "+lo_copied+" bytes.";
                sipset.writeLogL(1, "\tMeteringServer", str_msg);
        		Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 900, str_msg, new Integer(2002), null);
        	}
        	catch (Exception dsl_e)
        	{
        		Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 500, str_msg, new Integer(2102), dsl_e);
        	}
        }
        // Richte das Logging ein.
        File fNew = new File(str_path_root, "met_v2");
        // Runs after the optional copy. It creates met_v2 if the directory is still missing. If a
        // plain file occupies that name, the file is deleted and a directory is created in its
        // place. Any failure in these steps aborts construction with an exception.
        if (!fNew.exists()) { // not exists -> try to create
            if (!fNew.mkdir()) // try failed
                throw new Exception("MeterSrv: Cannot create directory for metering files: " + fNew);
        }
        else if (fNew.isFile()) { // name used by a file -> delete, next try
            if (!fNew.delete()) // delete failed
                throw new Exception("MeterSrv: Cannot delete the FILE: " + fNew);
            if (!fNew.mkdir()) // try failed
                throw new Exception("MeterSrv: Cannot create directory for metering files (deleted a file with equal name before): " + fNew);
        }
        // Vollständiger Pfad für LOG-Verzeichnis
        fLogPath = fNew;
        // The result of mkdir is not checked. An existing licenses directory is simply reused, and
        // a failed creation is not reported here.
        fNew = new File(fNew, "licenses" + File.separator);
        fNew.mkdir();           // Vollständiger Pfad für Lizenz-Verzeichnis
        fLicPath = fNew;
        // A null or empty encrypted secret leaves sSharedSecret empty. That disables the
        // pass-ticket branches for modes 8 and 16 in PacketReader, because both require a
        // non-empty secret. Otherwise HlSet.AUrps2 decrypts the secret, and a failure aborts
        // construction.
        if ((sShaSecEncrypted != null) && (sShaSecEncrypted.length() > 0))
        {
        	char[][] ppchShaSec = new char[1][];
        	if(!HlSet.AUrps2(sShaSecEncrypted.toCharArray(), "HOB_SYNC".toCharArray(), ppchShaSec))
        	{
        		throw new Exception("MeterSrv: Cannot decrypt shared secret (sync with other EA server).");
        	}
        	sSharedSecret = new String(ppchShaSec[0]);
        }
        // Struktur für die Verbindungssockets erzeugen.
        htRecSockets = new Hashtable();
        // Struktur für die Metering-Datensammlung erzeugen.
        htClients = new BigHashtable(10000);
        // psSync serves only as the lock around the static PacketStruct queue calls in
        // PacketReceiver and PacketReader.
        psSync = new PacketStruct();
        // Modus aktivieren.
        setMeteringType(iMeterType);
    }
  
    // 
    // Erzeugt einen neuen Sever-Socket und hängte diesen in die Verbindungsliste.
    // 
    // @param iRecPort Port des Servers.
    // @param bUseMulticastSocket True, wenn ein Multicast-Socket benutzt werden soll.
    // @throws Exception Thrown bei Fehlern.
    // 
    public void startReceive(int iRecPort, boolean bUseMulticastSocket) throws Exception
    {
        // htRecSockets holds one entry per port, and its Vector holds the PacketReceiver threads
        // that share that port's socket. A second call for the same port opens nothing new; it
        // only moves the multicast membership if the group changed.
        Integer iPort = new Integer(iRecPort);
        // Gibt der Server auf diesem Port bereits eine Instanz?
        Vector vPackRecs = (Vector) htRecSockets.get(iPort);
        if (vPackRecs == null)
        {
            // The new socket is stored in the field dgsReceive, which each PacketReader captures
            // at start as its send socket. Opening another port replaces the field, but not the
            // socket that running readers already captured.
            if (bUseMulticastSocket)
                dgsReceive = new MulticastSocket(iRecPort);
            else
            {
                dgsReceive = CHM.m_get_socket_udp(iRecPort, null, "MeterSync");
            }            
            // The socket joins the current group. setMulticastGrp only changes which group later
            // calls join.
            if (bUseMulticastSocket)
                ((MulticastSocket) dgsReceive).joinGroup(group);
            vPackRecs = new Vector();
            htRecSockets.put(iPort, vPackRecs);
            // Ok, also erzeugen wir mehrere Threads, die Datagrammpakete empfangen.
            for (int i = 0; i < 2; i++) // 2 Threads
            {
                // Two receiver threads block in receive on the same socket, each with its own
                // packet buffer, and both feed the same queue.
                PacketReceiver prUDPSrv = new PacketReceiver(dgsReceive);
                vPackRecs.addElement(prUDPSrv);
                prUDPSrv.start();
            }
        }
        else
        {
            // Sind wir im Suchmodus?
            if (bUseMulticastSocket)
            {
                // Wurde die MulticastGruppe veraendert?
                for (int i = 0; i < vPackRecs.size(); i++)
                    try
                    {
                        // The groups are compared by host address string, so setting the same
                        // group again causes no leave or join. A failing leave or join is only
                        // logged, and the loop goes on with the next receiver.
                        if (!groupOld.getHostAddress().equals(group.getHostAddress()))
                        {
                            ((MulticastSocket)((PacketReceiver) vPackRecs.elementAt(i)).dsl_receive).leaveGroup(groupOld);
                            ((MulticastSocket)((PacketReceiver) vPackRecs.elementAt(i)).dsl_receive).joinGroup(group);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 900, "leaveGroup failed: " + e, new Integer(2003), e);
                    }
            }
        }
        // Meldung ausgeben.
        if (bDoConsuming)
            Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "Metering on port "+iRecPort+" with interval "+iInterval+" seconds.", new Integer(2004), null);
        // Counter ggf. starten.
        startCounter();
    }
  
    // 
    // Stoppt einen Sever-Socket und "vergisst" diesen in der Verbindungsliste.
    // 
    // @param iRecPort Port des Servers.
    // @throws IOException Thrown bei Fehlern.
    // 
    public boolean stopReceive(int iRecPort) throws IOException
    {
        // Gibt der Server auf diesem Port bereits eine Instanz?
        Integer iPort = new Integer(iRecPort);
        // The entry is removed before the sockets are closed. A PacketReceiver whose receive then
        // fails therefore no longer finds this port in the table, and if it was the last port,
        // that receiver shuts the worker threads down.
        Vector vPackRecs = (Vector) htRecSockets.remove(iPort);
        if (vPackRecs != null)
            // Gibt es auch aktive Sockets?
            if (vPackRecs.size() > 0)
            {
                // Schließe Sockets und beende Threads.
                for (int i = 0; i < vPackRecs.size(); i++)
                {
                    try
                    {
                        if (((PacketReceiver) vPackRecs.elementAt(i)).dsl_receive != null)
                        {
                            // The group is left only while search mode is on. Closing the socket
                            // makes the blocked receive calls throw, which ends both
                            // PacketReceiver threads.
                            if (bRespondOnSearch && ((PacketReceiver) vPackRecs.elementAt(i)).dsl_receive instanceof MulticastSocket)
                                ((MulticastSocket)((PacketReceiver) vPackRecs.elementAt(i)).dsl_receive).leaveGroup(group);
                            ((PacketReceiver) vPackRecs.elementAt(i)).dsl_receive.close();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 900, "Exception", new Integer(2005), e);
                    }
                    // Auf Ende warten
                    int iCount = 10;
                    // Each thread gets at most ten polls of 50 ms, about half a second, to finish.
                    // A thread that is still alive after that is not waited for any longer.
                    while (vPackRecs.elementAt(i) != null && ((PacketReceiver) vPackRecs.elementAt(i)).isAlive() && iCount > 0)
                    {
                        iCount--;
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                // Meldung ausgeben.
                Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "Metering on port "+iRecPort+" stopped.", new Integer(2006), null);
            }
        // Hole Port aus Verbindungsliste raus.
        htRecSockets.remove(iPort);
        // Returns true when no port is left, for example after stopping the only port. Returns
        // false while other ports still receive.
        return htRecSockets.size() == 0; // true = last socket, false = other sockets left
    }
  
    // 
    // Stoppt alle aktiven Server-Sockets zum Datenempfang.
    // 
    public void stopAll()
    {
        // Each key taken from the enumeration is stopped once. stopReceive removes the entries
        // from this same table while the loop runs.
        Enumeration e = htRecSockets.keys();
        while (e.hasMoreElements())
        {
            try
            {
                stopReceive(((Integer) e.nextElement()).intValue());
            }
            catch (IOException se)
            {
                Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "stopAll: "+se, new Integer(2007), se);
            }
        }
        // Sicherheits-Flags zurück.
        bDoConsuming = false;
        // Both mode flags are cleared after the ports close. When startCounter calls stopAll, the
        // worker loop condition then depends only on bLeaveLoop.
        bRespondOnSearch = false;
    }
  
    // 
    // Startet den Timer für das Aktivenmetering. Wird entweder
    // über Parameter oder über Server-Sockets verlangt.
    // 
    private void startCounter()
    {
        // Starts the timer and the worker pool lazily, and only when a mode is on and at least one
        // port is registered. Calls made before startReceive, such as the one from the
        // constructor, create nothing. Threads that already exist are reused on later calls.
        if (bDoConsuming || bRespondOnSearch)
            if (htRecSockets.size() > 0)
            {
                // Timer-Thread erzeugen.
                if (tTimer == null)
                {
                    // In search-only mode the TimeCounter loop condition (bDoConsuming) is false,
                    // so the thread ends at once and sets tTimer back to null. The next call then
                    // creates a fresh timer.
                    tTimer = new TimeCounter();
                    tTimer.start();
                }
                // Arbeits-Threads erzeugen.
                if (pclaWorkThread == null)
                {
                    pclaWorkThread = new PacketReader[iCountWorkThreads];
                    for (int i = 0; i < iCountWorkThreads; i++)
                    {
                        pclaWorkThread[i] = new PacketReader();
                        pclaWorkThread[i].start();
                    }
                }
            }
            // Jetzt die Beendigung
        if (!bRespondOnSearch && !bDoConsuming)
        {
            // 1. Alle ServerSockets schließen.
            stopAll();
            // 2. Threads beenden
            for (int i = 0; i < iCountWorkThreads; i++)
                if (pclaWorkThread != null && pclaWorkThread[i] != null)
                {
                    // Shutdown path, taken when both modes are off. Sockets are closed first so no
                    // new packets arrive. Then each worker gets bLeaveLoop and a notifyAll under
                    // its own monitor, which wakes it from wait() so it can leave its loop.
                    pclaWorkThread[i].bLeaveLoop = true;
                    synchronized (pclaWorkThread[i])
                    {
                        pclaWorkThread[i].notifyAll();
                    }
                }
            // Auf Beendigung warten
            for (int i = 0; i < iCountWorkThreads; i++)
                if (pclaWorkThread != null && pclaWorkThread[i] != null)
                {
                    // Auf Ende warten
                    int iCount = 10;
                    // Uses the same bounded wait as stopReceive: up to ten polls of 50 ms per
                    // worker. The pool is dropped afterwards whether or not the threads have
                    // ended.
                    while (pclaWorkThread[i] != null && pclaWorkThread[i].isAlive() && iCount > 0)
                    {
                        iCount--;
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            // With tTimer cleared, the running TimeCounter's test tTimer == this fails. The thread
            // then ends after its current sleep without being interrupted.
            pclaWorkThread = null;
            // 3. Timer vergessen
            tTimer = null;
        }
    }
  
    // 
    // Setzt den Metering-Modus.
    // 
    // @param iType Typ (0 bis 3):
    //        0 - Metering komplett aus
    //        1 - Aktivenmetering an
    //        2 - Aktivenmetering + Logging an
    //        3 - Aktivenmetering + Logging + Lizenzierung an
    // 
    public void setMeteringType(int iType)
    {
        // iMeterType is static, so the type is shared by every instance. Values outside 0 to 3 are
        // stored but leave all three flags unchanged. Example: type 2 turns on consuming and hxml
        // logging but not license writing, so the timer passes mode 1|2 = 3 to investHT.
        iMeterType = iType;
        switch (iMeterType)
        {
            case 0: // kein Metering
                bDoConsuming = false;
                bWriteHxml = false;
                bWriteLic = false;
                break;
            case 1: // nur Aktivenmessung
                bDoConsuming = true;
                bWriteHxml = false;
                bWriteLic = false;
                break;
            case 2: // Aktivenmessung + Logging
                bDoConsuming = true;
                bWriteHxml = true;
                bWriteLic = false;
                break;
            case 3: // Aktivenmessung + Logging + Lizenzierung
                bDoConsuming = true;
                bWriteHxml = true;
                bWriteLic = true;
                break;
        }
        // Re-evaluated on every type change. Switching to 0 while search mode is off stops all
        // ports and threads.
        startCounter();
    }
  
    /**
     * Returns three values for one emu number. [0] is the peak concurrent count, [1] is the time
     * of that peak in seconds since 1970, and [2] is the bought count from the settings file's
     * Bought Users node. The stored Peak Values entry is the starting point, and the maximum found
     * in last month's day logs may raise it.
     */
    private int[] getMaxConCurr(int iEmuNo)
    {
        int[] piRet = new int[3];
        SimpleDateFormat sdfDate = new SimpleDateFormat("yy-MM-dd");
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        PNode pnMetSettings;
        byte[] pbyTmp;
        pnMetSettings = new PNode();
        pnMetSettings.setName("HOB Metering Settings");
        // The settings file is read again on every call. If it cannot be read, an empty node is
        // used instead, so every value read below falls back to its default of 0.
        pbyTmp = CHM.getLFile(MeterSrv.sFullPathSettings, 0, -1);
        if (pbyTmp != null)
            pnMetSettings = new PNode(pbyTmp);
        piRet[2] = pnMetSettings.getNode("Bought Users").readInt(String.valueOf(iEmuNo), 0);
        if (pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).readInt("count", 0) > 0)
        {
            piRet[0] = pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).readInt("count", 0);
            piRet[1] = pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).readInt("time", 0);
            // Peak liegt mehr als 62 Tage zurück? Dann neu ermitteln.
            int iTimeFirstWritten = pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).readInt("firstwritten", 0);
            // 62 days are 62*24*60*60 = 5,356,800 seconds. If the entry was first written longer
            // ago than that, the stored peak is returned as it is and the day logs are not
            // scanned.
            if (iTimeFirstWritten != 0 && (int) (System.currentTimeMillis() / 1000) - iTimeFirstWritten > (62 * 24) * 60 * 60)
                return piRet;
        }
        String sLastUpdate = pnConCurrMax.getNode(Integer.toString(iEmuNo)).readString("lastupdate", "");
        String sToday = sdfDate.format(Calendar.getInstance().getTime());
        // The log scan runs at most once per day and emu. Later calls on the same day compare
        // against the value cached in pnConCurrMax instead.
        if (sLastUpdate.equals("") || !sLastUpdate.equals(sToday))
        {
            Calendar cYesterday = Calendar.getInstance();
            cYesterday.add(Calendar.DATE, -1);
            Date dTestEnd = cYesterday.getTime();
            String sEnd = sdfDate.format(cYesterday.getTime());
            // roll changes the month without carrying into the year. A yesterday of 24-01-15 gives
            // 24-12-15, which lies after the end date, so the check below also rolls the year back
            // to 23-12-15. A yesterday of 24-05-15 gives 24-04-15 with no year change.
            cYesterday.roll(Calendar.MONTH, false);
            String sStart = sdfDate.format(cYesterday.getTime());
            // Ist der Monat ueber den Jahreswechsel gerollt, jetzt ein Jahr zurueck.
            if (dTestEnd.before(cYesterday.getTime()))
            {
                cYesterday.roll(Calendar.YEAR, false);
                sStart = sdfDate.format(cYesterday.getTime());
            }
            // Day logs are named yy-MM-dd.hxml, which is 13 characters. They are selected by
            // string comparison, which follows date order because every part of the name has a
            // fixed width.
            String[] psFiles = findFiles(fLogPath, sStart + ".hxml", sEnd + ".hxml", ".hxml", 13);
            int iMax = 0;
            Date dMax = dTestEnd;
            for (int i = 0; i < psFiles.length; i++)
            {
                File fFile = new File(fLogPath, psFiles[i]);
                try
                {
                    FileInputStream fin = new FileInputStream(fFile);
                    byte[] pbyRead = new byte[fin.available()];
                    fin.read(pbyRead);
                    fin.close();
                    PNode pnDay = new PNode(pbyRead);
                    // Each child of a day node is one interval entry named HH:mm:ss that holds the
                    // per-emu counts. The largest count for this emu is kept, together with the
                    // time of its entry.
                    Enumeration eD = pnDay.enumNodes();
                    while (eD.hasMoreElements())
                    {
                        PNode pnTime = pnDay.getNode(eD.nextElement().toString());
                        int iRead = pnTime.readInt(Integer.toString(iEmuNo), 0);
                        if (iRead > iMax)
                        {
                            iMax = iRead;
                            // The date comes from the day node's name and the time from the
                            // entry's name. If no entry has a count above 0, dMax stays at
                            // yesterday's current time.
                            dMax = sdfDateTime.parse(pnDay.getName() + " " + pnTime.getName());
                        }
                    }
                }
                catch (Exception e)
                {
                    // A file that cannot be read or parsed is logged and skipped, and the
                    // remaining files are still scanned.
                    Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, new Integer(2008), e);
                    sipset.m_print_throwable(e, 0, "\tMeteringServer");
                }
            }
            pnConCurrMax.getNode(Integer.toString(iEmuNo)).writeString("lastupdate", sdfDate.format(Calendar.getInstance().getTime()), "");
            pnConCurrMax.getNode(Integer.toString(iEmuNo)).writeInt("value", iMax, 0);
            int iDateMax = (int) (dMax.getTime() / 1000);
            pnConCurrMax.getNode(Integer.toString(iEmuNo)).writeInt("date", iDateMax, 0);
            // Met-Server wurde gestartet, Logfiles sind u.U. gelöscht worden. Ermittelten Wert vergleichen.
            if (iMax > piRet[0])
            {
                // The scanned maximum replaces the stored peak only when it is larger. For
                // example, stored 12 and scanned 15 gives 15 with its log time; stored 20 and
                // scanned 15 keeps 20.
                piRet[0] = iMax;
                piRet[1] = iDateMax;
            }
        }
        else
        {
            // Cached path: the stored peak is compared with the value found by today's earlier
            // scan.
            int iMaxPNode = pnConCurrMax.getNode(Integer.toString(iEmuNo)).readInt("value", 0);
            if (iMaxPNode > piRet[0])
            {
                piRet[0] = pnConCurrMax.getNode(Integer.toString(iEmuNo)).readInt("value", 0);
                piRet[1] = pnConCurrMax.getNode(Integer.toString(iEmuNo)).readInt("date", 0);
            }
        }
        return piRet;
    }
  
    /**
     * Merges bought counts into the settings file. Each attribute of pnBoughtNew names an emu
     * number and gives its count, which overwrites that entry under Bought Users. With null,
     * nothing is saved and the current settings bytes are returned. Otherwise the result is the
     * file content read back after saving, or null when saving or reading fails.
     */
    public byte[] putBoughtCurr(PNode pnBoughtNew)
    {
        PNode pnToSave;
        byte[] pbyTmp;
        pnToSave = new PNode();
        pnToSave.setName("HOB Metering Settings");
        pbyTmp = CHM.getLFile(MeterSrv.sFullPathSettings, 0, -1);
        if (pbyTmp != null)
            pnToSave = new PNode(pbyTmp);
        if (pnBoughtNew == null)
            return pnToSave.toByteArray();
        // Gekaufte Anzahlen aktualisieren
        Enumeration en = pnBoughtNew.enumAttrs();
        while (en.hasMoreElements())
        {
            String sEmuNo = (String) en.nextElement();
            pnToSave.getNode("Bought Users").writeInt(sEmuNo, pnBoughtNew.readInt(sEmuNo, 0), 0);
        }
        return saveAndReload(pnToSave.toByteArray());
    }
  
    /**
     * Adds the given node as a child of the settings root and saves the file. With null, the
     * unchanged settings are saved again. The return value means the same as for putBoughtCurr.
     */
    public byte[] putBoughtLic(PNode pnBoughtNew)
    {
        PNode pnToSave;
        byte[] pbyTmp;
        pnToSave = new PNode();
        pnToSave.setName("HOB Metering Settings");
        pbyTmp = CHM.getLFile(MeterSrv.sFullPathSettings, 0, -1);
        if (pbyTmp != null)
            pnToSave = new PNode(pbyTmp);
        if (pnBoughtNew != null)
            // Gekaufte Lizenzen aktualisieren
            pnToSave.addNode(pnBoughtNew);
        return saveAndReload(pnToSave.toByteArray());
    }
    
    // 
    // nach dem Abspeichern der Daten in der Settings-Datei (mit CHM.saveLFile()) liest 
    // diese Funktion sie aus der Datei wieder ein und gibt sie zurueck. 
    // 
    private byte[] saveAndReload(byte[] pbyToSave)
    {
    	byte[] pbyTmp;
    	
        // Returns the bytes read back rather than pbyToSave, so callers get what actually reached
        // the file. Null means either the save or the re-read failed, and each failure is logged
        // with its own code.
        if (!CHM.saveLFile(pbyToSave, MeterSrv.sFullPathSettings, 0, -1))
        {
        	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "saving failed "+sFullPathSettings, new Integer(2009), null);
            return null;
        }
        
        pbyTmp = CHM.getLFile(sFullPathSettings, 0, -1);
        if(pbyTmp != null)
        {
        	return pbyTmp;
        }
        
    	// Lesen nach dem Speichern war nicht erfolgreich... 
    	// Dann Fehlermeldung ins Log und raus...
    	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "After saving: cannot read from file "+sFullPathSettings, new Integer(2011), null);
        return null;
    }

    /**
     * Builds a binary status reply. pnInfo supplies emus (the emu to report, or -1 for all) and
     * version. Version 0 layout: 4 bytes for all clients, 4 bytes for clients of the searched emu,
     * 2 bytes peak count, 4 bytes peak time and 4 bytes seconds to the next round, 18 bytes in
     * all. Version 1 starts with a byte 1 and a 3-byte client count, adds 4 bytes of bought count
     * and widens the peak to 4 bytes, 24 bytes in all. The emu block and client records may
     * follow.
     */
    public byte[] getMetActual(PNode pnInfo)
    {
        int iIdxEmuToSearch = pnInfo.readInt("emus", -1);
        int[] piMaxCount = getMaxConCurr(iIdxEmuToSearch); // Peak-Anzahl, Peak-Zeit, gekaufte Anzahl
        KeyObject key = null;
        Integer iIdx;
        Integer iDummy = new Integer(1);
        int iCountEmu, iOff = 0;
        int iUserCountSpecEmu = 0;
        int iLenEmuCounts = 0;
        int iEmuNumbers = 0;
        // The base size 2+4+4+4+4 = 18 covers the version 0 header, and version 1 needs 6 more
        // bytes. Every later part adds its exact size here before the array is allocated, so the
        // writes below must stay in step with these sums.
        int iBytesNeeded = 2 + 4 + 4 + 4 + 4;
        int iBoughtCurr = 0;
        int iVersion = pnInfo.readInt("version", 0);
        // The bought count is sent only for version 1 and only when a single emu is requested.
        // With -1 it stays 0.
        if (iVersion == 1)
        {
            iBytesNeeded += 2 + 4;
            if (iIdxEmuToSearch != -1)
                iBoughtCurr = piMaxCount[2];
        }
        byte[] pbyConcurrent = null;
        byte[] pbyKey = null;
        byte[] pbyEmuCounts = null;
        Hashtable htEmuNumbers = new Hashtable(16); // int
        int iAllUsers = 0;
        BigHashtable htActiveClients = new BigHashtable(10000);
        // Alle Daten ermitteln
        synchronized (htClients)
        {
            iAllUsers = htClients.size();
            Enumeration eCl = htClients.keys();
            while (eCl.hasMoreElements())
            {
                key = (KeyObject) eCl.nextElement();
                pbyEmuCounts = (byte[]) htClients.get(key);
                iLenEmuCounts = pbyEmuCounts.length;
                // The emu bytes are a status byte followed by 4-byte entries: a 2-byte emu number
                // and a 2-byte count. The test iOffEmu + 3 < length stops before an incomplete
                // trailing entry.
                for (int iOffEmu = 1; iOffEmu + 3 < iLenEmuCounts; iOffEmu += 4)
                {
                    iIdx = new Integer(((pbyEmuCounts[iOffEmu] << 8) & 0xFF00) + (pbyEmuCounts[iOffEmu + 1] & 0xFF));
                    int iIndex = iIdx.intValue();
                    iCountEmu = ((pbyEmuCounts[iOffEmu + 2] << 8) & 0xFF00) + (pbyEmuCounts[iOffEmu + 3] & 0xFF);
                    // Only entries with a positive count mark an emu as active. A client is
                    // counted and copied only when it matches the requested emu, and the break
                    // stops at the first match so each client counts once. With -1, no client
                    // records are collected; only the emu numbers are.
                    if (iCountEmu > 0)
                        // Wenn aktive User gewuenscht sind...
                        if (iIdxEmuToSearch == -1 || iIdxEmuToSearch == iIndex)
                        {
                            // ... Emunummern in HT merken:
                            if (htEmuNumbers.get(iIdx) == null)
                                htEmuNumbers.put(iIdx, iDummy);
                            if (iIdxEmuToSearch == iIndex)
                            {
                                // Each client record takes a 4-byte length plus the key and the
                                // emu bytes, matching the loop that writes the records at the end.
                                iBytesNeeded += 4 + key.getLength() + iLenEmuCounts;
                                htActiveClients.put(key, pbyEmuCounts);
                                iUserCountSpecEmu++;
                                break;
                            }
                        }
                }
            }
        }
        iEmuNumbers = htEmuNumbers.size();
        // Block der Emunummern: wird geschrieben, sobald Clients da sind und alle oder die gesuchte Emu aktiv ist.
        boolean bWriteEmus = iAllUsers != 0 && (iUserCountSpecEmu != 0 || iIdxEmuToSearch == -1);
        if (bWriteEmus)
            iBytesNeeded += 4 + iEmuNumbers * 2;
        // Gesammelte Daten in pbyConcurrent verpacken
        pbyConcurrent = new byte[iBytesNeeded];
        if (iVersion == 1)
        {
            // In version 1 the first byte is the version marker, so only the low 24 bits of the
            // client count fit.
            pbyConcurrent[iOff++] = 1;
            pbyConcurrent[iOff++] = (byte) ((iAllUsers >> 16) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iAllUsers >> 8) & 0xFF);
            pbyConcurrent[iOff++] = (byte) (iAllUsers & 0xFF);
        }
        else
        {
            pbyConcurrent[iOff++] = (byte) ((iAllUsers >> 24) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iAllUsers >> 16) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iAllUsers >> 8) & 0xFF);
            pbyConcurrent[iOff++] = (byte) (iAllUsers & 0xFF);
        }
        pbyConcurrent[iOff++] = (byte) ((iUserCountSpecEmu >> 24) & 0xFF);
        pbyConcurrent[iOff++] = (byte) ((iUserCountSpecEmu >> 16) & 0xFF);
        pbyConcurrent[iOff++] = (byte) ((iUserCountSpecEmu >> 8) & 0xFF);
        pbyConcurrent[iOff++] = (byte) (iUserCountSpecEmu & 0xFF);
        if (iVersion == 1)
        {
            pbyConcurrent[iOff++] = (byte) ((iBoughtCurr >> 24) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iBoughtCurr >> 16) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iBoughtCurr >> 8) & 0xFF);
            pbyConcurrent[iOff++] = (byte) (iBoughtCurr & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((piMaxCount[0] >> 24) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((piMaxCount[0] >> 16) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((piMaxCount[0] >> 8) & 0xFF);
            pbyConcurrent[iOff++] = (byte) (piMaxCount[0] & 0xFF);
        }
        else
        {
            // Version 0 carries only the low 16 bits of the peak count.
            pbyConcurrent[iOff++] = (byte) ((piMaxCount[0] >> 8) & 0xFF);
            pbyConcurrent[iOff++] = (byte) (piMaxCount[0] & 0xFF);
        }
        pbyConcurrent[iOff++] = (byte) ((piMaxCount[1] >> 24) & 0xFF);
        pbyConcurrent[iOff++] = (byte) ((piMaxCount[1] >> 16) & 0xFF);
        pbyConcurrent[iOff++] = (byte) ((piMaxCount[1] >> 8) & 0xFF);
        pbyConcurrent[iOff++] = (byte) (piMaxCount[1] & 0xFF);
        // Verbleibende Zeit bis zur nächsten Runde
        int iRestTime = (int) ((lStart - System.currentTimeMillis()) / 1000);
        if (iRestTime < 0)
            iRestTime = -1;
        pbyConcurrent[iOff++] = (byte) ((iRestTime >> 24) & 0xFF);
        pbyConcurrent[iOff++] = (byte) ((iRestTime >> 16) & 0xFF);
        pbyConcurrent[iOff++] = (byte) ((iRestTime >> 8) & 0xFF);
        pbyConcurrent[iOff++] = (byte) (iRestTime & 0xFF);
        if (bWriteEmus)
        {
            // 'the emus for which count is requested', doesn't matter if empty or not
            pbyConcurrent[iOff++] = (byte) ((iEmuNumbers >> 24) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iEmuNumbers >> 16) & 0xFF);
            pbyConcurrent[iOff++] = (byte) ((iEmuNumbers >> 8) & 0xFF);
            pbyConcurrent[iOff++] = (byte) (iEmuNumbers & 0xFF);
            // Emu numbers are written as 2-byte values in Hashtable enumeration order, which is
            // not sorted.
            Enumeration eEmuNumbers = htEmuNumbers.keys();
            while (eEmuNumbers.hasMoreElements())
            {
                Integer iEmuNo = (Integer) eEmuNumbers.nextElement();
                pbyConcurrent[iOff++] = (byte) ((iEmuNo.intValue() >> 8) & 0xFF);
                pbyConcurrent[iOff++] = (byte) (iEmuNo.intValue() & 0xFF);
            }
            // aktive client-daten (Key und Emu-Counts)
            Enumeration eCl = htActiveClients.keys();
            while (eCl.hasMoreElements())
            {
                key = (KeyObject) eCl.nextElement();
                pbyKey = key.getKey();
                pbyEmuCounts = (byte[]) htActiveClients.get(key);
                int iKeyLen = key.getLength();
                int iEmuLen = pbyEmuCounts.length;
                // The record length leaves out its own 4 length bytes and is the key length plus
                // the emu byte length, for example 20 + 9 = 29.
                int iLenRecord = iKeyLen + iEmuLen;
                pbyConcurrent[iOff++] = (byte) ((iLenRecord >> 24) & 0xFF);
                pbyConcurrent[iOff++] = (byte) ((iLenRecord >> 16) & 0xFF);
                pbyConcurrent[iOff++] = (byte) ((iLenRecord >> 8) & 0xFF);
                pbyConcurrent[iOff++] = (byte) (iLenRecord & 0xFF);
                System.arraycopy(pbyKey, 0, pbyConcurrent, iOff, iKeyLen);
                iOff += iKeyLen;
                System.arraycopy(pbyEmuCounts, 0, pbyConcurrent, iOff, iEmuLen);
                iOff += iEmuLen;
            }
        }
        return pbyConcurrent;
    }
  
    // 
    // Extrahiert aus einer Liste von Zeitangaben File-Namen.
    // 
    // @return PNode mit Dateien.
    // 
    public synchronized PNode getMetFiles(PNode pnAll)
    {
        // Each child of pnAll is one period with metstart and metend dates in yy-MM-dd form.
        // Missing dates fall back to ..-..-.. and ::-::-::. Since '.' sorts below every digit and
        // ':' above, an open start or end selects from the oldest log or up to the newest one. The
        // result holds one node per matching day file, or an error node for a file that could not
        // be read.
        File fFile;
        String strFiles[];
        PNode pnRet = new PNode();
        PNode pnPeriod;
        // Durch alle übergebenen Zeitbereiche iterieren.
        Enumeration e = pnAll.enumNodes();
        while (e.hasMoreElements())
        {
            pnPeriod = pnAll.getNode(e.nextElement().toString());
            if (pnPeriod == null)
            {
            	sipset.writeLogL(1, "\tMeteringServer", "pnPeriod == null");
            	return pnRet;
            }
            // Alle betreffenden Datendateien suchen.
            strFiles = findFiles(fLogPath, pnPeriod.readString("metstart", "..-..-..") + ".hxml", pnPeriod.readString("metend", "::-::-::") + ".hxml", ".hxml", 13);
            // File.list returns null when the log directory cannot be listed. The result built so
            // far is then returned as it is, the same as for a null period.
            if (strFiles == null)
            {
            	sipset.writeLogL(1, "\tMeteringServer", "strFiles == null");
            	return pnRet;
            }
            // Inhalt der Datendateien parsen.
            for (int i = 0; i < strFiles.length; i++)
            {
                fFile = new File(fLogPath, strFiles[i]);
                // Bei fehlenden Dateien nicht gleich mit Fehler antworten.
                PNode pnFile;
                try
                {
                    // Lese Daten aus Datei.
                    if (tTimer != null && fFile.getName().startsWith(tTimer.pnCurDay.getName()))
                        synchronized (tTimer.pnCurDay)
                        {
                            // Today's file is served from the timer's in-memory day node, cloned
                            // under that node's lock, because the timer keeps the current day in
                            // memory and rewrites the file from it.
                            pnFile = (PNode) tTimer.pnCurDay.clone();
                        }
                    else
                    {
                        FileInputStream fin = new FileInputStream(fFile);
                        byte[] bRead = new byte[fin.available()];
                        fin.read(bRead);
                        pnFile = new PNode(bRead);
                        fin.close();
                    }
                }
                catch (IOException ioe)
                {
                    // Erzeuge ein PNode mit dem Fehler.
                    pnFile = new PNode();
                    // The first 8 characters of the file name are its yy-MM-dd date, so the error
                    // node is named like a normal day node. It carries meterrid 1, the exception
                    // message and the file name.
                    pnFile.setName(strFiles[i].substring(0, 8));
                    pnFile.writeInt("meterrid", 1, 0);
                    pnFile.writeString("meterrmsg", ioe.getLocalizedMessage(), "");
                    pnFile.writeString("meterrfile", strFiles[i], "");
                }
                // Füge nun PNode an das Ergebnis-PNode.
                pnRet.addNode(pnFile);
            }
        }
        return pnRet;
    }
  
    // Sucht Dateien im Zeitraum; merkt sich dazu die Such-Parameter fuer accept().
    protected synchronized String[] findFiles(File fPath, String strPerS, String strPerE, String strExt, int iLen)
    {
        // The parameters are kept in fields because File.list calls accept(dir, name) without
        // them. Start and end include the extension, for example 24-04-15.hxml to 24-05-14.hxml.
        this.strPerS = strPerS;
        this.strPerE = strPerE;
        fSearchPath = fPath;
        strSearchExt = strExt;
        iSearchFileLen = iLen;
        // Ausführen, Objekt als Filter.
        return fSearchPath.list(this);
    }
  
    // 
    // Internes Search-Interface zur Suche nach den richtigen Dateien.
    // 
    // @param dir Pfad zum Suchverzeichnis.
    // @param strName Name der zu überprüfenden Datei.
    // @return Wahr, wenn die Datei passt.
    // 
    public synchronized boolean accept(File dir, String strName)
    {
        // A name passes when it is in the search directory, has the expected extension and exact
        // length, and lies between start and end inclusive by String.compareTo. Example:
        // 24-04-20.hxml passes for the range above, 24-04-20.lic fails on the extension, and
        // backup.hxml fails on the length.
        if (dir.equals(fSearchPath)) // stimmt der Pfad?
            if (strName.endsWith(strSearchExt) && strName.length() == iSearchFileLen) // stimmen Endung und Länge?
                return strName.compareTo(strPerS) >= 0 && strName.compareTo(strPerE) <= 0;
        return false;
    }
  
    private String getStringWithEncoding(byte[] pby, int iOff, int iLen, String sEnc)
    {
        // Returns the decoded string. If the encoding is not supported, the platform default
        // decoding is used instead. Any other failure, such as an offset or length outside the
        // array, returns an empty string.
        String sRet = "";
        try
        {
            sRet = new String(pby, iOff, iLen, sEnc);
        }
        catch (UnsupportedEncodingException ee)
        {
            Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 900, "UnsupportedEncodingException", new Integer(2012), ee);
            sRet = new String(pby, iOff, iLen);
        }
        catch (Exception e)
        {
            Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2013), e);
        }
        return sRet;
    }
  
    /**
     * Summarises last month's license files, from yesterday back one month as in getMaxConCurr.
     * Records from all the files are merged per key into htLic. The result holds one numbered
     * child per key with its decoded identity and emus, a data node with per-emu key counts,
     * Bought Licences from the settings file if present, and the period. met_lic_id chooses the
     * key: 1 is the DN, 2 the two IPs, 3 both, and 3 is the default.
     */
    public synchronized PNode getMeteringLicences(PNode pnInfo)
    {
        Hashtable htLic, htEmuCount;
        String[] strFiles;
        File fLicFile;
        PNode pnRet, pnBought, pnTmp;
        byte[] pbyEmuCounts;
        byte[] pbyKey;
        int iOff, iCount, iTemp, iLenEmuCounts, iModeIdent;
        byte[] pbyTmp;
        SimpleDateFormat sdfDate = new SimpleDateFormat("yy-MM-dd");
        String strStart, strEnd;
        Integer iIdx, iKey, iValue, iOldCount;
        // Wenn met_lic_id nicht als Anfrage-PNode-feld uebergeben wird, wird 3 eingestellt, um sowohl Nat- als auch CC-Identifikations-Lizenzen+Emu-Nummer im Key haben zu wollen
        iModeIdent = pnInfo.readInt("met_lic_id", 3);
        Calendar cAkt = Calendar.getInstance();
        cAkt.add(Calendar.DATE, -1);
        Date dTestEnd = cAkt.getTime();
        strEnd = sdfDate.format(cAkt.getTime());
        cAkt.roll(Calendar.MONTH, false);
        strStart = sdfDate.format(cAkt.getTime());
        // Ist der Monat ueber den Jahreswechsel gerollt, jetzt ein Jahr zurueck.
        if (dTestEnd.before(cAkt.getTime()))
        {
            cAkt.roll(Calendar.YEAR, false);
            strStart = sdfDate.format(cAkt.getTime());
        }
        // License files are named yy-MM-dd.lic, which is 12 characters.
        strFiles = findFiles(fLicPath, strStart + ".lic", strEnd + ".lic", ".lic", 12);
        htLic = new Hashtable(10000);
        pnRet = new PNode();
        // A file that cannot be read adds an error node named after it, and the other files are
        // still merged.
        for (int i = 0; i < strFiles.length; i++)
        {
            fLicFile = new File(fLicPath, strFiles[i]);
            PNode pnErr = readLicFile(fLicFile, htLic, iModeIdent);
            // Fehlernachricht zurueckgeben
            if (pnErr != null)
                pnRet.addNode(pnErr);
        }
        // Children are numbered from 0 in the Hashtable's enumeration order of the keys, so a
        // given key's number is not stable between calls.
        iCount = -1;
        pbyEmuCounts = null;
        htEmuCount = new Hashtable(16);
        // Lizenzen nach Emus
        for (Enumeration enKeys = htLic.keys(); enKeys.hasMoreElements(); )
        {
            iCount++;
            KeyObject key = (KeyObject) enKeys.nextElement();
            pbyEmuCounts = (byte[]) htLic.get(key);
            iLenEmuCounts = pbyEmuCounts.length; // laenge des bytearrays emus+status
            pbyKey = key.getKey(); // key
            iOff = 0;
            // NAT-ID
            if (iModeIdent == 2 || iModeIdent == 3)
            {
                iTemp = pbyKey[iOff++] & 0x00FF;
                pnRet.getNode(String.valueOf(iCount)).writeString("nat_ip", getStringWithEncoding(pbyKey, iOff, iTemp, "UTF8"), "");
                iOff += iTemp;
                iTemp = pbyKey[iOff++] & 0x00FF;
                pnRet.getNode(String.valueOf(iCount)).writeString("own_ip", getStringWithEncoding(pbyKey, iOff, iTemp, "UTF8"), "");
                iOff += iTemp;
            }
            // CC-ID
            if (iModeIdent == 1 || iModeIdent == 3)
            {
                // In mode 3, iOff has already moved past both IP strings. In mode 1 the key starts
                // with the DN, so iOff is still 0. The DN length is a 2-byte big-endian value.
                iTemp = ((pbyKey[iOff] << 8) & 0xFF00) + (pbyKey[iOff + 1] & 0x00FF);
                pnRet.getNode(String.valueOf(iCount)).writeString("dn", getStringWithEncoding(pbyKey, iOff + 2, iTemp, "UTF8"), "");
            }
            // Emu-Nummern
            for (iOff = 1; iOff < iLenEmuCounts; iOff += 4)
            {
                // Each emu present in a key's merged record adds 1 to that emu's total, whatever
                // count is stored. data therefore reports how many distinct keys used each emu in
                // the period; two keys that both list emu 5 give data 5 = 2.
                iIdx = new Integer(((pbyEmuCounts[iOff] << 8) & 0xFF00) + (pbyEmuCounts[iOff + 1] & 0xFF));
                pnRet.getNode(String.valueOf(iCount)).getNode("emus").writeInt(iIdx.toString(), 1, 0);
                iOldCount = (Integer) htEmuCount.get(iIdx);
                if (iOldCount != null)
                    iOldCount = new Integer(iOldCount.intValue() + 1);
                else
                    iOldCount = new Integer(1);
                htEmuCount.put(iIdx, iOldCount);
            }
        }
        // Anzahlen
        for (Enumeration eEmus = htEmuCount.keys(); eEmus.hasMoreElements(); )
        {
            iKey = (Integer) eEmus.nextElement();
            iValue = (Integer) htEmuCount.get(iKey);
            pnRet.getNode("data").writeInt(iKey.toString(), iValue, 0);
        }
        // Gekaufte Lizenzen
        pbyTmp = CHM.getLFile(MeterSrv.sFullPathSettings, 0, -1);
        if (pbyTmp != null)
        {
            pnTmp = new PNode(pbyTmp);
            pnBought = pnTmp.getExistingChild("Bought Licences");
            if (pnBought != null)
                pnRet.addNode(pnBought);
        }
        pnRet.setName("Licences");
        pnRet.writeString("metstart", strStart, "..-..-..");
        pnRet.writeString("metend", strEnd, "::-::-::");
        pnRet.writeInt("met_lic_id", iModeIdent, 3);
        pnRet.writeString("date", sdfDate.format(Calendar.getInstance().getTime()), "");
        return pnRet;
    }
  
    /**
     * Reads the whole file and merges its records into htLic through processLicData. An error node
     * is returned only when reading fails. Invalid data is logged and null is returned, and the
     * records before the bad one stay merged.
     */
    public PNode readLicFile(File fLicFile, Hashtable htLic, int iModeIdent)
    {
        byte[] bRead = null;
        try
        {
            FileInputStream fin = new FileInputStream(fLicFile);
            bRead = new byte[fin.available()];
            fin.read(bRead);
            fin.close();
        }
        catch (IOException e)
        {
            Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Reading licence file error: " + e, new Integer(2014), e);
            sipset.m_print_throwable(e, 0, "\tMeteringServer");
            PNode pnErr = new PNode();
            pnErr.setName(fLicFile.getName());
            pnErr.writeInt("meterrid", 1, 0);
            pnErr.writeString("meterrmsg", e.getLocalizedMessage(), "");
            pnErr.writeString("meterrfile", fLicFile.getName(), "");
            return pnErr;
        }
        // Lizenzen lt. iModeIdent aus bRead zusammenbauen
        int iRet = processLicData(bRead, htLic, iModeIdent);
        if (iRet < 0)
        {
        	sipset.writeLogL(1, "\tMeteringServer", "Invalid data detected in file '" + fLicFile.getName() + "'. Possible loss of counted licenses.");
        }
        return null;
    }
  
    /* Liest die Datensaetze einer Lizenzdatei und legt sie in der Hashtable ab;
     * Datensaetze mit gleichem Key (je nach iMode aus IPs und/oder DN) werden
     * dabei zusammengemergt.
     * 
     * Die Struktur der Emu-Bytefolge ist wie folgt:
     * 8bit Status
     * dann x mal
     * 16bit Int = emu-nr.
     * 16bit Int = count
     * 
     * Rueckgabe: 0 bei Erfolg, -1 bei ungueltigen Daten.
     * */
    private int processLicData(byte[] pbyData, Hashtable htForAppend, int iMode)
    {
        int iLenDataRead = pbyData.length;
        int iPos = 0;
        int iLenUserRecord, iLenEmusWithoutStatusByte, iLenKey, iPosStartKey, iPosEndKey = 0, iLenWholeKey, iLenNatIP, iLenOwnIP, iLenDN;
        byte[] pbyKey = null;
        byte[] pbyValue = null;
        byte[] pbyValueOld = null;
        // The loop needs at least 2 bytes left for a record length. A record is a 2-byte total
        // length that counts itself, a 1-byte length plus the NAT-IP, a 1-byte length plus the own
        // IP, a 2-byte length plus the DN, then the emu bytes. Example: two 8-byte IPs and a
        // 3-byte DN make a 23-byte identity; with one 5-byte emu part the length field is 2 + 23 +
        // 5 = 30.
        while (iPos < iLenDataRead - 1)
        {
            iLenUserRecord = ((pbyData[iPos++] << 8) & 0xFF00) + (pbyData[iPos++] & 0x00FF);
            iPosStartKey = iPos;
            iLenWholeKey = 0;
            //Nat-IP string (len + string)
            iLenNatIP = (pbyData[iPos] & 0x00FF);
            iPos += iLenNatIP + 1;
            iLenWholeKey += iLenNatIP + 1;
            //Own-IP string (len + string)
            iLenOwnIP = pbyData[iPos] & 0x00FF;
            iPos += iLenOwnIP + 1;
            iLenWholeKey += iLenOwnIP + 1;
            // The mode picks the key slice. Mode 2 ends it after the own IP, mode 1 starts it at
            // the DN length bytes, and mode 3 spans from the NAT-IP length to the end of the DN.
            // iPosEndKey is inclusive, hence the +1 below.
            if (iMode == 2) // IP-Modus
                iPosEndKey = iPos - 1;
            if (iMode == 1) // DN-Modus
                iPosStartKey = iPos; // DN-Modus unabhängig von IPs machen
            // DN-String
            iLenDN = ((pbyData[iPos] << 8) & 0xFF00) + (pbyData[iPos + 1] & 0x00FF);
            iPos += iLenDN + 2;
            iLenWholeKey += iLenDN + 2;
            if (iMode == 1 || iMode == 3) // DN- oder DN+IP-Modus
                iPosEndKey = iPos - 1;
            iLenKey = iPosEndKey - iPosStartKey + 1;
            pbyKey = new byte[iLenKey];
            System.arraycopy(pbyData, iPosStartKey, pbyKey, 0, iLenKey);
            // nach dem Status-byte jeweils 4 bytes: Emu-Nummer und Count
            KeyObject claKeyObject = new KeyObject(pbyKey);
            // The emu part is the record length minus the full identity and the 2 length bytes,
            // whatever the key mode; in the example, 30 - 23 - 2 = 5. It must be a status byte
            // plus at least one 4-byte entry. Anything else stops the whole file with -1, since
            // record boundaries after a bad length are unknown.
            iLenEmusWithoutStatusByte = iLenUserRecord - iLenWholeKey - 2;
            if (iLenEmusWithoutStatusByte - 1 > 0 && (iLenEmusWithoutStatusByte - 1) % 4 == 0)
            {
                pbyValue = new byte[iLenEmusWithoutStatusByte];
                System.arraycopy(pbyData, iPos, pbyValue, 0, iLenEmusWithoutStatusByte);
                iPos += iLenEmusWithoutStatusByte;
            }
            else
            {
                Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "lic: Invalid data!!!", new Integer(2015), null);
                return -1;
            }
            // hole gespeichertes 'altes' Bytearray-Objekt aus Hashtable
            pbyValueOld = (byte[]) htForAppend.get(claKeyObject);
            // Wenn das Objekt davor bereits im HT existierte...
            // werden Werte zusammengemergt
            if (pbyValueOld != null)
                pbyValue = mergeEmuCounts(pbyValue, pbyValueOld, 1);
            // Merging with mode 1 keeps every emu from the stored value, so a key that appears on
            // several days ends up listing the union of their emus.
            htForAppend.put(claKeyObject, pbyValue);
        }
        return 0;
    }
  
    public void setMulticastGrp(String sMulticastGrpNew) throws UnknownHostException
    {
        // groupOld takes the current group before group is replaced. The sockets themselves only
        // move when startReceive is called again for an open multicast port.
        groupOld = InetAddress.getByName(getMulticastGrp());
        group = InetAddress.getByName(sMulticastGrpNew);
        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "New Multicast group is " + sMulticastGrpNew + ".", new Integer(2016), null);
    }
  
    public String getMulticastGrp()
    {
        return group.getHostAddress();
    }
  
    public void setRespondOnSearch(boolean bNew)
    {
        // The static flag takes effect at once for mode-0 handling in PacketReader. Threads are
        // started or stopped only at the next startReceive or setMeteringType, since those call
        // startCounter.
        bRespondOnSearch = bNew;
        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "RespondOnSearch is " + (bRespondOnSearch ? "ON (" + getMulticastGrp() + ")" : "OFF") + ".", new Integer(2017), null);
    }
  
    public boolean getRespondOnSearch()
    {
        return bRespondOnSearch;
    }
  
    // gewünschtes Meteringintervall setzen
    public void setMetInterval(int iNew)
    {
        iInterval = iNew;
        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "New metering interval " + iInterval + " seconds.", new Integer(2018), null);
      	// Readers take pbyReplyOnMetering for each metering packet, so replies carry the new
      	// interval at once. The timer uses it when it next adds an interval to lStart.
      	pbyReplyOnMetering = HlSet.setupSendData(3, 0, null, null, iInterval, null);
    }
  
    // Gibt aktuelles Meteringintervall zurueck
    public int getMetInterval()
    {
        return iInterval;
    }
  
    // 
    // Key für die Hashtable.
    // 
    class KeyObject
    {
        /**
         * Wraps a byte array so it can serve as a Hashtable key. equals compares the contents byte
         * by byte, and hashCode is derived from the same bytes, so keys built separately from
         * equal data find the same entry.
         */
        private byte[] pbyKey;
        private int iHash = 0;
    
        public KeyObject(byte[] pbyKey)
        {
            this.pbyKey = pbyKey;
        }
        
        public byte[] getKey()
        {
            return pbyKey;
        }
        
        public int getLength()
        {
            return pbyKey.length;
        }
        
        /**
         * Another KeyObject is equal only if it has the same length and the same bytes in the same
         * order.
         */
        public boolean equals(Object oObj)
        {
            if (this == oObj) return true;
            if (oObj instanceof KeyObject)
            {
                KeyObject anotherKeyObject = (KeyObject) oObj;
                int iMyLen = pbyKey.length;
                if (iMyLen == anotherKeyObject.pbyKey.length)
                {
                    for (int i = 0; i < iMyLen; i++)
                        if (pbyKey[i] != anotherKeyObject.pbyKey[i]) return false;
                    return true;
                }
            }
            return false;
        }
    
        public int hashCode()
        {
            if (iHash == 0)
            {
                int iLen = pbyKey.length;
                iHash = 17;
                // Starts at 17 and computes 37 * h + b for each signed byte. For the key {1, 2}:
                // (17*37 + 1)*37 + 2 = 23312. The result is cached in iHash, where 0 means not yet
                // computed.
                for (int i = 0; i < iLen; i++) iHash = 37 * iHash + pbyKey[i];
            }
            return iHash;
        }
    }
  
    /**
     * Returns the merged emu bytes for one key. The entries of pbyNew come first, in their order
     * and with their counts. Emu numbers found only in pbyOld are appended after them with their
     * count bytes left at 0. A length that is not 1 plus a positive multiple of 4 is treated as
     * having no entries.
     */
    protected byte[] mergeEmuCounts(byte[] pbyNew, byte[] pbyOld, int iMode)
    {
        // Merge für zwei Emu-Datensätze.
        // iMode 0: Einträge aus pbyOld mit Count 0 werden verworfen (Empfang von Clients),
        // iMode 1: alle Einträge aus pbyOld werden übernommen (Lizenzdateien).
        int iLenNew = pbyNew.length;
        if (iLenNew - 1 < 4 || (iLenNew - 1) % 4 != 0)
            iLenNew = 1;
        int iLenOld = pbyOld.length;
        if (iLenOld - 1 < 4 || (iLenOld - 1) % 4 != 0)
            iLenOld = 1;
        boolean bIdentical = true;
        if (iLenNew == iLenOld)
        {
            for (int i = 1; i < iLenNew; i++)
                if (pbyNew[i] != pbyOld[i])
                {
                    bIdentical = false;
                    break;
                }
        }
        else bIdentical = false;
        // When both carry the same entries, pbyNew itself is returned with status 1; clearing the
        // 0x02 bit after setting 1 leaves 1. investHT keeps such an entry alive but does not write
        // it to the license file, because only the 0x02 bit triggers that.
        if (bIdentical)
        {
            pbyNew[0] = 1;
            pbyNew[0] &= ~2;
            return pbyNew;
        }
        int iOff;
        int a;
        int[] piNumbersUsedEmus = new int[(iLenOld - 1) / 4];
        int iEmuNumber;
        int iRemovedFromOld = 0; // Anzahl verworfener Einträge mit Count 0
        int iCountOld;
        a = 0;
        for (iOff = 1; iOff < iLenOld; iOff += 4)
        {
            piNumbersUsedEmus[a] = ((pbyOld[iOff] << 8) & 0xFF00) + (pbyOld[iOff + 1] & 0xFF); // Emunummer
            iCountOld = ((pbyOld[iOff + 2] << 8) & 0xFF00) + (pbyOld[iOff + 3] & 0xFF); // Count
            // In mode 0, old entries whose count is already 0 are marked -1 and counted as
            // removed. An emu that a client stopped reporting, and that already stood at 0, is
            // therefore dropped at this merge.
            if (iMode == 0 && iCountOld < 1)
            {
                piNumbersUsedEmus[a] = -1;
                ++iRemovedFromOld;
            }
            ++a;
        }
        int iCountOfTwice = 0;
        for (iOff = 1; iOff < iLenNew; iOff += 4)
        {
            iEmuNumber = ((pbyNew[iOff] << 8) & 0xFF00) + (pbyNew[iOff + 1] & 0xFF);
            for (a = 0; a < piNumbersUsedEmus.length; ++a)
                if (iEmuNumber == piNumbersUsedEmus[a])
                {
                    piNumbersUsedEmus[a] = -1;
                    ++iCountOfTwice;
                    break;
                }
        }
        // Example: new {s, 0 5 0 1} and old {s, 0 5 0 1, 0 7 0 2} have lengths 5 and 9, and emu 5
        // appears in both. That gives 5 + 9 - 4 - 1 = 9 bytes: {3, 0 5 0 1, 0 7 0 0}. The -1
        // accounts for the second status byte.
        int iLenMerged = iLenNew + iLenOld - (iCountOfTwice * 4) - 1 - (iRemovedFromOld * 4);
        byte[] pbyMerged = new byte[iLenMerged];
        // Status 3 includes the 0x02 bit, so investHT writes the changed record to the day's
        // license file at its next pass.
        pbyMerged[0] = 3;
        System.arraycopy(pbyNew, 1, pbyMerged, 1, iLenNew - 1);
        iOff = iLenNew;
        for (a = 0; a < piNumbersUsedEmus.length; ++a)
            if (piNumbersUsedEmus[a] != -1)
            {
                pbyMerged[iOff] = (byte) ((piNumbersUsedEmus[a] >> 8) & 0xFF);
                pbyMerged[iOff + 1] = (byte) (piNumbersUsedEmus[a] & 0xFF);
                iOff += 4;
            }
        return pbyMerged;
    }
  
    // 
    // Threadklasse, die den zeitlichen Ablauf des Meterings steuert.
    // 
    class TimeCounter extends Thread
    {
        /**
         * Day node for the current day. It has one child per interval, named HH:mm:ss, with the
         * per-emu counts and total. getMetFiles clones it under its lock to answer for today.
         */
        public PNode pnCurDay = null;
        private SimpleDateFormat sdfDate = new SimpleDateFormat("yy-MM-dd");
        /**
         * Field initializers run in textual order, so sdfDate has to stay declared before this
         * line, which calls getDateString.
         */
        private String strCurDate = getDateString(new Date());
        private Calendar cNext;
        int iLastDay;
      
        public TimeCounter()
        {
            // Eventuell alte Lizenzdatei Aktualisieren.
            File fLicAkt = new File(fLicPath, strCurDate + ".lic");
            // When license writing is on and today's license file exists, it is copied to a .tmp
            // file and back again, and the temp file is then deleted.
            if (bWriteLic && fLicAkt.exists())
            {
                File fTemp = new File(fLicPath, strCurDate + ".tmp");
                try
                {
                    copy(fLicAkt, fTemp, true);
                    copy(fTemp, fLicAkt, false);
                    fTemp.delete();
                }
                catch (IOException e)
                {
                    Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2028), e);
                }
            }
            cNext = Calendar.getInstance();
        }
        
        /**
         * Copies using a 10000-byte buffer for as long as available() reports data. With bCloseOut
         * false, the output stream is returned still open.
         */
        public FileOutputStream copy(File fin, File fout, boolean bCloseOut) throws IOException
        {
            FileInputStream fis = new FileInputStream(fin);
            FileOutputStream fos = new FileOutputStream(fout);
            byte[] bRead = new byte[10000];
            while (fis.available() > 0)
            {
                int iRead = fis.read(bRead);
                fos.write(bRead, 0, iRead);
            }
            fis.close();
            if (bCloseOut)
                fos.close();
            return fos;
        }
        
        /**
         * Measuring loop. Each pass uses lStart as the measuring time, handles a day change, runs
         * investHT, stores the results, moves lStart on by one interval and sleeps. It runs only
         * while consuming is on and this thread is still tTimer, so setMeteringType(0) or a
         * replaced tTimer ends it after the current sleep.
         */
        public void run()
        {
            String strDate = null;
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            String strClKey, strLastLog;
            long lSleep;
            Hashtable htEmuCounts;
            PNode pnProt;
            Calendar cAkt = Calendar.getInstance();
            File fNew = null;
            String[] strFiles;
            FileInputStream fin = null;
            FileOutputStream fout = null;
            byte[] bRead = new byte[0];
            // -1 matches no calendar day, so the first pass always runs the day-change block.
            iLastDay = -1;
            // Timermodus aktivieren.
            lStart = System.currentTimeMillis();
            while (bDoConsuming && tTimer == this)
            {
                Date dCTime = new Date(lStart);
                cAkt.setTime(dCTime);
                // Tag wechseln?
                if (cAkt.get(Calendar.DATE) != iLastDay)
                {
                    // A new day starts with a fresh day node. With logging on, an existing day
                    // file is loaded, so after a restart the day's earlier entries are kept rather
                    // than overwritten.
                    strDate = sdfDate.format(dCTime);
                    pnCurDay = new PNode();
                    // Haben wir neuen Tag?
                    if (bWriteHxml)
                    {
                        fNew = new File(fLogPath, strDate + ".hxml");
                        // ggf. Aktuelles Logfile einlesen.
                        if (fNew.exists())
                        {
                            try
                            {
                                fin = new FileInputStream(fNew);
                                bRead = new byte[fin.available()];
                                fin.read(bRead);
                                fin.close();
                                pnCurDay = new PNode(bRead);
                            }
                            catch (IOException e)
                            {
                            	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, 2805, e);
                            	sipset.m_print_throwable(e, 0, "\tMeteringServer");
                                pnCurDay.setName(strDate);
                            }
                        }
                        else
                            pnCurDay.setName(strDate);
                    }
                    // Tag merken.
                    iLastDay = cAkt.get(Calendar.DATE);
                    // Logdateien, die älter als ein Jahr sind, löschen, wenn Lizenzierung aktiviert.
                    if (bWriteLic)
                    {
                        // roll moves cAkt back one year without touching month or day, and the
                        // next pass resets cAkt from lStart. Files from ..-..-.. (below every
                        // date) up to that date are deleted; on 24-05-15, everything up to
                        // 23-05-15.hxml inclusive goes.
                        cAkt.roll(Calendar.YEAR, false);
                        strFiles = MeterSrv.this.findFiles(fLogPath, "..-..-...hxml", sdfDate.format(cAkt.getTime()) + ".hxml", ".hxml", 13);
                        for (int iOff = 0; iOff < strFiles.length; ++iOff)
                        {
                            File ds_file = new File(fLogPath, strFiles[iOff]);
                            if (ds_file.delete())
                            	sipset.writeLogL(3, "\tMeteringServer", "Outdated file '" + ds_file.getName() + "' was deleted.");
                            else
                            	sipset.writeLogL(1, "\tMeteringServer", "Outdated file '" + ds_file.getName() + "' couldn't be deleted.");
                        }
                    }
                    // Beim Start
                    strLastLog = "";
                    // Entry names are HH:mm:ss, so the greatest string is the latest entry already
                    // written for this day.
                    Enumeration eCl = pnCurDay.enumNodes();
                    while (eCl.hasMoreElements())
                    {
                        strClKey = eCl.nextElement().toString();
                        if (strClKey.compareTo(strLastLog) > 0)
                            strLastLog = strClKey;
                    }
                    try
                    {
                        // Pausiere bis zum Ablauf der letzten Messung.
                        if (!strLastLog.equals(""))
                        {
                            // After a restart, the first measurement moves to the last entry plus
                            // one interval if that is later than now. Example: last entry
                            // 10:00:00, a 300 s interval and a start at 10:02 move lStart to
                            // 10:05:00, so no interval gets two entries.
                            lSleep = sdfDateTime.parse(strDate + " " + strLastLog).getTime() + iInterval * 1000;
                            // Muss noch gepausiert werden?
                            if (lStart < lSleep)
                            {
                                lStart = lSleep;
                                // Pausieren bis zum nächsten Intervall.
                                lSleep = getSleepTime();
                                Thread.sleep(lSleep);
                            }
                        }
                        // Sleeps until lStart if it still lies ahead; if lStart has already
                        // passed, the measurement runs at once.
                        lSleep = lStart - System.currentTimeMillis();
                        if (lSleep >= 0)
                            Thread.sleep(lSleep);
                    }
                    catch (Exception e)
                    {
                        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2033), e);
                    }
                }
                // Mode 1 always ages out entries, and 2 and 8 are added per flag. Type 3 gives
                // 1|2|8 = 11.
                int iCallingMode = iCM_GET_OUTDATED_USERS;
                if (bWriteHxml)
                    iCallingMode |= iCM_GET_SESSIONS_USERS;
                if (bWriteLic)
                    iCallingMode |= iCM_WRITE_LIC;
                // With bWriteHxml set, the mode includes session counting, so htEmuCounts holds
                // the number of active entries per emu. Otherwise it is an empty table and is not
                // used.
                htEmuCounts = investHT(iCallingMode, strDate);
                // Nur, wenn Heute Daten gelogged werden sollen, werden diese gespeichert
                if (bWriteHxml)
                {
                	byte[] pbyTmp;
                    PNode pnMetSettings = new PNode();
                    pnMetSettings.setName("HOB Metering Settings");
                    pbyTmp = CHM.getLFile(sFullPathSettings, 0, -1);
                    if (pbyTmp != null)
                        pnMetSettings = new PNode(pbyTmp);
                    boolean bMustSave = false;

                    pnProt = new PNode();
                    String sTime = sdfTime.format(dCTime);
                    pnProt.setName(sTime);
                    int iTotal = 0;
                    Enumeration eEmuCounts = htEmuCounts.keys();
                    while (eEmuCounts.hasMoreElements())
                    {
                        Integer iEmuNo = (Integer) eEmuCounts.nextElement();
                        Integer iEmuSessCount = (Integer) htEmuCounts.get(iEmuNo);
                        // Emus with 0 active entries are never logged. A count above the stored
                        // Peak Values count replaces it, together with the current time.
                        // firstwritten is set only the first time, and getMaxConCurr ages against
                        // that timestamp.
                        if (iEmuSessCount.intValue() > 0)
                        {
                            // Niemals 0-Lizenzen loggen.
                            pnProt.writeInt(iEmuNo.toString(), iEmuSessCount, 0);
                            if (pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).readInt("count", 0) < iEmuSessCount.intValue())
                            {
                                // Any raised peak sets bMustSave. The settings file is then
                                // written once, after all emus have been checked, and only in that
                                // case.
                                bMustSave = true;
                                pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).writeInt("count", iEmuSessCount, 0);
                                // Zeit in Sekunden seit 1.1.1970:
                                pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).writeInt("time", (int) (System.currentTimeMillis() / 1000), 0);
                                if (pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).readInt("firstwritten", 0) == 0)
                                    pnMetSettings.getNode("Peak Values").getNode(String.valueOf(iEmuNo)).writeInt("firstwritten", (int) (System.currentTimeMillis() / 1000), 0);
                            }
                            iTotal += iEmuSessCount.intValue();
                        }
                    }
                    // MeteringSettings sofort speichern.
                    if (bMustSave && !CHM.saveLFile(pnMetSettings.toByteArray(), sFullPathSettings, 0, -1))
                        sipset.writeLogL(1, "\tMeteringServer", "MeterSrv: saving failed (PeakValues) "+sFullPathSettings);
                    // total is the sum of the logged emu counts; 3 entries on emu 1 and 2 on emu 5
                    // give total 5.
                    pnProt.writeInt("total", iTotal, 0);
                    // PNodes an das Gesamtbild anheften.
                    pnCurDay.addNode(pnProt);
                    try
                    {
                        // Komplette Datei mit neuen Daten updaten.
                        if (fNew != null)
                        {
                            // The whole day node is encoded and written over the file every
                            // interval. fNew stays null until a day change with logging on has set
                            // it.
                            fout = new FileOutputStream(fNew);
                            fout.write(pnCurDay.encode().getBytes());
                            fout.close();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2034), e);
                    }
                }
                // JavaVM, GC-Aufruf.
                Runtime.getRuntime().gc();
                // Warte bis zum nächsten Intervall.
                lStart += iInterval * 1000;
                // lStart moves on by the interval from the planned time rather than from now, so
                // processing time does not shift the schedule.
                try
                {
                    Thread.sleep(getSleepTime());
                }
                catch (InterruptedException e)
                {
                    Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2035), e);
                }
            }
            // Thread tot.
            if (tTimer == this)
                tTimer = null;
        }
      
        // 
        // Hilfsfunktion für die Meterschleife.
        // 
        // @return Millisekundenanzahl zum nächsten
        // Interval oder bis zum Beginn des Folgetags.
        // 
        private long getSleepTime()
        {
            // Pausiere bis zum nächsten Intervall.
            long lSleep = lStart - System.currentTimeMillis();
            // If the next measuring time falls on another calendar day, the sleep ends at 00:00:00
            // of that day instead, so the day-change block runs first. Example: 23:58 plus 300 s
            // is 00:03 the next day, so the thread wakes at midnight, switches day and then sleeps
            // the remaining three minutes.
            cNext.setTime(new Date(lStart));
            if (cNext.get(Calendar.DATE) != iLastDay)
            {
                cNext.set(Calendar.HOUR_OF_DAY, 0);
                cNext.set(Calendar.MINUTE, 0);
                cNext.set(Calendar.SECOND, 0);
                lSleep = cNext.getTime().getTime() - System.currentTimeMillis();
            }
            // A target in the past gives 0, so Thread.sleep never receives a negative value.
            return lSleep >= 0 ? lSleep : 0;
        }
      
        // 
        // Hilfsfunktion für die Meterschleife,
        // wertet htClients je nach gesetzten Flags aus.
        // 
        // @param iCallMode Gesetzte Flags nutzen.
        // @param sDate Datum fuer den Namen der Lizenzdatei.
        // @return Eine Hashtable mit gezählten Usern
        // pro Lizenz im Server oder null.
        // 
        private Hashtable investHT(int iCallMode, String sDate)
        {
            // One pass over htClients under its lock. With flag 8, a valid entry whose status has
            // the 0x02 bit is appended to the day's license file. With flag 1, an entry with
            // status 0 (not refreshed since the last pass) is removed. Any other entry is counted
            // per emu when flag 2 is set, and its status is reset to 0. A client that does not
            // report within one interval is therefore dropped at the following pass.
            if (iCallMode == 0)
                return null;
            Hashtable htEmuCount = new Hashtable();
            KeyObject key;
            Integer iOldCount, iIdx;
            FileOutputStream fosLicNew = null;
            byte pbyLen[] = new byte[2];
            byte[] pbyEmuCounts;
            // Testen, ob wir schon gezählte User brauchen.
            if ((iCallMode & iCM_GET_SESSIONS_USERS) == iCM_GET_SESSIONS_USERS)
                htEmuCount = new Hashtable(16);
            // Datei für aktive Lizenzen im Lizenzmodus anlegen.
            if ((iCallMode & iCM_WRITE_LIC) == iCM_WRITE_LIC)
                try
                {
                    // The file is opened in append mode, so every pass of a day adds to the same
                    // yy-MM-dd.lic file. If it cannot be opened, license writing is skipped for
                    // this pass only.
                    fosLicNew = new FileOutputStream(str_path_root + "met_v2" + File.separator + "licenses" + File.separator + sDate + ".lic", true);
                }
                catch (IOException e)
                {
                	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, 2804, e);
                	sipset.m_print_throwable(e, 0, "\tMeteringServer");
                    iCallMode &= ~iCM_WRITE_LIC;
                }
            key = null;
            pbyEmuCounts = null;
            synchronized (htClients)
            {
                // Filtern der Einträge je nach Erfordernis.
                Enumeration eCl = htClients.keys();
                while (eCl.hasMoreElements())
                {
                    key = (KeyObject) eCl.nextElement();
                    pbyEmuCounts = (byte[]) htClients.get(key);
                    int iLenEmuCounts = pbyEmuCounts.length;
                    // Entries with an invalid length are only logged. They stay in the table
                    // untouched and are neither written, counted nor aged.
                    if (iLenEmuCounts - 1 < 4 || (iLenEmuCounts - 1) % 4 != 0)
                        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "Invalid data record.", new Integer(2034), null);
                    else
                    {
                        if ((iCallMode & iCM_WRITE_LIC) == iCM_WRITE_LIC)
                            try
                            {
                                if ((pbyEmuCounts[0] & 0x02) == 0x02)
                                {
                                    // Matches the record format that processLicData reads: a
                                    // 2-byte length that includes itself, the key, then the emu
                                    // bytes. A 23-byte key and 5 emu bytes give length 30.
                                    int iLenRecord = 2 + key.getLength() + iLenEmuCounts;
                                    pbyLen[0] = (byte) ((iLenRecord >> 8) & 0xff);
                                    pbyLen[1] = (byte) (iLenRecord & 0xff);
                                    if (fosLicNew != null)
                                    {
                                        fosLicNew.write(pbyLen);
                                        fosLicNew.write(key.getKey());
                                        fosLicNew.write(pbyEmuCounts);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                            	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 800, "Exception", new Integer(2035), e);
                            	sipset.m_print_throwable(e, 0, "\tMeteringServer");
                            }
                        if ((iCallMode & iCM_GET_OUTDATED_USERS) == iCM_GET_OUTDATED_USERS && pbyEmuCounts[0] == 0)
                            // Nur alte Einträge behalten sich die Berechtigung zum Löschen vor.
                            htClients.remove(key);
                        else
                        {
                        	if ((iCallMode & iCM_GET_SESSIONS_USERS) == iCM_GET_SESSIONS_USERS)
                            {
                                // Zählen aktiver Lizenzen.
                                for (int iOff = 1; iOff < iLenEmuCounts; iOff += 4)
                                {
                                    // Each entry with a positive count adds 1 for its emu, so the
                                    // result counts clients per emu, not the sum of their counts.
                                    iIdx = new Integer(((pbyEmuCounts[iOff] << 8) & 0xFF00) + (pbyEmuCounts[iOff + 1] & 0xFF));
                                    int iCount = ((pbyEmuCounts[iOff + 2] << 8) & 0xFF00) + (pbyEmuCounts[iOff + 3] & 0xFF);
                                    if (iCount > 0)
                                    {
                                        iOldCount = (Integer) htEmuCount.get(iIdx);
                                        if (iOldCount != null)
                                            iOldCount = new Integer(iOldCount.intValue() + 1);
                                        else
                                            iOldCount = new Integer(1);
                                        htEmuCount.put(iIdx, iOldCount);
                                    }
                                }
                            }
                            // Status zurücksetzen; ohne neue Meldung wird der Eintrag beim nächsten Lauf gelöscht.
                            if ((iCallMode & iCM_GET_OUTDATED_USERS) == iCM_GET_OUTDATED_USERS)
                            {
                                // The array is changed in place, and the put stores the same
                                // object again.
                                pbyEmuCounts[0] = 0; // Status auf 0 setzen.
                                htClients.put(key, pbyEmuCounts); // Geänderte Daten zurückschreiben.
                            }
                        }
                    }
                }
            }
            if ((iCallMode & iCM_WRITE_LIC) == iCM_WRITE_LIC)
                if (fosLicNew != null)
                    try
                    {
                        fosLicNew.flush();
                        fosLicNew.close();
                    }
                    catch (Exception e)
                    {
                    	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, 2803, e);
                    	sipset.m_print_throwable(e, 0, "\tMeteringServer");
                    }
            return htEmuCount;
        }
    
        protected String getDateString(Date dAkt)
        {
            return sdfDate.format(dAkt);
        }
    }
  
    // 
    // Threadklasse, den Datenempfangsservice bereitstellt.
    // 
    class PacketReceiver extends Thread
    {
        DatagramSocket dsl_receive;
        public PacketReceiver(DatagramSocket dgsNew)
        {
            dsl_receive = dgsNew;
        }
        public void run()
        {
            // The 500-byte buffer is reused for every receive. receive shrinks the packet length
            // to the size of the datagram, and setLength(500) below restores the full capacity.
            // Longer datagrams are cut to 500 bytes.
            DatagramPacket dgpRec = new DatagramPacket(new byte[500], 500);
            while(dsl_receive != null)
            {
                try
                {
                    // Warte auf Empfang.
                    dsl_receive.receive(dgpRec);
                    if (dgpRec.getLength() > 0)
                    {
                        Log.ds_log.m_trace("hob.ea_server", "Metering/Synchronization (UDP) from " + dgpRec.getAddress().toString(), dgpRec.getData());
                        synchronized (psSync)
                        {
                            // Each packet is wrapped in a new PacketStruct and appended to the
                            // queue under the psSync lock. Only workers flagged as waiting are
                            // notified.
                            PacketStruct.addLast(new PacketStruct(dgpRec));
                        }
                        if (pclaWorkThread != null)
                            for (int i = 0; i < iCountWorkThreads; i++)
                                if (pclaWorkThread[i] != null && pclaWorkThread[i].bWait)
                                    synchronized (pclaWorkThread[i])
                                    {
                                        pclaWorkThread[i].notifyAll();
                                    }
                    }
                    // Puffergroesse zuruecksetzen.
                    dgpRec.setLength(500);
                }
                catch (IOException e)
                {
                    // An IOException, including the one raised when stopReceive closes the socket,
                    // ends this thread after it closes its socket.
                    Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "IOException", new Integer(2020), e);
                    if (dsl_receive != null)
                    {
                        dsl_receive.close();
                        dsl_receive = null;
                    }
                    break;
                }
            }
            // Andere Ports empfangen weiter: Arbeits-Threads behalten.
            if (!htRecSockets.isEmpty())
                return;
            // Bei Beendigungsversuch alle Threads wecken.
            for (int i = 0; i < iCountWorkThreads; i++)
                if (pclaWorkThread != null && pclaWorkThread[i] != null)
                {
                    // This point is reached only when no port is registered any more, that is,
                    // when this was the last port. The workers are told to leave and are waited
                    // for with the same bounded polling as elsewhere.
                    pclaWorkThread[i].bLeaveLoop = true;
                    synchronized (pclaWorkThread[i])
                    {
                        pclaWorkThread[i].notifyAll();
                    }
                }
            // Auf Beendigung warten
            for (int i = 0; i < iCountWorkThreads; i++)
                if (pclaWorkThread != null && pclaWorkThread[i] != null)
                {
                    // Auf Ende warten
                    int iCount = 10;
                    while (pclaWorkThread != null && pclaWorkThread[i] != null && pclaWorkThread[i].isAlive() && iCount > 0)
                    {
                        iCount--;
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            // loesche alle threads
            pclaWorkThread = null;
            // Aufräumen, wenn die Caller nicht selbst schließen.
            if (dsl_receive != null)
            {
                dsl_receive.close();
                dsl_receive = null;
            }
        }
    }
  
    // Klasse, um empfangene UDP- oder TCP-Packete zu verarbeiten.
    class PacketReader extends Thread
    {
        /**
         * bWait is true only while the worker is inside its wait block, so receivers skip the
         * notify for busy workers. bLeaveLoop makes the worker end once the queue is empty and it
         * reaches the wait block.
         */
        boolean bWait = false;
        boolean bLeaveLoop = false;
        public void run()
        {
            PacketStruct psRec = null;
            int[] piRecv = null;
            int[] piHeader;
            boolean bClientOnTCP = false;
            // Vorbereitete Antworten.
            final byte[] pbyReplyOnBroadcast =
                HlSet.setupSendData(2, 0, null, null, 0, null);
            final byte[] pbyReplyOnSync =
            	HlSet.setupSendData(10, 0, null, null, 0, null);
            // Each worker rebuilds the shared metering reply with the current interval when it
            // starts, and setMetInterval replaces it later.
            pbyReplyOnMetering =
            	HlSet.setupSendData(3, 0, null, null, iInterval, null);
            // Empfangene Datenteile
            byte[][] ppbyTrans = new byte[2][];
            // Variable, um sie nicht bei jedem Durchlauf erzeugen zu müssen.
            byte[] pbyOldEmuCounts = null;
            // Antwort auf Request
            byte[] pbyReply = null;
	        byte[] pbyIP = null;
    	    byte[] pbyKey = null;
            int iLenIP = 0;

            String sHostAddress;

            // Erzeuge Standard-Header fuer TCP-Antworten.
            piHeader = new int[] {0, 1300, 1, 0, 11};

            // Antworten ueber den Empfangs-Socket senden
            DatagramSocket dgsSend = dgsReceive;
            // The loop runs while either mode is on or no leave request is pending. It actually
            // ends through the break in the wait block, which requires bLeaveLoop and an empty
            // queue.
            while (bDoConsuming || bRespondOnSearch || !bLeaveLoop)
            {
                synchronized (psSync)
                {
                    psRec = PacketStruct.removeFirst();
                }
                if (psRec != null)
                {
                	bClientOnTCP = false;
                    try
                    {
                        piRecv = HlSet.readRecvData(psRec.bData, ppbyTrans, true);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2022), e);
                		sipset.m_print_throwable(e, 0, "\tMeteringServer");
                    }
                    // A null result from readRecvData drops the packet without a reply.
                    if (piRecv == null)
                        continue;
                    InetAddress inSend = psRec.inAdr;
                    bClientOnTCP = psRec.bTCP;
                    
                    pbyReply = null;
                    // piRecv[HlSet.iIdxMode] selects the handling. Mode 0 is answered only in
                    // search mode. Modes 8 and 16 handle pass tickets only when consuming is on
                    // and a shared secret is set. Any other mode is treated as metering data while
                    // consuming is on.
                    if (piRecv[HlSet.iIdxMode] == 0)
                    {
                        if (bRespondOnSearch)
                            pbyReply = pbyReplyOnBroadcast;
                    }
                    else if (piRecv[HlSet.iIdxMode] == 8) {
                        // Mode 8 parses ppbyTrans[0] as a node and decrypts its password field
                        // with the shared secret. On success the node, now holding the clear
                        // value, is added to the pass tickets and answered with pbyReplyOnSync.
                        // Failures are logged and get no reply.
                        if (ppbyTrans[0] != null && bDoConsuming && sSharedSecret.length() > 0)
                        {
                        	// ea-sync: Klartext-Passticket aus entschluesseltem 1. Byte Array in PNode ueberfuehren.
                        	PNode pnSync = new PNode(ppbyTrans[0]);
                        	String sEncryPT = pnSync.readString("password", "");
                        	if (sEncryPT.length() > 0)
                            {
                                char[][] ppchShaSec = new char[1][];
                                if(HlSet.AUrps2(sEncryPT.toCharArray(), sSharedSecret.toCharArray(), ppchShaSec))
                                {
                                	String sClearPT = new String(ppchShaSec[0]);
                                	// Passticket in pnodespeichern.
                                	pnSync.writeString("password", sClearPT, "");
                                	clasipset.pnPassTickets.addNode(pnSync);
                                	pbyReply = pbyReplyOnSync;
                            	}
                                else { // cannot decrypt
                                    Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Cannot decrypt passticket (sync)", new Integer(2024), null);
                                }
                        	}
                        	else { // no passticket
                                Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "no passticket in sync", new Integer(2023), null);
                        	}
                        }
                    }
        			else if(piRecv[HlSet.iIdxMode] == 16)
    		        {
    		            if(bDoConsuming && sSharedSecret.length() > 0)
    		            {
    		                // Mode 16 encodes all stored pass tickets as one string, encrypts it
    		                // with the shared secret and sends it back as UTF-8. If encryption
    		                // fails, pbyReply stays null and nothing is sent.
    		                String str_clear_PT_pnode = clasipset.pnPassTickets.encode();
    		                if((str_clear_PT_pnode != null) && (str_clear_PT_pnode.length() > 0))
    		                {                  
    		                    char[][] ppchShaSec = new char[1][];
    		                    ppchShaSec[0] = null;

    		                    if(HlSet.AUrps1(str_clear_PT_pnode.toCharArray(), sSharedSecret.toCharArray(), ppchShaSec))
    		                    {
    		                        String str_encrypted_PT_pnode = new String(ppchShaSec[0]);
    			                    // Satz für den Versand in UTF8-Format umwandeln.
    			                    try {
    									pbyReply = str_encrypted_PT_pnode.getBytes("UTF8");
    								} catch (UnsupportedEncodingException e) {
    									Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, new Integer(2808), e);
    									sipset.m_print_throwable(e, 0, "\tMeteringServer");
    			                        pbyReply = str_encrypted_PT_pnode.getBytes();
    								}
    		                    }
    		                }
    		                else
    		                {
    		                    Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "str_clear_PT_pnode == null", new Integer(2025), null);
    		                }
    		            }
    		        }
                    else if(bDoConsuming) {
                        ///////////////
                        // Sende Metering-Reply:
                        ///////////////
                        pbyReply = pbyReplyOnMetering;
                        pbyIP = null;
                        sHostAddress = inSend.getHostAddress();
                        try
                        {
                            pbyIP = sHostAddress.getBytes("UTF8");
                        }
                        catch (Exception e)
                        {
                        	Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, new Integer(2807), e);
                        	sipset.m_print_throwable(e, 0, "\tMeteringServer");
                            pbyIP = sHostAddress.getBytes();
                        }
                        iLenIP = pbyIP.length;
                        // Client-Zeichenbuffer erzeugen (IP-Laenge + IP + Client-Daten).
                        pbyKey = new byte[iLenIP + 1 + ppbyTrans[0].length];
                        // Key layout: 1 byte of IP length, the sender's IP text, then the client
                        // data from ppbyTrans[0]. The same client data from two addresses
                        // therefore makes two entries, and processLicData later reads the leading
                        // IP as the NAT-IP field.
                        pbyKey[0] = (byte) (iLenIP & 0xFF);
                        System.arraycopy(pbyIP, 0, pbyKey, 1, pbyIP.length);
                        System.arraycopy(ppbyTrans[0], 0, pbyKey, pbyIP.length + 1, ppbyTrans[0].length);
                        KeyObject claKeyObject = new KeyObject(pbyKey);
                        synchronized (htClients)
                        {
                            // Bisherige Emu-Counts des Clients holen.
                            pbyOldEmuCounts = (byte[]) htClients.get(claKeyObject);
                            // Mode 0 merging drops old emus whose count was already 0. A changed
                            // set gets status 3, which investHT writes to the license file; an
                            // unchanged set gets status 1. A first report is stored with the
                            // status byte it arrived with.
                            if (pbyOldEmuCounts != null)
                                ppbyTrans[1] = mergeEmuCounts(ppbyTrans[1], pbyOldEmuCounts, 0);
                            // Neue bzw. gemergte Counts ins Hashtable legen.
                            htClients.put(claKeyObject, ppbyTrans[1]);
                        }
                    }
                    if (pbyReply != null)
                    {
                        // Sende Antwort an Sender zurück.
                        if(bClientOnTCP)
                        {
                        	// TCP replies get a header added and are written to the client's
                        	// socket. UDP replies go out through the receive socket to the
                        	// sender's address, at the port given in piRecv[HlSet.iIdxRemPortUDP].
                        	pbyReply = HlSet.addHOBHeader(pbyReply, piHeader);
                        	try
                        	{
                                Log.ds_log.m_trace("hob.ea_server", "Metering responds (TCP) to " + psRec.socket.toString(), pbyReply);
                        		psRec.socket.getOutputStream().write(pbyReply, 0, pbyReply.length);
                        	}
                        	catch (Exception e)
                        	{
                				Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2026), e);
                    			Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception"+e, new Integer(2806), e);
                    			sipset.m_print_throwable(e, 0, "\tMeteringServer");
                        	}
                       	}
                        else {
                        	try {
                                Log.ds_log.m_trace("hob.ea_server", "Metering responds (UDP) to " + inSend.toString(), pbyReply);
	                            DatagramPacket dgpSend = new DatagramPacket(pbyReply, pbyReply.length, inSend, piRecv[HlSet.iIdxRemPortUDP]);
	                            dgsSend.send(dgpSend);
                        	} catch (Exception e) {
                		        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2027), e);
                        		sipset.m_print_throwable(e, 0, "\tMeteringServer");
                        	}
                        }
                    }
                }
                else
                {
                    try
                    {
                        synchronized (this)
                        {
                            bWait = true;
                            // The queue is checked again after bWait is set, under this worker's
                            // monitor, which receivers also lock before they notify. A packet
                            // queued in the meantime is therefore picked up instead of being
                            // waited on.
                            if (!bLeaveLoop && PacketStruct.isEmpty())
                                wait();
                            bWait = false;
                            if (bLeaveLoop)
                                break;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.ds_log.m_log(EntprServer.dsg_logger_ea_srv, 1000, "Exception", new Integer(2021), e);
                    }
                }
            }
            // Closes the socket captured when this worker started, which was the receive socket of
            // the port opened most recently at that time.
            dgsSend.close();
        }
    }
}
