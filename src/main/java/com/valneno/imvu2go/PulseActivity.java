/*
 * Sets up the pulse feed screen. The activity only sets its layout, while the nested PulseListView
 * fragment does the work. The fragment fills a PulseAdapter with the pulses already saved in
 * Util.m_saveData and offers new-message and refresh menu actions. Tapping a row opens
 * PulseCommentActivity with that entry's thread id in the "pulse" extra.
 */
package com.valneno.imvu2go;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PulseActivity extends IMVUFragmentActivity {

	final static String TAG	= "IMVU2Go.PulseActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// isFinishing is true once finish has been called, so no layout is built for an activity
		// that is already closing.
		if (!isFinishing()) {
		    setContentView(R.layout.pulse_single_pane);
		}
	}
	
	/**
	 * Only shows a toast; nothing is reported.
	 */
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
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Log.v(TAG, "onActivityCreated!");

			setHasOptionsMenu(true);
			// Builds the adapter here rather than at construction, because it needs the attached
			// activity from getActivity().
			m_serverManager = ServerManager.getInstance(getActivity());
			m_adapter = new PulseAdapter(getActivity());
			// Shows the saved pulses at once. setList then calls fetchIfShort, and with
			// m_highestItemSeen at 0 it queries the server whenever fewer than 12 (ITEM_BUFFER)
			// entries are held and a next page may exist.
			m_adapter.setList(Util.m_saveData.getPulseEntries());
			setListAdapter(m_adapter);
		}
		
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);
	        inflater.inflate(R.menu.pulse_list_view, menu);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean rc = false;
	        
	        if (item.getItemId() == R.id.new_message) {
	            Intent intent = new Intent();
	            // Opens the compose screen by package and class name, with no extras, so it starts
	            // a new thread rather than a reply.
	            intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.PulseNewMessage");
	            startActivity(intent);
	            rc = true;
	        }
	        else if (item.getItemId() == R.id.refresh) {
	            // Refresh is only acted on once onActivityCreated has built the adapter, but the
	            // item is still reported as handled.
	            if (m_adapter != null) {
	                m_adapter.refresh();
	            }
	            
	            rc = true;
	        }
	        
	        return rc;
	    }

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
		    // The position comes from the list view, so it lies within the adapter's current
		    // count.
		    PulseEntry pe = m_adapter.getItem(position);
		    Intent intent = new Intent();
		    intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.PulseCommentActivity");
		    // PulseCommentActivity's fragment looks up this thread id under the same "pulse" key
		    // in Util.m_saveData.
		    intent.putExtra("pulse", pe.threadId);
		    startActivity(intent);
		}
	}
}
