// Stand-in for com.google.android.ads.nativetemplates.TemplateView (AdMob native templates, not
// served here): a FrameLayout that keeps the styles (main background) and the native ad it is
// given. The stand-in ad loaders never fill an ad, so it is never given one here.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    private NativeAd nativeAd;

    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getMainBackgroundColor() != null) {
            setBackground(styles.getMainBackgroundColor());
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Stored only; the template also shows the ad.
        this.nativeAd = nativeAd;
    }
}
