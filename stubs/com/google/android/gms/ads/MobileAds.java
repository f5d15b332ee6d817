// Stand-in for the ads SDK's MobileAds: ad services are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to set up: the stand-in serves no ads. */
    public static void initialize(Context context, String applicationId) {
    }
}
