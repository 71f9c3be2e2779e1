/*
 * Declares one callback per gateway-to-client message kind. These match the nine types, 3101 to
 * 3109, that IMQPacketRouter decodes, including the result, pong, challenge and connection-closed
 * messages that the router consumes in its own private methods.
 */
package com.valneno.client.imq;

import com.valneno.protobuf.GwMessages.MsgG2cChallenge;
import com.valneno.protobuf.GwMessages.MsgG2cConnectionClosed;
import com.valneno.protobuf.GwMessages.MsgG2cCreateMount;
import com.valneno.protobuf.GwMessages.MsgG2cJoinedQueue;
import com.valneno.protobuf.GwMessages.MsgG2cLeftQueue;
import com.valneno.protobuf.GwMessages.MsgG2cPong;
import com.valneno.protobuf.GwMessages.MsgG2cResult;
import com.valneno.protobuf.GwMessages.MsgG2cSendMessage;
import com.valneno.protobuf.GwMessages.MsgG2cStateChange;

public interface IMQServerPacketSink {
    public void onResult(MsgG2cResult msg);
    public void onSendMessage(MsgG2cSendMessage msg);
    public void onStateChange(MsgG2cStateChange msg);
    public void onJoinedQueue(MsgG2cJoinedQueue msg);
    public void onLeftQueue(MsgG2cLeftQueue msg);
    public void onCreateMount(MsgG2cCreateMount msg);
    public void onConnectionClosed(MsgG2cConnectionClosed msg);
    public void onPong(MsgG2cPong msg);
    public void onChallenge(MsgG2cChallenge msg);
}
