// Stand-in for the aXMLRPC library's org.timroes.axmlrpc.Call (not served by any registry):
// a method name and its parameters; getXML() is the exact request body that XMLRPCClient sends.
package org.timroes.axmlrpc;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class Call {
    private final String m_method;
    private final Object[] m_params;

    public Call(String method, Object[] params) {
        m_method = method;
        m_params = params != null ? params : new Object[0];
    }

    public String getXML() throws XMLRPCException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodCall><methodName>");
        escape(sb, m_method);
        sb.append("</methodName><params>");
        for (Object p : m_params) {
            sb.append("<param>");
            value(sb, p);
            sb.append("</param>");
        }
        return sb.append("</params></methodCall>\n").toString();
    }

    private static void value(StringBuilder sb, Object o) throws XMLRPCException {
        sb.append("<value>");
        if (o == null) {
            // This stub writes <nil/> for every null, whatever flags the client was given; aXMLRPC
            // writes <nil/> only when FLAGS_NIL is set and otherwise throws an XMLRPCException.
            sb.append("<nil/>");
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            sb.append("<i4>").append(o).append("</i4>");
        } else if (o instanceof Long) {
            // This stub writes every Long as <i8>, whatever the flags; aXMLRPC writes <i8> only
            // when FLAGS_8BYTE_INT is set.
            sb.append("<i8>").append(o).append("</i8>");
        } else if (o instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof Double || o instanceof Float) {
            sb.append("<double>").append(((Number) o).doubleValue()).append("</double>");
        } else if (o instanceof String) {
            sb.append("<string>");
            escape(sb, (String) o);
            sb.append("</string>");
        } else if (o instanceof byte[]) {
            sb.append("<base64>").append(java.util.Base64.getEncoder().encodeToString((byte[]) o)).append("</base64>");
        } else if (o instanceof Date) {
            sb.append("<dateTime.iso8601>").append(new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) o))
                    .append("</dateTime.iso8601>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append("<member><name>");
                escape(sb, String.valueOf(e.getKey()));
                sb.append("</name>");
                value(sb, e.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (o instanceof Object[] || o instanceof Collection) {
            sb.append("<array><data>");
            for (Object item : o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (Collection<?>) o)
                value(sb, item);
            sb.append("</data></array>");
        } else {
            throw new XMLRPCException("Type not supported by XML-RPC: " + o.getClass().getName());
        }
        sb.append("</value>");
    }

    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '\r': sb.append("&#13;"); break;
            default: sb.append(c);
            }
        }
    }
}
