// Stand-in for the aXMLRPC library's org.timroes.axmlrpc.XMLRPCServerException (not served by any
// registry): a fault answered by the server; the message is the fault string followed by " [faultCode]".
package org.timroes.axmlrpc;

public class XMLRPCServerException extends XMLRPCException {
    private final int m_faultCode;

    public XMLRPCServerException(String faultString, int faultCode) {
        super(faultString + " [" + faultCode + "]");
        m_faultCode = faultCode;
    }

    public int getFaultCode() {
        return m_faultCode;
    }
}
