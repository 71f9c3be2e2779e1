/*
 * Shows the login form, prefilling the user name and password from the saved instance state or, on
 * a fresh start, from the stored save data. The login button saves both fields, clears stored
 * chats, checks connectivity and then calls ServerManager.login while a progress dialog is shown.
 * The result listener decides success from the result type and Util.m_lossReported. On success it
 * sets Util.m_loggedIn, opens MessagesActivity and starts the invite and flash-message listeners
 * with the application context. If Util.init fails, the activity finishes at once.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

// Simple login screen with activity transition

public class IMVUActivityLogin extends Activity {
	private static final String TAG = "IMVU2Go.IMVUActivityLogin";
	EditText m_username;
	EditText m_password;
	ServerManager m_serverManager;

	/**
	 * Set to Util.m_saveData in onCreate once Util.init succeeds; public and static, so it is
	 * shared across instances.
	 */
	public static SaveData m_saveData;
	/**
	 * Kept so the login result callback can dismiss it; set back to null after dismissal.
	 */
	private ProgressDialog m_progressDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imvu_login);
        
        // When init fails, none of the fields below are set and the activity closes.
        if (!Util.init(this)) {
        	finish();
        } else {
	        m_saveData = Util.m_saveData;
	        m_username = (EditText) findViewById(R.id.login_name);
	        m_password = (EditText) findViewById(R.id.password);
	        m_serverManager = new ServerManager(this);
	        
	        String value;
	        // Instance state wins over stored values, so text typed before the activity was
	        // recreated is kept instead of being reloaded.
	        if (savedInstanceState != null) {
	        	value = savedInstanceState.getString("username");
	        	if (value != null) {
	        		m_username.setText(value);
	        	}
	        	value = savedInstanceState.getString("password");
	        	if (value != null) {
	        		m_password.setText(value);
	        	}
			} else {
				value = m_saveData.get("username");
				if (value != null) {
					m_username.setText(value);
				}
	        	value = m_saveData.get("password");
				if (value != null) {
					m_password.setText(value);
				}
			}
	        Button loginButton = (Button) findViewById(R.id.login_button);
	        loginButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					// Save the username and password, in case they changed it
					m_saveData.set("username", m_username.getText().toString());
					m_saveData.set("password", m_password.getText().toString());
					// Chats are cleared before every login attempt, including one that is then
					// refused for lack of internet.
					m_saveData.clearChats();
					
					// Login requires a server connection, so we must have internet
					if (!Util.connectedToInternet()) {
		                Util.simpleAlert(IMVUActivityLogin.this, R.string.no_internet, R.string.no_internet_details, android.R.string.ok, null, null);
		            } else {
		            	// Cleared before the login starts, so the result callback can tell whether
		            	// a connection loss was reported while the request ran.
		            	Util.m_lossReported = false;
		
					    Resources r = getResources();
				    	
					    // Indeterminate dialog, dismissed in the result callback.
					    m_progressDialog	= ProgressDialog.show(IMVUActivityLogin.this,
				    										  r.getString(R.string.login_progress_title),
				    										  r.getString(R.string.login_progress_body),
				    										  true);

						m_serverManager.login(m_username.getText().toString(),
											  m_password.getText().toString(),
											  new ServerManager.ServerResultListener() {
		
				                @Override
				                public void receiveResult(Object result, String request) {
									// Dismissed first on every outcome, so the dialog never
									// outlives the attempt.
									Util.dismiss(m_progressDialog);
					            	m_progressDialog = null;
									// Outcomes are checked in order: null is a network failure, a
									// String is a server error message, and any other result
									// counts as success unless a connection loss was reported
									// meanwhile.
									if (result == null) {
										// The login failed due to network issues
										Toast.makeText(IMVUActivityLogin.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
								    } else if (result instanceof String) {
								    	// The server answered with an error message
								    	Toast.makeText(IMVUActivityLogin.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
										Log.e(TAG, "Login failed: " + result.toString());
									} else if (Util.m_lossReported) {
										// The connection was lost once the login started, so the above attempt may or may not have logged in.  We won't know unless we try again.
										Toast.makeText(IMVUActivityLogin.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
										Util.m_loggedIn = false;
						            } else {
										Util.m_loggedIn = true;
										Toast.makeText(IMVUActivityLogin.this, R.string.login_success, Toast.LENGTH_SHORT).show();
		
										// Login succeeded!!
										Intent intent = new Intent();
							            intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.MessagesActivity");
						                // SINGLE_TOP reuses a MessagesActivity already at the top
						                // of the task instead of stacking another copy.
						                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
		
										InviteListener listener = new InviteListener();
										// Both listeners get the application context rather than
										// this activity, so they are not tied to the login
										// screen's lifetime.
										listener.startListeningForInvites(m_serverManager, getApplicationContext());
				                        FlashMsgListener fml = new FlashMsgListener();
								        fml.startListeningForFlashMessages(m_serverManager, getApplicationContext());
		                            }
								}
			
						});
	            	}
	            }
	        });
        }
    }
	
	/**
	 * Opens the sign-up page in a browser; it is public and takes a View, so a layout onClick
	 * attribute can call it.
	 */
	public void signUpLink(View v)
	{
		Uri uriUrl = Uri.parse("http://app.example/mobile-signup");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys that onCreate reads back.
		outState.putString("username", m_username.getText().toString());
		outState.putString("password", m_password.getText().toString());
	}
    
}
