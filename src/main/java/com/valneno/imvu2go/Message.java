package com.valneno.imvu2go;

import java.util.Date;

/**
 * Plain data holder for one message; the flags default to false.
 */
public class Message implements java.io.Serializable {
    int messageId;
    String name;
    String iconURL;
    String prettyTimestamp;
    String message;
    String excerpt;
    Date timestamp;
    boolean isPublic;
    boolean isPersona;
    boolean isOnline;
    boolean hasVip;
    boolean hasGift;
    boolean hasMusic;
    boolean hasAp;
    boolean hasBadge;
    int senderId;
    boolean draft = false;
    boolean more = false;
    boolean newChat = false;
}
