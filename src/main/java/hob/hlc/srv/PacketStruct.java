/*
 * Holds a global FIFO queue of received packets from UDP or TCP in one chain, shared through
 * static head and tail; removeFirst returns null when empty.
 */
package hob.hlc.srv;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;

class PacketStruct {
    private static PacketStruct psFirst = null;
    private static PacketStruct psLast = null;
    private PacketStruct psNext = null;

    byte[]  bData;
    InetAddress inAdr;
    boolean bTCP;
    Socket socket;

    public PacketStruct() {
        super();
    }

    /**
     * UDP entries copy only the received length and leave socket null and bTCP false.
     */
    public PacketStruct(DatagramPacket dgpRec) {  // UDP-Konstruktor
        bData=new byte[dgpRec.getLength()];
        System.arraycopy(dgpRec.getData(),0,bData,0,bData.length);
        inAdr=dgpRec.getAddress();
    }

    /**
     * The TCP constructor keeps the given array itself, not a copy, and takes the address from the
     * socket.
     */
    public PacketStruct(byte[] bDataRec, Socket soc) {  // TCP-Konstruktor
        bData=bDataRec;
        socket=soc;
        inAdr=soc.getInetAddress();
        bTCP=true;
    }

    public static synchronized void addLast(PacketStruct psNew) {
        if(psLast==null) {
            psLast=psNew;
            psFirst=psNew;
        }
        else {
            psLast.psNext=psNew;
            psLast=psNew;
        }
    }

    public static synchronized PacketStruct removeFirst() {
        PacketStruct psRet=psFirst;
        if(psFirst!=null) {
            psFirst=psFirst.psNext;
            // Without this reset, addLast would link new packets behind a removed node.
            if(psFirst==null) psLast=null;
            }
        return psRet;
    }

    public static synchronized boolean isEmpty() {
        return psFirst==null;
    }
}
