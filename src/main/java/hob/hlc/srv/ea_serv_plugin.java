/*
 * Base class for server extensions: the start, stop, trace and transfer hooks do nothing, and only
 * the name set through m_set_name is kept and returned.
 */
package hob.hlc.srv;

import java.util.Hashtable;

/**
 * base class for server extensions<br>
 */
public class ea_serv_plugin
{
	private String str_classname = "";
	public void m_start(String str_params, String str_install_dir)throws Exception
	{
	}
	
	public void m_stop()throws Exception
	{
	}
	
	public void m_set_trace(int inl_trace)
	{
	}
	
	public void m_transfer(Hashtable ht_transfer)
	{
	}
	
	public void m_set_name(String strl_classname)
	{
		str_classname = strl_classname;
	}

	public String m_get_name()
	{
		return str_classname;
	}
}
