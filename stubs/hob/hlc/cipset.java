// Stand-in for the maker's hob.hlc.cipset, the client connection to the server's directory (not held here): it answers from the directory file stubs/directory.hxml.
package hob.hlc;

import hob.hlc.srv.RadiusClient;
import hob.ssl.easv.FktCmpCs;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;

public class cipset extends HlSet
{
    private static PNode dsg_directory;

    // The directory file (system property "directory", default stubs/directory.hxml), read once: each child is an item named by its DN.
    static synchronized PNode m_get_directory() throws Exception
    {
        if (dsg_directory == null)
        {
            String str_path = System.getProperty("directory", "stubs/directory.hxml");
            byte[] pby_dir = CHM.getLFile(str_path, 0, -1);
            if (pby_dir == null)
                throw new Exception("Cannot read the directory " + str_path);
            dsg_directory = new PNode(pby_dir);
        }
        return dsg_directory;
    }

    private static String m_decrypt(String str_enc, String str_key) throws Exception
    {
        if (str_enc == null)
            return "";
        char[][] ppch_out = new char[1][];
        if (!AUrps2(str_enc.toCharArray(), str_key.toCharArray(), ppch_out))
            throw new Exception("Cannot decrypt the password");
        return new String(ppch_out[0]);
    }

    public PNode connect(Startup su) throws Exception
    {
        PNode dsl_dir = m_get_directory();
        PNode dsl_item = null;
        for (Enumeration e = dsl_dir.enumNodes(); e.hasMoreElements() && dsl_item == null; )
        {
            PNode dsl_node = dsl_dir.getExistingChild((String) e.nextElement());
            if (dsl_node.readString("user", "").equals(su.user))
                dsl_item = dsl_node;
        }
        if (dsl_item == null)
            throw new Exception("Unknown user " + su.user);
        String str_password = m_decrypt(su.password, su.user);
        if (su.cert != null)
        {
            byte[] pby_presented = Base64.getDecoder().decode(su.cert);
            byte[] pby_stored = Base64.getDecoder().decode(dsl_item.readString("cert", ""));
            int[] pin_errinf = new int[1];
            if (FktCmpCs.FktCmpBinCerts(pby_presented, 0, pby_presented.length, pby_stored, 0, pby_stored.length, 0x3F, pin_errinf) != 1)
                throw new Exception("Certificate of user " + su.user + " does not match (" + pin_errinf[0] + ")");
        }
        else if (dsl_item.getExistingChild("radius") != null)
        {
            PNode dsl_radius = (PNode) dsl_item.getExistingChild("radius").clone();
            dsl_radius.writeString("user", su.user, "");
            dsl_radius.writeString("password", str_password, "");
            dsl_radius.writeString("radiusserverstate", su.radiusserverstate, "");
            dsl_radius.writeInt("radiusidentifier", new SecureRandom().nextInt(256), -1);
            new RadiusClient(CHM.getResourceBundle("hob.hlc.srv.res.Rcsipset"), CHM.getResourceBundle("hob.hlc.res.RcHlSet"))
                .authenticate(dsl_radius, su.radiusfrom, null);
        }
        else
            synchronized (dsl_item)
            {
                boolean bo_mustchange = dsl_item.readBool("mustchange", false);
                if (bo_mustchange && (su.conn_state & 0x200) != 0 && su.newpassword != null)
                {
                    dsl_item.writeString("password", m_decrypt(su.newpassword, su.user), "");
                    dsl_item.writeString("mustchange", null, "");
                }
                else if (!str_password.equals(dsl_item.readString("password", "")))
                    throw new Exception("Wrong password for user " + su.user);
                else if (bo_mustchange)
                    throw new Exception(CHM.getResourceBundle("hob.hlc.res.RcHlSet").getString("\u7773"));
            }
        byte[] pby_ticket = new byte[18];
        new SecureRandom().nextBytes(pby_ticket);
        char[][] ppch_ticket = new char[1][];
        AUrps1(Base64.getEncoder().encodeToString(pby_ticket).toCharArray(), su.user.toCharArray(), ppch_ticket);
        PNode dsl_ret = new PNode();
        dsl_ret.writeString("id", dsl_item.getName(), "");
        dsl_ret.writeString("weburl", dsl_item.readString("weburl", "") + "\t" + dsl_item.getName(), "");
        dsl_ret.writeString("password", new String(ppch_ticket[0]), "");
        return dsl_ret;
    }

    // One Vector per type of triples (id, DN, file or null): the item's own, then with inherit each ancestor item (the DN less its first part).
    public Vector[] getfiles(String str_id, String[] pstr_types, int[] pin_inherit) throws Exception
    {
        PNode dsl_dir = m_get_directory();
        Vector[] pv = new Vector[pstr_types.length];
        for (int i = 0; i < pstr_types.length; i++)
        {
            pv[i] = new Vector();
            String str_dn = dsl_dir.getExistingChild(str_id) == null ? null : str_id;
            while (str_dn != null)
            {
                PNode dsl_node = dsl_dir.getExistingChild(str_dn);
                if (dsl_node != null)
                {
                    String str_file = dsl_node.readString(pstr_types[i], null);
                    PNode dsl_file = dsl_node.getExistingChild(pstr_types[i]);
                    pv[i].add(str_dn);
                    pv[i].add(str_dn);
                    pv[i].add(str_file != null ? str_file.getBytes("UTF8") : dsl_file != null ? dsl_file.toByteArray() : null);
                }
                int in_pos = str_dn.indexOf(',');
                str_dn = (pin_inherit[i] == 0 || in_pos < 0) ? null : str_dn.substring(in_pos + 1).trim();
            }
        }
        return pv;
    }

    public void disconnect()
    {
    }
}
