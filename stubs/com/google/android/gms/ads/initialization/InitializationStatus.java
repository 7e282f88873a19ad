// Stand-in for the AdMob SDK's initialization status.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
