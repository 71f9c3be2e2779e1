// Part of the stand-in for the network's servers: an HTTP answer with its own status and content type.
package com.valneno.stub;

import java.nio.charset.StandardCharsets;

class Response {
    final int status;
    final String contentType;
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    Response(int status, String text) {
        this(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
