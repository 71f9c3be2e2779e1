/*
 * Shows a user's profile card, either another user's passed in through the intent or the signed-in
 * user's own, and lets the own user edit it. doSetup picks the Friend and asks the ServerManager
 * for the avatar card; parseProfileJSON copies the reply into that Friend, and updateProfile
 * redraws the views from it. For the own profile the same JSON also supplies the pick lists
 * through parseProfileEditJSON, and it is saved so that onCreate can rebuild those lists before
 * the reply arrives. Each edit changes the shared m_thisFriend, sends that one field to the server
 * and redraws. A photo comes from the camera or a gallery pick, is shrunk to fit 480 by 480,
 * cached locally and uploaded.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileActivity extends IMVUFragmentActivity
{
    private static final String TAG = "ProfileActivity";
    
    /**
     * The Friend shown on screen. Every edit handler writes into it before sending the change, so
     * updateProfile always redraws from this object rather than from the server reply.
     */
    Friend m_thisFriend = null;

    /**
     * Edit buttons, bound in onCreate before doSetup runs, because doSetup shows or hides them
     * depending on m_self.
     */
    Button m_editPhoto = null;
    Button m_editLocation = null;
    Button m_editUserQuote = null;
    Button m_editInterests = null;
    Button m_editRelationship = null;
    Button m_editOrientation = null;
    Button m_editHereFor = null;
        
    /**
     * Pick lists for the edit dialogs. They stay null until parseProfileEditJSON has run, and
     * editOption shows a "waiting" toast while they are null.
     */
    Option[] m_orientationOptions = null;
    Option[] m_relationshipOptions = null;
    Option[] m_hereForOptions = null;
    CountryPair[] m_countries = null;
    /**
     * Two-way maps between country name and numeric id, filled by readCountries. Neither map is
     * ever cleared, so a later parse overwrites entries with the same key and adds new ones.
     */
    Map<String, Integer> m_countryIdLookup = new HashMap<String, Integer>();
    /**
     * Lets editLocation find the current country name from the Friend's countryCode so the list
     * can mark it as selected.
     */
    SparseArray<String> m_countryNameLookup = new SparseArray<String>();
    /**
     * Sub-region lists, sorted by display text. maybeEditState picks one of them from the chosen
     * country code.
     */
    LocationPair[] m_states = null;
    LocationPair[] m_provinces = null;
    LocationPair[] m_islands = null;
    
    /**
     * True when the profile is the signed-in user's own. It controls whether the edit buttons show
     * and whether the avatar card reply is also parsed for pick lists.
     */
    boolean m_self = false;
    
    ImageView m_thumbnail = null;
    
    /**
     * Set in onCreate before doSetup, which uses it straight away for the avatar card query.
     */
    ServerManager m_serverManager = null;
        
    /**
     * Copies m_thisFriend into the views. It runs after the initial setup, after each server
     * reply, after each edit and when the friends list changes.
     */
    public void updateProfile() {
        // update field by field
        Resources r = getResources();
        // The cache loads the thumbnail from imageURL. After a photo change that URL is the local
        // "profile" key, so the new bitmap shows without a download.
        Util.m_cache.setBitmap(this, m_thisFriend.imageURL, m_thumbnail);
        
        TextView tv = (TextView) findViewById(R.id.name);
        tv.setText(m_thisFriend.name);
        
        ImageView iv = (ImageView) findViewById(R.id.vip);
        if (m_thisFriend.hasVIP)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
        
        iv = (ImageView) findViewById(R.id.ap);
        if (m_thisFriend.hasAP)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
        
        String gender = m_thisFriend.gender;
        if (gender != null)
        {
            // Only the single letters "m" and "f", in either case, are mapped to localized words;
            // any other non-null value is shown exactly as received.
            if (gender.equalsIgnoreCase("m"))
                gender = r.getString(R.string.male);
            else if (gender.equalsIgnoreCase("f"))
                gender = r.getString(R.string.female);
    
            TextView tv1 = (TextView) findViewById(R.id.gender);
            tv1.setText(gender);
            tv1.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gender).setVisibility(View.INVISIBLE);
        }
        
        tv = (TextView) findViewById(R.id.age);
        // An age of 0 is treated as unknown. The view is removed with GONE rather than INVISIBLE,
        // so it takes no space.
        if (m_thisFriend.age == 0)
            tv.setVisibility(View.GONE);
        else {
            // The age string resource is a format pattern; the integer age fills its placeholder,
            // for example 25 giving the resource text with 25 in place.
            tv.setText(String.format(Locale.getDefault(), r.getString(R.string.age), m_thisFriend.age));
            tv.setVisibility(View.VISIBLE);
        }
        
        TextView tv1 = (TextView) findViewById(R.id.location);
        // A null location leaves whatever text the view already holds.
        if (m_thisFriend.location != null)
            tv1.setText(m_thisFriend.location);
  
        // Relationship acts as the marker that the dating fields have been loaded. While it is
        // null, here-for, orientation, interests and tagline are all left untouched.
        if (m_thisFriend.relationship != null) {
            TextView tv2 = (TextView) findViewById(R.id.relationship);
            tv2.setText(m_thisFriend.relationship);
    
            TextView tv3 = (TextView) findViewById(R.id.here_for);
            tv3.setText(m_thisFriend.hereFor);
    
            TextView tv4 = (TextView) findViewById(R.id.orientation);
            tv4.setText(m_thisFriend.orientation);
    
            tv = (TextView) findViewById(R.id.interests);
            if (m_thisFriend.interests != null)
                tv.setText(m_thisFriend.interests);
            else
                tv.setText("");
    
            tv = (TextView) findViewById(R.id.tagline);
            if (m_thisFriend.tagLine != null)
                tv.setText(m_thisFriend.tagLine);
            else
                tv.setText("");
       
        }
    }
    
    /**
     * Rebuilds the screen for whatever intent is current. The friend comes from a non-empty
     * "friend" byte array extra, or otherwise from the signed-in user.
     */
    private void doSetup() {
        Bundle b = getIntent().getExtras();
        // A missing bundle, a missing key or a zero-length array all fall through to the self
        // profile.
        if (b != null && b.containsKey("friend") && b.getByteArray("friend").length != 0)            
        {
            byte [] f = b.getByteArray("friend");
            m_thisFriend = FriendManager.unserializeFriend(f);
            m_self = false;

            // set the action bar title
            Resources r = getResources();
            // Only another user's profile gets a custom action bar title, formatted with that
            // user's name.
            String title = String.format(Locale.getDefault(), r.getString(R.string.friend_profile), m_thisFriend.name);
            getSupportActionBar().setTitle(title);
        } else {
            m_thisFriend = ServerManager.getSelfAsFriend();
            m_self = true;
        }
        
        // Only positive user ids are queried. For an id of 0 or below the screen keeps the data
        // the Friend already holds and logs the id.
        if(m_thisFriend.userId > 0) {
            m_serverManager.queryAvatarCard(m_thisFriend.userId, new ServerManager.ServerResultListener() {
                // Runs when the avatar card reply arrives; anything other than a non-null String
                // is ignored.
                public void receiveResult(Object result, String request) {
                    if (result != null && result instanceof String)
                    {
                       // refresh our view
                       String json = result.toString();
                       parseProfileJSON(ProfileActivity.this, json, m_thisFriend);
                       if (m_self)
                       {
                          // For the own profile the same reply carries the edit pick lists. The
                          // raw JSON is stored under "profile_edit" so that onCreate can rebuild
                          // those lists on the next launch before any reply.
                          parseProfileEditJSON(json);
                          Util.m_saveData.set("profile_edit", json);
                       }
                       updateProfile();
                    }
                }
             });
        }
        else
        {
           Log.e(TAG, "Trying to Query an Avatar Card with ID<=0: " + m_thisFriend.userId);
        }
        
        TextView blocked = (TextView) findViewById(R.id.blocked);
        if (!m_thisFriend.isBlocked)
            blocked.setVisibility(View.GONE);
        else
            blocked.setVisibility(View.VISIBLE);

        // Other users' profiles hide every edit button. The photo button uses GONE, so it frees
        // its space, while the others use INVISIBLE and keep the layout in place.
        if (!m_self) {
            m_editLocation.setVisibility(View.INVISIBLE);
            m_editUserQuote.setVisibility(View.INVISIBLE);
            m_editInterests.setVisibility(View.INVISIBLE);
            m_editRelationship.setVisibility(View.INVISIBLE);
            m_editOrientation.setVisibility(View.INVISIBLE);
            m_editHereFor.setVisibility(View.INVISIBLE);
            m_editPhoto.setVisibility(View.GONE);
        } else {
            m_editLocation.setVisibility(View.VISIBLE);
            m_editUserQuote.setVisibility(View.VISIBLE);
            m_editInterests.setVisibility(View.VISIBLE);
            m_editRelationship.setVisibility(View.VISIBLE);
            m_editOrientation.setVisibility(View.VISIBLE);
            m_editHereFor.setVisibility(View.VISIBLE);
            m_editPhoto.setVisibility(View.VISIBLE);            
        }
        
        // Registers for friend list changes before the first redraw, so an update that arrives
        // after this point redraws the screen once.
        listenToFriendUpdate();
        
        updateProfile();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because doSetup reads getIntent(), which would otherwise
        // still return the old intent.
        setIntent(intent);
        
        doSetup();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base onCreate, no views are set up.
        if (this.isFinishing())
        {
            return;
        }

        Util.init(this);
        
        setContentView(R.layout.profile);
        
        m_serverManager = ServerManager.getInstance(this);
        
        // On a fresh instance the lists are always null here, so any saved "profile_edit" JSON
        // fills them at once. Edit dialogs then work before the network reply.
        if (m_orientationOptions == null) {
            // see if we can find our option out of the map
            String optionsJson = Util.m_saveData.get("profile_edit");
            if (optionsJson != null)
                parseProfileEditJSON(optionsJson);
        }
        
        m_thumbnail = (ImageView) findViewById(R.id.thumbnail);
        
        m_editLocation = (Button) findViewById(R.id.edit_location);
        m_editUserQuote = (Button) findViewById(R.id.edit_user_quote);
        m_editInterests = (Button) findViewById(R.id.edit_interests);
        m_editPhoto = (Button) findViewById(R.id.change_photo);
        m_editRelationship = (Button) findViewById(R.id.edit_relationship);
        m_editOrientation = (Button) findViewById(R.id.edit_orientation);
        m_editHereFor = (Button) findViewById(R.id.edit_here_for);
        
        // Runs last, because it needs the content view, m_serverManager and all edit buttons set
        // above.
        doSetup();
    }
    
    public void unblock(View v) {
        
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.unblock_are_you_sure).setTitle(R.string.unblock_user);
        // Confirming sends an unblock (false) for this user and closes the screen. Cancel only
        // dismisses the dialog.
        b.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ServerManager.getInstance(ProfileActivity.this).blockUser(m_thisFriend.userId, false);
                Util.dismiss(dialog);
                finish();
            }
        });
        
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Util.dismiss(dialog);
            }
        });

        b.create().show();
    }
    
    /**
     * Turns a JSON object of display text to code pairs into LocationPairs sorted by display text.
     * Each key becomes text and its string value becomes abbrev, so {"Alaska":"AK"} gives text
     * "Alaska" and abbrev "AK".
     */
    private LocationPair[] readLocations(JSONObject o) {
        int i = 0;
        // The array is sized to the key count, so every slot is filled by the loop below.
        LocationPair[] pairs = new LocationPair[o.length()];
        Iterator<?> keys = o.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            pairs[i++] = new LocationPair(key, o.optString(key));
        }
        // The sort is case-sensitive, so names starting with a capital letter sort before names
        // starting with a lower-case letter.
        Arrays.sort(pairs, new Comparator<LocationPair>() {

            @Override
            public int compare(LocationPair lhs, LocationPair rhs) {
                
                return lhs.text.compareTo(rhs.text);
            }});
        return pairs;
    }
    
    /**
     * Builds CountryPairs from a name to id object, sorted by name, and registers each pair in
     * both lookup maps.
     */
    private CountryPair[] readCountries(JSONObject o) {
        int i = 0;
        CountryPair[] pairs = new CountryPair[o.length()];
        Iterator<?> keys = o.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            CountryPair cp = new CountryPair();
            cp.text = key;
            // Ids are sent as strings and parsed here. A non-numeric value throws
            // NumberFormatException, which the JSONException handler in parseProfileEditJSON does
            // not catch.
            cp.id = Integer.parseInt(o.optString(key));
            m_countryIdLookup.put(key, cp.id);
            m_countryNameLookup.put(cp.id, key);
            pairs[i++] = cp;
        }
        Arrays.sort(pairs, new Comparator<CountryPair>() {

            @Override
            public int compare(CountryPair lhs, CountryPair rhs) {
                
                return lhs.text.compareTo(rhs.text);
            }});

        return pairs;
    }
    
    /**
     * Each array element becomes one Option in its original order; these lists are not sorted.
     */
    private Option[] readOptions(JSONArray a) {
        Option[] options = new Option[a.length()];
        for (int i = 0; i < options.length; i++) {
            options[i] = new Option(a.optString(i));
        }
        return options;
    }
    
    /**
     * Fills every pick list from the avatar card JSON. If a key is missing, getJSONObject throws,
     * the lists assigned before it keep their new values and those after it keep their old ones.
     */
    protected void parseProfileEditJSON(String json) {
         // update lists of things
        try {
            JSONObject j = (JSONObject) new JSONTokener(json).nextValue();
            
            // Order matters only for a partial failure: the islands are assigned first and the
            // option arrays last.
            m_islands = readLocations(j.getJSONObject("us_islands"));
            m_states = readLocations(j.getJSONObject("us_states"));
            m_provinces = readLocations(j.getJSONObject("canadian_provinces"));
            m_countries = readCountries(j.getJSONObject("all_countries"));

            m_orientationOptions = readOptions(j.getJSONArray("orientation_options"));
            m_relationshipOptions = readOptions(j.getJSONArray("relationship_options"));
            m_hereForOptions = readOptions(j.getJSONArray("looking_for_options"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so it can fill any Friend from an avatar card reply, given an Activity to report a
     * lost session on.
     */
    protected static void parseProfileJSON(Activity a, String json, Friend friend) {
        try {
            // Skips replies shorter than two characters, too short to hold even "{}".
            if (json.length() < 2) {
                return ;
            }
            JSONObject j = (JSONObject) new JSONTokener(json).nextValue();
            // An error reply changes no field. Only an error text containing "login.php" triggers
            // Util.lostConnection; other errors are ignored.
            if (j.has("error")) {
                if (j.getString("error").contains("login.php"))
                {
                    Util.lostConnection(a);
                }
            } else {
                // optString returns an empty string for a missing key, so these fields become ""
                // rather than null when the server omits them.
                friend.gender = j.optString("gender");
                // Without a "dating" object the three dating fields keep their previous values,
                // and updateProfile then skips that block while relationship is still null.
                JSONObject d = j.optJSONObject("dating");
                if (d != null) {
                    friend.relationship = d.optString("relationship_status");
                    friend.hereFor = d.optString("looking_for");
                    friend.orientation = d.optString("orientation");
                }
                friend.tagLine = j.optString("tagline");
                friend.state = j.optString("location_state");
                friend.location = j.optString("location");
                // Removes anything that looks like a markup tag, so "<b>Paris</b>" becomes
                // "Paris".
                friend.location = friend.location.replaceAll("<[^>]+>", "");
                friend.countryCode = j.optInt("country_code", 0);
                friend.availability = j.optString("availability");
                // Uses getJSONObject, so a missing "interests" path throws and is caught. Every
                // field assigned above has already been updated by then.
                friend.interests = j.getJSONObject("interests").getJSONObject("full_text_string").optString("raw_tag");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the single static listener slot shared through FriendManager. The listener clears that
     * slot on its first call, so it redraws only once per registration.
     */
    private void listenToFriendUpdate() {
        
        FriendManager.m_friendsUpdatedListener[0] = m_friendListener = new ServerManager.ServerResultListener() {
            public void receiveResult(Object result, String request) {
                FriendManager.m_friendsUpdatedListener[0] = null;
                updateProfile();
            }};
    }
    
    /**
     * Kept so onDestroy can clear the slot only while it still holds this screen's listener and
     * not one set by another screen.
     */
    private ServerManager.ServerResultListener m_friendListener = null;
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static slot would otherwise keep this closed screen alive until the next update.
        if (FriendManager.m_friendsUpdatedListener[0] == m_friendListener)
            FriendManager.m_friendsUpdatedListener[0] = null;
    }
    
    
    /**
     * Opens a text dialog prefilled with the current tagline. Confirming stores the text locally,
     * sends it as the "tagline" field and redraws.
     */
    public void editUserQuote(View v) {
        FlurryAgent.logEvent("Profile_Edit_Tagline", ServerManager.getFlurryParams());
        
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout's root is expected to be an EditText itself; it is inflated with no parent
        // because the dialog hosts it.
        final EditText et = (EditText) inflater.inflate(R.layout.edit_text_dialog, null);
        et.setText(m_thisFriend.tagLine);
        ab.setView(et);
        ab.setTitle(R.string.update_tagline);
        ab.setPositiveButton(R.string.update_tagline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_thisFriend.tagLine = et.getEditableText().toString();
                m_serverManager.updateAvatarField("tagline", m_thisFriend.tagLine);
                updateProfile();
                Util.dismiss(dialog);
            }
        });
        
        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.dismiss(dialog);
            }
        });
        ab.show();
    }
    
    /**
     * Request codes used to tell camera and gallery results apart in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 16396;
    private static final int GALLERY_REQUEST = 16666;
    /**
     * Bounds for uploaded photos. Both paths scale larger images down while keeping the aspect
     * ratio.
     */
    private static final int PHOTO_MAX_HEIGHT = 480;
    private static final int PHOTO_MAX_WIDTH = 480;
    
    private void spawnGallery() {
        FlurryAgent.logEvent("Profile_Choose_Photo_In_Gallery", ServerManager.getFlurryParams());
        
        Intent intent = new Intent();
        // Any image type may be picked. The chooser lets the user select which app provides the
        // content.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.gallery_select_title)), GALLERY_REQUEST);
    }
    
    /**
     * Offers camera or gallery when the device reports a back or front camera.
     */
    public void editPhoto(View v) {
        FlurryAgent.logEvent("Profile_Edit_Photo", ServerManager.getFlurryParams());
        
        PackageManager pm = getPackageManager();
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || 
           pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.camera_gallery_body).setTitle(R.string.camera_gallery_title);
            DialogInterface.OnClickListener onCamera = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    
                    Util.dismiss(dialog);
                    
                    FlurryAgent.logEvent("Profile_Take_Photo_With_Camera", ServerManager.getFlurryParams());
    
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
            };
            DialogInterface.OnClickListener onGallery = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    
                    Util.dismiss(dialog);
                    
                    spawnGallery();
                }
            };
            
            // Three buttons: positive starts the camera, neutral opens the gallery and negative
            // only closes the dialog.
            b.setPositiveButton(R.string.camera, onCamera);
            b.setNeutralButton(R.string.gallery, onGallery);
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Util.dismiss(dialog);
                }
            });
            b.create().show();
        }
        else {
            // no camera on this device, go straight to the gallery
            spawnGallery();
        }
    }
    
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   
    {  
      if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {  
         // A camera launched without an output target returns only a small bitmap in the "data"
         // extra; that bitmap is what is used here.
         Bitmap photo = (Bitmap) data.getExtras().get("data");
         // only down scale..
         if (photo.getWidth() > PHOTO_MAX_WIDTH || photo.getHeight() > PHOTO_MAX_HEIGHT)
         {
            int w = photo.getWidth();
            int h = photo.getHeight();
            // The smaller ratio keeps both sides within the bound. For example 960x720 gives
            // min(0.5, 0.667) = 0.5 and becomes 480x360.
            float scale = Math.min((float) PHOTO_MAX_WIDTH / (float) w, (float) PHOTO_MAX_HEIGHT / (float) h);
            w = (int) (w * scale);
            h = (int) (h * scale);
            photo = Bitmap.createScaledBitmap(photo, w, h, true);
         }
         
         m_thumbnail.setImageBitmap(photo);
         // The bitmap is cached under the fixed key "profile", and the self friend's image URLs
         // point at the same key, so later cache lookups by URL find this local copy.
         Util.m_cache.cacheBitmap(this, "profile", photo);
         Friend f = ServerManager.getSelfAsFriend();
         f.imageURL = "profile";
         f.smallImageURL = "profile";
         
         // The reply is read as a Boolean success flag, and a success or failure alert is shown.
         m_serverManager.uploadProfilePhoto(photo, new ServerManager.ServerResultListener() {

            @Override
            public void receiveResult(Object result, String request) {
                if ((Boolean) result)
                {
                    FlurryAgent.logEvent("Profile_Set_Photo", ServerManager.getFlurryParams());
                    
                    Util.simpleAlert(ProfileActivity.this, R.string.success, R.string.photo_uploaded, android.R.string.ok, null, null);
                } else { 
                    Util.simpleAlert(ProfileActivity.this, R.string.failed, R.string.photo_not_uploaded, android.R.string.ok, null, null);
                }				
			}});
         
      } else if(requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
          
          // The picked Uri is decoded off the UI thread because large files can take a long time
          // to read.
          final Uri uri = data.getData();
          Thread selectPhoto = new Thread() {
          	  public void run() {
          		  selectGalleryPhoto(uri);
          	  }
          };
          selectPhoto.start();
      }
 
    }
    
    /**
     * Runs on a background thread. It loads the picked image from a file path when one is known,
     * otherwise from a content stream. Every UI change, including the error alerts, goes through
     * runOnUiThread.
     */
    private void selectGalleryPhoto(Uri contentUri) {
        // Try to get a bitmap directly from file-system
        String path = getRealPathFromUri(contentUri);
        Bitmap bitmap = null;
        
        // An OutOfMemoryError during any decode is caught below and shown as a memory failure
        // alert instead of ending the app.
        try {
            if(path != null) {
            	  // Get photo dimensions
            	  BitmapFactory.Options o = new BitmapFactory.Options();
            	  // This first pass reads only the width and height and allocates no pixels.
            	  o.inJustDecodeBounds = true;
            	  BitmapFactory.decodeFile(path, o);
            	  
            	  // Above two million pixels the file is decoded at 80/400, a fifth of its size,
            	  // to save memory. For example 4000x3000 (12 million pixels) decodes to about
            	  // 800x600 and is then scaled to 480x360 below.
            	  if((o.outWidth*o.outHeight) > 2000000) {
            		  // Re-sample to new image size
                	  o.inJustDecodeBounds = false;
                	  o.inScaled = true;
                	  o.inDensity = 400;
                	  o.inTargetDensity = 80;
                	  
                	  bitmap = BitmapFactory.decodeFile(path, o);
            	  }
            	  else {
            		  bitmap = BitmapFactory.decodeFile(path);
            	  }
            }
            else {
                // Otherwise handle as a stream and hope for the best...
                InputStream ist;
            	try {
            		// If the stream cannot be opened, the user sees the "can't load photo" alert
            		// and nothing is uploaded.
            		ist = getContentResolver().openInputStream(contentUri);
            	} catch (FileNotFoundException e) {
            	    e.printStackTrace();
            	    runOnUiThread(new Runnable() {
            	        public void run() {
	            	    	Util.simpleAlert(ProfileActivity.this, R.string.sorry, R.string.cant_load_photo, android.R.string.ok, null, null);
            	        }
            	    });
            	    return;
            	}

            	try {
            	    // The stream is closed in finally whether or not decoding succeeds.
            	    bitmap = BitmapFactory.decodeStream(ist);
            	} finally {
            	    try {
            	        ist.close();
            	    } catch (IOException e) {
            	        e.printStackTrace();
            	    }
            	}
            } 
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                	Util.simpleAlert(ProfileActivity.this, R.string.failed, R.string.photo_select_failed_memory, android.R.string.ok, null, null);
                }
            });
            return;
        }
        
        // A decoder that cannot read the data returns null; that case gets the same alert as an
        // unopenable stream.
        if (bitmap == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                	Util.simpleAlert(ProfileActivity.this, R.string.sorry, R.string.cant_load_photo, android.R.string.ok, null, null);
                }
            });
            return;
        }
        
        // Scale down further if needed
        if(bitmap.getWidth() > PHOTO_MAX_WIDTH || bitmap.getHeight() > PHOTO_MAX_HEIGHT) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Same fitting rule as the camera path, so a 1000x500 image becomes 480x240.
            float scale = Math.min((float) PHOTO_MAX_WIDTH / (float) w, (float) PHOTO_MAX_HEIGHT / (float) h);
            w = (int) (w * scale);
            h = (int) (h * scale);
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        
        // A final copy is needed so the Runnable below can capture the bitmap.
        final Bitmap _bitmap = bitmap;
        // The view update, the cache write and the start of the upload all happen on the UI
        // thread, in the same order as in the camera path.
        runOnUiThread(new Runnable() {
            public void run() {
                m_thumbnail.setImageBitmap(_bitmap);
                Util.m_cache.cacheBitmap(ProfileActivity.this, "profile", _bitmap);
                Friend f = ServerManager.getSelfAsFriend();
                f.imageURL = "profile";
                f.smallImageURL = "profile";
                    
                m_serverManager.uploadProfilePhoto(_bitmap, new ServerManager.ServerResultListener() {
                        
                    @Override
                    public void receiveResult(Object result, String request) {
                        if ((Boolean) result) {
                            FlurryAgent.logEvent("Profile_Set_Photo", ServerManager.getFlurryParams());   
                            Util.simpleAlert(ProfileActivity.this, R.string.success, R.string.photo_uploaded, android.R.string.ok, null, null);
                        } else {
                            Util.simpleAlert(ProfileActivity.this, R.string.failed, R.string.photo_not_uploaded, android.R.string.ok, null, null);
                        }
                    }});
            }
        });
    }

    /**
     * Asks the content provider for the MediaStore DATA column of the Uri. The result is null when
     * the query returns no cursor or the column is absent.
     */
    public String getRealPathFromUri(Uri contentUri) {
    	String result = null;
    	   
    	final String[] proj = { MediaStore.Images.Media.DATA };
        final Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        
        if(cursor != null) {
        	final int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            
        	// A negative index means the provider has no DATA column, so no path is read.
        	if(column_index >= 0) {
                cursor.moveToFirst();
                
                result = cursor.getString(column_index); 
        	}
        	// Closed on every path where a cursor was returned.
        	cursor.close();
        }
              
        return result;
    }
    
    /**
     * Opens a text dialog prefilled with the current interests and sends the edited text to the
     * server.
     */
    public void editInterests(View v) {
        FlurryAgent.logEvent("Profile_Edit_Interests", ServerManager.getFlurryParams());
        
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final EditText et = (EditText) inflater.inflate(R.layout.edit_text_dialog, null);
        et.setText(m_thisFriend.interests);
        ab.setView(et);
        ab.setTitle(R.string.describe_interests);
        ab.setPositiveButton(R.string.update_interests, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_thisFriend.interests = et.getEditableText().toString();
                
                // Interests go up as a JSON object holding a one-element array, so "music, art" is
                // sent as {"interests":["music, art"]}.
                JSONArray a = new JSONArray();
                a.put(m_thisFriend.interests);
                JSONObject o = new JSONObject();
                try {
                    o.put("interests", a);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If building the object fails, nothing is sent and the view is not redrawn,
                    // though the local field already holds the new text.
                    return;
                }
                m_serverManager.updateAvatarField(o);
                updateProfile();
                Util.dismiss(dialog);
            }
        });
        
        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.dismiss(dialog);
            }
        });

        ab.show();
    }
    
    /**
     * Shows options in a list dialog with the current value marked. The position the user taps is
     * passed unchanged to the caller's listener, which indexes the same array it passed in.
     */
    private void editOption(final Option[] options, String current, int title, final AdapterView.OnItemClickListener listener) {
        // A null array means the pick lists have not been loaded yet, so only a toast is shown.
        if (options != null) {
            final Dialog d = new Dialog(this);
            d.setTitle(title);
            ListView lv = new ListView(this);
            // The dialog is dismissed before the caller's listener runs, and updateProfile runs
            // after it, so the redraw reflects the value the listener just set.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Util.dismiss(d);
                    listener.onItemClick(parent, view, position, id);
                    updateProfile();
                }});
            OptionsAdapter oa = new OptionsAdapter(this);
            if (current != null)
                oa.setSelected(current);
            oa.setOptions(options);
            lv.setAdapter(oa);
            
            d.setContentView(lv);
            
            // scroll to the currently selected option
            for (int i = 0; i < options.length; i++) {
                // The match ignores case. A null current value never matches, so the list stays at
                // the top.
                if (options[i].text.equalsIgnoreCase(current)) {
                    // The matching row is placed 100 pixels below the top of the list.
                    lv.setSelectionFromTop(i, 100);
                    break;
                }
            }
            
            d.show();
        }
        else
        {
            Toast.makeText(ProfileActivity.this, R.string.waiting_for_options, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * After a country is chosen, opens a second list for the codes that have sub-regions: 223 uses
     * m_states, 224 m_islands and 38 m_provinces. Any other code ends here with no second dialog.
     */
    private void maybeEditState()
    {
       LocationPair[] options = null;
       int title = 0;
       if (m_thisFriend.countryCode == 223)
       {
          options = m_states;
          title = R.string.select_state;
       }
       else if (m_thisFriend.countryCode == 224)
       {
          options = m_islands;
          title = R.string.select_island;
       }
       else if (m_thisFriend.countryCode == 38)
       {
          options = m_provinces;
          title = R.string.select_province;
       }
       else
       {
          return;
       }
          
       final LocationPair[] _options = options;
       editOption(options, m_thisFriend.state, title, new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             // The stored state is the abbreviation from the JSON value, not the display text.
             m_thisFriend.state = _options[position].abbrev;
             // Appends the sub-region name to the location, so a location "X" with pair text "Y"
             // becomes "X - Y".
             m_thisFriend.location += " - " + _options[position].text;
             m_serverManager.updateAvatarField("state", m_thisFriend.state);
          }});
    }
    
    /**
     * Country selection replaces countryCode and location with the chosen country, sends the new
     * code, then chains to maybeEditState for a possible sub-region pick.
     */
    public void editLocation(View v) {
        FlurryAgent.logEvent("Profile_Edit_Location", ServerManager.getFlurryParams());
        
        try {
            // m_countries is read again at click time, so the index refers to the array that was
            // current when the dialog opened only as long as no new parse has happened since.
            editOption(m_countries, 
                       m_countryNameLookup.get(m_thisFriend.countryCode), 
                       R.string.select_country, new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   m_thisFriend.countryCode = m_countries[position].id;
                   m_thisFriend.location = m_countries[position].text;
                   m_serverManager.updateAvatarField("countrycode", m_thisFriend.countryCode);
                   // Called inside the item listener, before editOption's own updateProfile, so
                   // the country shows right away while any second dialog is open.
                   maybeEditState();
               }});
       } catch (Exception e) {
           e.printStackTrace();
       }
    }
    
    /**
     * Opens the relationship list and sends the chosen text as "dating_relationship".
     */
    public void editRelationship(View v) {
        FlurryAgent.logEvent("Profile_Edit_Relationship", ServerManager.getFlurryParams());
        
        editOption(m_relationshipOptions, m_thisFriend.relationship, R.string.select_relationship, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_thisFriend.relationship = m_relationshipOptions[position].text;
                m_serverManager.updateAvatarField("dating_relationship", m_thisFriend.relationship);
            }});
    }
    
    /**
     * Opens the orientation list and sends the chosen text as "dating_orientation".
     */
    public void editOrientation(View v) {
        FlurryAgent.logEvent("Profile_Edit_Orientation", ServerManager.getFlurryParams());
        
        editOption(m_orientationOptions, m_thisFriend.orientation, R.string.select_orientation, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_thisFriend.orientation = m_orientationOptions[position].text;
                m_serverManager.updateAvatarField("dating_orientation", m_thisFriend.orientation);

            }});
    }

    /**
     * Opens the here-for list and sends the chosen text as "dating_looking_for".
     */
    public void editHereFor(View v) {
        FlurryAgent.logEvent("Profile_Edit_HereFor", ServerManager.getFlurryParams());
        
        editOption(m_hereForOptions, m_thisFriend.hereFor, R.string.select_here_for, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_thisFriend.hereFor = m_hereForOptions[position].text;
                m_serverManager.updateAvatarField("dating_looking_for", m_thisFriend.hereFor);
            }});
    }

    /**
     * A sub-region entry; the Option text holds the display name and abbrev holds the code sent to
     * the server.
     */
    class LocationPair extends Option {
        public LocationPair(String t, String a) {
            super(t);
            abbrev = a;
        }
        
        public String abbrev;
    }
    
    /**
     * A country entry created with no arguments; readCountries sets text and id afterwards.
     */
    class CountryPair extends Option {
        int id;
    }
    
}
