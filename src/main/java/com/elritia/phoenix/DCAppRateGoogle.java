/*
 * Uses the store ID from native code, or the package name when that is null or empty, and opens
 * that page through a market: link first and the web store URL second.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the game's page in the Play Store app, or on the web store when no app takes the market
 * link. The page is the store ID from native code, or the package name when there is none.
 */
public class DCAppRateGoogle extends DCAppRate
{
	@Override
	protected void showAppStorePage()
	{
		Activity activity = DCCore.getInstance().getActivity();
		String id = nativeGetStoreID();
		if (id == null || id.isEmpty())
		{
			id = activity.getPackageName();
		}
		// With no app for market: links, startActivity throws ActivityNotFoundException, and the
		// same ID is then opened as an https store page.
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		}
		catch (ActivityNotFoundException exc)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}
}
