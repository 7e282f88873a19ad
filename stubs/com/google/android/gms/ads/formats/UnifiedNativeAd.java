// Stand-in for the AdMob SDK's native ad type, which the app only names.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
