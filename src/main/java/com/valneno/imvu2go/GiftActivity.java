/*
 * Lets the user pick a gift, and a music item when the server flag allows it, to attach to the
 * message being written. It also keeps the gift wraps the server sent, for a later wrap choice.
 * onCreate builds one or two lists, asks ServerManager for the gift list and fills the adapters
 * from the JSON answer. A click on an item the user can afford stores it in
 * MessagesActivity.m_attachedGift and closes the screen. The static m_giftwraps outlives the
 * activity, and chooseGiftwrap reads it, so wraps can only be chosen after some gift list has
 * loaded.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the gift attached to the message being written (extras: friendID, the recipient; justWrap,
 * only load the wraps and return). The gift list answer (ServerManager.requestGiftlist) is:
 * {"gifts":     [{"id": 501, "title": "Red Rose", "cost": 50, "image": "http://..."}, ...],
 *  "giftwraps": [{"id": 1, "text": "Plain paper", "price": 0, "url": "http://..."}, ...],
 *  "music":     [{"id": 601, "title": "Song", "cost": 80, "image": "http://...",
 *                 "album": "Album", "artist": "Artist"}, ...]}   ("music" may be left out)
 */
public class GiftActivity extends Activity {
    private static final String TAG = "imvu2go.GiftActivity";

    /** Delivery choices: "now" first, then the coming holidays in date order. */
    static Holiday[] m_holidays = null;
    /** The wraps of the last gift list answer. */
    static Giftwrap[] m_giftwraps = null;

    private static final String[] HOLIDAY_NAMES = { "New Year's Day", "Valentine's Day",
            "St. Patrick's Day", "Halloween", "Christmas" };
    private static final int[] HOLIDAY_MONTHS = { Calendar.JANUARY, Calendar.FEBRUARY,
            Calendar.MARCH, Calendar.OCTOBER, Calendar.DECEMBER };
    private static final int[] HOLIDAY_DAYS = { 1, 14, 17, 31, 25 };

