/*
 * Shows avatar birthdays in a list fragment hosted by the activity. On creation the fragment
 * restores any JSON saved by a previous instance, shows a progress dialog and asks ServerManager
 * for birthdays. The listener reads the downloaded file, feeds it to parseBirthdayJSON and deletes
 * it. Parsing fills the BirthdayAdapter, and the raw array text is kept so onSaveInstanceState can
 * hand it to the next instance.
 */
package com.valneno.imvu2go;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BirthdayActivity extends IMVUFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A finishing activity gets no fragment.
		if (isFinishing() == false)
		{
			// Check to see if we have a frag
			if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
			{
				BirthdayFragment list = new BirthdayFragment();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
			}
		}
	}

	public static class BirthdayFragment extends SherlockListFragment
	{
		protected static final String TAG = "imvu2go.BirthdayFragment";
		BirthdayAdapter m_birthdayAdapter = null;
		ServerManager m_serverManager = null;

		/**
		 * Raw text of the last birthday array parsed, saved across recreation so the list can be
		 * rebuilt before the new download returns.
		 */
		private String m_birthdayJSON = null;
		ProgressDialog m_progressDialog;

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			m_birthdayAdapter = new BirthdayAdapter(getActivity());
			m_serverManager = new ServerManager(getActivity());
			// Restoring before setListAdapter fills the adapter from saved JSON, so the old list
			// shows at once while the fresh request runs.
			restoreInstanceState(savedInstanceState);
			setListAdapter(m_birthdayAdapter);


			Resources r = getActivity().getResources();
			m_progressDialog = ProgressDialog.show(getActivity(), r.getString(R.string.loading_title),
			r.getString(R.string.birthday_progress_body), true);
			m_serverManager.getBirthdays(new ServerManager.ServerResultListener()
				{
					public void receiveResult(Object result, String request)
					{
						// The dialog is dismissed and cleared before any result handling, so a
						// failed download also leaves no spinner.
						Util.dismiss(m_progressDialog);
						m_progressDialog = null;
						if (result != null)
						{
							// Only a File counts as success; any other result, or null, is
							// reported as a lost connection.
							if (result instanceof File)
							{
								File f = (File) result;
								Log.v(TAG, f.getAbsolutePath());
								String json = Util.readFile(f);
								parseBirthdayJSON(json);
								try
								{
									// The file is removed once read; delete failures are ignored.
									f.delete();
								}
								catch (Exception eD)
								{
								}
							}
							else
							{
								Util.lostConnection(getActivity());
							}
						}
						else
						{
							Util.lostConnection(getActivity());
						}
					}
				});
		}

		/**
		 * Expects a JSON array of birthday objects, or an object carrying "error". Any other first
		 * character, or an empty answer, is silently ignored.
		 */
		final void parseBirthdayJSON(String json)
		{
			try
			{
				if (json.startsWith("["))
				{
					// Only array answers are saved for onSaveInstanceState; error objects are not.
					m_birthdayJSON = json;
					JSONArray birthdayArray = (JSONArray) new JSONTokener(json).nextValue();
					int count = birthdayArray.length();

					ArrayList<Birthday> birthdays = new ArrayList<Birthday>();
					birthdays.ensureCapacity(count);
					for(int i=0; i<count; ++i)
					{
						JSONObject birthdaySource = birthdayArray.getJSONObject(i);
						if (birthdaySource != null)
						{
							Birthday m = new Birthday();
							// Birthday answers carry no online state, so the availability icon
							// stays hidden.
							m.m_available = false;
							m.m_vip = birthdaySource.getBoolean("is_vip");
							m.m_ap = birthdaySource.getBoolean("has_ap");
							m.m_iconURL = birthdaySource.getString("avpic_url");
							m.m_name = birthdaySource.getString("avatarname");
							m.m_when = birthdaySource.getString("birthday_on");
							// customers_id is kept for the message and gift intents the adapter
							// builds.
							m.m_id = birthdaySource.getInt("customers_id");
							birthdays.add(m);
						}
					}

					// An empty array yields one entry with a null name, which BirthdayAdapter
					// draws as the no-birthdays row; for example "[]" gives a single placeholder
					// row.
					if (count == 0)
					{
						// We need a placeholder for when we don't have any birthdays
						Birthday m = new Birthday();
						m.m_name = null;
						birthdays.add(m);
					}
					
					m_birthdayAdapter.setBirthdays(birthdays);
				}
				else if (json.startsWith("{"))
				{
					JSONObject birthdayResult = (JSONObject) new JSONTokener(json).nextValue();
					// Error objects show a toast with the server's message; the whole answer is
					// logged either way.
					if(birthdayResult.has("error"))
					{
						String error = birthdayResult.getString("error");
						Toast.makeText(getActivity(), "Error loading birthdays: " + error, Toast.LENGTH_LONG).show();
					}
					Log.e(TAG, json);
				}
			}
			catch (JSONException e)
			{
				Toast.makeText(getActivity(), "Error loading birthdays!!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			Log.i("FragmentList", "Item clicked: " + id);
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			if (m_birthdayJSON != null)
			{
				// Only set once an array answer has been parsed; otherwise nothing is saved and
				// the next instance just waits for its download.
				outState.putString("birthdayJSON", m_birthdayJSON);
			}
		}

		protected void restoreInstanceState(Bundle savedInstanceState)
		{
			if (savedInstanceState != null)
			{
				String birthdayJSON = savedInstanceState.getString("birthdayJSON");
				// Missing or empty saved text is skipped.
				if (birthdayJSON != null && birthdayJSON.length() > 0)
				{
					parseBirthdayJSON(birthdayJSON);
				}
			}
		}
	}
}
