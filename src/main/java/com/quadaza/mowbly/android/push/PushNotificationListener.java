/*
 * Callback interface through which a received InboxMessage is delivered.
 */
package com.quadaza.mowbly.android.push;

public interface PushNotificationListener {

	void onReceive(InboxMessage message);
}
