// Stand-in for the maker's hob.tools.HashtableResourceBundle (library not available): a bundle that its subclass fills with put().
package hob.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public abstract class HashtableResourceBundle extends ResourceBundle
{
    private Hashtable<String, Object> ht_contents;

    protected abstract void getContents();

    protected void put(String str_key, Object o_value)
    {
        ht_contents.put(str_key, o_value);
    }

    private synchronized Hashtable<String, Object> m_contents()
    {
        if (ht_contents == null)
        {
            ht_contents = new Hashtable<String, Object>();
            getContents();
        }
        return ht_contents;
    }

    @Override
    protected Object handleGetObject(String str_key)
    {
        return m_contents().get(str_key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        return m_contents().keys();
    }
}
