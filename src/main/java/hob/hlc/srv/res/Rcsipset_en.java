package hob.hlc.srv.res;

import hob.tools.HashtableResourceBundle;

public class Rcsipset_en extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0004","HOBLink Secure init failed ");
		put("\u0003","HOBLink Secure: ");
		put("\u0001"," READ failed ");
		put("\u0002","Could not get listener socket: ");
		put("\u7000","Server running. Waiting for connection to port ");
		put("\u7001","Server cannot be run. ");
		put("\u7002","Accept loop was left");
		put("\u7003","Connect");
		put("\u7004","Close");
		put("\u7005","File with Startup options not found. Use default settings.");
		put("\u7006","TCP port is busy, please check ");
		put("\u7007","Cannot write log file ");
		put("\u7008","Reloading EA server settings");
		put("\u7009","Date/Time\tAction\tIP address\tOwner                \tComment                       ");
		put("\u700a"," (EA server configuration)");
		put("\u700b"," (EA server log file/statistics)");
		put("\u700c"," (list of files)");
		put("\u700d","Shut down server");
		put("\u700e"," - Access denied.");
		put("\u700f","File for server settings was saved.");
		put("\u7010","Connection will be closed because of timeout.");
		put("\u7011","Item created: ");				
		put("\u7012","Item deleted: ");
		put("\u7013","File saved: ");
		put("\u7014","Log file initialized.");
		put("\u7015","Send e-mail initialized.");
		put("\u7016","Read file: ");
		put("\u7017","Terminate RADIUS server.");
		put("\u7018","RADIUS server was started");
		put("\u7019","Authenticating RADIUS server: ");
		put("\u701a","RADIUS Server ({0}:{1}) gave no reply within {2} seconds.");
		put("\u701b","Authenticate to RADIUS server: ");
		put("\u701c","Authentication via SSL certificate failed");
		put("\u701d","The logon must be done via a SSL connection.");
		put("\u701e","While the current connection was established, no client end certificate was transferred. This error could have one of two causes: there is either no valid certificate with a private key on the client, or the server did not request certificate.");
		put("\u701f","Connection was closed by remote peer.");
		put("\u7020","Pass connection to LDAP server");
		put("\u7021","Authentication via certificate was successful.");
		put("\u7022","Authentication via passticket was started.");
		put("\u7023","Authentication via passticket was successful.");
		put("\u7024","User \"{0}\" authenticated to RADIUS.");
		put("\u7025","Item {0} was copied to {1}");
		put("\u7026","Configuration of item {0} was copied to {1}");
		put("\u7027","HOB RDVPN is disabled for user ");

		// ADMIN RIGHTS
		put("\u7028","Remote management...");
		put("\u7029","Configure logfile...");
		
		put("\u7030","The item \"{0}\" is manager of the item(s) \"{1}\"");
		put("\u7031","You must remove this link first.");
		// ADMIN RIGHTS
		
		put("\u7032","Delete item: ");
		put("\u7033","Start of WSP failed");
		put("\u7034","Termination of WSP failed");
	}
}
