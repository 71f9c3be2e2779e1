// Stand-in for the aXMLRPC library's org.timroes.base64.Base64 (not served by any registry):
// only encode(byte[]), which the app calls; hands on to java.util.Base64.
package org.timroes.base64;

public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
