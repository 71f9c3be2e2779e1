/*
 * Pages through the shared DOC entry list by creating one DOCFragment per position. A fragment
 * receives only its position and reads its entry from Util.m_saveData when its view is made, so
 * the list can change without rebuilding fragments. The constructor also loads the localized
 * thanks format into the static field that DOCWrapper formats with the entry's place.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.concurrent.CopyOnWriteArrayList;

public class DOCAdapter extends FragmentPagerAdapter
{
	/**
	 * Format with one %d for the entry's place; the constructor replaces this default with the
	 * doc_thanks resource string.
	 */
	public static String m_thanksFormat = "Thanks for voting! Currently ranked #%d.";

		private Activity m_activity;
	    private CopyOnWriteArrayList<DOCEntry> m_entries;

	    DOCAdapter(FragmentManager fm, Activity activity)
	    {
            super(fm);
	        m_activity = activity;

	        // Util must be set up before m_saveData is read on the next line.
	        Util.init(m_activity);
	        m_entries = Util.m_saveData.getDOCEntries();
	        m_thanksFormat = activity.getResources().getString(R.string.doc_thanks);
	    }

	    @Override
	    public int getCount() {
	        return m_entries.size();
	    }

	    /**
	     * A new fragment carries only its position in its arguments, which the framework keeps
	     * when it recreates the fragment.
	     */
	    @Override
	    public Fragment getItem(int position) {
	        Fragment f = new DOCFragment();

            Bundle args = new Bundle();
	        args.putInt("position", position);
            f.setArguments(args);

	        return f;
	    }

	    public static class DOCFragment extends SherlockFragment
	    {
	        int m_position = 0;

	        /**
	         * The framework recreates fragments through this empty public constructor.
	         */
	        public DOCFragment()
	        {
	        }

	        @Override
	        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	        {
	            View rowView = null;
                Bundle args = getArguments();
	            if (args != null) {
                    m_position = args.getInt("position");
                }
	            // A list too short for this page (e.g. a restored page after the list shrank) returns
	            // no view.
	            if (container == null || Util.m_saveData.getDOCEntries().size() <= m_position) {
	                return rowView;
	            }

	            // The entry is read fresh from the shared list each time the view is made, not
	            // held by the fragment.
	            DOCEntry de = Util.m_saveData.getDOCEntries().get(m_position);
                rowView = inflater.inflate(R.layout.daily_outfit, null);

                DOCWrapper dw = new DOCWrapper();

                dw.contestTheme = (TextView)rowView.findViewById(R.id.theme_name);
                dw.imageName = (TextView)rowView.findViewById(R.id.image_name);
                dw.image = (ImageView)rowView.findViewById(R.id.doc_image);
                dw.thanksForVoting = (TextView)rowView.findViewById(R.id.thanks);
                dw.voteDown = (ImageView)rowView.findViewById(R.id.vote_down_image);
                dw.voteDownText = (TextView)rowView.findViewById(R.id.vote_down);
                dw.voteUp = (ImageView)rowView.findViewById(R.id.vote_up_image);
                dw.voteUpText = (TextView)rowView.findViewById(R.id.vote_up);

                dw.de = de;

                // All four vote views carry the wrapper as their tag, so DOCActivity.voteUp and
                // voteDown can recover it from whichever view was tapped.
                dw.voteDown.setTag(dw);
                dw.voteUp.setTag(dw);
                dw.voteDownText.setTag(dw);
                dw.voteUpText.setTag(dw);
                rowView.setTag(dw);

                // Fills in the texts, image and thumbs from the entry.
                dw.update(getActivity());

	            return rowView;
	        }
	    }
}
