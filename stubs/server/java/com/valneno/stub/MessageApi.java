// Part of the stand-in for the network's servers: placeholder of an area that a later change fills in.
package com.valneno.stub;

final class MessageApi {
    static void register() {
    }
}
