package hob.hlc.srv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

// A special Enumerator, which accepts a Vector of hashs instead of a single hash.
// The status of the involved hashs must not change while enumerated.
class HashtableEnumerator implements Enumeration {
	boolean keys;
	int index;
	Vector vHashs;
	Enumeration eAkt=null;

	HashtableEnumerator(Vector vHashs, boolean keys) {
		this.vHashs = vHashs;
		this.keys = keys;
		index = 0;
	}

	public boolean hasMoreElements() {
		// Finishes the current table before moving on; tables with no elements are skipped so true
		// means nextElement will succeed.
		if(eAkt!=null&& eAkt.hasMoreElements()) return true;
		while(index < vHashs.size()){
			if(keys) eAkt=((Hashtable)vHashs.elementAt(index++)).keys();
			else eAkt=((Hashtable)vHashs.elementAt(index++)).elements();
			if(eAkt.hasMoreElements()) return true;
		}
		return false;
	}

	/**
	 * Works without a prior hasMoreElements call; after the last table it throws
	 * NoSuchElementException as Enumeration requires.
	 */
	public Object nextElement() {
		if(eAkt!=null&& eAkt.hasMoreElements()) return eAkt.nextElement();
		while(index<vHashs.size()) {
			if(keys) eAkt=((Hashtable)vHashs.elementAt(index++)).keys();
			else eAkt=((Hashtable)vHashs.elementAt(index++)).elements();
			if(eAkt.hasMoreElements()) return eAkt.nextElement();
		}
		throw new NoSuchElementException("HashtableEnumerator");
	}
}
