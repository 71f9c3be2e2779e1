/*
 * One contest outfit entry parsed from the server's JSON, plus the viewer's vote state.
 */
package com.valneno.imvu2go;

public class DOCEntry
{
    String contestName;
    String imageUrl;
    String outfitName;
    String description;
    String avatarName;
    int customerId;
    int contestId;
    int entryId;
    int place;

    boolean voted = false;
    boolean votedUp = false;
}
