/*
 * Declares the outgoing half of the client-to-gateway protocol, with one send method per message
 * kind. IMQPacketRouter implements it by serializing each message, framing it with a type number
 * and length, and writing the frame to its connection.
 */
package com.valneno.client.imq;

import com.valneno.protobuf.GwMessages.MsgC2gChallengeResponse;
import com.valneno.protobuf.GwMessages.MsgC2gConnect;
import com.valneno.protobuf.GwMessages.MsgC2gOpenFloodgates;
import com.valneno.protobuf.GwMessages.MsgC2gPing;
import com.valneno.protobuf.GwMessages.MsgC2gSendMessage;
import com.valneno.protobuf.GwMessages.MsgC2gStateChange;
import com.valneno.protobuf.GwMessages.MsgC2gSubscribe;
import com.valneno.protobuf.GwMessages.MsgC2gSuicide;
import com.valneno.protobuf.GwMessages.MsgC2gUnsubscribe;

public interface IMQClientPacketSink {
    public void sendConnect(MsgC2gConnect msg);
    public void sendSubscribe(MsgC2gSubscribe msg);
    public void sendUnsubscribe(MsgC2gUnsubscribe msg);
    public void sendOpenFloodgates(MsgC2gOpenFloodgates msg);
    public void sendSuicide(MsgC2gSuicide msg);
    public void sendChallengeResponse(MsgC2gChallengeResponse msg);
    /**
     * IMQPacketRouter calls this from its timer thread after connect(): first after 5 s, then
     * every 10 s.
     */
    public void sendPing(MsgC2gPing msg);
    public void sendSendMessage(MsgC2gSendMessage msg);
    public void sendStateChange(MsgC2gStateChange msg);
}
