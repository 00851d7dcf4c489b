// Stand-in for Google's AdWords conversion tracking (not served by any registry): logs each call.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		Log.i("AdWordsConversionReporter", "reportWithConversionId(" + context.getPackageName() + ", " + conversionId
				+ ", " + label + ", " + value + ", " + isRepeatable + ")");
	}
}
