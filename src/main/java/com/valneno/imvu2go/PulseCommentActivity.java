/*
 * Shows one pulse thread. The activity sets its layout with the slide menu turned off, and the
 * nested PulseListView fragment finds the thread named by the "pulse" argument or intent extra in
 * Util.m_saveData. It fills a comment-mode PulseAdapter with the parent pulse first and its saved
 * comments after it, so this screen never queries the server. Its menu opens PulseNewMessage to
 * reply to the thread, and the home button finishes the activity.
 */
package com.valneno.imvu2go;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class PulseCommentActivity extends IMVUFragmentActivity {

	/**
	 * Uses the same log tag as PulseActivity.
	 */
	final static String TAG	= "IMVU2Go.PulseActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isFinishing()) {
		    // The slide-menu flag and the layout are both set only when the activity is not
		    // already finishing.
		    m_showSlideMenu = false;
		    setContentView(R.layout.pulse_comment_single_pane);
		}
	}
	
	public void abuse(View view) {
		Toast.makeText(this, "Pulse abuse reporting isn't installed yet; we'll have that in shortly! Keep upgrading!", Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static class PulseListView extends SherlockListFragment {

		ServerManager m_serverManager;
		PulseAdapter m_adapter = null;
		PulseEntry	m_parentPulse = null;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Log.v(TAG, "onActivityCreated!");

			setHasOptionsMenu(true);
			m_serverManager = ServerManager.getInstance(getActivity());
			
			// Fragment arguments take priority; the hosting activity's intent extras are the
			// fallback, which is how the "pulse" extra sent by PulseActivity arrives.
			Bundle args = getArguments();
			if (args == null) {
			    Intent intent = getActivity().getIntent();
			    args = intent.getExtras();
			}
			
			if (args != null && args.containsKey("pulse")) {
                // Only pulses already saved can be shown; nothing is fetched when the id is not
                // found.
                m_parentPulse = Util.m_saveData.getPulse(args.getString("pulse"));
            }
			if (m_parentPulse == null) {
                // No thread id, or one not in the saved data: finish only schedules closing, so
                // setup below still runs with m_parentPulse null.
                getActivity().finish();
            }
			
			m_adapter = new PulseAdapter(getActivity());
			// Comment mode keeps setList's fetchIfShort and any refresh from querying the server,
			// because queryUpdates checks the flag when it runs.
			m_adapter.setCommentAdapter();
			// Worked example: a parent pulse with 3 saved comments gives a 4-entry list, with the
			// parent at position 0 and the comments at 1 to 3 in the order they were stored.
			ArrayList<PulseEntry> comments = new ArrayList<PulseEntry>();
			// The parent sits at position 0 ahead of its comments; without one the list is empty.
			if (m_parentPulse != null) {
			    comments.add(m_parentPulse);
			}
			if (m_parentPulse != null && m_parentPulse.comments != null) {
			    comments.addAll(m_parentPulse.comments);
			}
			m_adapter.setList(comments);
			if (m_parentPulse != null) {
			    // Links the parent pulse to the adapter that shows it, through the pulse's parent
			    // field.
			    m_parentPulse.parent = m_adapter;
			}
			setListAdapter(m_adapter);
		}
		
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);
	        inflater.inflate(R.menu.pulse_detail_view, menu);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean rc = false;
	        
	        if (item.getItemId() == R.id.reply) {
	            Intent intent = new Intent();
	            intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.PulseNewMessage");
	            // The thread id goes under the same "pulse" key this fragment reads, so the
	            // compose screen knows which thread the reply belongs to.
	            intent.putExtra("pulse", m_parentPulse.threadId);
	            startActivity(intent);
	            rc = true;
	        } else if (item.getItemId() == android.R.id.home) {
                // getActivity() is null once the fragment is detached, so the check avoids calling
                // finish on nothing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
                rc = true;
            } 
	        
	        return rc;
	    }
	}
}
