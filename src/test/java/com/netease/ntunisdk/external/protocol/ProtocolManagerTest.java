/*
 * Robolectric tests for ProtocolManager, which shows a base protocol in a paged dialog and can
 * open a linked sub protocol. The Sdk class does nothing itself and is registered with SdkMgr, so
 * the manager reads flags from its property store, writes USER_COMPACT_OPEN and COMPACT_ACCEPTED
 * back to it, and reports protocolFinish codes into codes. show builds a manager from a base text
 * and a "license" sub protocol whose url matches the link that lines() puts first. It then shows
 * the base dialog, idles the main looper and returns the newest dialog. Other helpers read the
 * "k/n" page label, the text Layout and view visibility, and tap or click views.
 */
package com.netease.ntunisdk.external.protocol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.text.Html;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.base.*;
import com.netease.ntunisdk.external.protocol.data.GlobalInfo;
import com.netease.ntunisdk.external.protocol.data.ProtocolInfo;
import com.netease.ntunisdk.external.protocol.view.ProtocolView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {
    /**
     * Every override is empty or returns a blank value, so only SdkBase's property store and
     * result listener take part in the tests.
     */
    static class Sdk extends SdkBase {
        Sdk() { super(null); }
        public void init(OnFinishInitListener l) {}
        public void login() {}
        public void logout() {}
        public String getChannel() { return ""; }
        public String getLoginUid() { return ""; }
        public String getLoginSession() { return ""; }
        public String getSDKVersion() { return ""; }
        protected String getUniSDKVersion() { return ""; }
        public void share(ShareInfo s) {}
        public void checkOrder(OrderInfo o) {}
        public void extendFunc(String j) {}
        public boolean hasPlatform(String p) { return false; }
        public void openManager() {}
        public void upLoadUserInfo() {}
        public void sdkOnActivityResult(int a, int b, Intent d) {}
        public void sdkOnResume() {}
    }

    Activity act;
    Sdk sdk = new Sdk();
    ProtocolManager mgr;
    /**
     * protocolFinish codes in call order: 1 after accept and 2 after reject, as the tests show.
     */
    List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.setInst(sdk);
        sdk.setResultListener(new OnResultListener() {
            public void protocolFinish(int code) { codes.add(code); }
        });
    }

    /**
     * The title is the sort and the accept label is the sort plus " yes", so asserts can tell
     * which protocol a dialog shows.
     */
    static ProtocolInfo info(String sort, String url, String text) {
        ProtocolInfo p = new ProtocolInfo();
        p.sort = sort;
        p.url = url;
        p.text = text;
        p.globalInfo = new GlobalInfo();
        p.globalInfo.title = sort;
        p.globalInfo.accept = sort + " yes";
        return p;
    }

    // n short lines, the first starts with a link to the license
    static String lines(int n, String tail) {
        StringBuilder sb = new StringBuilder("<a href=\"https://x.test/lic\">License</a> here");
        for (int i = 1; i < n; i++) sb.append("<br>Line ").append(i);
        return sb.append(tail).toString();
    }

    Dialog show(int type, String text) {
        // type is passed through unchanged; in linksOpenBrowserOrSubProtocol, type 1 sends a link
        // tap to the browser and type 3 opens the sub protocol.
        mgr = new ProtocolManager(act, type, info("base", null, text), info("license", "https://x.test/lic", lines(9, "")));
        mgr.showBaseProtocolDialog();
        return idle();
    }

    static Dialog idle() {
        // Dialogs appear through posted tasks, so the looper is drained before the newest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String page(Dialog d) {
        return text(d, R.id.uni_p_page_tv);
    }

    static Layout layout(Dialog d) {
        return ((ProtocolView) d.findViewById(R.id.uni_p_tv)).getLayout();
    }

    static Dialog click(Dialog d, int id) {
        d.findViewById(id).performClick();
        return idle();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static int vis(Dialog d, int id) {
        return d.findViewById(id).getVisibility();
    }

    @Test
    public void longBaseProtocolOpensPaged() {
        // 60 lines do not fit the view, so the text is split into pages.
        Dialog d = show(1, lines(60, ""));
        assertTrue(d.isShowing());
        assertEquals("base yes", text(d, R.id.uni_p_accept_btn));
        // Title and agree line stay hidden unless the properties set in acceptReportsOneAndRecords
        // turn them on.
        assertEquals(View.GONE, vis(d, R.id.uni_p_title_tv));
        assertEquals(View.GONE, vis(d, R.id.protocol_agree_tv));
        // The HTML is rendered: the anchor shows as "License" and each <br> as a newline.
        assertTrue(layout(d).getText().toString().startsWith("License here\nLine 1"));
        // substring(2) takes the total after "1/", which works because the current page is a
        // single digit here.
        String n = page(d).substring(2);
        assertTrue(page(d), page(d).startsWith("1/") && Integer.parseInt(n) > 1);
        // On the first page the left arrow is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, vis(d, R.id.uni_p_left_btn));
        click(d, R.id.uni_p_right_btn);
        assertEquals("2/" + n, page(d));
        assertEquals(View.VISIBLE, vis(d, R.id.uni_p_left_btn));
        click(d, R.id.uni_p_left_btn);
        assertEquals("1/" + n, page(d));
        click(d, R.id.uni_p_right_btn);
        // a new screen shape rebuilds the dialog from page 1
        mgr.onConfigurationChanged();
        Dialog d2 = idle();
        assertNotSame(d, d2);
        assertTrue(d2.isShowing());
        assertEquals("1/" + n, page(d2));
        // USER_COMPACT_OPEN stays 1 while a dialog is open; accepting sets it to 0.
        assertEquals(1, sdk.getPropInt("USER_COMPACT_OPEN", -1));
    }

    @Test
    public void acceptReportsOneAndRecords() {
        // These three properties show the title and an agree line with the given text.
        sdk.setPropStr("NT_COMPACT_SHOW_TITLE", "1");
        sdk.setPropStr("COMPACT_SHOW_AGREE_LINE", "1");
        sdk.setPropStr("COMPACT_AGREE_LINE_TEXT", "I agree");
        Dialog d = show(2, lines(30, ""));
        assertEquals("base", text(d, R.id.uni_p_title_tv));
        assertEquals("I agree", text(d, R.id.protocol_agree_tv));
        assertEquals(View.VISIBLE, vis(d, R.id.protocol_agree_tv));
        assertEquals(1, sdk.getPropInt("USER_COMPACT_OPEN", -1));
        click(d, R.id.uni_p_accept_btn);
        assertFalse(d.isShowing());
        assertEquals(List.of(1), codes);
        // Accepting records COMPACT_ACCEPTED as 1 besides reporting code 1.
        assertEquals(1, sdk.getPropInt("COMPACT_ACCEPTED", 0));
        assertEquals(0, sdk.getPropInt("USER_COMPACT_OPEN", -1));
    }

    @Test
    public void rejectReportsTwoAndEndsProcess() {
        Dialog d = show(1, lines(30, ""));
        // Without the oversea flag, reject reports 2, finishes the Activity and kills the process
        // with no question asked.
        click(d, R.id.uni_p_reject_btn);
        assertFalse(d.isShowing());
        assertEquals(List.of(2), codes);
        assertTrue(act.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void overseaRejectAndBackAskFirst() {
        // With OVERSEA_CHANNEL set to "1", reject first shows a confirmation alert.
        sdk.setPropStr("OVERSEA_CHANNEL", "1");
        Dialog d = show(1, lines(30, ""));
        click(d, R.id.uni_p_reject_btn);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(a.isShowing());
        assertEquals(act.getString(R.string.unisdk_protocol_reject_confirm_msg), shadowOf(a).getMessage().toString());
        // The negative button only closes the alert: the base dialog stays and no code is
        // reported.
        a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isShowing());
        assertTrue(d.isShowing());
        assertTrue(codes.isEmpty());
        // The back key opens the same alert, and its positive button rejects just as in the
        // non-oversea case.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        a = ShadowAlertDialog.getLatestAlertDialog();
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(List.of(2), codes);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // taps the link at the start of the page
    static Dialog tap(Dialog d) {
        Layout l = layout(d);
        View v = d.findViewById(R.id.uni_p_tv);
        // Offset 2 lies inside "License" on the first line, and y is the middle of that line.
        float x = l.getPrimaryHorizontal(2), y = l.getLineBottom(0) / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return idle();
    }

    @Test
    public void linksOpenBrowserOrSubProtocol() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "b";
        ri.activityInfo.name = "b.B";
        // Registers an activity that can handle the link, so the browser Intent can be started.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.test/lic")), ri);
        Dialog d = show(1, lines(30, ""));
        // Type 1 opens the link in the browser and keeps the same dialog showing.
        assertSame(d, tap(d));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals("https://x.test/lic", i.getDataString());
        assertTrue(d.isShowing());

        // Type 3 instead swaps the base dialog for a sub-protocol dialog that shows only a confirm
        // button; confirm brings back a base dialog with accept.
        d = show(3, lines(30, ""));
        Dialog sub = tap(d);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(d.isShowing());
        assertTrue(sub.isShowing());
        assertEquals(View.VISIBLE, vis(sub, R.id.uni_p_confirm_ll));
        assertEquals(View.GONE, vis(sub, R.id.uni_p_accept_ll));
        assertEquals(View.GONE, vis(sub, R.id.uni_p_reject_ll));
        Dialog base = click(sub, R.id.uni_p_confirm_btn);
        assertFalse(sub.isShowing());
        assertTrue(base.isShowing());
        assertEquals(View.VISIBLE, vis(base, R.id.uni_p_accept_ll));
        assertTrue(codes.isEmpty());
        assertEquals(1, sdk.getPropInt("USER_COMPACT_OPEN", -1));
    }

    @Test
    public void pagesHoldTheWholeTextAndBlankLastPageIsDropped() {
        // lines per page, from page 2 (page 1 holds one more)
        Dialog d = show(1, lines(40, ""));
        click(d, R.id.uni_p_right_btn);
        // split with -1 keeps the trailing empty string, so when every line ends in a newline, the
        // array length minus one is the number of lines on the page.
        int p = layout(d).getText().toString().split("\n", -1).length - 1;
        assertTrue(p > 3);

        // five pages' worth of lines and 3 more: the count rounds up
        String html = lines(5 * p + 3, "");
        d = show(1, html);
        assertEquals("1/6", page(d));
        int h = d.findViewById(R.id.uni_p_tv).getHeight();
        StringBuilder all = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            if (i > 1) click(d, R.id.uni_p_right_btn);
            assertEquals(i + "/6", page(d));
            Layout l = layout(d);
            String t = l.getText().toString();
            // No page may hold only blank text.
            assertFalse(t.trim().isEmpty());
            // whole lines only: the last line with text ends inside the view
            assertTrue(l.getLineBottom(l.getLineCount() - (t.endsWith("\n") ? 2 : 1)) <= h);
            all.append(t);
        }
        assertEquals(View.INVISIBLE, vis(d, R.id.uni_p_right_btn));
        // The pages joined together equal the whole rendered text, so no line is lost or repeated.
        assertEquals(Html.fromHtml(html).toString(), all.toString());

        // text that ends right at page 2 leaves only blank lines for a third page
        d = show(1, lines(2 * p + 1, "<br><br>"));
        // With p = 10, 21 lines fill page 1 (11) and page 2 (10) exactly, and the blank lines from
        // the trailing <br> tags add no third page.
        assertEquals("1/2", page(d));

        // text that fits the view shows whole on one page: four lines, and a one-line sub protocol
        mgr = new ProtocolManager(act, 3, info("base", null, lines(4, "")), info("license", "https://x.test/lic", "Notice text"));
        mgr.showBaseProtocolDialog();
        d = idle();
        assertEquals("1/1", page(d));
        // The whole rendered text appears on the single page.
        assertEquals(Html.fromHtml(lines(4, "")).toString(), layout(d).getText().toString());
        Dialog sub = tap(d);
        assertEquals("1/1", page(sub));
        assertEquals("Notice text", layout(sub).getText().toString());
        // With one page, the right arrow is INVISIBLE from the start.
        assertEquals(View.INVISIBLE, vis(sub, R.id.uni_p_right_btn));
    }
}
