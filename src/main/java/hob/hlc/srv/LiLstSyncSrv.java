/*
 * Holds a global FIFO queue of PNode and mode pairs, linked through static head and tail fields.
 * It has no isEmpty, so consumers check removeFirst's result for null.
 */
package hob.hlc.srv;

import hob.tools.PNode;

class LiLstSyncSrv {
    private static LiLstSyncSrv psFirst = null;
    private static LiLstSyncSrv psLast = null;
    private LiLstSyncSrv psNext = null;

    protected PNode  myPnode;
    protected int in_mode;

    public LiLstSyncSrv() {
        super();
    }

    public LiLstSyncSrv(PNode pnData, int in_mode) {
        myPnode=pnData;
        this.in_mode=in_mode;
    }

    public static synchronized void addLast(LiLstSyncSrv psNew) {
        if(psLast==null) {
            psLast=psNew;
            psFirst=psNew;
        }
        else {
            psLast.psNext=psNew;
            psLast=psNew;
        }
    }

    public static synchronized LiLstSyncSrv removeFirst() {
        LiLstSyncSrv psRet=psFirst;
        if(psFirst!=null) {
            psFirst=psFirst.psNext;
            // Resetting the tail on the last removal lets the next addLast start a new chain.
            if(psFirst==null) psLast=null;
            }
        return psRet;
    }
}
