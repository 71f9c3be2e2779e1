// Stand-in for the aXMLRPC library's org.timroes.axmlrpc.XMLRPCClient (not served by any registry):
// POSTs new Call(method, params).getXML() as text/xml with the custom headers over HttpURLConnection
// and decodes the answer (struct -> HashMap, array -> Object[], fault -> XMLRPCServerException).
package org.timroes.axmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLRPCClient {
    private final URL m_url;
    private final Map<String, String> m_headers = new LinkedHashMap<String, String>();

    /** The flags change nothing in this stand-in. */
    public XMLRPCClient(URL url, int flags) {
        m_url = url;
    }

    public URL getURL() {
        return m_url;
    }

    public void setCustomHttpHeader(String name, String value) {
        m_headers.put(name, value);
    }

    public void removeCustomHttpHeader(String name) {
        m_headers.remove(name);
    }

    public Object call(String method) throws XMLRPCException {
        return callArray(method, null);
    }

    public Object callArray(String method, Object[] params) throws XMLRPCException {
        byte[] body = new Call(method, params).getXML().getBytes(StandardCharsets.UTF_8);
        Document doc;
        try {
            HttpURLConnection conn = (HttpURLConnection) m_url.openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                for (Map.Entry<String, String> h : m_headers.entrySet())
                    conn.setRequestProperty(h.getKey(), h.getValue());
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new XMLRPCException("HTTP status code " + status + " from " + m_url);
                InputStream in = conn.getInputStream();
                try {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    doc = f.newDocumentBuilder().parse(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new XMLRPCException(e);
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException("Bad XML-RPC answer: " + e, e);
        }

        Element root = doc.getDocumentElement();
        if (!"methodResponse".equals(root.getNodeName()))
            throw new XMLRPCException("No methodResponse in the answer");
        Element fault = find(root, "fault");
        if (fault != null) {
            Object f = decode(child(fault, "value"));
            if (!(f instanceof Map))
                throw new XMLRPCException("Malformed fault");
            Map<?, ?> m = (Map<?, ?>) f;
            Object code = m.get("faultCode");
            throw new XMLRPCServerException(String.valueOf(m.get("faultString")),
                    code instanceof Number ? ((Number) code).intValue() : 0);
        }
        Element param = child(child(root, "params"), "param");
        return decode(child(param, "value"));
    }

    private static Element find(Element parent, String name) {
        for (Element e : children(parent))
            if (name.equals(e.getNodeName()))
                return e;
        return null;
    }

    private static Element child(Element parent, String name) throws XMLRPCException {
        Element e = find(parent, name);
        if (e == null)
            throw new XMLRPCException("Malformed XML-RPC answer: no <" + name + ">");
        return e;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        return list;
    }

    private static Object decode(Element value) throws XMLRPCException {
        List<Element> typed = children(value);
        if (typed.isEmpty())
            return value.getTextContent();
        Element t = typed.get(0);
        String type = t.getNodeName();
        String text = t.getTextContent().trim();
        try {
            if (type.equals("i4") || type.equals("int"))
                return Integer.valueOf(text);
            if (type.equals("i8"))
                return Long.valueOf(text);
            if (type.equals("boolean"))
                return text.equals("1") || text.equalsIgnoreCase("true");
            if (type.equals("double"))
                return Double.valueOf(text);
            if (type.equals("string"))
                return t.getTextContent();
            if (type.equals("nil"))
                return null;
            if (type.equals("base64"))
                return java.util.Base64.getMimeDecoder().decode(text);
            if (type.equals("dateTime.iso8601"))
                return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(text.replace("-", ""));
            if (type.equals("struct")) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                for (Element member : children(t))
                    map.put(child(member, "name").getTextContent(), decode(child(member, "value")));
                return map;
            }
            if (type.equals("array")) {
                List<Object> list = new ArrayList<Object>();
                for (Element v : children(child(t, "data")))
                    list.add(decode(v));
                return list.toArray();
            }
        } catch (NumberFormatException e) {
            throw new XMLRPCException("Bad " + type + " value: " + text, e);
        } catch (ParseException e) {
            throw new XMLRPCException("Bad date: " + text, e);
        }
        throw new XMLRPCException("Unknown XML-RPC type: " + type);
    }
}
