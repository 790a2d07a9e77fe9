/*
 * Tests for MpayActivityStub, which hosts an ActivityDelegate named in its launch intent and
 * forwards the activity's callbacks to it. TestDelegate appends each forwarded call to the static
 * calls list. It also stores itself in last on construction, so the test can reach the instance
 * the stub made. Both fields are static, so tests that read calls clear it first. launchFromHost
 * builds a launch intent the way a game does and checks it before use.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.state.SavedStateHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MpayActivityStubTest {
    static final List<String> calls = new ArrayList<>();
    static TestDelegate last;

    public static class TestDelegate extends MpayActivityStub.ActivityDelegate {
        public TestDelegate() { last = this; }
        @Override public void onCreate2(Bundle b) { calls.add("create:" + (activity instanceof MpayActivityStub)); }
        @Override public void onStart2() { calls.add("start"); }
        @Override public void onRestart2() { calls.add("restart"); }
        @Override public void onResume2() { calls.add("resume"); }
        @Override public void onWindowFocusChanged2(boolean f) { calls.add("focus:" + f); }
        @Override public void onActivityResult2(int req, int res, Intent d) { calls.add("result:" + req + "," + res); }
        @Override public void onBackPressed2() { calls.add("back"); }
        @Override public void onPause2() { calls.add("pause"); }
        @Override public void onStop2() { calls.add("stop"); }
        @Override public void onSaveInstanceState2(Bundle b) { calls.add("save"); }
        /**
         * Reads SavedStateHolder rather than the bundle, showing what the stub put back on
         * restore.
         */
        @Override public void onRestoreInstanceState2(Bundle b) {
            calls.add("restore:" + SavedStateHolder.getInstance().getState().getString("k"));
        }
        @Override public void onDestroy2() { calls.add("destroy"); super.onDestroy2(); }
    }

    private static Intent launchFromHost() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // launch is expected to start MpayActivityStub for result with request code 7, keeping the
        // caller's extra x.
        TestDelegate.launch(host, TestDelegate.class, new Intent().putExtra("x", 1), 7);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(MpayActivityStub.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("x", 0));
        return started.intent;
    }

    @Test
    public void launchedDelegateGetsEveryLifecycleCall() {
        calls.clear();
        ActivityController<MpayActivityStub> c =
                Robolectric.buildActivity(MpayActivityStub.class, launchFromHost()).setup();
        MpayActivityStub stub = c.get();
        ViewGroup content = stub.findViewById(android.R.id.content);
        // The stub's content holds a container whose first child is a ProgressBar, and its window
        // must have the full screen flag.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        assertNotEquals(0, stub.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertSame(stub, last.activity);

        c.windowFocusChanged(true);
        stub.onActivityResult(3, Activity.RESULT_OK, null);
        // restart brings a second start and resume, and saveInstanceState adds save.
        c.pause().stop().restart().resume().saveInstanceState(new Bundle());
        stub.onBackPressed();
        assertTrue(stub.isFinishing());
        c.pause().stop().destroy();
        // The order is part of the check: back comes after save, and result:3,-1 shows RESULT_OK
        // forwarded as -1.
        assertEquals("[create:true, start, resume, focus:true, result:3,-1, pause, stop, restart, start, "
                + "resume, save, back, pause, stop, destroy]", calls.toString());
        // onDestroy2's super call clears the delegate's activity.
        assertNull(last.activity);
    }

    @Test
    public void missingOrUnknownClassNameFinishes() {
        // One intent names a class that does not exist, the other has no class_name at all. Both
        // must leave the stub finishing and still let it pass through the rest of the lifecycle.
        Intent unknown = launchFromHost().putExtra("class_name", "com.example.NoSuchDelegate");
        Intent missing = launchFromHost();
        missing.removeExtra("class_name");
        for (Intent i : new Intent[] {missing, unknown}) {
            ActivityController<MpayActivityStub> c = Robolectric.buildActivity(MpayActivityStub.class, i).setup();
            assertTrue(c.get().isFinishing());
            c.windowFocusChanged(true).pause().stop().destroy();
        }
    }

    @Test
    public void sharedStateSurvivesRecreate() {
        calls.clear();
        Intent intent = launchFromHost();
        SavedStateHolder.getInstance().getState().putString("k", "v");
        Bundle saved = new Bundle();
        ActivityController<MpayActivityStub> c = Robolectric.buildActivity(MpayActivityStub.class, intent).setup();
        c.pause().stop().saveInstanceState(saved).destroy();
        SavedStateHolder.getInstance().getState().clear(); // the process dies with its statics
        // A new stub built from the saved bundle is expected to restore the holder's state, which
        // the delegate reads back as v.
        Robolectric.buildActivity(MpayActivityStub.class, intent).setup(saved);
        assertTrue(calls.contains("restore:v"));
    }
}
