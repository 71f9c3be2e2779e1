/*
 * Polls the server for a flash message on a background thread and shows each new one once, as a
 * dialog over the active activity. The constructor registers the object as the static listener.
 * startListeningForFlashMessages runs a loop that sleeps with a growing delay and calls
 * checkForFlashMessage, whose callback compares the result with the last message stored in the
 * instance and passes a changed one to showFlashMessage. Each start bumps a shared counter so
 * older loops exit; a loop also ends on logout, then clears the static listener if it still points
 * here.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FlashMsgListener
{
	protected static final String TAG = "IMVU2Go.FlashMsgListener";

	// Listener singleton
	private static FlashMsgListener m_theListener = null;
	/**
	 * Counts started polling loops; each loop keeps its own number and runs only while it matches,
	 * so a newer start ends the older loops.
	 */
	private static int m_currentInstance = 0;
	
	/**
	 * Dialog currently on screen, or null; while set, no further message is shown, and each button
	 * or cancel path resets it to null.
	 */
	private static AlertDialog m_curAlertDialog = null;
	
	// Previous flash message
	private String m_prevPicture = "";
	private String m_prevText = "";
	private String m_prevAction = "";
	private int m_prevVersion = 0;

	Context mContext;
	Context mAppContext;
	
	ServerManager mServerManager;
	
	public FlashMsgListener()
	{
		synchronized(FlashMsgListener.class)
		{
			m_theListener = this;
		}
	}
	
	public static FlashMsgListener getInstance()
	{
		return m_theListener;
	}
	
	public void startListeningForFlashMessages(ServerManager sm, Context context)
	{
		if (sm == null)
		{
			Log.e(TAG, "NULL ServerManager!");
		}
		else
		{
			final int myInstance = ++m_currentInstance;

			mServerManager = sm;
			mContext = context;
			mAppContext = context.getApplicationContext();

			Thread thread = new Thread()
			{
				public void run()
				{
					long delay = 5000; // wait 5 sec before the first check
					
					while (Util.m_loggedIn && (myInstance == m_currentInstance))
					{
						try
						{
							Thread.sleep(delay);

							// double the wait after each check: 5, 10, 20, 40, etc secs
							if ((delay *= 2) > 5 * 60 * 1000) 
							{
								// Sleeps go 5, 10, 20, 40, 80, 160 s; the next doubling gives 320
								// s, so every later wait is clamped to 300 s.
								delay = 5 * 60 * 1000; // 5 min Max delay 
							}
						}
						catch (InterruptedException e)
						{
							// An interrupt skips the doubling and restarts the backoff at 5 s, and
							// the check below still runs at once.
							delay = 5000; // reset to the short delay
						}
			
						checkForFlashMessage();
					}
					
					try
					{
						synchronized(FlashMsgListener.class)
						{
							// Clears the static listener only if no newer FlashMsgListener has
							// replaced it in the meantime.
							if (m_theListener == FlashMsgListener.this)
							{
								m_theListener = null;
							}
						}
					}
					catch (Exception e)
					{
					}					
				}
			};
		
			thread.start();
		}
	}
	
	private void checkForFlashMessage()
	{
		mServerManager.checkForFlashMessage(new ServerManager.ServerResultListener()
		{
			public void receiveResult(Object result, String request)
			{
				Log.i(TAG, "checkForFlashMessage result " + (result == null ? "null" : result.toString()));

				// Anything other than a map is logged as an error and leaves the stored previous
				// message unchanged.
				if (result == null || !(result instanceof Map<?,?>))
				{
					if (result != null)
						Log.e(TAG, "Error checking for flash messages: " + result.toString());
					else
						Log.e(TAG, "Error checking for flash messages: Result null");
					
					return;
				}
				else
				{
					Map<String, Object> resultMap = (HashMap<String, Object>) result;
					
					final String imageUrl = (String)resultMap.get("picture");
					final String text = (String)resultMap.get("text");
					final String actionUrl = (String)resultMap.get("action");
					final int version = (Integer)resultMap.get("version");

					// if this message is the same as the last one we saw,
					// mark it as old
					if (imageUrl.equals(m_prevPicture) &&
						text.equals(m_prevText) &&
						actionUrl.equals(m_prevAction) &&
						version == m_prevVersion)
					{
						Log.i(TAG, "Flash message version " + version + " is old.");
					}
					else
					{
						// Recorded before showing, so an identical message on the next poll is
						// logged as old instead of shown again.
						m_prevPicture = imageUrl;
						m_prevText = text;
						m_prevAction = actionUrl;
						m_prevVersion = version;
						Log.i(TAG, "Flash message version " + version + " is new.");

						showFlashMessage(m_prevPicture, m_prevText, m_prevAction);
					}
				}
			}
		});
	}
	
	private void showFlashMessage(String imageUrl, final String text, final String actionUrl)
	{
		final Context appContext = mAppContext;
		// The dialog needs the active activity's UI thread, but the link is opened from the
		// application context, which is why the intent carries FLAG_ACTIVITY_NEW_TASK.
		final Activity activity = IMVUFragmentActivity.getActive();
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
		        // A message that arrives while a dialog is open is dropped here, yet it was
		        // already recorded as previous, so it will not be shown later.
		        if (m_curAlertDialog == null)
		        {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					m_curAlertDialog = builder.setMessage(text)
						.setPositiveButton("Open", new DialogInterface.OnClickListener()
						{
			               public void onClick(DialogInterface dialog, int id)
			               {
			            	   m_curAlertDialog = null;
			            	   
			            	   Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrl))
			            		   									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	   
			            	   appContext.startActivity(intent);
			               }
						})
						.setNegativeButton("Back", new DialogInterface.OnClickListener()
						{
			               public void onClick(DialogInterface dialog, int id)
			               {
			            	   m_curAlertDialog = null;
			               }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
			               public void onCancel(DialogInterface dialog)
			               {
			            	   // Left with the back key or a tap outside
			            	   m_curAlertDialog = null;
			               }
						})
						.create();

					m_curAlertDialog.show();
		        }
			}
		});
	}
}
