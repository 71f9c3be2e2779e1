// Part of the stand-in for the network's servers: an XML-RPC fault (faultCode, faultString).
package com.valneno.stub;

class Fault extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;

    Fault(int code, String message) {
        super(message);
        this.code = code;
    }
}
