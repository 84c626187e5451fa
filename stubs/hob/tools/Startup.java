// Stand-in for the maker's hob.tools.Startup (library not available): the settings of one logon to the directory.
package hob.tools;

public class Startup
{
    public int conn_state;
    public int port;
    public String hostip1;
    public String user;
    public String context;
    public String radiusfrom;
    public String cert;
    public String password;
    public String radiusserverstate;
    public String newpassword;
}
