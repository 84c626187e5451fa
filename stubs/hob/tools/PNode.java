// Stand-in for the maker's hob.tools.PNode (library not available): a named node with attributes and child nodes, text form "__.NAME" ... "/__.NAME".
package hob.tools;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PNode implements Cloneable
{
    private String str_name = "";
    private LinkedHashMap<String, String> dsl_attrs = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, PNode> dsl_nodes = new LinkedHashMap<String, PNode>();

    public PNode()
    {
    }

    // Parses the text form; lines that are no node mark or attribute are skipped.
    public PNode(byte[] pby_data)
    {
        ArrayList<PNode> dsl_stack = new ArrayList<PNode>();
        boolean bo_done = false;
        for (String str_line : new String(pby_data, StandardCharsets.UTF_8).split("\n"))
        {
            if (str_line.endsWith("\r"))
                str_line = str_line.substring(0, str_line.length() - 1);
            if (str_line.startsWith("/__."))
            {
                if (!dsl_stack.isEmpty())
                    dsl_stack.remove(dsl_stack.size() - 1);
                bo_done = dsl_stack.isEmpty();
            }
            else if (str_line.startsWith("__.") && !bo_done)
            {
                PNode dsl_node = dsl_stack.isEmpty() ? this : new PNode();
                dsl_node.str_name = unescape(str_line.substring(3));
                if (dsl_node != this)
                    dsl_stack.get(dsl_stack.size() - 1).addNode(dsl_node);
                dsl_stack.add(dsl_node);
            }
            else if (!dsl_stack.isEmpty() && str_line.indexOf('=') > 0)
            {
                int in_pos = str_line.indexOf('=');
                dsl_stack.get(dsl_stack.size() - 1).dsl_attrs.put(unescape(str_line.substring(0, in_pos)), unescape(str_line.substring(in_pos + 1)));
            }
        }
    }

    private static String escape(String str)
    {
        return str.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String str)
    {
        StringBuilder dsl_sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++)
        {
            char ch = str.charAt(i);
            if (ch == '\\' && i + 1 < str.length())
            {
                ch = str.charAt(++i);
                ch = ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
            }
            dsl_sb.append(ch);
        }
        return dsl_sb.toString();
    }

    public synchronized String encode()
    {
        StringBuilder dsl_sb = new StringBuilder();
        dsl_sb.append("__.").append(escape(str_name)).append('\n');
        for (Map.Entry<String, String> dsl_e : dsl_attrs.entrySet())
            dsl_sb.append(escape(dsl_e.getKey())).append('=').append(escape(dsl_e.getValue())).append('\n');
        for (PNode dsl_node : dsl_nodes.values())
            dsl_sb.append(dsl_node.encode());
        dsl_sb.append("/__.").append(escape(str_name)).append('\n');
        return dsl_sb.toString();
    }

    public byte[] toByteArray()
    {
        return encode().getBytes(StandardCharsets.UTF_8);
    }

    // Reads an XML document into this node: attribute "name" is the node name, child elements are child nodes; text that is no XML leaves it unchanged.
    public void decodeXML(String str_xml)
    {
        try
        {
            fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(str_xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        }
        catch (Exception e)
        {
        }
    }

    private synchronized void fromElement(Element dsl_elem)
    {
        NamedNodeMap dsl_attr_map = dsl_elem.getAttributes();
        for (int i = 0; i < dsl_attr_map.getLength(); i++)
        {
            Node dsl_attr = dsl_attr_map.item(i);
            if (dsl_attr.getNodeName().equals("name"))
                str_name = dsl_attr.getNodeValue();
            else
                dsl_attrs.put(dsl_attr.getNodeName(), dsl_attr.getNodeValue());
        }
        NodeList dsl_children = dsl_elem.getChildNodes();
        for (int i = 0; i < dsl_children.getLength(); i++)
            if (dsl_children.item(i) instanceof Element)
            {
                PNode dsl_node = new PNode();
                dsl_node.fromElement((Element) dsl_children.item(i));
                addNode(dsl_node);
            }
    }

    public synchronized String readString(String str_key, String str_default)
    {
        String str = dsl_attrs.get(str_key);
        return str == null ? str_default : str;
    }

    public int readInt(String str_key, int in_default)
    {
        try
        {
            return Integer.parseInt(readString(str_key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return in_default;
        }
    }

    public boolean readBool(String str_key, boolean bo_default)
    {
        String str = readString(str_key, "");
        if (str.equals("1") || str.equalsIgnoreCase("true"))
            return true;
        if (str.equals("0") || str.equalsIgnoreCase("false"))
            return false;
        return bo_default;
    }

    public synchronized void writeString(String str_key, String str_value, String str_default)
    {
        if (str_value == null || str_value.equals(str_default))
            dsl_attrs.remove(str_key);
        else
            dsl_attrs.put(str_key, str_value);
    }

    public void writeInt(String str_key, int in_value, int in_default)
    {
        writeString(str_key, String.valueOf(in_value), String.valueOf(in_default));
    }

    public synchronized PNode getNode(String str_name)
    {
        PNode dsl_node = dsl_nodes.get(str_name);
        if (dsl_node == null)
        {
            dsl_node = new PNode();
            dsl_node.str_name = str_name;
            dsl_nodes.put(str_name, dsl_node);
        }
        return dsl_node;
    }

    public synchronized PNode getExistingChild(String str_name)
    {
        return dsl_nodes.get(str_name);
    }

    // Adds the node; a child of the same name is replaced in its place.
    public synchronized void addNode(PNode dsl_node)
    {
        dsl_nodes.put(dsl_node.str_name, dsl_node);
    }

    public synchronized Enumeration enumNodes()
    {
        return Collections.enumeration(new ArrayList<String>(dsl_nodes.keySet()));
    }

    public synchronized Enumeration enumAttrs()
    {
        return Collections.enumeration(new ArrayList<String>(dsl_attrs.keySet()));
    }

    public String getName()
    {
        return str_name;
    }

    public void setName(String str_name)
    {
        this.str_name = str_name;
    }

    @Override
    public synchronized Object clone()
    {
        PNode dsl_copy = new PNode();
        dsl_copy.str_name = str_name;
        dsl_copy.dsl_attrs.putAll(dsl_attrs);
        for (PNode dsl_node : dsl_nodes.values())
            dsl_copy.addNode((PNode) dsl_node.clone());
        return dsl_copy;
    }
}
