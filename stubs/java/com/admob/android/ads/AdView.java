/*
 * Stand-in for the ad SDK's banner view: no ad service is rebuilt here. It serves no ads; each
 * request (made when keywords are set) tells the listener on the UI thread that no ad came.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public interface AdListener
	{
		void onReceiveAd(AdView adView);

		void onFailedToReceiveAd(AdView adView);
	}

	private AdListener mListener;
	private String mKeywords;

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public String getKeywords()
	{
		return mKeywords;
	}

	public void setKeywords(String keywords)
	{
		mKeywords = keywords;
		post(new Runnable()
		{
			public void run()
			{
				// Unlike the SDK, this never reports a received ad.
				if (mListener != null)
					mListener.onFailedToReceiveAd(AdView.this);
			}
		});
	}
}
