/*
 * Screen for writing a new pulse or, when the launching intent carries a "pulse" key, a comment on
 * that saved pulse. Both the editor action and the send menu item call send, which posts the text
 * through ServerManager and handles the reply in a listener. On a "success" result it builds a
 * local PulseEntry from the user's own friend record, stores it, and closes the screen. Any other
 * outcome shows a failure alert.
 */
package com.valneno.imvu2go;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PulseNewMessage extends IMVUFragmentActivity {
	private boolean m_commentReply = false;
	private PulseEntry m_parentPulse = null;
	private EditText m_message = null;
	private ServerManager m_serverManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stop here if the base class has already started finishing, so no layout is set up.
		if (isFinishing()) return;
		m_showSlideMenu = false;
		
		m_serverManager = ServerManager.getInstance(this);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("pulse")){
				m_commentReply = true;
				// The key alone switches the screen to comment mode, even if the lookup returns
				// null; send then passes a null parent and files the entry as top-level.
				m_parentPulse = Util.m_saveData.getPulse(b.getString("pulse"));
			}
		}
		
		setContentView(R.layout.pulse_edit);
		
		if (m_commentReply){
			setTitle(R.string.new_comment);
		} else {
			setTitle(R.string.new_pulse);
		}
		
		m_message = (EditText) findViewById(R.id.pulse);
		m_message.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				send();
				// Any editor action, including an Enter key event, sends the message, and
				// returning true consumes it.
				return true;
			}});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.send){
			send();
		} else if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.trash){
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.pulse_edit, menu);
		return true;
	}
	
	/**
	 * Blocks duplicate posts from repeated taps until the listener runs, which clears the flag on
	 * success and on failure alike.
	 */
	boolean sending = false;
	private void send() {
		if (sending) return;
		sending  = true;
		
		m_serverManager.sendPulseUpdate(m_message.getText().toString(), m_parentPulse, new ServerManager.ServerResultListener(){

			@Override
			public void receiveResult(Object object, String urlStub) {
				JSONObject jsonObject = (JSONObject)object;
				sending = false;
				try {
					if (jsonObject != null){
						if (jsonObject.getString("result").equals("success")){
							Toast.makeText(PulseNewMessage.this, R.string.pulse_posted, Toast.LENGTH_LONG).show();
							
							Friend f = ServerManager.getSelfAsFriend();
							PulseEntry pe = new PulseEntry();
							
							pe.date = new Date();
							pe.hasAP = f.hasAP;
							pe.hasVIP = f.hasVIP;
							pe.howLongAgo = "Just Now";
							pe.imageURL = f.imageURL;
							pe.isComment = m_commentReply;
							pe.isOnline = true;
							pe.name = f.name;
							pe.posterId = f.userId;
							pe.text = m_message.getText().toString();
							// If the server omits the id, updateId and threadId keep PulseEntry's
							// defaults.
							if (jsonObject.has("pulse_updates_id")) {
								pe.updateId = jsonObject.getInt("pulse_updates_id");
								pe.threadId = Integer.toString(pe.updateId);
							}
	
							// Top-level pulses, and comments whose parent has no owning list, go
							// to the saved pulse data. Otherwise the entry is appended to the
							// parent's list and its display is refreshed.
							if (m_parentPulse == null || m_parentPulse.parent == null){
								Util.m_saveData.addPulse(pe);
							} else {
								m_parentPulse.parent.m_entries.add(pe);
								m_parentPulse.parent.notifyDataSetChanged();
							}
							m_message.setText("");
							finish();
							return;
						}
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// posting failed
				Util.simpleAlert(PulseNewMessage.this, R.string.failed, R.string.pulse_failed, android.R.string.ok, null, null);
			}});
	}
}
