package hob.hlc.srv;

import hob.tools.PNode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server state shared by its services: the passticket list and the server log.
 */
public class sipset
{
	/**
	 * Tests compare this node by identity, so a refused sync must leave the same object in place.
	 */
	public PNode pnPassTickets = new PNode();

	/**
	 * Writes one line of the server log to standard output (columns as in Rcsipset \u7009).
	 */
	static void writeLogL(int iLevel, String sOwner, String sMsg)
	{
		// A new formatter on every call, because SimpleDateFormat must not be shared between
		// threads.
		System.out.println(new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date()) + "\t" + iLevel + "\t" + sOwner + "\t" + sMsg);
	}

	static void m_print_throwable(Throwable e, int iLevel, String sOwner)
	{
		m_print_throwable(e, iLevel, sOwner, "");
	}

	/**
	 * The header goes to standard error just before the stack trace.
	 */
	static void m_print_throwable(Throwable e, int iLevel, String sOwner, String sCode)
	{
		System.err.println(sOwner + " " + sCode);
		e.printStackTrace();
	}
}
