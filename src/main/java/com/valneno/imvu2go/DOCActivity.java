/*
 * Shows contest outfit entries one per page in a ViewPager and lets the user vote each up or down.
 * Entries live in a shared list from Util.m_saveData, the same list DOCAdapter reads, and
 * updateEntries fills it from the server starting at the static download offset. When the response
 * names a new contest, the list and offset are reset and the request is made again. Each batch
 * puts already-voted entries first and shuffled unvoted ones after, and the pager jumps past the
 * voted ones. Casting a vote updates the entry locally, sends it to the server and advances the
 * pager after 800 ms.
 */
package com.valneno.imvu2go;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DOCActivity extends IMVUFragmentActivity implements ViewPager.OnPageChangeListener
{
    private DOCAdapter m_docAdapter;
    ViewPager m_pager;
    private static final String TAG = "IMVU2Go.DOCActivity";
    private Handler m_handler = new Handler();
    /**
     * Static, so a later instance of this activity resumes from the same download offset while the
     * contest stays the same.
     */
    private static int m_lastEntryDownloaded = 0;
    private static int m_currentContestId = 0;
    private static String m_currentContestName = "";
    private CopyOnWriteArrayList<DOCEntry> m_entries;
    private ServerManager m_serverManager = null;
    /**
     * Static, so the creation event is logged only once per process, however often the activity is
     * reopened.
     */
    private static boolean m_docOpened = false;



    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Setup is skipped when the activity is already finishing, so no pager or server request
        // is created for it.
        if (!isFinishing()) {
            if (!m_docOpened) {
                FlurryAgent.logEvent("DOC_mode_created", ServerManager.getFlurryParams());
                m_docOpened = true;
            }
            m_gestureEnabled = false;

            m_docAdapter = new DOCAdapter(getSupportFragmentManager(), this);
            m_serverManager = ServerManager.getInstance(this);

            setContentView(R.layout.doc_pager);
            m_pager = (ViewPager)findViewById(R.id.pager);
            m_pager.setAdapter(m_docAdapter);
            // This activity is its own page listener so onPageScrolled can reveal the slide menu.
            m_pager.setOnPageChangeListener(this);

            updateEntries();
        }
    }

    /**
     * After 800 ms, moves the pager one page forward unless it is already on the last page; for
     * example, with 5 pages and page 4 current, nothing happens.
     */
    private void deferredPage()
    {
        m_handler.postDelayed(new Runnable()
        {
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        int current = m_pager.getCurrentItem();
                        if (current < m_docAdapter.getCount() - 1) {
                            m_pager.setCurrentItem(current + 1);
                        }
                    }
                });
            }
        }, 800);
    }

    /**
     * The view's tag is the DOCWrapper that DOCFragment sets on every vote view; an entry already
     * voted ignores further taps.
     */
    public void voteUp(View view)
    {
        DOCWrapper dw = (DOCWrapper)view.getTag();
        // The local state is set before the server call so the page shows the vote at once.
        if (!dw.de.voted) {
            dw.de.voted = true;
            dw.de.votedUp = true;
            m_docAdapter.notifyDataSetChanged();
            dw.update(this);

            // Analytics
            FlurryAgent.logEvent("DOC_vote", ServerManager.getFlurryParams());

            m_serverManager.voteDOC(dw.de, 1);


            deferredPage();
        }
    }

    /**
     * votedUp stays false here, which makes DOCWrapper.update highlight the down thumb.
     */
    public void voteDown(View view)
    {
        DOCWrapper dw = (DOCWrapper)view.getTag();
        if (!dw.de.voted) {
            dw.de.voted = true;
            m_docAdapter.notifyDataSetChanged();
            dw.update(this);

            // Analytics
            FlurryAgent.logEvent("DOC_vote", ServerManager.getFlurryParams());

            m_serverManager.voteDOC(dw.de, -1);

            deferredPage();
        }
    }

    /**
     * Parses one result object into a DOCEntry and sorts it into the voted or unvoted list; a null
     * object is ignored. viewer_has_voted equal to "0" means not voted, and any other value means
     * voted, with a positive viewer_score meaning up. A missing key throws JSONException, which
     * the caller catches per entry, so that one entry is skipped.
     */
    private void registerDOC(ArrayList<DOCEntry> entries, ArrayList<DOCEntry> votedEntries, JSONObject doc) throws JSONException
    {
        if (doc != null) {
            JSONObject outfit = doc.getJSONObject("outfit");
            DOCEntry de = new DOCEntry();
            de.imageUrl = outfit.getString("outfit_image");
            de.voted = !doc.getString("viewer_has_voted").equals("0");
            if (de.voted) {
                de.votedUp = doc.getInt("viewer_score") > 0;
            }
            de.outfitName = outfit.getString("outfit_name");
            de.description = outfit.getString("description");
            de.avatarName = doc.getString("avatar_name");
            de.customerId = doc.getInt("customers_id");
            de.contestId = doc.getInt("contests_id");
            de.entryId = doc.getInt("entry_id");
            de.place = doc.getInt("placing");
            de.contestName = m_currentContestName;

            if (de.voted) {
                votedEntries.add(de);
            } else {
                entries.add(de);
            }
        }
    }

    private void updateEntries()
    {
        // This is the same list object that DOCAdapter counts and DOCFragment reads from.
        m_entries = Util.m_saveData.getDOCEntries();

        Resources r = getResources();
        final ProgressDialog progressDialog = ProgressDialog.show(
                this, r.getString(R.string.loading_title), r.getString(R.string.loading), true);

        // The request starts at the number of entries already downloaded, so reopening the
        // activity fetches the next batch.
        m_serverManager.getDOCEntries(m_lastEntryDownloaded,
                new ServerManager.ServerResultListener()
                {
                    public void receiveResult(Object result, String request)
                    {
                        try {
                            Util.dismiss(progressDialog);
                            // The response must be a JSON object; anything else fails the cast and
                            // reaches the outer catch.
                            JSONObject bigMap = (JSONObject)new JSONTokener(result.toString()).nextValue();

                            Iterator<String> keyIt = bigMap.keys();
                            while (keyIt.hasNext()) {
                                String key = keyIt.next();
                                Log.v(TAG, "key: " + key + " value " + bigMap.get(key));
                            }
                            m_currentContestName = bigMap.getString("contest_name");
                            // Example: with 30 entries downloaded and a new contest_id, the list
                            // is cleared, the offset is set to 0 and the request is repeated, and
                            // this response is dropped. With an offset of 0 the response already
                            // starts at the beginning, so it is used directly.
                            if (bigMap.getInt("contest_id") != m_currentContestId) {
                                m_currentContestId = bigMap.getInt("contest_id");
                                m_entries.clear();
                                if (m_lastEntryDownloaded > 0) {
                                    m_lastEntryDownloaded = 0;
                                    updateEntries();
                                    return;
                                }
                            }
                            JSONArray resultsArray = bigMap.getJSONArray("results");
                            ArrayList<DOCEntry> newEntries = new ArrayList<DOCEntry>(resultsArray.length());
                            ArrayList<DOCEntry> votedEntries = new ArrayList<DOCEntry>(resultsArray.length());
                            // The offset advances by the full array length, including entries that
                            // fail to parse.
                            m_lastEntryDownloaded += resultsArray.length();
                            for (int i = 0; i < resultsArray.length(); i++) {
                                try {
                                    registerDOC(newEntries, votedEntries, resultsArray.getJSONObject(i));
                                } catch (Exception e) {
                                	e.printStackTrace();
                                }
                            }

                            // Only unvoted entries are shuffled; voted ones keep server order and
                            // come first.
                            Collections.shuffle(newEntries);
                            m_entries.addAll(votedEntries);
                            m_entries.addAll(newEntries);
                            m_docAdapter.notifyDataSetChanged();
                            // Example: a batch with 3 voted and 7 new entries moves the pager to
                            // index 3.
                            m_pager.setCurrentItem(votedEntries.size());
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Failed to read DOC info");
                            Util.onError("DOCActivity", "Failed to read doc info: " + e.getMessage(), "DOC failure");
                            Util.simpleAlert(DOCActivity.this, R.string.sorry, R.string.doc_not_working, android.R.string.ok, null,
                                    new android.content.DialogInterface.OnClickListener()
                                    {
                                        public void onClick(android.content.DialogInterface dialog, int which)
                                        {
                                            finish();
                                        }
                                    });
                        }
                    }
                });
    }

    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Whenever the pager reports the first page fully in view with no offset, the slide menu is
     * shown if hidden.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (position == 0 && positionOffset == 0 && !m_slideMenu.getMenuIsShown()) {
            m_slideMenu.show();
        }
    }

    public void onPageSelected(int position)
    {
    }
}
