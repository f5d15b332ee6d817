// Stand-in for the ads SDK's banner: ad services are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a placeholder where the banner's ad would be. */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