    private GiftAdapter m_giftAdapter;
    private MusicAdapter m_musicAdapter = null;
    private boolean m_justWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Util.init(this)) {
            finish();
            return;
        }
        // Read later in the server callback to decide whether the screen closes as soon as the
        // answer is stored.
        m_justWrap = getIntent().getBooleanExtra("justWrap", false);
        // Rebuilt on each opening so every holiday's next date is counted from today.
        m_holidays = makeHolidays(getString(R.string.now));

        // One listener serves both lists; it takes the item from whichever adapter was clicked, so
        // gifts and music items are handled alike.
        AdapterView.OnItemClickListener pick = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Gift gift = (Gift) parent.getAdapter().getItem(position);
                // gifts the user can't afford are shown disabled and can't be picked
                if (gift != null && gift.m_cost <= ServerManager.m_wealthCredits) {
                    MessagesActivity.m_attachedGift = gift;
                    finish();
                }
            }
        };
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        m_giftAdapter = new GiftAdapter(this);
        ListView gifts = new ListView(this);
        gifts.setId(android.R.id.list);
        gifts.setAdapter(m_giftAdapter);
        gifts.setOnItemClickListener(pick);
        // Height 0 with weight 1 gives the list all the spare height; when the music list is added
        // with the same weight, the two share it equally.
        layout.addView(gifts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (ServerManager.m_shouldShowMusic) {
            m_musicAdapter = new MusicAdapter(this);
            ListView music = new ListView(this);
            music.setAdapter(m_musicAdapter);
            music.setOnItemClickListener(pick);
            layout.addView(music, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(layout);

        // A missing friendID extra is sent as 0.
        ServerManager.getInstance(this).requestGiftlist(getIntent().getIntExtra("friendID", 0),
                new ServerManager.ServerResultListener() {
            public void receiveResult(Object result, String request) {
                try {
                    // A null result takes the same JSONException path as a malformed answer, so
                    // both show the error toast and close the screen.
                    if (result == null)
                        throw new JSONException("no gift list");
                    JSONObject o = (JSONObject) result;
                    // The wraps are stored before the gifts are parsed, so an answer whose gift
                    // array fails still leaves m_giftwraps replaced.
                    m_giftwraps = parseWraps(o.getJSONArray("giftwraps"));
                    m_giftAdapter.setGifts(parseGifts(o.getJSONArray("gifts")));
                    // Music is parsed only when the music list was built and the answer has a
                    // "music" key; otherwise that key is ignored.
                    if (m_musicAdapter != null && o.has("music"))
                        m_musicAdapter.setMusic(parseGifts(o.getJSONArray("music")));
                } catch (JSONException e) {
                    Util.onError(GiftActivity.this, TAG, e.getMessage(), "Gift list failure");
                    Toast.makeText(GiftActivity.this, R.string.server_trouble, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (m_justWrap) {
                    // the composer asks for the wrap when it comes back
                    finish();
                }
            }
        });
    }

    /**
     * Builds one Gift per entry, in order; an entry lacking id, title, image or cost throws and
     * aborts the whole list. An entry with "album" must also have "artist", or getString throws.
     */
    static List<Gift> parseGifts(JSONArray a) throws JSONException {
        List<Gift> gifts = new ArrayList<Gift>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Gift g = new Gift();
            g.m_productID = j.getInt("id");
            g.m_title = j.getString("title");
            g.m_imageURL = j.getString("image");
            g.m_cost = j.getLong("cost");
            if (j.has("album")) {
                g.m_album = j.getString("album");
                g.m_artist = j.getString("artist");
            }
            gifts.add(g);
        }
        return gifts;
    }

    /**
     * Fills an array of the answer's length, index for index, so a wrap's position here is the
     * index chooseGiftwrap later stores as m_giftWrapIndex.
     */
    static Giftwrap[] parseWraps(JSONArray a) throws JSONException {
        Giftwrap[] wraps = new Giftwrap[a.length()];
        for (int i = 0; i < wraps.length; i++) {
            JSONObject j = a.getJSONObject(i);
            wraps[i] = new Giftwrap();
            wraps[i].m_id = j.getInt("id");
            wraps[i].m_text = j.getString("text");
            wraps[i].m_url = j.getString("url");
            wraps[i].m_price = j.getInt("price");
        }
        return wraps;
    }

    /**
     * "now", then each holiday at its next date to come.
     */
    static Holiday[] makeHolidays(String now) {
        Calendar today = Calendar.getInstance();
        List<Holiday> holidays = new ArrayList<Holiday>();
        for (int i = 0; i < HOLIDAY_NAMES.length; i++) {
            Calendar c = Calendar.getInstance();
            // clear() drops the time of day, so each candidate is midnight at the start of the
            // holiday.
            c.clear();
            c.set(today.get(Calendar.YEAR), HOLIDAY_MONTHS[i], HOLIDAY_DAYS[i]);
            // today holds the current time, so a holiday falling today is already past and moves
            // to next year. Example: on 1 November, Halloween (31 October) becomes next year's and
            // Christmas stays this year's.
            if (!c.after(today))
                c.add(Calendar.YEAR, 1);
            holidays.add(new Holiday(c.getTime(), HOLIDAY_NAMES[i]));
        }
        // Sorting puts the nearest date first; from 1 November the order is Christmas, New Year's
        // Day, Valentine's Day, St. Patrick's Day, Halloween.
        Collections.sort(holidays, new Comparator<Holiday>() {
            public int compare(Holiday a, Holiday b) {
                return a.m_date.compareTo(b.m_date);
            }
        });
        // "now" is inserted after sorting so it stays at index 0 whatever the date.
        holidays.add(0, new Holiday(new Date(), now));
        return holidays.toArray(new Holiday[holidays.size()]);
    }

    /**
     * Offers the wraps of the last gift list for the attached gift; the pick refreshes the
     * composer. Does nothing before a gift list has been loaded.
     */
    public static void chooseGiftwrap(final Activity activity) {
        // The array is captured once, so the index the dialog hands back points into the wraps it
        // shows even if a new gift list replaces m_giftwraps meanwhile.
        final Giftwrap[] wraps = m_giftwraps;
        if (wraps == null || MessagesActivity.m_attachedGift == null)
            return;
        GiftwrapAdapter adapter = new GiftwrapAdapter(activity);
        adapter.setGiftwrap(wraps);
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.dismiss(dialog);
                // The attached gift is read again at click time and checked for null, so a gift
                // detached while the dialog was open is left alone.
                Gift gift = MessagesActivity.m_attachedGift;
                if (gift != null) {
                    gift.m_giftWrap = wraps[which];
                    gift.m_giftWrapIndex = which;
                    // Only the composer screen gets its gift view refreshed; from any other
                    // activity the choice is stored without a refresh.
                    if (activity instanceof MessagesActivity.MessageEditActivity)
                        ((MessagesActivity.MessageEditActivity) activity).updateGift();
                }
            }
        });
        // left only by choosing a wrap: a sent gift needs one
        b.setCancelable(false);
        b.create().show();
    }
}
