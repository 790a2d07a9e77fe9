/*
 * Shows an agreement text in a modal dialog and routes the accept, reject, confirm, back-key and
 * link actions to the protocol manager and the SDK. The dialog splits a long styled text into
 * screen-sized pages. The caller sets the text and link spans, calls initDialog with the button
 * count, then calls show. Pages are laid out only after the text view has been measured, from a
 * pre-draw callback. The first page pass lays out the whole text once to fix a line count per page
 * and a page total; later pages are cut from that layout on demand and cached in order, in fields
 * that show resets and that nextPage, prePage and handleLinkClick share.
 */
package com.netease.ntunisdk.external.protocol.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.external.protocol.ProtocolManager;
import com.netease.ntunisdk.external.protocol.data.GlobalInfo;
import com.netease.ntunisdk.external.protocol.data.ProtocolInfo;
import com.netease.ntunisdk.external.protocol.utils.SysHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the click listener so one onClick handles the paging arrows and the bottom buttons,
 * telling them apart by resource id.
 */
public class ProtocolDialog implements View.OnClickListener {

    /**
     * Passed to initDialog. A value of 1 shows the single confirm button, and any other value, not
     * only 2, shows the accept and reject pair.
     */
    public static final int BOTTTOM_ONE_BUTTON = 1;
    public static final int BOTTTOM_TWO_BUTTON = 2;
    private final static String TAG = "UniSDK-protocol-dialog";
    /**
     * Base size that initTextPage scales by display density, so a density of 3.0 gives 41 px and
     * 2.0 gives about 27.3 px.
     */
    private static final int TEXT_PAINT_SIZE = 41; //文本paint大小

    private Activity mActivity;
    private Dialog mDialog;
    /**
     * Window attributes of the dialog, sized from the screen fields by setDialogWindowAttributes.
     */
    private WindowManager.LayoutParams mDialogLayoutParams;
    private float mDensity;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Kept so onConfigurationChanged can rebuild the same button layout.
     */
    private int mBotttomBtnCount;

    private ProtocolInfo mProtocolInfo; //协议信息
    private ProtocolManager mProtocolManager;//协议信息管理器

    private Spanned mContentText; //内容文本
    private URLSpan[] mUrlSpans; //链接集合

    //文本页面相关
    private ProtocolView mContentTextView;
    /**
     * One paint shared by every page layout, so all pages use the same text size and link colour.
     */
    private TextPaint mTextPaint;
    /**
     * Measured size of the content view, read once per show after measuring; every page layout
     * wraps at this width.
     */
    private int mTextViewWidth;
    private int mTextViewHeight;
    /**
     * Pages built so far, in reading order, where index 0 is page 1. nextPage appends to it
     * through createTextPage only when it reaches an index not yet built.
     */
    private ArrayList<StaticLayout> mPageList;
    private TextView mPageTextView;
    private ImageView mLeftPageBtn;
    private ImageView mRightPageBtn;
    /**
     * One-based number of the page on screen.
     */
    private int mCurPage;
    /**
     * Zero until the first page pass counts pages. hasNextPage may later lower it to the current
     * page when only blank text remains.
     */
    private int mTotalPage;
    private int mShowedLastCharPos; //最后一页显示的最后字符的在mContentText中位置
    private int mContentTextLength;
    private boolean mHasNextPage;

    private int mShowedFirstCharPos; //当前页展示的第一个文本位置，点击链接时定位链接使用

    private int pageLine = 0; //整页显示行数
    /**
     * Layout of the whole text at the view width, built on the first page pass and kept to find
     * where each page ends.
     */
    private StaticLayout unShowWholeLayout;

    /**
     * Set by the first initTextPage after show, so later pre-draw callbacks do nothing.
     */
    private boolean mInitPageFlag = false;


    /**
     * Only stores its arguments; no view exists until initDialog runs.
     */
    public ProtocolDialog(Activity activity, ProtocolInfo protocolInfo,ProtocolManager protocolMgr) {
        mActivity = activity;
        mProtocolInfo = protocolInfo;
        mProtocolManager = protocolMgr;
    }

