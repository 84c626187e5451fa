/*
 * Holds a queue of received RADIUS datagrams; the static head and tail make it one queue shared by
 * the whole JVM. Receivers append copies with addLast, and consumers take the oldest with
 * removeFirst, which returns null when the queue is empty.
 */
package hob.hlc.srv;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**<H2>Management der fuer den Radius-Server empfangenen Packets.</H2>
 * Einfach verkettete, synchronisierte Warteschlange.
 */
class LiLstRadiusPacket {
    private static LiLstRadiusPacket psFirst = null;
    private static LiLstRadiusPacket psLast = null;
    private LiLstRadiusPacket psNext = null;

    protected byte[]  pbyData;			// empfangene Daten
    protected int iRemotePort;			// Port-Nummer des aussendenden Servanten
    protected InetAddress inAdr;		// Adresse des aussendenden Servanten

    public LiLstRadiusPacket() {
        super();
    }

    /**
     * Copies the first getLength() bytes, so the datagram's buffer can be reused for the next
     * receive without changing queued data.
     */
    public LiLstRadiusPacket(DatagramPacket dgpRec) {  // UDP-Konstruktor
        pbyData=new byte[dgpRec.getLength()];
        System.arraycopy(dgpRec.getData(),0,pbyData,0,pbyData.length);
        inAdr=dgpRec.getAddress();
        iRemotePort=dgpRec.getPort();
    }

    public static synchronized void addLast(LiLstRadiusPacket psNew) {
        // A null tail marks an empty queue, and then both ends point to the new node.
        if(psLast==null) {
            psLast=psNew;
            psFirst=psNew;
        }
        else {
            psLast.psNext=psNew;
            psLast=psNew;
        }
    }

    public static synchronized LiLstRadiusPacket removeFirst() {
        LiLstRadiusPacket psRet=psFirst;
        if(psFirst!=null) {
            psFirst=psFirst.psNext;
            // Clearing the tail when the last node leaves keeps addLast's empty test correct.
            if(psFirst==null) psLast=null;
            }
        return psRet;
    }

    public static synchronized boolean isEmpty() {
        return psFirst==null;
    }


}
