// Part of the stand-in for the network's servers: reads XML-RPC method calls and writes responses and faults.
package com.valneno.stub;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns an XML-RPC methodCall body into a method name and a params array through parse, and builds
 * methodResponse or fault text through response and fault, both of which go through the recursive
 * write. Parsed values become Integer, Boolean, Double, String, byte[], null, a HashMap for each
 * struct and an Object[] for each array. write accepts these plus Lists, Longs, Floats and
 * org.json objects, and writes anything else by its toString as an escaped string.
 */
final class XmlRpc {
    /** A parsed methodCall. */
    static final class Call {
        final String method;
        final Object[] params;

        Call(String method, Object[] params) {
            this.method = method;
            this.params = params;
        }
    }

    private XmlRpc() {
    }

    static Call parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element call = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        if (!call.getTagName().equals("methodCall"))
            throw new IllegalArgumentException("not a methodCall");
        String method = child(call, "methodName").getTextContent().trim();
        List<Object> params = new ArrayList<>();
        Element ps = child(call, "params");
        if (ps != null)
            for (Element p : children(ps))
                params.add(value(child(p, "value")));
        return new Call(method, params.toArray());
    }

    private static Object value(Element v) {
        List<Element> typed = children(v);
        if (typed.isEmpty())
            return v.getTextContent();
        Element t = typed.get(0);
        String text = t.getTextContent();
        // Of the scalar types the XML-RPC spec defines, dateTime.iso8601 has no case here, so such
        // a value reaches the default and fails the whole parse.
        switch (t.getTagName()) {
            case "i4":
            case "int":
                return Integer.valueOf(text.trim());
            case "boolean":
                return text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
            case "double":
                return Double.valueOf(text.trim());
            case "string":
                return text;
            case "base64":
                return Base64.getMimeDecoder().decode(text.trim());
            case "nil":
                return null;
            case "struct":
                Map<String, Object> map = new HashMap<>();
                for (Element m : children(t))
                    map.put(child(m, "name").getTextContent().trim(), value(child(m, "value")));
                return map;
            case "array":
                List<Object> list = new ArrayList<>();
                Element data = child(t, "data");
                if (data != null)
                    for (Element e : children(data))
                        list.add(value(e));
                return list.toArray();
            default:
                throw new IllegalArgumentException("unknown XML-RPC type " + t.getTagName());
        }
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                out.add((Element) n);
        return out;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e))
            if (c.getTagName().equals(name))
                return c;
        return null;
    }

    static String response(Object result) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><params><param>");
        write(b, result);
        return b.append("</param></params></methodResponse>\n").toString();
    }

    static String fault(int code, String message) {
        Map<String, Object> f = new HashMap<>();
        f.put("faultCode", code);
        f.put("faultString", message == null ? "" : message);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><fault>");
        write(b, f);
        return b.append("</fault></methodResponse>\n").toString();
    }

    private static void write(StringBuilder b, Object o) {
        b.append("<value>");
        if (o == null || o == JSONObject.NULL) {
            b.append("<nil/>");
        } else if (o instanceof Integer || o instanceof Short || o instanceof Long) {
            b.append("<int>").append(o).append("</int>");
        } else if (o instanceof Boolean) {
            b.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof Double || o instanceof Float) {
            b.append("<double>").append(o).append("</double>");
        } else if (o instanceof byte[]) {
            b.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) o)).append("</base64>");
        } else if (o instanceof Map) {
            b.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                member(b, String.valueOf(e.getKey()), e.getValue());
            b.append("</struct>");
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            b.append("<struct>");
            for (Iterator<String> it = j.keys(); it.hasNext();) {
                String k = it.next();
                member(b, k, j.opt(k));
            }
            b.append("</struct>");
        } else if (o instanceof Object[] || o instanceof List || o instanceof JSONArray) {
            b.append("<array><data>");
            if (o instanceof JSONArray)
                for (int i = 0; i < ((JSONArray) o).length(); i++)
                    write(b, ((JSONArray) o).opt(i));
            else
                for (Object e : o instanceof List ? (List<?>) o : Arrays.asList((Object[]) o))
                    write(b, e);
            b.append("</data></array>");
        } else {
            b.append("<string>").append(escape(o.toString())).append("</string>");
        }
        b.append("</value>");
    }

    private static void member(StringBuilder b, String name, Object value) {
        b.append("<member><name>").append(escape(name)).append("</name>");
        write(b, value);
        b.append("</member>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