    /**
     * Drops the text, spans, view and cached pages after a dismiss, so the next show returns early
     * unless setContentText is called again. The page list is nulled only when it has entries.
     */
    private void clear(){
        mContentTextView = null;
        mContentText = null;
        mUrlSpans = null;
        if(mPageList!=null && !mPageList.isEmpty()){
            mPageList.clear();
            mPageList = null;
        }
        mBotttomBtnCount = 0;
    }

    /**
     * Builds the layout for the page after the last one built, appends it to mPageList and moves
     * mShowedLastCharPos to its end. It returns null only when no whole line fits in the view.
     */
    private StaticLayout createTextPage() {
        StaticLayout layout = null;

        // Only the first call after show counts lines and pages; later calls reuse pageLine and
        // the whole-text layout.
        if (mTotalPage == 0) {
            unShowWholeLayout = new StaticLayout(mContentText, mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
            // The line under the bottom edge of the view may be only partly visible. It is dropped
            // so that only whole lines fill a page. When the whole layout fits in the view, no line
            // is under the edge, and one page holds all of its lines.
            boolean fitsView = unShowWholeLayout.getHeight() <= mTextViewHeight;
            pageLine = fitsView ? unShowWholeLayout.getLineCount() : unShowWholeLayout.getLineForVertical(mTextViewHeight);
            UniSdkUtils.i(TAG, "pageLine ==== " + pageLine);
            // A result of 1 is not lowered, so a page keeps at least one line.
            if (pageLine > 1 && !fitsView) {
                pageLine -= 1; //向下取一整行
            }
            if (pageLine <= 0) {
                return null;
            }
            // Ceiling division: 40 lines at 15 per page gives 2 with remainder 10, so 3 pages.
            mTotalPage = unShowWholeLayout.getLineCount() / pageLine;
            if (unShowWholeLayout.getLineCount() % pageLine != 0) {
                mTotalPage += 1;
            }
            // The last page is dropped from the count when the text left for it is empty or only
            // spaces and line breaks. A single page starts at the text's start.
            int lastPageStartOffset = mTotalPage == 1 ? 0 : unShowWholeLayout.getLineEnd((mTotalPage - 1) * pageLine);

            //如果剩余内容为空不新增页面
            if (lastPageStartOffset >= mContentTextLength) {
                mTotalPage -= 1;
            } else {
                final CharSequence unShowWholeContent = safeSubSequence(mContentText, lastPageStartOffset, mContentTextLength);
                if (unShowWholeContent == null) {
                    mTotalPage -= 1;
                } else {
                    String temp = unShowWholeContent.toString();
                    if (TextUtils.isEmpty(temp)) {
                        mTotalPage -= 1;
                    } else if(TextUtils.isEmpty(temp.replace("\n", "").trim())) {
                        mTotalPage -= 1;
                    }
                }
            }
        }

        // Minus one marks an end that could not be read, and the check below then takes the rest
        // of the text.
        int endOffset = -1;

        // getLineEnd throws when the line index is past the last line, for example once
        // mCurPage*pageLine reaches the line count. The exception is swallowed and endOffset stays
        // at -1.
        try {
            endOffset = unShowWholeLayout.getLineEnd(mCurPage * pageLine); //当前页面的最后一行的截止位置，即最后一个字符的索引+1，故最后一个字符位置的索引为endOffset-1
        } catch (Exception e) {
        }

        if (endOffset == -1 || endOffset > mContentTextLength || mCurPage == mTotalPage) { //如果为最后一页直接取剩余所有字符
            endOffset = mContentTextLength;
        }

        // Each page starts where the previous built page ended, so pages must be built strictly in
        // order. With pageLine 15, page 1 runs from offset 0 to the end of line index 15 of the
        // whole layout.
        CharSequence unShowWholeContent = safeSubSequence(mContentText, mShowedLastCharPos, endOffset);
        // Laid out again with the same paint, width and spacing as the whole-text layout.
        layout = new StaticLayout(unShowWholeContent, mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        mPageList.add(layout);
        mShowedLastCharPos = endOffset;

        return layout;
    }


    /**
     * Dismisses the window, resets the open flag and drops the content. Callers that move on to
     * another dialog call this first.
     */
    private void dismiss() {
        mDialog.dismiss();
        // Set here, not in a dismiss listener: Android posts that one, so it would run after the
        // next dialog's show() and clear the flag while that dialog is open.
        SdkMgr.getInst().setPropInt("USER_COMPACT_OPEN", 0);
        clear();
    }

    //获取当前activity的方向
    private int getGameActivityScreenOrientation() {
        // Returns the orientation the activity asked for, which can differ from the orientation
        // the display metrics were taken in.
        return mActivity.getRequestedOrientation();    //获取游戏指定的Activity方向
    }

    //获取资源Id
    private int getResId(String name, String type) {
        // Looks up resources by name in the app package, so ids are resolved at run time and a
        // missing name gives 0.
        return mActivity.getResources().getIdentifier(name, type, mActivity.getPackageName());
    }

    /**
     * Picks the locale for the reject-confirm strings. The NT_COMPACT_URL_TYPE property wins when
     * it is one of five names; otherwise the end of the COMPACT_URL property decides. Null keeps
     * the current locale.
     */
    private Locale getResourcesConfigLocale() {
        String groupKey = SdkMgr.getInst().getPropStr("NT_COMPACT_URL_TYPE", "");
        if ("JAPAN".equals(groupKey)) {
            return Locale.JAPAN;
        } else if ("KOREA".equals(groupKey)) {
            return Locale.KOREA;
        } else if ("TRADITIONAL_CHINESE".equals(groupKey)) {
            return Locale.TRADITIONAL_CHINESE;
        } else if ("ENGLISH".equals(groupKey)) {
            return Locale.ENGLISH;
        } else if ("SIMPLIFIED_CHINESE".equals(groupKey)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else {
            // Reached only when NT_COMPACT_URL_TYPE is empty or an unlisted name. Only three
            // file-name endings map to a locale, and any other URL gives null.
            groupKey = SdkMgr.getInst().getPropStr("COMPACT_URL");
            if (TextUtils.isEmpty(groupKey)) {
                return null;
            } else if (groupKey.endsWith("latest_v23.tw.json")) {
                return Locale.JAPAN;
            } else if (groupKey.endsWith("latest_v35.tw.json")) {
                return Locale.KOREA;
            } else if (groupKey.endsWith("latest_v6.tw.json")) {
                return Locale.TRADITIONAL_CHINESE;
            } else {
                return null;
            }
        }
    }

    //获取屏幕信息
    private void getScreenInfo() {
        // Reads size and density from the default display. These sizes may not match the
        // orientation the activity asked for, which the end of this method corrects.
        DisplayMetrics outMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        mDensity = outMetrics.density;
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;
        int densityDpi = outMetrics.densityDpi; //屏幕像素密度

        // For one device model, a size reported at 320 dpi is replaced by fixed values, matched in
        // both orientations.
        if ("vivo X21UD A".equals(Build.MODEL)) {  //特殊处理部分设备的像素问题
            if (densityDpi == 320 && mScreenWidth == 2201 && mScreenHeight == 1080) {
                mScreenWidth = 1467;
                mScreenHeight = 720;
            } else if (densityDpi == 320 && mScreenWidth == 1080 && mScreenHeight == 2201) {
                mScreenWidth = 720;
                mScreenHeight = 1467;
            }
        }

        UniSdkUtils.i(TAG, "-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);

        //纠正启动app的方向和当前app的方向不一致带来的宽高异常
        int screenOrientation = getGameActivityScreenOrientation();
        // Swaps width and height when they disagree with the requested orientation; a portrait
        // request with 2340x1080 metrics becomes 1080x2340. Any other orientation, such as
        // unspecified, leaves the values as read.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            if (mScreenWidth > mScreenHeight) {
                int temp = mScreenWidth;
                mScreenWidth = mScreenHeight;
                mScreenHeight = temp;
                UniSdkUtils.i(TAG, "correct-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
            }
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (mScreenWidth < mScreenHeight) {
                int temp = mScreenWidth;
                mScreenWidth = mScreenHeight;
                mScreenHeight = temp;
                UniSdkUtils.i(TAG, "correct-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
            }
        }


    }

    /**
     * Tells whether the text after the last built page would show anything. When it would not, it
     * also fixes mTotalPage to the current page so the counter and arrows stop there.
     */
    private boolean hasNextPage() {
        if (mShowedLastCharPos >= mContentTextLength) { //如果所有字符都显示了
            UniSdkUtils.i(TAG, "mShowedLastCharPos =" + mShowedLastCharPos);
            mTotalPage = mCurPage;
            return false;
        } else {
            final CharSequence nextPageStr = safeSubSequence(mContentText, mShowedLastCharPos, mContentTextLength);
            if (nextPageStr == null || TextUtils.isEmpty(nextPageStr.toString().trim())) { //如果剩余的文本是非可见的（空格，空行，回车，转义）也算作显示完毕
                UniSdkUtils.i(TAG, "unShowWholeText is empty");
                mTotalPage = mCurPage;
                return false;
            }
        }

        return true;
    }

    /**
     * Runs from every pre-draw pass of the content view, but the flag limits the work to once per
     * show, when the view has its measured size.
     */
    private void initTextPage() {
        if (mInitPageFlag) //只初始化一次
            return;
        mInitPageFlag = true;
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.linkColor = Color.parseColor("#23b260"); //设置链接字样的颜色
        float textSize = (mDensity / 3) * TEXT_PAINT_SIZE; //根据屏幕密度改变字体大小
        UniSdkUtils.d(TAG, "textSize = " + textSize);
        mTextPaint.setTextSize(textSize);

        // A measured height of zero makes pageLine 0, so createTextPage returns null and no page
        // layout is set.
        mTextViewWidth = mContentTextView.getMeasuredWidth();
        mTextViewHeight = mContentTextView.getMeasuredHeight();

        UniSdkUtils.i(TAG, String.format("mTextViewWidth = %d,mTextViewHeight = %d", mTextViewWidth, mTextViewHeight));
        mPageList = new ArrayList<>();
        StaticLayout layout = createTextPage();

        if (layout != null) {
            mContentTextView.setLayout(layout);
        }

        // Page 1 is shown first, so there is nothing to go back to.
        mLeftPageBtn.setVisibility(View.INVISIBLE);

        // If the whole text fit on page 1, the first page already ends at the text length;
        // mTotalPage becomes 1 and the counter reads 1/1.
        mHasNextPage = hasNextPage();
        updatePageText();

        if (!mHasNextPage) {
            mRightPageBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ratios above 16:9 count as wide. 2400x1080 gives about 2.22 and is wide, while 1280x800
     * gives 1.6 and is not.
     */
    private boolean isWideScreen() {
        float aspectRatio = (float) mScreenWidth / mScreenHeight;
        return aspectRatio > (16f / 9f);
    }

    /**
     * Asks the user to confirm the rejection in a second alert. OK dismisses both dialogs, reports
     * 2 to protocolFinish and ends the process; the back choice only closes the alert.
     */
    private void rejectProtocolConfirm() {
        AlerterEx alerter = new AlerterEx(mActivity);
        Resources resources = mActivity.getResources();
        Locale locale = getResourcesConfigLocale();
        // updateConfiguration changes the activity's shared Resources, so later lookups through
        // them also use this locale.
        if (locale != null) {
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            config.locale = locale;
            resources.updateConfiguration(config, dm);
        }
        final String confirmContent = resources.getString(getResId("unisdk_protocol_reject_confirm_msg", "string"));
        final String okText = resources.getString(getResId("unisdk_protocol_reject_confirm_ok", "string"));
        final String backText = resources.getString(getResId("unisdk_protocol_reject_confirm_back", "string"));
        alerter.alert("  ", confirmContent, okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dismiss();
                SdkMgr.getInst().protocolFinish(2);
                //结束进程
                SysHelper.killProcess(mActivity);
            }
        }, backText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }


    //防止spanned.subSequence异常导致崩溃
    private CharSequence safeSubSequence(Spanned spanned, int start, int end) {
        // Returns null instead of throwing when the bounds are out of range, so every caller must
        // handle null.
        try {
            return spanned.subSequence(start, end);
        } catch (Exception e) {
        }

        return null;
    }

    //悬浮窗设置
    private void setDialogWindowAttributes() {
        // Sizes the window from the corrected screen fields, so getScreenInfo must run first.
        Window window = mDialog.getWindow();
        mDialogLayoutParams = window.getAttributes();
        // In landscape, 1280x800 is not wide and gets width 1164 and height 640, while a wide
        // 2400x1080 gets width 1848 and height 864.
        if (mScreenWidth >= mScreenHeight) {
            if (isWideScreen()) { //对于超宽屏类设备优化dialog宽度
                mDialogLayoutParams.width = (int) (mScreenWidth * 0.77);
            } else {
                mDialogLayoutParams.width = (int) (mScreenWidth * 0.91);
            }

            mDialogLayoutParams.height = (int) (mScreenHeight * 0.8);
        } else {
            // In portrait, 1080x2400 gives width 864 and height 1824.
            mDialogLayoutParams.width = (int) (mScreenWidth * 0.8);
            mDialogLayoutParams.height = (int) (mScreenHeight * 0.76);
        }

        UniSdkUtils.i(TAG, String.format("mDialogLayoutParams.width = %d,mDialogLayoutParams.height = %d", mDialogLayoutParams.width, mDialogLayoutParams.height));
        window.setAttributes(mDialogLayoutParams);
    }

    private void updatePageText() {
        // Shows the one-based page and the total, such as 2/3. The total reads 0 while no page
        // count has been made.
        mPageTextView.setText(mCurPage + "/" + mTotalPage);
    }


    /**
     * Called with a character offset inside the page on screen. Adding mShowedFirstCharPos maps it
     * to the whole text, whose spans are then searched.
     */
    public void handleLinkClick(int offset) {
        if (mUrlSpans == null || mUrlSpans.length <= 0)
            return;
        // For example, on a page starting at 500, a tap at offset 20 gives 520, which falls inside
        // a span from 510 to 530.
        int wholeOff = mShowedFirstCharPos + offset; //当前字符在整体字符中的位置
        UniSdkUtils.i(TAG, "wholeOff  = " + wholeOff);
        if (wholeOff >= mContentTextLength)
            return;

        // When spans overlap, the first matching span in array order wins.
        URLSpan needUrlSpan = null;
        for (URLSpan urlSpan : mUrlSpans) {
            int spanStart = mContentText.getSpanStart(urlSpan);
            int spanEnd = mContentText.getSpanEnd(urlSpan);

            UniSdkUtils.i(TAG, "spanStart  = " + spanStart);
            UniSdkUtils.i(TAG, "spanEnd  = " + spanEnd);
            // The end bound is exclusive, as span ends are, so a tap on the character just after a
            // link does not open that link.
            if (wholeOff >= spanStart && wholeOff < spanEnd) {
                needUrlSpan = urlSpan;
                break;
            }
        }

        if (needUrlSpan != null) {
            String url = needUrlSpan.getURL();
            UniSdkUtils.i(TAG, "url ：" + url);
            if (!TextUtils.isEmpty(url))
                url = url.trim();

            // For protocol type 3, a link the manager recognises closes this dialog and opens the
            // linked agreement in a new dialog instead of a browser.
            if (3 == mProtocolManager.getProtocolType() && mProtocolManager.isClickProtocolLink(url)) {
                dismiss();
                mProtocolManager.showSubProtocolDialog(url);
                return;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Browser.EXTRA_APPLICATION_ID tells a browser which app sent the link, so it can
                // reuse one window for that app's links.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, mActivity.getPackageName());
                // Nothing opens when no activity handles the URI. Exceptions from parsing or
                // starting are swallowed, so a bad link just does nothing.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
            } catch (Exception e) {
            }
        }

    }

    //初始化对话框
    public void initDialog(int botttomBtnCount) {
        // Builds a fresh Dialog and view tree on each call, so onConfigurationChanged can call it
        // again; show must follow for the dialog to appear.
        mBotttomBtnCount = botttomBtnCount;

        mDialog = new Dialog(mActivity, getResId("unisdk_protocol_dialog", "style"));


        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(getResId("uni_p_view", "layout"), null);
        // Types 1 and 2 swap the logo image, and other types keep the layout's default.
        int type = mProtocolManager.getProtocolType();

        //logo
        if (1 == type) {
            ImageView logoLongView = dialogView.findViewById(getResId("uni_p_logo_iv", "id"));
            logoLongView.setImageResource(getResId("unisdk_protocol_logo_long", "drawable"));
        } else if (2 == type) {
            ImageView logoLongView = dialogView.findViewById(getResId("uni_p_logo_iv", "id"));
            logoLongView.setImageResource(getResId("unisdk_protocol_logo_envoy", "drawable"));
        }

        //title
        if (!"1".equals(SdkMgr.getInst().getPropStr("NT_COMPACT_SHOW_TITLE"))) {
            ImageView iv = dialogView.findViewById(getResId("uni_p_title_line", "id"));
            TextView tv = dialogView.findViewById(getResId("uni_p_title_tv", "id"));
            iv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        //初始化全局参数
        GlobalInfo globalInfo = mProtocolInfo.globalInfo;
        if (globalInfo != null) {
            // Texts from globalInfo override the layout's default title and button labels only
            // when non-empty; type 3 keeps the layout's title.
            if (3 != type && !TextUtils.isEmpty(globalInfo.title)) {
                TextView tv = dialogView.findViewById(getResId("uni_p_title_tv", "id"));
                tv.setText(globalInfo.title);
            }

            if (!TextUtils.isEmpty(globalInfo.confirm)) {
                Button btn = dialogView.findViewById(getResId("uni_p_confirm_btn", "id"));
                btn.setText(globalInfo.confirm);
            }

            if (!TextUtils.isEmpty(globalInfo.accept)) {
                Button btn = dialogView.findViewById(getResId("uni_p_accept_btn", "id"));
                btn.setText(globalInfo.accept);
            }

            if (!TextUtils.isEmpty(globalInfo.reject)) {
                Button btn = dialogView.findViewById(getResId("uni_p_reject_btn", "id"));
                btn.setText(globalInfo.reject);
            }
        }

        // The extra agreement line appears only when enabled with "1" and given text, and only if
        // the layout has that view.
        if ("1".equals(SdkMgr.getInst().getPropStr("COMPACT_SHOW_AGREE_LINE"))) {
        	String agreeText = SdkMgr.getInst().getPropStr("COMPACT_AGREE_LINE_TEXT");
            if (!TextUtils.isEmpty(agreeText)) {
            	TextView tv = dialogView.findViewById(getResId("protocol_agree_tv", "id"));
            	if ( tv != null ) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(agreeText);
            	}
            }
        }

        if (botttomBtnCount == ProtocolDialog.BOTTTOM_ONE_BUTTON) {
            dialogView.findViewById(getResId("uni_p_confirm_ll", "id")).setVisibility(View.VISIBLE);
            dialogView.findViewById(getResId("uni_p_accept_ll", "id")).setVisibility(View.GONE);
            dialogView.findViewById(getResId("uni_p_reject_ll", "id")).setVisibility(View.GONE);
            Button confirmBtn = dialogView.findViewById(getResId("uni_p_confirm_btn", "id"));
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setOnClickListener(this);
            // Not cancelable, so back and outside touches do not close the dialog; the key
            // listener handles back itself.
            mDialog.setCancelable(false);
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting on key up only keeps the down and up events of one press from running
                    // the handler twice.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        UniSdkUtils.d(TAG, "protocol dialog onKey back1");
                        dismiss();
                        // For license or privacy agreements, back returns to the base agreement
                        // dialog; otherwise the manager exits.
                        if ("license".equals(mProtocolInfo.sort) || "privacy".equals(mProtocolInfo.sort)) {
                            mProtocolManager.showBaseProtocolDialog();
                        } else {
                            mProtocolManager.exit();
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            dialogView.findViewById(getResId("uni_p_confirm_ll", "id")).setVisibility(View.GONE);
            dialogView.findViewById(getResId("uni_p_accept_ll", "id")).setVisibility(View.VISIBLE);
            dialogView.findViewById(getResId("uni_p_reject_ll", "id")).setVisibility(View.VISIBLE);
            Button acceptBtn = dialogView.findViewById(getResId("uni_p_accept_btn", "id"));
            Button rejectBtn = dialogView.findViewById(getResId("uni_p_reject_btn", "id"));
            acceptBtn.setVisibility(View.VISIBLE);
            acceptBtn.setOnClickListener(this);
            rejectBtn.setVisibility(View.VISIBLE);
            rejectBtn.setOnClickListener(this);
            mDialog.setCancelable(false);
            // Without the OVERSEA_CHANNEL flag no key listener is set, and because the dialog is
            // not cancelable, back does nothing.
            if ("1".equals(SdkMgr.getInst().getPropStr("OVERSEA_CHANNEL"))) {
                mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            UniSdkUtils.d(TAG, "protocol dialog onKey back2");
                            rejectProtocolConfirm();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }


        //页面控制按钮
        mPageTextView = dialogView.findViewById(getResId("uni_p_page_tv", "id"));
        mLeftPageBtn = dialogView.findViewById(getResId("uni_p_left_btn", "id"));
        mLeftPageBtn.setOnClickListener(this);
        mRightPageBtn = dialogView.findViewById(getResId("uni_p_right_btn", "id"));
        mRightPageBtn.setOnClickListener(this);

        //文本
        mContentTextView = dialogView.findViewById(getResId("uni_p_tv", "id"));
        mContentTextView.setDialog(this);
        //控件测量完成后再初始化分页
        mContentTextView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    // The listener stays registered, so this runs before every draw, and
                    // initTextPage's flag keeps it to one page pass. Returning true lets each draw
                    // go ahead.
                    @Override
                    public boolean onPreDraw() {
                        initTextPage();
                        return true;
                    }
                });


        mDialog.setContentView(dialogView);

    }

    //下一页
    public void nextPage() {
        // The arrow's visibility serves as the bounds check, so a call at the last page does
        // nothing.
        if (mRightPageBtn.getVisibility() != View.VISIBLE) {
            return;
        }
        mCurPage += 1;
        updatePageText();

        StaticLayout layout = null;

        try {
            // A cached page is reused after going back. A page not yet built throws here and is
            // then built by createTextPage.
            layout = mPageList.get(mCurPage - 1);
        } catch (IndexOutOfBoundsException e) {
            layout = createTextPage();
        } catch (Exception e) {
        }

        if (layout != null) {
            // Reads the length of the page leaving the screen before the swap, so
            // mShowedFirstCharPos moves to the start of the new page.
            CharSequence cs = mContentTextView.getLayout().getText();
            mShowedFirstCharPos += cs.length();
            mContentTextView.setLayout(layout);
        }

        // With a known total, the arrow hides at the last page; without one, hasNextPage checks
        // the text left.
        if (mTotalPage > 0) {
            if (mCurPage == mTotalPage) {
                mRightPageBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            mHasNextPage = hasNextPage();
            if (!mHasNextPage) {
                mRightPageBtn.setVisibility(View.INVISIBLE);
            }
        }

        // Moving from page 1 to page 2 is the only step that makes going back possible.
        if (mCurPage == 2) {
            mLeftPageBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by name on each click and compared in order.
        int id = v.getId();
        if (getResId("uni_p_left_btn", "id") == id) {
            prePage();
        } else if (getResId("uni_p_right_btn", "id") == id) {
            nextPage();
        } else if (getResId("uni_p_confirm_btn", "id") == id) {
            dismiss();
            // For license or privacy agreements, confirm returns to the base dialog; otherwise it
            // exits and reports 0 to protocolFinish.
            if ("license".equals(mProtocolInfo.sort) || "privacy".equals(mProtocolInfo.sort)) {
                mProtocolManager.showBaseProtocolDialog();
            } else {
                mProtocolManager.exit();
                SdkMgr.getInst().protocolFinish(0);
            }
        } else if (getResId("uni_p_reject_btn", "id") == id) {
            // With the OVERSEA_CHANNEL flag, reject goes through a confirmation; otherwise it
            // closes, reports 2 and ends the process at once.
            if ("1".equals(SdkMgr.getInst().getPropStr("OVERSEA_CHANNEL"))) {
                rejectProtocolConfirm();
            } else {
                dismiss();
                SdkMgr.getInst().protocolFinish(2);
                //结束进程
                SysHelper.killProcess(mActivity);
            }
        } else if (getResId("uni_p_accept_btn", "id") == id) {
            dismiss();
            // Accept reports 1 to protocolFinish before telling the manager.
            SdkMgr.getInst().protocolFinish(1);
            mProtocolManager.acceptProtocol();

        }
    }

    //OnConfigurationChanged刷新
    public void onConfigurationChanged() {
        // Rebuilds the view for the new configuration. show then re-reads the screen size and
        // restarts paging at page 1.
        UniSdkUtils.i(TAG, "OnConfigurationChanged");
        if (mDialog != null) {
            // USER_COMPACT_OPEN stays 1, and show() sets it again.
            // The content text is kept here because clear() is not called.
            mDialog.dismiss();
            initDialog(mBotttomBtnCount);
            show();
        }
    }

    public void prePage() {
        if (mLeftPageBtn.getVisibility() != View.VISIBLE) {
            return;
        }

        mCurPage -= 1;
        updatePageText();

        StaticLayout layout = null;

        try {
            // The previous page is always cached, since pages are built in order going forward.
            layout = mPageList.get(mCurPage - 1);
        } catch (Exception e) {
        }

        if (layout != null) {
            // Subtracts the length of the page now shown, the one just before the page left, which
            // gives its start offset.
            CharSequence cs = layout.getText();
            mShowedFirstCharPos -= cs.length();
            mContentTextView.setLayout(layout);
        }

        if (mCurPage == 1) {
            mLeftPageBtn.setVisibility(View.INVISIBLE);
        }

        if (mTotalPage > 0) {
            // Leaving the last page makes the forward arrow visible again.
            if (mCurPage == mTotalPage - 1) {
                mRightPageBtn.setVisibility(View.VISIBLE);
            }
        }

    }

    public void setContentText(Spanned contentText) {
        // Must be set before show, which returns early on null or empty text. It must be set again
        // after any dismiss, which clears it.
        mContentText = contentText;
    }

    public void setUrlSpans(URLSpan[] spans) {
        // Spans searched by handleLinkClick. Their offsets are read from mContentText, so they
        // must belong to that text.
        mUrlSpans = spans;
    }

    //show
    public void show() {
        // Returns without showing anything even when initDialog has already run.
        if (TextUtils.isEmpty(mContentText))
            return;
        // Resets all paging state so a repeat show starts at page 1 with a fresh page pass.
        mInitPageFlag = false;
        pageLine = 0;
        mTotalPage = 0;
        mCurPage = 1;
        mShowedLastCharPos = 0;
        mShowedFirstCharPos = 0;

        mHasNextPage = true;

        mContentTextLength = mContentText.length();

        if (mPageList != null && !mPageList.isEmpty()) {
            mPageList.clear();
            mPageList = null;
        }

        unShowWholeLayout = null;

        // Screen info must come before the window sizing, which reads it.
        getScreenInfo();
        setDialogWindowAttributes();

        mDialog.show();
        // This is set to 1 while the dialog is open. dismiss() puts it back to 0.
        SdkMgr.getInst().setPropInt("USER_COMPACT_OPEN", 1);
    }

}
