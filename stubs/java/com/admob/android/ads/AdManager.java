/*
 * Stand-in for the ad SDK's AdManager: no ad service is rebuilt here. It only keeps the
 * publisher id, which comes from the manifest's ADMOB_PUBLISHER_ID meta-data until one is set.
 */
package com.admob.android.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AdManager
{
	private static String sPublisherId;

	public static String getPublisherId(Context context)
	{
		if (sPublisherId == null)
		{
			try
			{
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				sPublisherId = info.metaData.getString("ADMOB_PUBLISHER_ID");
			}
			catch (Exception e)
			{
			}
		}
		return sPublisherId;
	}

	public static void setPublisherId(String publisherId)
	{
		sPublisherId = publisherId;
	}
}
