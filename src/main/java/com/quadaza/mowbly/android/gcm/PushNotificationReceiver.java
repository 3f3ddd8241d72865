/*
 * Handles the app's push-notification broadcast by reading the GCM data bundle's short keys into
 * an InboxMessage. A user message is stored and shown as a notification, and an admin message is
 * recorded and may trigger a device wipe. onReceive ends the ordered broadcast, calls
 * performAction, then sends the receipt the sending service waits on. Wipe work runs off the main
 * thread in WipeDataAsyncTask, which calls performWipeAction and then the onWipeDataComplete hook.
 */
package com.quadaza.mowbly.android.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.PushNotificationManager;
import com.quadaza.mowbly.enterprise.R;

import java.io.File;

public class PushNotificationReceiver extends BroadcastReceiver {

	/**
	 * These are values of the "a" key: 0 marks a user message, and any other value takes the admin
	 * branch, where only 1 triggers the wipe.
	 */
	public static final int ACTION_CUSTOM = 0;
	public static final int ACTION_WIPE = 1;
	
	public PushNotificationReceiver() {
	}

	/**
	 * The first receiver of the ordered broadcast handles it and ends it there: the page
	 * activity's (priority 2) while it lives, otherwise the default one. So a message is stored
	 * and shown once, and a wipe runs once.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		abortBroadcast();
		Bundle data = intent.getExtras().getBundle("data");
		performAction(context, data);
		// Tells the sending service that the message is handled, so it may end.
		((ResultReceiver) intent.getParcelableExtra("receipt")).send(0, null);
	}

    /**
     * Called when message received from GCM
     */
    protected void performAction(Context context, Bundle data) {
        String actionString = data.getString("a");
        // A bundle without "a" does nothing. For example, "a"="0" takes the user branch, and
        // "a"="1" takes the admin branch and starts a wipe.
        if(actionString != null) {
        	int action = Integer.parseInt(actionString);
        	if(action == ACTION_CUSTOM) {
        		String accountname = data.getString("u");
        		if(accountname == null) {
        			accountname = EnterpriseMowbly.AnonymousName;
        		}
        		
        		//If accountname is anonymous, bypass the check
        		if(!accountname.equals(EnterpriseMowbly.AnonymousName)) {
        			//Verify if the notification targets a user who is available in the device
        			UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();
        			// A named user must match one of the device's native accounts; otherwise the
        			// message is neither stored nor shown.
        			Account acc = uam.getNativeAccountByName(accountname);
        			if(acc == null) {
        				//Target not found. Ignore notification.
        				return;
        			}
        		}
        		
        		InboxMessage message = new InboxMessage();
        		// Each key feeds the setter beside it, and "id", "s" and "p" are parsed, so they
        		// must hold numeric strings.
        		message.setId(Long.parseLong(data.getString("id")));
        		message.setAccountName(accountname);
        		message.setAction(action);
        		message.setSpace(Integer.parseInt(data.getString("s")));
        		message.setPackId(Long.parseLong(data.getString("p")));
        		message.setData(data.getString("d"));
        		message.setTitle(data.getString("t"));
        		message.setMessage(data.getString("m"));        
        		
        		onCustomNotificationReceived(context, message);
        		
        	} else { //Admin action
        		InboxMessage message = new InboxMessage();
        		// Admin messages keep only id and action, and the full bundle is passed along so
        		// the wipe task receives it.
        		message.setId(Long.parseLong(data.getString("id")));
        		message.setAction(action);
        		onAdminNotificationReceived(context, message, data);
        	}
        }
    }
    
    protected void onAdminNotificationReceived(Context context, InboxMessage message, Bundle data) {
    	PushNotificationManager manager = EnterpriseMowbly.getPushNotificationManager();
		
    	// The admin message is recorded through the push manager before any wipe starts.
    	manager.onReceive(message);
    	
		if (message.getAction() == ACTION_WIPE) {			
			// The wipe removes accounts and deletes files on a background thread, and onReceive
			// returns without waiting for it.
			new WipeDataAsyncTask(context, data).execute();			
		}
    }
    
    protected void onCustomNotificationReceived(Context context, InboxMessage message) {
		//Add message to database
		PushNotificationManager manager = EnterpriseMowbly.getPushNotificationManager();
		manager.onReceive(message);
		
		//Show notification 
		showNotification(context, message);		
    }

	/**
	 * This hook runs on the main thread after the wipe finishes; it is empty here so subclasses
	 * can fill it.
	 */
	protected void onWipeDataComplete() {

	}

	protected void performWipeAction(Context context, Bundle data) {
		// Remove all accounts 
		AccountManager accountManager = AccountManager.get(context);		
		// Only the accounts that the UserAccountManager reports as native are removed, and each
		// removeAccount call is given no callback, so its result is not awaited.
		Account[] accounts = EnterpriseMowbly.getUserAccountManager().getNativeAccounts();
		if (accounts != null && accounts.length > 0) {
			for (Account account : accounts) {
				accountManager.removeAccount(account, null, null);
			}
		}
		//Delete all files created by the app
		File cache = context.getCacheDir();
		// The cache directory's parent is the app's data directory, and every entry in it except
		// "lib" is deleted recursively.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Deletion goes depth first, removing children before their parent. The first failure stops
	 * the walk, returns false and leaves the remaining entries in place. A plain file skips the
	 * loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}	
	
	/**
	 * Holds the receiver's context and bundle for the background call; it is a non-static inner
	 * class, so it calls the outer receiver's methods.
	 */
	private class WipeDataAsyncTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private Bundle data;
		
		public WipeDataAsyncTask(Context context, Bundle data) {
			this.context = context;
			this.data = data;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			performWipeAction(context, data);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onWipeDataComplete();
		}
	}
	
	
	// Put the message into a notification and post it.
	private void showNotification(Context context, InboxMessage message) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    // Tapping the notification opens the app's page activity with the fromNotification extra
	    // set, and setAutoCancel removes the notification at that point.
	    Intent i = new Intent(context, ((Mowbly)context.getApplicationContext()).getPageActivityClass());
	    i.putExtra(EnterpriseMowbly.fromNotification, true);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,  0);
		Bitmap largeIcon = 
			((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon)).getBitmap();
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
				        .setLargeIcon(largeIcon)
				        .setSmallIcon(R.drawable.icon)
				        .setContentTitle(message.getTitle())
				        .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()))
				        .setContentText(message.getMessage())
				        .setSound(soundUri)
				        .setContentIntent(contentIntent)
				        .setAutoCancel(true);

		// The message id, narrowed to int, serves as the notification id, so a repeated id
		// replaces the earlier notification instead of adding a new one.
		mNotificationManager.notify((int)message.getId(), mBuilder.build());
	}
}
