// Stand-in for com.miui.referrer.api.GetAppsReferrerStateListener, of an optional referrer library
// that AppsFlyer 6.9.0 refers to and no registry serves. The JVM's verifier needs the type to exist;
// nothing here calls it.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
