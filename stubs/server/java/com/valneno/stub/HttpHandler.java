// Part of the stand-in for the network's servers: one plain HTTP endpoint.
package com.valneno.stub;

interface HttpHandler {
    /** Returns a String (sent as UTF-8 text), a byte[] (sent as is) or a Response. */
    Object handle(Request r) throws Exception;
}
