// Stand-in for Google Mobile Ads NativeExpressAdView: an empty view group; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends BaseAdView {

	public NativeExpressAdView(Context context) {
		super(context, null);
	}

	public NativeExpressAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
