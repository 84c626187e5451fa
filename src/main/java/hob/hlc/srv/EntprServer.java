/*
 * Reads settings.hxml from the install folder and starts the metering receiver, then an optional
 * RADIUS simulator and sync sender, and then every plug-in class listed in the "plugins" node. The
 * main thread then polls bo_go_on until the shutdown hook clears it. It stops the plug-ins and
 * services and sets bo_end_of_main_reached last, which the hook waits for, so JVM exit is held
 * until this cleanup is done.
 */
package hob.hlc.srv;

import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

public class EntprServer {
	public static boolean bos_rdvpn 				= false;
	public static String str_version				= "unknown";
	public static Logger dsg_logger_ea_srv 			= Logger.getLogger("hob.ea_server");
	
	private static boolean bo_end_of_main_reached  = false;
	private static boolean bo_go_on  = true;
	
	/**
	 * Starts the server: args[0] is the install folder holding settings.hxml (default: the current folder).
	 */
	public static void main(String[] args) throws Exception
	{
		// A trailing separator is added so file names can simply be appended, e.g. "inst" becomes
		// "inst/settings.hxml" on Unix.
		String sInstall = args.length > 0 ? args[0] : "." + File.separator;
		if (!sInstall.endsWith(File.separator))
			sInstall += File.separator;
		// A null result means the file could not be read, and startup aborts before any service is
		// created.
		byte[] pbySettings = CHM.getLFile(sInstall + "settings.hxml", 0, -1);
		if (pbySettings == null)
			throw new Exception("Cannot read " + sInstall + "settings.hxml");
		PNode pnSettings = new PNode(pbySettings);
		System.out.println(CHM.getResourceBundle("hob.hlc.srv.res.Rcsipset").getString("\u7009"));
		sipset clasipset = new sipset();
		boolean bSearch = pnSettings.readBool("met_search", false);
		MeterSrv claMeterSrv = new MeterSrv(sInstall, pnSettings.readInt("met_interval", 60), pnSettings.readInt("met_type", 0),
				pnSettings.readString("met_group", null), clasipset, pnSettings.readString("sync_shared", ""));
		claMeterSrv.setRespondOnSearch(bSearch);
		// met_search both enables answering searches and is passed to startReceive; the port
		// defaults to 13270.
		claMeterSrv.startReceive(pnSettings.readInt("port", 13270), bSearch);
		RadiusSimu claRadiusSimu = null;
		// The simulator exists only when radius_simu_shared is non-empty; otherwise it stays null
		// and shutdown skips it.
		if (pnSettings.readString("radius_simu_shared", "").length() > 0)
			claRadiusSimu = new RadiusSimu(pnSettings, pnSettings.readString("radius_simu_adapter", null), pnSettings.readString("radius_simu_connect", null));
		SyncEASrv claSyncEASrv = null;
		if (pnSettings.readString("sync_ip", "").length() > 0)
		{
			claSyncEASrv = new SyncEASrv(clasipset, pnSettings);
			claSyncEASrv.send(null, 16);
		}
		// The hook clears bo_go_on and then waits in 100 ms steps for main to finish cleanup; it
		// returns early if interrupted.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				bo_go_on = false;
				while (!bo_end_of_main_reached)
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		Vector vPlugins = new Vector();
		PNode pnPlugins = pnSettings.getNode("plugins");
		// Each attribute name is a class name, and its attribute value is the configuration string
		// passed to m_start.
		Enumeration ePlugins = pnPlugins.enumAttrs();
		while (ePlugins.hasMoreElements())
		{
			String sClass = (String) ePlugins.nextElement();
			try
			{
				// Any Throwable, such as an unknown class, a failed cast or a failing m_start, is
				// logged and the loop moves on; a failed plug-in is never added to vPlugins, so it
				// is not stopped later.
				ea_serv_plugin claPlugin = (ea_serv_plugin) Class.forName(sClass).getDeclaredConstructor().newInstance();
				claPlugin.m_set_name(sClass);
				claPlugin.m_set_trace(pnSettings.readInt("dotrace", 0));
				claPlugin.m_start(pnPlugins.readString(sClass, ""), sInstall);
				vPlugins.addElement(claPlugin);
			}
			catch (Throwable e)
			{
				Log.ds_log.m_log(dsg_logger_ea_srv, 1000, "Plug-in " + sClass + " not started: " + e, null, e);
			}
		}
		while (bo_go_on)
			Thread.sleep(200);
		// Stop failures are caught one at a time so the remaining plug-ins still get stopped.
		for (int i = 0; i < vPlugins.size(); i++)
			try
			{
				((ea_serv_plugin) vPlugins.elementAt(i)).m_stop();
			}
			catch (Exception e)
			{
				Log.ds_log.m_log(dsg_logger_ea_srv, 1000, "Plug-in " + ((ea_serv_plugin) vPlugins.elementAt(i)).m_get_name() + " not stopped", null, e);
			}
		if (claRadiusSimu != null)
			claRadiusSimu.terminate();
		if (claSyncEASrv != null)
			claSyncEASrv.terminate();
		claMeterSrv.stopAll();
		// This must stay the last step, because the shutdown hook's wait ends here.
		bo_end_of_main_reached = true;
	}
}
