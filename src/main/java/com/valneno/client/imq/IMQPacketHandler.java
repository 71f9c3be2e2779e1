/*
 * Receives the decoded gateway messages that IMQPacketRouter does not handle itself, and reports
 * the current queues so the router can resubscribe after sign-in.
 */
package com.valneno.client.imq;

import com.valneno.protobuf.GwMessages.MsgG2cCreateMount;
import com.valneno.protobuf.GwMessages.MsgG2cJoinedQueue;
import com.valneno.protobuf.GwMessages.MsgG2cLeftQueue;
import com.valneno.protobuf.GwMessages.MsgG2cSendMessage;
import com.valneno.protobuf.GwMessages.MsgG2cStateChange;

import java.util.List;

public interface IMQPacketHandler {
    public void onMsgG2cCreateMount(MsgG2cCreateMount msg);
    public void onMsgG2cJoinedQueue(MsgG2cJoinedQueue msg);
    public void onMsgG2cLeftQueue(MsgG2cLeftQueue msg);
    public void onMsgG2cSendMessage(MsgG2cSendMessage msg);
    public void onMsgG2cStateChange(MsgG2cStateChange msg);

    /**
     * Both lists arrive empty, and entry i of each must describe the same queue, since the router
     * pairs them by index.
     */
    public void getAllQueues(List<String> allQueues, List<Integer> sequences);	// fills parallel lists
}
