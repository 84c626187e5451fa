package hob.hlc.srv;

import java.util.logging.Logger;

public class EntprServer {
	public static boolean bos_rdvpn 				= false;
	public static String str_version				= "unknown";
	/**
	 * Shared logger of the server, looked up once by the name "hob.ea_server".
	 */
	public static Logger dsg_logger_ea_srv 			= Logger.getLogger("hob.ea_server");
	
	private static boolean bo_end_of_main_reached  = false;
	private static boolean bo_go_on  = true;
	
	
}
