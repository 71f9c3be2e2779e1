/*
 * Provides the message screens: a paged list of received messages, a single-message viewer, and a
 * one-recipient compose screen with an optional gift. TitlesFragment fetches pages from
 * ServerManager, parses the JSON into Message objects, caches the list on disk and hands it to the
 * shared static MessageAdapter. Selecting a row either swaps a MessageViewFragment into the
 * details frame or starts MessageViewActivity. MessageViewFragment observes that adapter and
 * redraws when it changes, and its reply item opens MessageEditActivity, which hosts
 * MessageEditFragment. The compose fragment keeps its draft, recipient name and id in
 * Util.m_saveData across pauses and recreation, and reads the static m_attachedGift to show its
 * gift and delivery options.
 */
package com.valneno.imvu2go;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessagesActivity extends IMVUFragmentActivity {
    /**
     * Shared by every activity and fragment here. onCreate replaces it with a fresh adapter, and
     * MessageViewFragment creates one only when it is still null.
     */
    static MessageAdapter m_messageAdapter = null;
    /**
     * Position of the last list row shown through showDetails; openProfile in both activities
     * looks up the sender at this index.
     */
    static int m_activeMessageIndex = 0;
    /**
     * Assigned by MessageEditFragment.onCreateView. addAddress hides it once a recipient is set,
     * and the removeAddress handlers show it again.
     */
    static AutoCompleteTextView m_autoCompleteEmailField = null;
    /**
     * The gift to send with the next message. This code only reads it or resets it to null, after
     * a removal or a send, and giftRefresh shows or hides the gift panels from it.
     */
    public static Gift m_attachedGift = null;
    /**
     * Held statically so the server callback in refreshMessages can dismiss it; it is set back to
     * null once the result arrives.
     */
    static ProgressDialog m_progressDialog = null;

    /**
     * Builds a new shared adapter on each creation, so the list an earlier instance held is
     * dropped until TitlesFragment reloads the disk cache and the server page.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is built when the activity is already finishing after the base setup.
        if (!isFinishing()) {
            m_messageAdapter = new MessageAdapter(this);
            setContentView(R.layout.fragment_layout_support);
        }
    }

    /**
     * Opens the profile of the sender of the currently selected message, using the index recorded
     * by showDetails.
     */
    public void openProfile(View v) {
        Message m = m_messageAdapter.getMessage(m_activeMessageIndex);
        doOpenProfile(v, m);
    }

    /**
     * Looks up the sender's friend record. A record without a name is filled in from the message's
     * own sender fields, with a 160 by 220 scaled picture, so the profile screen has data for
     * people outside the friends list. The record then travels serialized in the "friend" extra.
     * FLAG_ACTIVITY_NEW_TASK lets the start work from whatever context the clicked view belongs
     * to.
     */
    public static void doOpenProfile(View v, Message m) {
        Friend f = Util.m_saveData.getFriendById(m.senderId);
        if (f.name == null) {
            // Oh, we didn't have a friend record for this,
            // so we need to populate one
            f.name = m.name;
            f.hasAP = m.hasAp;
            f.hasVIP = m.hasVip;
            f.isOnline = m.isOnline;
            f.imageURL = ServerManager.getScaledImageURL(f.userId, 160, 220);
            f.smallImageURL = f.getSmallImage();
        }
        Intent intent = new Intent();
        intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.ProfileActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("friend", FriendManager.serializeFriend(f));
        v.getContext().startActivity(intent);
    }

    /**
     * Removes the block holding the clicked view from its container and shows the address field
     * again for a new entry. Unlike the fragment's version, it leaves the fragment's stored
     * recipient untouched.
     */
    public void removeAddress(View v) {
        ((ViewGroup)v.getParent().getParent()).removeView((View)v.getParent());
        m_autoCompleteEmailField.setVisibility(View.VISIBLE);
    }

    /**
     * Only forwards to the base class. The intent is not stored, so getIntent keeps returning the
     * one the activity started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * This is the secondary activity, to show what the user
     * has selected when the screen is not large enough to
     * show it all in one activity.
     */
    public static class MessageViewActivity extends IMVUFragmentActivity {

        /**
         * Single-pane host for MessageViewFragment. When queryDetailsFrame reports a details
         * frame, it finishes at once because the list screen shows the message itself. Otherwise
         * it adds the fragment with the launching intent's extras, including the "index" that
         * getShownIndex reads.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (!isFinishing()) {
                // If the screen is now in landscape mode, we can show the
                // dialog in-line with the list so we don't need this activity.
                if (queryDetailsFrame(this)) {
                    finish();
                    return;
                }
                // On recreation the fragment manager restores the existing fragment, so adding
                // another here would stack a second copy.
                if (savedInstanceState == null) {
                    // During initial setup, plug in the details fragment.
                    MessageViewFragment details = new MessageViewFragment();
                    details.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
                }
            }
        }

        /**
         * Same lookup as the outer activity's openProfile.
         */
        public void openProfile(View v) {
            Message m = m_messageAdapter.getMessage(m_activeMessageIndex);
            doOpenProfile(v, m);
        }
    }

    /**
     * Compose screen for a single recipient. The recipient is picked through the autocomplete
     * field and becomes a name block in m_emailList, the text goes in m_message, and the optional
     * gift comes from the static m_attachedGift. The draft is saved on pause and restored in
     * onCreateView.
     */
    public static class MessageEditFragment extends SherlockFragment {
        EditText m_message = null;
        LinearLayout m_emailList = null;
        private CheckBox m_publicMessage = null;
        ImageView m_bad_address = null;
        private Button m_addGift = null;
        private ViewGroup m_giftOptions = null;
        private ViewGroup m_deliverBar = null;
        TextView m_deliverWhen = null;

        private ServerManager m_serverManager = null;

        /**
         * Name of the chosen recipient, empty when there is none. It is saved with the draft and
         * turned back into a name block when the view is built.
         */
        private String m_recipient = "";
        /**
         * Sender id taken from the reply arguments or the saved draft and passed to sendMessage.
         * It stays 0 for a new message with no reply target.
         */
        private int m_recipientId = 0;
        /**
         * True once the giftwrap chooser has been opened for the current unwrapped gift, so later
         * refreshes do not open it again.
         */
        private boolean m_wrapAsked = false;

        /**
         * Packs the message being answered and its sender into the arguments; onCreateView reads
         * the "message_recipient" and "message_recipient_id" keys.
         */
        public static MessageEditFragment newInstance(int messageId, String sender, int sender_id) {
            MessageEditFragment f = new MessageEditFragment();
            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt("message_id", messageId);
            args.putString("message_recipient", sender);
            args.putInt("message_recipient_id", sender_id);
            f.setArguments(args);

            return f;
        }

        /**
         * The gift may have been attached or changed while another screen was in front, so the
         * panels are redrawn on every resume.
         */
        @Override
        public void onResume() {
            super.onResume();
            giftRefresh();
        }

        /**
         * Resolves typed text to one friend when the field validates it. Because isValid always
         * returns false, fixText runs on every validation, and the field's text is replaced by
         * whatever fixText returns.
         */
        private class TextValidator implements AutoCompleteTextView.Validator {
            /**
             * With one match, that friend is taken. With several, an exact name match wins, else
             * the first entry. With none, the warning icon appears and the typed text is returned
             * unchanged so it can be corrected. Returning null after a match empties the field,
             * since the name now shows as a block. Example: "ann" with likely holding Anna then
             * Annie picks Anna, because neither equals "ann".
             */
            public CharSequence fixText(CharSequence invalidText) {
                Friend[] likely = Util.m_saveData.getFriendsLike(invalidText);

                Friend f = null;
                if (likely.length == 1) {
                    f = likely[0];
                } else if (likely.length > 1) {
                    // Look for an exact match
                    for (int i = 0; i < likely.length; i++) {
                        // Entries without a name are skipped so equals is never called on a null
                        // name here.
                        if (likely[i] == null || likely[i].name == null)
                            continue;
                        if (likely[i].name.equals(invalidText)) {
                            f = likely[i];
                            break;
                        }
                    }
                    if (f == null) {
                        f = likely[0];
                    }
                } else {
                    if (m_bad_address != null) {
                        m_bad_address.setVisibility(View.VISIBLE);
                    }
                    return invalidText;
                }

                if (f != null) {
                    addAddress(f.name);
                    if (m_message != null) {
                        m_message.requestFocus();
                    }
                }

                return null;
            }

            /**
             * Never accepts text, which forces fixText to run.
             */
            public boolean isValid(CharSequence text) {
                return false;
            }
        }

        /**
         * Only one recipient is kept: the list is emptied before the new block is added. inflate
         * with m_emailList as root attaches the layout and returns m_emailList itself, so the name
         * view is found inside the list. The gift button is enabled and the field hidden because
         * there is now a recipient.
         */
        public void addAddress(String name) {
            LayoutInflater li = getActivity().getLayoutInflater();

            // Discard any previous address before starting a new one
            m_emailList.removeAllViews();

            ViewGroup block = (ViewGroup)li.inflate(R.layout.avatar_name, m_emailList);
            TextView tv = (TextView)block.findViewById(R.id.name);
            tv.setText(name);
            m_recipient = name;
            if (m_addGift != null) {
                m_addGift.setEnabled(true);
            }
            m_autoCompleteEmailField.setVisibility(View.GONE);
        }

        /**
         * Same as the activity's handler, but also clears m_recipient. The next saveMessage
         * therefore stores no recipient, and a rebuilt view adds no block.
         */
        public void removeAddress(View v) {
            ((ViewGroup)v.getParent().getParent()).removeView((View)v.getParent());
            m_autoCompleteEmailField.setVisibility(View.VISIBLE);
            m_recipient = "";
        }

        public static MessageEditFragment newInstance() {
            return new MessageEditFragment();
        }

        /**
         * ServerManager.getInstance can return null here; in that case a private instance is
         * created for sending.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            m_serverManager = ServerManager.getInstance(getActivity());
            if (m_serverManager == null) {
                m_serverManager = new ServerManager(getActivity());
            }
        }

        /**
         * Returns null when there is no container. Otherwise it turns the slide menu flag off,
         * wires the address field, and restores either the draft or the reply target. It then sets
         * up the gift and delivery controls and brings them in line with m_attachedGift.
         */
        @SuppressLint("StringFormatMatches")
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            if (container == null) {
                // We have different layouts, and in one of them this
                // fragment's containing frame doesn't exist.  The fragment
                // may still be created from its saved state, but there is
                // no reason to try to create its view hierarchy because it
                // won't be displayed.  Note this is not needed -- we could
                // just run the code below, where we would create and return
                // the view hierarchy; it would just never be used.
                return null;
            }

            ((IMVUFragmentActivity)getActivity()).m_showSlideMenu = false;

            // Inflated without a parent; the fragment manager adds the returned view to the
            // container.
            View view = inflater.inflate(R.layout.message_edit_detail, null);

            m_message = (EditText)view.findViewById(R.id.message);
            m_autoCompleteEmailField = (AutoCompleteTextView)view.findViewById(R.id.email_new_to);
            m_emailList = (LinearLayout)view.findViewById(R.id.message_emails);
            m_publicMessage = (CheckBox)view.findViewById(R.id.public_message);
            m_bad_address = (ImageView)view.findViewById(R.id.bad_address);
            m_bad_address.setVisibility(View.INVISIBLE);

            // The adapter supplies suggestions, the validator handles free text when the field
            // validates, and the click listener handles a picked suggestion.
            m_autoCompleteEmailField.setAdapter(new AutoCompleteAdapter(getActivity()));
            m_autoCompleteEmailField.setValidator(new TextValidator());
            m_autoCompleteEmailField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Searches the friends again with the field's full text rather than using the
                // clicked position. One match is taken, several are narrowed to an exact name, and
                // none shows the warning icon and keeps the text.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String text = m_autoCompleteEmailField.getText().toString();
                    Friend[] likely = Util.m_saveData.getFriendsLike(text);

                    Friend f = null;
                    if (likely.length == 1) {
                        f = likely[0];
                    } else if (likely.length > 1) {
                        // Look for an exact match
                        for (int i = 0; i < likely.length; i++) {
                            if (likely[i].name.equals(text)) {
                                f = likely[i];
                                break;
                            }
                        }
                    } else {
                        m_bad_address.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Take this one!
                    addAddress(f.name);
                    m_message.requestFocus();
                }
            });

            // A saved draft is restored only when it has text, and either the screen is being
            // recreated, there are no arguments, or the reply target equals the draft's recipient.
            // Example: a draft to Ann survives reopening a reply to Ann, but a reply to Bob
            // ignores it and takes Bob and his id from the arguments. Restoring also empties the
            // stored draft text, while the stored recipient stays until the next save.
            String oldMessage = Util.m_saveData.get("message_draft");
            // A new reply to someone other than the draft's recipient starts afresh.
            String to = (getArguments() == null || savedInstanceState != null) ? null : getArguments().getString("message_recipient");
            if (oldMessage == null || oldMessage.length() == 0 || (to != null && !to.equals(Util.m_saveData.get("message_recipient")))) {
                if (getArguments() != null) {
                    if (getArguments().containsKey("message_recipient"))
                        m_recipient = getArguments().getString("message_recipient");
                    if (getArguments().containsKey("message_recipient_id")) {
                        m_recipientId = getArguments().getInt("message_recipient_id");
                    }
                }
            } else {
                m_message.setText(oldMessage);
                Util.m_saveData.set("message_draft", "");
                m_recipient = Util.m_saveData.get("message_recipient");
                m_recipientId = Integer.parseInt(Util.m_saveData.get("message_recipient_id"));
            }

            // The gift button opens the gift screen with justWrap false; addGift refuses while no
            // recipient block exists.
            m_addGift = (Button)view.findViewById(R.id.add_gift);
            m_addGift.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addGift(false);
                }
            });


            // Rebuilds the recipient block from the restored or reply name, which also hides the
            // address field.
            if (m_recipient != null && m_recipient.length() > 0) {
                addAddress(m_recipient);
            }

            m_giftOptions = (ViewGroup)view.findViewById(R.id.gift_options);
            m_deliverBar = (ViewGroup)view.findViewById(R.id.deliver_bar);

            // Removing the gift clears the shared gift and redraws. This hides the gift and
            // delivery panels and shows the add button again.
            Button removeGift = (Button)m_giftOptions.findViewById(R.id.remove_gift);
            removeGift.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_attachedGift = null;
                    giftRefresh();
                }
            });

            Button changeGift = (Button)m_giftOptions.findViewById(R.id.change_gift);
            changeGift.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addGift(false);
                }
            });

            // Opens the wrap chooser directly, even when a wrap is already chosen.
            Button changeGiftwrap = (Button)m_giftOptions.findViewById(R.id.change_giftwrap);
            changeGiftwrap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GiftActivity.chooseGiftwrap(getActivity());
                }
            });

            final Resources r = getActivity().getResources();

            // Offers the entries of GiftActivity.m_holidays in a list dialog, with the first one
            // marked selected. The tapped position indexes the same array, so the choice is stored
            // on the attached gift and shown in the label. Example: tapping row 2 stores
            // m_holidays[2], and the label shows the deliver string with that entry's text.
            Button deliverEdit = (Button)m_deliverBar.findViewById(R.id.deliver_edit);
            deliverEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final OptionsAdapter oa = new OptionsAdapter(getActivity());
                    oa.setOptions(GiftActivity.m_holidays);
                    oa.setSelected(GiftActivity.m_holidays[0].text);
                    final Dialog d = new Dialog(getActivity());
                    d.setTitle(R.string.choose_delivery);
                    ListView lv = new ListView(getActivity());
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Util.dismiss(d);
                            m_attachedGift.m_deliverWhen = GiftActivity.m_holidays[position];
                            m_deliverWhen.setText(r.getString(R.string.deliver,m_attachedGift.m_deliverWhen.text));
                        }
                    });
                    lv.setAdapter(oa);
                    d.setContentView(lv);
                    d.show();
                }
            });

            // The label is set to the "now" text when the view is built; only a pick in the
            // delivery dialog changes it.
            m_deliverWhen = (TextView)m_deliverBar.findViewById(R.id.deliver_when);
            m_deliverWhen.setText(r.getString(R.string.deliver,r.getString(R.string.now)));

            // Make sure the gift options match the state of the gift
            // (added in activity or by returning from
            // GiftActivity)
            giftRefresh();

            // Enables the gift button only when a recipient block exists, so a new message with no
            // target starts with it disabled.
            int recipients = m_emailList.getChildCount();
            if (recipients == 0) {
                m_addGift.setEnabled(false);
            } else {
                m_addGift.setEnabled(true);
            }

            // An "add_gift" key in the arguments opens the gift screen as soon as the view is
            // ready; the key's value is not read.
            if (getArguments() != null) {
                if (getArguments().containsKey("add_gift")) {
                    addGift(false);
                }
            }

            return view;
        }

        /**
         * Resolves the first recipient block's name to a friend through getFriendsLike and passes
         * the first match's userId to GiftActivity. justWrap tells it whether only the wrap is to
         * be picked. A name that matches no friend shows the bad-address toast instead.
         */
        final void addGift(boolean justWrap) {
            int recipients = m_emailList.getChildCount();
            if (recipients == 0) {
                Toast.makeText(getActivity(), R.string.no_recipients, Toast.LENGTH_LONG).show();
                return;
            }

            TextView tv = (TextView)m_emailList.getChildAt(0).findViewById(R.id.name);
            Friend[] friends = Util.m_saveData.getFriendsLike(tv.getText().toString());

            if (friends == null || friends.length == 0) {
                Toast.makeText(getActivity(), R.string.bad_address, Toast.LENGTH_LONG).show();
                return;
            }

            final int recipientID = friends[0].userId;
            Intent i = new Intent();
            i.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.GiftActivity");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("friendID", recipientID);
            i.putExtra("justWrap", justWrap);
            startActivity(i);
        }

        /**
         * Shows either the add button alone, or the gift name, cost, wrap and delivery bar.
         * m_wrapAsked survives only while a gift stays attached without a wrap, so the chooser
         * opens once per unwrapped gift. Example: attaching a gift without a wrap opens the
         * chooser and sets the flag, and the refresh on resume does not reopen it. Choosing a wrap
         * or removing the gift resets the flag on the next refresh.
         */
        public void giftRefresh() {
            m_wrapAsked = m_wrapAsked && m_attachedGift != null && m_attachedGift.m_giftWrap == null;
            if (m_attachedGift == null) {
                m_giftOptions.setVisibility(View.GONE);
                m_deliverBar.setVisibility(View.GONE);
                m_addGift.setVisibility(View.VISIBLE);
            } else {
                m_addGift.setVisibility(View.GONE);
                m_deliverBar.setVisibility(View.VISIBLE);
                m_giftOptions.setVisibility(View.VISIBLE);
                TextView name = (TextView)m_giftOptions.findViewById(R.id.gift_name);
                name.setText(m_attachedGift.m_title);
                TextView name_cost = (TextView)m_giftOptions.findViewById(R.id.gift_cost);
                Resources r = getActivity().getResources();
                // The cost is formatted with the device's default locale.
                name_cost.setText(String.format(Locale.getDefault(), r.getString(R.string.gift_cost), m_attachedGift.m_cost));

                TextView giftwrap = (TextView)m_giftOptions.findViewById(R.id.giftwrap);
                if (m_attachedGift.m_giftWrap != null) {
                    giftwrap.setVisibility(View.VISIBLE);
                    // A wrap priced 0 uses the plain giftwrap string; a priced wrap uses the
                    // string that also shows its price.
                    if (m_attachedGift.m_giftWrap.m_price == 0) {
                        giftwrap.setText(String.format(Locale.getDefault(), r.getString(R.string.giftwrap), m_attachedGift.m_giftWrap.m_text));
                    } else {
                        giftwrap.setText(r.getString(R.string.giftwrap_cost, m_attachedGift.m_giftWrap.m_text, m_attachedGift.m_giftWrap.m_price));
                    }
                } else {
                    giftwrap.setVisibility(View.INVISIBLE);
                    // asked once: the chooser stays up until a wrap is chosen
                    if (!m_wrapAsked)
                        GiftActivity.chooseGiftwrap(getActivity());
                    // Set after the chooser call, so the next refresh (for example the one from
                    // onResume when the chooser closes) does not open it again.
                    m_wrapAsked = true;
                }

                // Images load through the shared cache. With no wrap, the wrap image is cleared so
                // an earlier wrap's picture does not remain.
                ImageView im = (ImageView)m_giftOptions.findViewById(R.id.gift_image);
                Util.m_cache.setBitmap(getActivity(), m_attachedGift.m_imageURL, im);

                ImageView wrap_im = (ImageView)m_giftOptions.findViewById(R.id.giftwrap_image);
                if (m_attachedGift.m_giftWrap != null) {
                    Util.m_cache.setBitmap(getActivity(), m_attachedGift.m_giftWrap.m_url, wrap_im);
                } else {
                    wrap_im.setImageBitmap(null);
                }
            }
        }

        /**
         * Saves the draft with the instance state as well as on pause, so it is stored before the
         * fragment can be destroyed.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            saveMessage();
        }

        /**
         * Writes the text, the recipient name and the recipient id as a string to Util.m_saveData.
         * onCreateView reads the same three keys and parses the id back.
         */
        void saveMessage() {
            Util.m_saveData.set("message_draft", m_message.getText().toString());
            Util.m_saveData.set("message_recipient", m_recipient);
            Util.m_saveData.set("message_recipient_id", Integer.toString(m_recipientId));
        }

        @Override
        public void onPause() {
            super.onPause();
            saveMessage();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.message_edit_menu, menu);
        }

        /**
         * Sending needs a recipient block and non-empty text; each is checked with an alert that
         * returns without sending. The text and blocks are cleared before returning to the list,
         * so the draft saved by the following onPause is empty and the next compose starts blank.
         * The home and trash items ask first and then clear the same way.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.send_message) {
                int recipients = m_emailList.getChildCount();
                if (recipients == 0) {
                    Util.simpleAlert(getActivity(), R.string.no_send, R.string.no_recipients, android.R.string.ok, null, null);
                    return true;
                }

                String message = m_message.getText().toString();

                if (message.length() == 0) {
                    Util.simpleAlert(getActivity(), R.string.no_send, R.string.no_message, android.R.string.ok, null, null);
                    return true;
                }

                // Collects the name from every block; since addAddress keeps a single block, this
                // is one name.
                String[] to = new String[recipients];
                for (int i = 0; i < recipients; i++) {
                    TextView tv = (TextView)m_emailList.getChildAt(i).findViewById(R.id.name);
                    to[i] = tv.getText().toString();
                }
                boolean isPublic = m_publicMessage.isChecked();
                // The attached gift is handed to sendMessage and then cleared, so it is not sent
                // again with the next message.
                m_serverManager.sendMessage(isPublic, to, m_recipientId, message, m_attachedGift);
                m_attachedGift = null;

                m_message.setText("");
                m_emailList.removeAllViews();
                // Go back to the mailbox from the compose dialog
                ((IMVUFragmentActivity)getActivity()).startActivity("MessagesActivity");
                // The send event is logged with the shared parameters once the send has been
                // requested.
                FlurryAgent.logEvent("Message_Sent", ServerManager.getFlurryParams());
                return true;
            } else if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.trash) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setMessage(R.string.discard_draft_body).setTitle(R.string.discard_draft);
                b.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        m_message.setText("");
                        m_emailList.removeAllViews();
                        ((IMVUFragmentActivity)getActivity()).startActivity("MessagesActivity");
                        Util.dismiss(dialog);
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Util.dismiss(dialog);
                    }
                });
                b.create().show();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Full-screen host for MessageEditFragment, started by the reply and new-message actions. It
     * forwards removeAddress clicks and gift updates to the fragment it holds.
     */
    public static class MessageEditActivity extends IMVUFragmentActivity {
        MessageEditFragment m_fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (!isFinishing()) {
                // On recreation the restored fragment is looked up by its container id, so the
                // forwarding methods still reach it.
                if (savedInstanceState == null) {
                    // During initial setup, plug in the edit fragment.
                    m_fragment = new MessageEditFragment();
                    m_fragment.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, m_fragment).commit();
                } else {
                    // Recreated: the fragment manager has put the edit fragment back.
                    m_fragment = (MessageEditFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
                }
            }
        }

        /**
         * Turns the slide menu flag back on each time the activity resumes.
         */
        @Override
        protected void onResume() {
            super.onResume();
            m_showSlideMenu = true;
        }

        /**
         * Forwards to the fragment's version, so the stored recipient is cleared along with the
         * block.
         */
        public void removeAddress(View v) {
            m_fragment.removeAddress(v);
        }

        /**
         * Redraws the gift panels of the held fragment after m_attachedGift changes.
         */
        public void updateGift() {
            m_fragment.giftRefresh();
        }
    }

    /**
     * This is a fragment showing the details of a single Message item.
     * It retrieves and displays the Message that the user selected.
     */
    public static class MessageViewFragment extends SherlockFragment {
        /**
         * Shows one message from the shared adapter at the index given in its arguments, and
         * redraws itself whenever the adapter reports a change. The WebView holds the message
         * body; the other views show the sender's picture, name and time, and the online, VIP and
         * AP markers.
         */
        WebView m_webView = null;
        private ImageView m_icon;
        private TextView m_name;
        private TextView m_last_on;
        private ImageView m_available;
        private ImageView m_vip;
        private ImageView m_ap;
        /**
         * The adapter the observer was registered on. It is kept so that onDestroyView unregisters
         * from that same object even if the static adapter has been replaced.
         */
        private MessageAdapter m_watched;
        private DataSetObserver m_watcher;

        /**
         * The index is stored in the arguments so it survives recreation of the fragment.
         */
        public static MessageViewFragment newInstance(int index) {
            MessageViewFragment f = new MessageViewFragment();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);

            return f;
        }

        /**
         * Reads the "index" argument, or 0 when it is missing. MessageViewActivity passes its
         * intent extras, which carry the same key.
         */
        public int getShownIndex() {
            return getArguments().getInt("index", 0);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        /**
         * Returns null without a container. Otherwise it shows the slide menu only in the two-pane
         * layout, finds the views, creates the shared adapter if none exists yet, and registers an
         * observer. A change redraws the message, and an invalidation blanks the body.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            if (container == null) {
                // We have different layouts, and in one of them this
                // fragment's containing frame doesn't exist.  The fragment
                // may still be created from its saved state, but there is
                // no reason to try to create its view hierarchy because it
                // won't be displayed.  Note this is not needed -- we could
                // just run the code below, where we would create and return
                // the view hierarchy; it would just never be used.
                return null;
            }

            ((IMVUFragmentActivity)getActivity()).m_showSlideMenu = queryDetailsFrame(getActivity());

            View view = inflater.inflate(R.layout.message_detail, null);

            m_webView = (WebView)view.findViewById(R.id.webView);
            m_icon = (ImageView)view.findViewById(R.id.thumbnail);
            m_available = (ImageView)view.findViewById(R.id.available);
            m_vip = (ImageView)view.findViewById(R.id.vip);
            m_ap = (ImageView)view.findViewById(R.id.ap);
            m_name = (TextView)view.findViewById(R.id.name);
            m_last_on = (TextView)view.findViewById(R.id.date);
            if (m_messageAdapter == null) {
                m_messageAdapter = new MessageAdapter(getActivity());
            }
            m_watched = m_messageAdapter;
            m_watcher = new DataSetObserver() {
                public void onChanged() {
                    updateMessage();
                }

                public void onInvalidated() {
                    if (m_webView != null) {
                        m_webView.loadData("", "text/plain", null);
                    }
                }
            };
            m_watched.registerDataSetObserver(m_watcher);
            updateMessage();

            return view;
        }

        /**
         * Unregisters the observer added in onCreateView and drops it, so the adapter stops
         * calling into a fragment whose views are gone.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (m_watcher != null) {
                m_watched.unregisterDataSetObserver(m_watcher);
                m_watcher = null;
            }
        }

        /**
         * Draft entries hide every view and blank the body. A normal message is wrapped in an HTML
         * page and loaded with a base URL, and the sender fields set each marker's visibility. A
         * null message only blanks the body.
         */
        final void updateMessage() {
            Message m = m_messageAdapter.getMessage(getShownIndex());
            if (m != null) {
                if (m.draft) {
                    m_webView.setVisibility(View.INVISIBLE);
                    m_webView.loadData("", "text/plain", null);
                    m_available.setVisibility(View.INVISIBLE);
                    m_vip.setVisibility(View.INVISIBLE);
                    m_ap.setVisibility(View.INVISIBLE);
                    m_last_on.setVisibility(View.INVISIBLE);
                    m_name.setVisibility(View.INVISIBLE);
                    m_icon.setVisibility(View.INVISIBLE);
                } else {
                    // The body is written between the html and body tags as it is, and decoded as
                    // UTF-8.
                    m_webView.loadDataWithBaseURL("http://www.valneno.com",
                            "<html><body>" + m.message + "</body></html>",
                            "text/html", "utf-8", null);
                    m_webView.setVisibility(View.VISIBLE);
                    m_available.setVisibility(m.isOnline?View.VISIBLE:View.INVISIBLE);
                    m_vip.setVisibility(m.hasVip?View.VISIBLE:View.INVISIBLE);
                    m_ap.setVisibility(m.hasAp?View.VISIBLE:View.INVISIBLE);
                    m_last_on.setVisibility(View.VISIBLE);
                    m_last_on.setText(m.prettyTimestamp);
                    m_name.setVisibility(View.VISIBLE);
                    m_name.setText(m.name);
                    m_icon.setVisibility(View.VISIBLE);
                    Util.m_cache.setBitmap(getActivity(), m.iconURL, m_icon);
                }
            } else {
                m_webView.loadData("", "text/plain", null);
            }
        }

        /**
         * Redraws on resume in case the list changed while the fragment was hidden.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateMessage();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.message_view_menu, menu);
        }

        /**
         * Reply opens the editor addressed to the sender, with the message id. Home returns to the
         * list. Trash asks, then deletes the entry at this index and returns to the list. Block
         * and flag ask, then pass the sender id (and, for flag, the message id) to the shared
         * ServerManager. For block and flag the message is fetched when the item is chosen and
         * captured for the dialog.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.reply) {

                Message m = m_messageAdapter.getMessage(getShownIndex());
                if (getActivity() != null && m != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MessageEditActivity.class);
                    intent.putExtra("message_id", m.messageId);
                    intent.putExtra("message_recipient", m.name);
                    intent.putExtra("message_recipient_id", m.senderId);
                    startActivity(intent);
                }
                return true;
            } else if (item.getItemId() == android.R.id.home) {
                // Show the list instead
                ((IMVUFragmentActivity)getActivity()).startActivity("MessagesActivity");
                return true;
            } else if (item.getItemId() == R.id.trash) {
                // The index is captured when the dialog opens, so a later tap deletes that row.
                final int index = getShownIndex();
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setMessage(R.string.delete_are_you_sure).setTitle(R.string.trash);
                b.setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FlurryAgent.logEvent("Deleted_Message", ServerManager.getFlurryParams());
                        m_messageAdapter.deleteMessage(index);
                        ((IMVUFragmentActivity)getActivity()).startActivity("MessagesActivity");
                        Util.dismiss(dialog);
                    }
                });
                b.setNegativeButton(R.string.no_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Util.dismiss(dialog);
                    }
                });
                b.create().show();
                return super.onOptionsItemSelected(item);
            } else if (item.getItemId() == R.id.block) {
                final int index = getShownIndex();
                final Message m = m_messageAdapter.getMessage(index);
                if (m == null)
                    return true;
                Resources r = getActivity().getResources();
                String title = r.getString(R.string.block_title, m.name);
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setMessage(R.string.block_are_you_sure).setTitle(title);
                b.setPositiveButton(R.string.block_user, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerManager.getInstance(getActivity()).blockUser(m.senderId, true);
                        Util.dismiss(dialog);
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Util.dismiss(dialog);
                    }
                });
                b.create().show();
                return true;
            } else if (item.getItemId() == R.id.flag) {
                final int index = getShownIndex();
                final Message m = m_messageAdapter.getMessage(index);
                if (m == null)
                    return true;
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setMessage(R.string.flag_message_body).setTitle(R.string.flag_message_title);
                b.setPositiveButton(R.string.flag_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerManager.getInstance(getActivity()).flagMessage(m.messageId, m.senderId);
                        Util.dismiss(dialog);
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Util.dismiss(dialog);
                    }
                });
                b.create().show();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This is the "top-level" fragment, showing a list of items that the
     * user can pick.  Upon picking an item, it takes care of displaying the
     * data to the user as appropriate based on the currrent UI layout.
     */
    public static class TitlesFragment extends SherlockListFragment {
        /**
         * Lists message pages in the shared adapter. Each page after the first is appended to the
         * current list. A trailing placeholder with more set stands for the next page, and tapping
         * it loads that page instead of showing a message.
         */
        protected static final String TAG = "IMVU2Go.Message.Titles";
        /**
         * Set from queryDetailsFrame in onActivityCreated; it decides between in-place details and
         * MessageViewActivity.
         */
        boolean mDualPane;
        ServerManager m_serverManager;
        /**
         * The list row last shown, saved as "curChoice" across recreation.
         */
        int mCurCheckPosition = 0;

        /**
         * Page size reported by the server in results_per_page; the initial 1 only matters before
         * the first reply arrives.
         */
        private int m_resultsPerPage = 1;
        /**
         * Offset of the page requested next. At 0 the list is rebuilt from scratch; any higher
         * value appends.
         */
        private int m_resultOffset = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.message_list_menu, menu);
        }

        /**
         * Shows an indeterminate progress dialog and requests the page at m_resultOffset. The
         * callback dismisses the dialog before anything else, so it closes even when the fragment
         * has been detached. A null result reports a lost connection, and only String results are
         * parsed.
         */
        public void refreshMessages() {
            Resources r = getActivity().getResources();
            m_progressDialog = ProgressDialog.show(getActivity(), r.getString(R.string.loading_title), r.getString(R.string.messages_progress_body), true);

            m_serverManager.getMessages(m_resultOffset, new ServerManager.ServerResultListener() {
                // In the event of a successful refresh, parse the Json and update the
                // messages array with the resulting data.
                public void receiveResult(Object result, String request) {
                    Util.dismiss(m_progressDialog);
                    m_progressDialog = null;

                    if (getActivity() == null) return;
                    if (result != null) {
                        if (result instanceof String) {
                            String json = (String)result;
                            parseMessageJson(json);
                        }
                    } else {
                        Util.lostConnection(getActivity());
                    }
                }
            });
        }

        /**
         * Shows the cached list from disk at once and then refreshes from the server, so the
         * screen is filled before the network replies. It also sets the slide menu flag to show.
         * In the two-pane layout, a restored selection is shown again, and the list uses single
         * choice mode so the row stays highlighted.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ((IMVUFragmentActivity)getActivity()).m_showSlideMenu = true;

            // A new ServerManager is created here rather than taken from getInstance.
            m_serverManager = new ServerManager(this.getActivity());

            // Start with the messages cached on disk, if any.
            ArrayList<Message> m = loadMessages();
            if (m != null) {
                m_messageAdapter.setMessages(m);
            }

            // The adapter is attached after any cached list has been set, so the first draw
            // already shows it.
            setListAdapter(m_messageAdapter);

            // Refresh to find out if anything changed
            refreshMessages();

            // Check to see if we have a frame in which to embed the details
            // fragment directly in the containing UI.
            mDualPane = queryDetailsFrame(getActivity());

            // The restored row is reopened in the two-pane layout; in single-pane mode it is only
            // kept for the next save.
            if (savedInstanceState != null) {
                // Restore last state for checked position.
                mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
            }

            if (mDualPane) {
                // In dual-pane mode, the list view highlights the selected item.
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Make sure our UI is in the correct state.
                showDetails(mCurCheckPosition);
            }
        }

        /**
         * Turns one page of message JSON into Message objects. Empty input does nothing, and a Bad
         * Request page reports a bad connection. Input beginning with '<' or with one of three
         * listed characters is treated as not JSON and shows the provider warning. A parse that
         * yields something other than a JSON object, or a missing or mistyped key, ends in the
         * server-trouble toast with the adapter unchanged.
         */
        protected void parseMessageJson(String json) {
            if (json == null || json.length() == 0) {
                return;
            }
            if (json.startsWith("<h1>Bad Request")) {
                Util.lostConnection(getActivity(), R.string.bad_internet_connection);
            } else if (json.startsWith("<") || json.charAt(0) == '\u00ff' || json.charAt(0) == '\u00fe' || json.charAt(0) == '\u00ef') {
                if (getActivity() != null) {
                    Util.providerWarning(getActivity());
                }
            } else {
                try {
                    JSONObject messageResult = (JSONObject)new JSONTokener(json).nextValue();
                    // Without total_results, the reply is logged and treated as a lost connection.
                    if (messageResult.has("total_results")) {
                        int count = messageResult.getInt("total_results");
                        m_resultsPerPage = messageResult.getInt("results_per_page");

                        ArrayList<Message> messages;
                        // For a later page the existing list is reused. Its last entry, the
                        // placeholder whose tap raised the offset, is removed before the new page
                        // is appended.
                        if (m_resultOffset == 0) {
                            messages = new ArrayList<Message>();
                        } else {
                            messages = (ArrayList<Message>)(m_messageAdapter.getMessages());
                            messages.remove(messages.size() - 1);
                        }
                        // Reserves room for the total count the server reports.
                        messages.ensureCapacity(messages.size() + count);

                        JSONArray messageArray = messageResult.getJSONArray("result");

                        for (int i = 0; i < messageArray.length(); i++) {
                            JSONObject messageSource = messageArray.getJSONObject(i);
                            if (messageSource != null) {
                                Message m = new Message();

                                // Every listed key must be present with the right type; otherwise
                                // a JSONException abandons the whole page.
                                m.isOnline = messageSource.getBoolean("online");
                                m.hasVip = messageSource.getBoolean("is_vip");
                                m.hasAp = messageSource.getBoolean("is_ap");
                                m.isPublic = messageSource.getBoolean("is_public");
                                m.isPersona = messageSource.getBoolean("is_persona");
                                m.hasGift = messageSource.getBoolean("has_gift");
                                m.hasMusic = messageSource.getBoolean("has_music");
                                m.hasBadge = messageSource.getBoolean("has_badge");

                                m.iconURL = messageSource.getString("avpic_url");
                                m.name = messageSource.getString("avatarname");
                                m.message = messageSource.getString("message_text");
                                m.senderId = messageSource.getInt("sender_id");
                                m.messageId = messageSource.getInt("customers_quickmessages_id");

                                // The excerpt is the text with HTML removed, cut to 80 characters:
                                // a 120-character message keeps its first 80, and a 50-character
                                // one is kept whole.
                                String stripped = Util.stripHTML(m.message);
                                if (stripped.length() > 80) {
                                    m.excerpt = stripped.substring(0, 80);
                                } else {
                                    m.excerpt = stripped;
                                }

                                // The date is parsed once, and the relative time text is stored
                                // with it, so that text reflects the moment of parsing.
                                m.timestamp = Util.parseDate(messageSource.getString("date"));
                                m.prettyTimestamp = Util.howLongAgo(m.timestamp);

                                messages.add(m);
                            }
                        }

                        // Adds the placeholder while entries remain beyond this page. Example:
                        // with 25 per page and a total of 60, offsets 0 and 25 end at 25 and 50,
                        // both below 60, so each page gets a placeholder. Offset 50 brings 10
                        // entries, 10 + 50 = 60, so none is added.
                        if (messageArray.length() + m_resultOffset < count) {
                            // There are more, so add an item to indicate that you
                            // should click here to see more
                            Message m = new Message();
                            m.more = true;
                            messages.add(m);
                        }

                        // The whole list, placeholder included, is cached before the adapter is
                        // updated, so the next start shows the same rows.
                        saveMessages(messages);
                        m_messageAdapter.setMessages(messages);

                        if ((m_resultOffset > 0) && (queryDetailsFrame(getActivity()))) {
                            // If the user asked for more results, the first new result
                            // should be checked.
                            showDetails(mCurCheckPosition);
                        }

                    } else {
                        Log.e(TAG, json);
                        Util.lostConnection(getActivity());
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.server_trouble, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.server_trouble, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Refresh resets the offset so the list is rebuilt from the first page; new message opens
         * the editor with no arguments.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.refresh) {
                m_resultOffset = 0;
                refreshMessages();
            } else if (item.getItemId() == R.id.newmessage) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MessageEditActivity.class);
                startActivity(intent);
            } else {
                return super.onOptionsItemSelected(item);
            }

            return true;
        }

        /**
         * Prefers the external cache directory and falls back to the internal one when the
         * external one is unavailable.
         */
        public File getCacheDir() {
            File cacheDir = getActivity().getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = getActivity().getCacheDir();
            }
            return cacheDir;
        }

        /**
         * Writes the list with Java object serialization to a "messages" file in the activity's
         * cache directory. Any failure is ignored, so the adapter update that follows still
         * happens. Nothing is written without an activity.
         */
        public void saveMessages(ArrayList<Message> source) {
            if (getActivity() != null) {
                File msgFile = new File(getActivity().getCacheDir().getAbsolutePath() + "/messages");
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(new FileOutputStream(msgFile));
                    oos.writeObject(source);
                } catch (Exception e) {
                    // Couldn't write a cached message to local disk.  Keep
                    // going.
                } finally {
                    if (oos != null)
                        try {
                            oos.close();
                        } catch (IOException e) {
                        }
                }
            }
        }

        /**
         * Returns null both when the file does not exist and when it cannot be read or cast. In
         * either case the caller keeps the adapter's current contents.
         */
        @SuppressWarnings("unchecked")
        public ArrayList<Message> loadMessages() {
            // Reads the same cache-directory path that saveMessages writes.
            File msgFile = new File(getActivity().getCacheDir().getAbsolutePath() + "/messages");
            if (msgFile.exists()) {
                ObjectInputStream ois = null;
                ArrayList<Message> m = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(msgFile));

                    m = (ArrayList<Message>)ois.readObject();
                } catch (Exception e) {
                    // Inability to read cached messages just means we'll
                    // have to start with an empty list and populate from
                    // server
                } finally {
                    if (ois != null)
                        try {
                            ois.close();
                        } catch (IOException e) {
                        }
                }
                return m;
            } else {
                return null;
            }
        }

        /**
         * Saves the selected row for onActivityCreated to restore.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("curChoice", mCurCheckPosition);
        }

        /**
         * Passes every row tap, the "more" placeholder included, to showDetails.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            showDetails(position);
        }

        /**
         * Helper function to show the details of a selected item, either by
         * displaying a fragment in-place in the current UI, or starting a
         * whole new activity in which it is displayed.
         */
        void showDetails(int index) {
            // Logs the selection event only when the row differs from the current one.
            if (index != mCurCheckPosition) {
                FlurryAgent.logEvent("Selected_Message", ServerManager.getFlurryParams());
            }

            Message m = m_messageAdapter.getMessage(index);
            // A placeholder tap advances the offset by one page and fetches it; the selection
            // stays where it was.
            if (m != null && m.more) {
                // Message list has an additional record to prompt the user to
                // tap to see more messages
                m_resultOffset += m_resultsPerPage;
                refreshMessages();
            } else {
                // Updates both the list's own position and the shared index that openProfile
                // reads.
                mCurCheckPosition = index;
                m_activeMessageIndex = index;

                if (mDualPane) {
                    // We can display everything in-place with fragments, so update
                    // the list to highlight the selected item and show the data.
                    getListView().setItemChecked(index, true);

                    // Check what fragment is currently shown, replace if needed.
                    Fragment f = getFragmentManager().findFragmentById(R.id.details);
                    MessageViewFragment details = null;
                    if (f instanceof MessageViewFragment) {
                        details = (MessageViewFragment)f;
                    }
                    // A new details fragment is made only when none is shown or the shown one
                    // holds another row, so tapping the selected row again changes nothing.
                    if (details == null || details.getShownIndex() != index) {
                        // Make new fragment to show this selection.
                        details = MessageViewFragment.newInstance(index);

                        // Execute a transaction, replacing any existing
                        // fragment with this one inside the frame.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // replace drops whatever fragment occupied the details frame, including
                        // one of another type.
                        ft.replace(R.id.details, details);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }

                } else {
                    // Otherwise we need to launch a new activity to display
                    // the dialog fragment with selected text.
                    Intent intent = new Intent();
                    // In single-pane mode the index goes in the intent, and MessageViewActivity
                    // hands those extras to its fragment as arguments.
                    intent.setClass(getActivity(), MessageViewActivity.class);
                    intent.putExtra("index", index);
                    startActivity(intent);
                }
            }
        }
    }
}
