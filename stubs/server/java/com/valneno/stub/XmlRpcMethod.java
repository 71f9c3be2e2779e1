// Part of the stand-in for the network's servers: one XML-RPC method.
package com.valneno.stub;

interface XmlRpcMethod {
    /**
     * callerId is the signed-in caller, 0 when the request had no X-imvu-userId.
     * Returns a Map (struct), Object[] or List (array), Integer, Boolean, Double or String.
     * A Fault becomes an XML-RPC fault; any other exception (e.g. org.json's checked JSONException) fault 2.
     */
    Object call(int callerId, Object[] params) throws Exception;
}
