package hob.hlc.srv;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wie Hashtable, aber es koennen mehr Elemente als <iMAX_HTSIZE gespeichert werden.
 * Sonst alles genauso.
 */
public class BigHashtable extends Dictionary{
	
	private int iMAX_HTSIZE;	// Maximale Groesse jeder einzelnen Hashtable
	private Vector vHashs;		// Liste der Hashtables
	private int iCount = 0;		// Alle Elemente in allen Hashtables
	
	/**Konstruktor setzt Max_HtSize auf 10000 und erzeugt die vHashs.
	 */
    public BigHashtable() {
		this(10000);
    }	
	
	public BigHashtable(int iMaxArraySize) {
		iMAX_HTSIZE=iMaxArraySize;
		vHashs=new Vector();
    }

    
    /**Liefert diejenige vHashs(also diejenige zugrunde liegende Hashtabelle), die oKey enthaelt zurueck.
     */
    protected Hashtable getHt(Object oKey){
    	// Keys are unique across all tables, so the first table that holds the key is the only
    	// one; lookup cost grows with the number of tables.
    	for(int iHt=0;iHt<vHashs.size();iHt++){
			if(((Hashtable)vHashs.elementAt(iHt)).containsKey(oKey)){
				return(Hashtable)vHashs.elementAt(iHt);
			}
		}
    	return null;	// Key nicht gefunden
    }
    
    
	/**Entfernt oKey; liefert immer null.
	 * 
	 * @see Dictionary#remove(java.lang.Object)
	 */
	public Object remove(Object oKey) {		
		Hashtable ht=getHt(oKey);
		if(ht!=null){
			// Counter is lowered before removing, and only when the key was found, so iCount stays
			// equal to the sum of table sizes.
			iCount--;
			ht.remove(oKey);
			// Empty tables are dropped so later lookups and enumerations skip them; put refills an
			// existing table with room before creating a new one.
			if(ht.isEmpty()) vHashs.removeElement(ht);	 // remove Ht from vHashs if empty
		}
		// Always null, unlike Hashtable.remove; callers cannot learn the removed value here.
		return null;
	}

	/**
	 * 
	 * @see Dictionary#isEmpty()
	 */
	public boolean isEmpty() {		
		return (iCount==0);		
	}
	
	/**
	* Returns an enumeration of the non-<code>null</code> values in this  hashtable.
	*
	* @return  an enumeration of the non-<code>null</code> values in
	this  hashtable.
	* @see     java.util.Enumeration
	*/
	public synchronized Enumeration elements() {
		return new HashtableEnumerator(vHashs, false);
	}
	
	/**
	* Returns an enumeration of the keys in this hashtable.
	*
	* @return  an enumeration of the keys in this hashtable.
	* @see     java.util.Enumeration
	*/
	public synchronized Enumeration keys() {
		return new HashtableEnumerator(vHashs, true);
	}

	/**
	 * Returns the value of the specified key or null.
	 *
	 * @param  oKey the key in this hashtable.
	 * @return the value of the specified key in this hashtable, or null
	 * if the key isn't mapped to a value in this hashtable.
	 */	
	public Object get(Object oKey) {
		Hashtable htOld=getHt(oKey);
		if(htOld!=null) return htOld.get(oKey);
		else return null; 
	}
		
	/**
	 * Returns the number of keys in this hashtable.
	 *
	 * @return  the number of keys in this hashtable.
	 */	
	public int size() {
		return iCount;
	}
	
	/**
	* Puts the specified element into the hashtable, using the specified
	* key.
	*
	* @param oKey  the specified key in the hashtable.
	* @param oVal  the specified element.
	* @return     the old value of the <code>key</code>, or <code>null</code> if it
	*              did not have one.
	* @see     java.lang.Object#equals(java.lang.Object)
	* @see     java.util.Hashtable#get(java.lang.Object)
	*/
	public Object put(Object oKey,	Object oVal) {
		Hashtable htOld=getHt(oKey);
		// New key: count grows once, and the value goes into the first table below iMAX_HTSIZE, so
		// tables freed by remove are refilled first.
		if(htOld==null){
			iCount++;
			for(int iHt=0;iHt<vHashs.size();iHt++){
				htOld=(Hashtable)vHashs.elementAt(iHt);
				if(htOld.size()<iMAX_HTSIZE){
					return htOld.put(oKey,oVal);
				}
			}
			// All tables are full, or none exist yet; a new table is sized to iMAX_HTSIZE, e.g.
			// 10000 with the default constructor.
			htOld=new Hashtable(iMAX_HTSIZE);
			vHashs.addElement(htOld);
			return htOld.put(oKey,oVal);
		}
		else return htOld.put(oKey,oVal);
	}



}
