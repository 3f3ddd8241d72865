/*
 * Hands mail and SMS to the device. sendMail fills an ACTION_SEND intent for a mail app, while
 * sendText either opens the SMS app with the recipients and text or, when quiet, sends the text
 * directly through SmsManager. Intents are started on the page activity taken from the binder, and
 * JSON address arrays are turned into string arrays first.
 */
package com.quadaza.mowbly.android.feature;

import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;

public class MessageFeature extends BaseFeature
{
	public static final String NAME = "message";

	public MessageFeature()
	{
		super(NAME);
	}

	/** Opens the mail app with the message filled in. */
	@Method(args = { @Argument(name = "to", type = JsonArray.class), @Argument(name = "subject", type = String.class),
			@Argument(name = "body", type = String.class), @Argument(name = "cc", type = JsonArray.class),
			@Argument(name = "bcc", type = JsonArray.class) }, async = true)
	public Response sendMail(JsonArray to, String subject, String body, JsonArray cc, JsonArray bcc)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the choice to apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, toArray(to));
		intent.putExtra(Intent.EXTRA_CC, toArray(cc));
		intent.putExtra(Intent.EXTRA_BCC, toArray(bcc));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return start(intent);
	}

	/**
	 * Sends the text to every recipient through the SMS manager when quiet, else opens the SMS app
	 * with it.
	 */
	@Method(args = { @Argument(name = "to", type = JsonArray.class), @Argument(name = "message", type = String.class),
			@Argument(name = "quiet", type = boolean.class) }, async = true, callback = true)
	public Response sendText(JsonArray to, String message, boolean quiet, String callbackId)
	{
		String[] recipients = toArray(to);
		if (!quiet)
		{
			// Recipients are joined by semicolons into one URI; for example, ["123","456"] gives
			// "smsto:123;456".
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", recipients)));
			intent.putExtra("sms_body", message);
			return start(intent);
		}
		SmsManager sms = SmsManager.getDefault();
		for (String recipient : recipients)
		{
			// divideMessage splits a text longer than one SMS into parts; with no sent or delivery
			// intents, the empty Response below is answered whatever happens to the messages.
			sms.sendMultipartTextMessage(recipient, null, sms.divideMessage(message), null, null);
		}
		return new Response();
	}

	/** Starts the app for the intent; with none, the binder answers the page with the error. */
	private Response start(Intent intent)
	{
		((FeatureBinder) binder).getActivity().startActivity(intent);
		return new Response();
	}

	private static String[] toArray(JsonArray values)
	{
		// A null array gives an empty one, so absent cc or bcc fields yield empty extras.
		String[] array = new String[values == null ? 0 : values.size()];
		for (int i = 0; i < array.length; i++)
		{
			// Each element must be a primitive; an object or array here throws, and the binder
			// answers that as an error.
			array[i] = values.get(i).getAsString();
		}
		return array;
	}
}
