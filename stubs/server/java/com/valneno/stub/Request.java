// Part of the stand-in for the network's servers: a plain HTTP request as the endpoints see it.
package com.valneno.stub;

import java.util.Map;

class Request {
    final String method;
    final String path;
    /** Raw text after '?', or null. */
    final String query;
    /** Decoded query and form body fields. */
    final Map<String, String> params;
    final String body;
    /** The signed-in caller, 0 if anonymous. */
    final int callerId;

    Request(String method, String path, String query, Map<String, String> params, String body, int callerId) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.params = params;
        this.body = body;
        this.callerId = callerId;
    }
}
