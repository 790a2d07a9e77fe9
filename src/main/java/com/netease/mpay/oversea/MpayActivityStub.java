/*
 * A transparent host activity that builds a delegate object from the class name in its
 * "class_name" intent extra and passes each lifecycle callback on to it. ActivityDelegate.launch
 * points an intent at this stub and stores the delegate type's name, so one declared activity can
 * host any delegate subclass. onCreate loads the delegate, attaches this activity, then calls
 * onCreate2; if the name is missing or loading fails, the stub finishes at once. Alongside the
 * delegate, the stub saves and restores the shared SavedStateHolder singleton and reapplies window
 * flags on create, on focus gain and on restart.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;

import com.netease.mpay.oversea.common.utils.ErrorLogger;
import com.netease.mpay.oversea.common.utils.WindowHelper;
import com.netease.mpay.oversea.state.SavedStateHolder;
import com.netease.mpay.oversea.widget.WindowFlagHelper;

public class MpayActivityStub extends Activity {

    /**
     * Stays null when the extra is missing or the class cannot be built, so each forwarding
     * callback checks for null before calling it.
     */
    private ActivityDelegate delegate;

    /**
     * Receives the lifecycle callbacks of the hosting stub activity; created by class name
     * from the "class_name" intent extra.
     */
    public abstract static class ActivityDelegate {
        protected Activity activity;

        /**
         * Needs a no-argument constructor reachable by reflection; any Exception, including a
         * missing class or a failed cast, yields null, which onCreate turns into finish().
         */
        public static ActivityDelegate fromClassName(String className) {
            try {
                Class<?> clz = Class.forName(className);
                return (ActivityDelegate) clz.getDeclaredConstructor().newInstance();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Replaces any component already set on the intent, so it always opens the stub; the
         * result comes back to the host's onActivityResult with requestCode.
         */
        protected static void launch(Activity host, Class<?> delegateType, Intent intent, int requestCode) {
            intent.setClass(host, MpayActivityStub.class);
            intent.putExtra("class_name", delegateType.getName());
            host.startActivityForResult(intent, requestCode);
        }

        /**
         * Called by the stub before onCreate2, so the activity field is already set when a
         * subclass's onCreate2 runs.
         */
        void attach(Activity activity) {
            this.activity = activity;
        }

        /**
         * Drops the reference to the destroyed activity; an override that does not call super
         * keeps it.
         */
        public void onDestroy2() {
            activity = null;
        }

        public void onWindowFocusChanged2(boolean bHasFocus) {
        }

        public void onCreate2(@Nullable Bundle savedInstanceState) {
        }

        public void onPause2() {
        }

        public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        }

        public void onResume2() {
        }

        public void onRestart2() {
        }

        public void onStart2() {
        }

        public void onStop2() {
        }

        public void onRestoreInstanceState2(Bundle savedInstanceState) {
        }

        public void onSaveInstanceState2(Bundle outState) {
        }

        public void onBackPressed2() {
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        if (window != null) {
            // With a transparent window background, only the loading layout and whatever the
            // delegate draws are visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        setContentView(R.layout.netease_mpay_oversea__loading_layout);

        // Run again from onConfigurationChanged, so the window adjustment follows rotation and
        // size changes.
        WindowHelper.adjustWindow(this);

        // Failures are swallowed here so a window-flag problem cannot stop the delegate from being
        // created.
        try {
            WindowFlagHelper.applyFlags(window);
        } catch (Throwable ignore) {
        }

        String className = getIntent().getStringExtra("class_name");
        if (TextUtils.isEmpty(className)) {
            finish();
            return;
        }

        // attach must run before onCreate2, or the delegate's activity field would still be null
        // inside it.
        delegate = ActivityDelegate.fromClassName(className);
        if (delegate != null) {
            delegate.attach(this);
            delegate.onCreate2(savedInstanceState);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (delegate != null) {
            delegate.onDestroy2();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus) {
        super.onWindowFocusChanged(bHasFocus);

        if (bHasFocus) {
            try {
                WindowFlagHelper.applyFlags(getWindow());
            } catch (Throwable e) {
                // Unlike onCreate and onRestart, a failure when focus returns is logged rather
                // than silently ignored.
                ErrorLogger.log(e);
            }
        }

        if (delegate != null) {
            delegate.onWindowFocusChanged2(bHasFocus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (delegate != null) {
            delegate.onActivityResult2(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (delegate != null) {
            delegate.onResume2();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (delegate != null) {
            delegate.onPause2();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            WindowFlagHelper.applyFlags(getWindow());
        } catch (Throwable ignore) {
        }

        if (delegate != null) {
            delegate.onRestart2();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (delegate != null) {
            delegate.onStart2();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (delegate != null) {
            delegate.onStop2();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The singleton is restored first, so the delegate's onRestoreInstanceState2 already sees
        // the restored shared state.
        SavedStateHolder.getInstance().restore(savedInstanceState);

        if (delegate != null) {
            delegate.onRestoreInstanceState2(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The shared state goes into the same bundle before the delegate adds its own entries.
        SavedStateHolder.getInstance().save(outState);

        if (delegate != null) {
            delegate.onSaveInstanceState2(outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the window is re-adjusted; the delegate receives no callback for configuration
        // changes.
        WindowHelper.adjustWindow(this);
    }

    @Override
    public void onBackPressed() {
        // The delegate is told before the stub finishes, so a result it sets is still sent.
        if (delegate != null) {
            delegate.onBackPressed2();
        }

        super.onBackPressed();
    }
}
