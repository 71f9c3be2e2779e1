// Stand-in for the aXMLRPC library's org.timroes.axmlrpc.XMLRPCException (not served by any registry):
// a failed XML-RPC call; on a transport failure its cause is the I/O exception.
package org.timroes.axmlrpc;

public class XMLRPCException extends Exception {
    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }
}
