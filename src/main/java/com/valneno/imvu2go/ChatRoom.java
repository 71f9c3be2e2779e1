/*
 * Holds one chat room's state: ids, last message seen, the participant set, invite and partner
 * details, and its active log. trackParticipants reports each new peak in the participant count to
 * Flurry analytics.
 */
package com.valneno.imvu2go;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatRoom
{
    public int roomId = 0;
    public int lastMessageId = 0;
    /**
     * A copy-on-write set, so one thread can iterate over participants while another adds or
     * removes them.
     */
    public final Set<Integer> participants = new CopyOnWriteArraySet<Integer>();
    public boolean negotiated = false;
    public boolean waitingForChatReply = false;
    public int inviteId = 0;
    public int partnerId = 0;
    public String partnerName = "?";
    public boolean initialRoom = true;
    public ArrayList<ChatEvent> activeChatLog = null;
    /**
     * Highest participant count already reported; it only rises, so people leaving and rejoining
     * never repeat events.
     */
    private int maxParticipants = 0;

    /**
     * Example: with maxParticipants 0 and three participants, the loop runs three times, logging
     * the "one other" and "two others" events plus an X event with counts 1, 2 and 3.
     */
    public void trackParticipants() {
        while (maxParticipants < participants.size()) {
            maxParticipants++;
            Log.d("trackparticipants", "Sending Flurry event for X users: " + Integer.toString(maxParticipants));
            if (maxParticipants == 1) {
                FlurryAgent.logEvent("ChatWithAtLeastOneOtherPerson");
            } else if (maxParticipants == 2) {
                FlurryAgent.logEvent("ChatWithAtLeastTwoOtherPeople");
            }
            HashMap<String,String> flurryParams = new HashMap<String, String>();
            flurryParams.put("OtherPeople",Integer.toString(maxParticipants));
            FlurryAgent.logEvent("ChatWithAtLeastXOtherPeople",flurryParams);
        }
    }

}
