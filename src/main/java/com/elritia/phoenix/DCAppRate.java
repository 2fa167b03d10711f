/*
 * Shows a three-button rating prompt on the UI thread and reports the user's choice to native
 * code; subclasses decide how the store page is opened. Titles, messages and labels come from
 * string resources looked up by name in the app's package, falling back to built-in English
 * defaults, with {app_name} replaced by the full app name. The feedback button builds a support
 * email whose recipient and user ID come from native code and whose body is filled from DCApp and
 * device build fields. If no app can send it, the choice is reported as not now.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.Toast;

public abstract class DCAppRate
{
	// Resource names
	private static final String TITLE_RESOURCE_NAME			= "apprate_title";
	private static final String MESSAGE_RESOURCE_NAME		= "apprate_message";
	private static final String RATE_RESOURCE_NAME			= "apprate_rate";
	private static final String FEEDBACK_RESOURCE_NAME		= "apprate_feedback";
	private static final String NOTNOW_RESOURCE_NAME		= "apprate_notnow";
	private static final String SENDEMAIL_RESOURCE_NAME		= "apprate_sendemail";
	private static final String NOEMAIL_RESOURCE_NAME		= "apprate_noemail";

	// Resource defaults
	private static final String DEFAULT_TITLE_TEXT			= "Rate {app_name}?";
	private static final String DEFAULT_MESSAGE_TEXT		= "If you're enjoying playing {app_name} please take a moment to rate it.";
	private static final String DEFAULT_RATE_TEXT			= "Rate";
	private static final String DEFAULT_FEEDBACK_TEXT		= "Send Feedback";
	private static final String DEFAULT_NOTNOW_TEXT			= "Not Now";
	private static final String DEFAULT_SENDEMAIL_TEXT		= "Send email...";
	private static final String DEFAULT_NOEMAIL_TEXT		= "There are no email clients installed.";

	/**
	 * Tokens are replaced literally with String.replace, so every occurrence is swapped; only
	 * {app_name} is replaced in dialog texts, the other tokens only in the email body.
	 */
	private static final String APP_NAME_TOKEN				= "{app_name}";
	private static final String APP_BUNDLE_TOKEN			= "{app_bundle}";
	private static final String APP_VERSION_TOKEN			= "{app_version}";
	private static final String DEVICE_TOKEN				= "{device}";
	private static final String OS_TOKEN					= "{os}";
	private static final String USER_ID_TOKEN				= "{userid}";

	private static final String SUPPORT_EMAIL_SUBJECT		= "User Feedback for {app_name}";
	/**
	 * Each line ends with the platform line separator, and a final separator leaves an empty line
	 * after the user ID.
	 */
	private static final String SUPPORT_EMAIL_TEXT			= "App Name: {app_name} ({app_bundle})" + System.lineSeparator() +
															  "App Version: {app_version}" + System.lineSeparator() +
															  "Device: {device}" + System.lineSeparator() +
															  "OS: {os}" + System.lineSeparator() +
															  "User ID: {userid}" + System.lineSeparator() +
															  System.lineSeparator();

	// Constructors
	public DCAppRate()
	{
		// Init native side
		nativeInit();
	}

	// Public functions used to show app rate dialog at appropriate times
	public void showAppRateDialog()
	{
		// Run on UI thread
		DCCore.runOnUiThread(new Runnable()
		{
			// The activity and its resources are fetched when this runs, not when
			// showAppRateDialog was called.
			@Override
			public final void run()
			{
				// Store resources for easy access
				Resources resources = DCCore.getInstance().getActivity().getResources();
				// Now build the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(DCCore.getInstance().getActivity());
				builder.setTitle(getResourceString(resources, TITLE_RESOURCE_NAME, DEFAULT_TITLE_TEXT))
						.setMessage(getResourceString(resources, MESSAGE_RESOURCE_NAME, DEFAULT_MESSAGE_TEXT))
						.setPositiveButton(getResourceString(resources, RATE_RESOURCE_NAME, DEFAULT_RATE_TEXT), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Native code is told before the store page is opened.
								nativeOnRateDismiss();
								showAppStorePage();
							}
						})
						.setNeutralButton(getResourceString(resources, FEEDBACK_RESOURCE_NAME, DEFAULT_FEEDBACK_TEXT), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// A failed email launch is reported as not now, so native code
								// sees feedback only when a chooser actually opened.
								if (showSupportEmail())
								{
									nativeOnFeedbackDismiss();
								}
								else
								{
									nativeOnNotNowDismiss();
								}
							}
						})
						.setNegativeButton(getResourceString(resources, NOTNOW_RESOURCE_NAME, DEFAULT_NOTNOW_TEXT), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								// Cancelling the dialog with back or an outside tap calls none of
								// the three button listeners, so native code then gets no
								// notification.
								nativeOnNotNowDismiss();
							}
						});
				// And create it
				Dialog appRateDialog = builder.create();
				// Now show
				appRateDialog.show();
			}
		});
	}

	// Protected functions
	protected abstract void showAppStorePage();

	// Protected native functions
	protected static native String nativeGetStoreID();

	// Private functions
	private boolean showSupportEmail()
	{
		boolean retVal = true;
		// Build the email intent
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL expects an array of addresses; here it holds the single address from native
        // code.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {nativeGetSupportEmail()});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, doAppNameTokenReplacement(SUPPORT_EMAIL_SUBJECT));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, doFullTokenReplacement(SUPPORT_EMAIL_TEXT));
		// Now use it
		Activity activity = DCCore.getInstance().getActivity();
		try
		{
			// Starting the chooser throws ActivityNotFoundException when no installed app handles
			// the intent.
			activity.startActivity(Intent.createChooser(emailIntent, getResourceString(activity.getResources(), SENDEMAIL_RESOURCE_NAME, DEFAULT_SENDEMAIL_TEXT)));
		}
		catch (ActivityNotFoundException exc)
		{
			// Show warning
			Toast.makeText(activity, getResourceString(activity.getResources(), NOEMAIL_RESOURCE_NAME, DEFAULT_NOEMAIL_TEXT), Toast.LENGTH_SHORT).show();
			retVal = false;
		}
		// Return status
		return retVal;
	}

	// Native functions
	private native void	nativeInit();
	private native void nativeOnRateDismiss();
	private native void nativeOnFeedbackDismiss();
	private native void nativeOnNotNowDismiss();
	private static native String nativeGetSupportEmail();
	private static native String nativeGetUserID();

	// Private helpers
	private static String doAppNameTokenReplacement(String string)
	{
		return string.replace(APP_NAME_TOKEN, DCCore.getInstance().getDCApp().getAppFullName());
	}

	private static String doFullTokenReplacement(String string)
	{
		// Get the app instance
		DCApp app = DCCore.getInstance().getDCApp();
		// Perform replacements in given string
		string = string.replace(APP_NAME_TOKEN, app.getAppFullName());
		string = string.replace(APP_BUNDLE_TOKEN, app.getPackageName());
		// A version name "1.2" with code 12 becomes "1.2 (12)".
		string = string.replace(APP_VERSION_TOKEN, app.getCurrentVersion() + " (" + app.getCurrentVersionCode() + ")");
		// Manufacturer and model are joined by a single space.
		string = string.replace(DEVICE_TOKEN, Build.MANUFACTURER + " " + Build.MODEL);
		string = string.replace(OS_TOKEN, Build.VERSION.RELEASE);
		string = string.replace(USER_ID_TOKEN, nativeGetUserID());
		return string;
	}

	private static String getResourceString(Resources resources, String resourceName, String defaultString)
	{
		String retVal = defaultString;
		// Look up resource string
		int stringID = resources.getIdentifier(resourceName, "string", DCCore.getInstance().getDCApp().getPackageName());
		if (stringID != 0)
		{
			// Get the localized string
			retVal = resources.getString(stringID);
		}
		// Now perform token replacement(s)
		retVal = doAppNameTokenReplacement(retVal);
		// Return result
		return retVal;
	}
}
