/*
 * Holds the views of one contest page together with its DOCEntry and redraws them from that
 * entry's vote state. DOCActivity calls update again right after a vote.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class DOCWrapper
{
    public TextView contestTheme;
    public TextView imageName;
    public ImageView image;
    public TextView thanksForVoting;
    public ImageView voteDown;
    public TextView voteDownText;
    public ImageView voteUp;
    public TextView voteUpText;
    public DOCEntry de;

    public void update(Activity activity)
    {
        contestTheme.setText(de.contestName);
        imageName.setText(de.outfitName);
        Util.m_cache.setBitmapResize(activity, de.imageUrl, image);
        // When voted, votedUp decides which thumb shows as voted, and the other is greyed out.
        if (de.voted) {
            thanksForVoting.setVisibility(View.VISIBLE);
            if (de.votedUp) {
                voteDown.setImageResource(R.drawable.thumb_down_grey);
                voteUp.setImageResource(R.drawable.thumb_up_voted);

                voteDownText.setText(R.string.vote_down);
                voteUpText.setText(R.string.voted);
            } else {
                voteDown.setImageResource(R.drawable.thumb_down_voted);
                voteUp.setImageResource(R.drawable.thumb_up_grey);

                voteDownText.setText(R.string.voted);
                voteUpText.setText(R.string.vote_up);
            }
        } else {
            // INVISIBLE rather than GONE keeps the thanks line's space, so the layout does not
            // shift after voting.
            thanksForVoting.setVisibility(View.INVISIBLE);

            voteDownText.setText(R.string.vote_down);
            voteUpText.setText(R.string.vote_up);
            voteDown.setImageResource(R.drawable.thumb_down);
            voteUp.setImageResource(R.drawable.thumb_up);
        }

        // The thanks text is set even while hidden; with the default format, place 4 gives
        // "Currently ranked #4."
        thanksForVoting.setText(String.format(Locale.getDefault(), DOCAdapter.m_thanksFormat, de.place));
    }
}
