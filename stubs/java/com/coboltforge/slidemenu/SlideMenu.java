// Stand-in for the SlideMenu library's com.coboltforge.slidemenu.SlideMenu (not served by any registry):
// reads a menu resource's items (android:id, android:title, android:icon); show() slides a vertical list
// of their titles in over the activity's content; a tap on an entry hides the list and calls back with the
// item id. Each entry view has the item id as its view id and as its tag.
package com.coboltforge.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SlideMenu extends FrameLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Activity m_activity;
    private SlideMenuInterface.OnSlideMenuItemClickListener m_listener;
    private int m_duration;
    private FrameLayout m_overlay; // full-content shade holding the panel; tapping the shade hides it
    private ScrollView m_panel;

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, int menuResource, SlideMenuInterface.OnSlideMenuItemClickListener listener,
            int durationMs) {
        m_activity = activity;
        m_listener = listener;
        m_duration = durationMs;
        float dp = activity.getResources().getDisplayMetrics().density;

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        XmlResourceParser xml = activity.getResources().getXml(menuResource);
        try {
            for (int ev = xml.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = xml.next()) {
                if (ev == XmlResourceParser.START_TAG && xml.getName().equals("item"))
                    list.addView(entry(xml, dp), new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read menu resource " + menuResource, e);
        } finally {
            xml.close();
        }

        m_panel = new ScrollView(activity);
        m_panel.setBackgroundColor(0xFF202020);
        m_panel.addView(list);
        m_overlay = new FrameLayout(activity);
        m_overlay.setBackgroundColor(0x80000000);
        m_overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        m_overlay.addView(m_panel, new FrameLayout.LayoutParams((int) (260 * dp),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    }

    private TextView entry(XmlResourceParser xml, float dp) {
        final int id = xml.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        int titleRes = xml.getAttributeResourceValue(ANDROID_NS, "title", 0);
        int iconRes = xml.getAttributeResourceValue(ANDROID_NS, "icon", 0);

        TextView tv = new TextView(m_activity);
        tv.setId(id);
        tv.setTag(id);
        tv.setText(titleRes != 0 ? m_activity.getString(titleRes) : xml.getAttributeValue(ANDROID_NS, "title"));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        if (iconRes != 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            tv.setCompoundDrawablePadding((int) (12 * dp));
        }
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                m_listener.onSlideMenuItemClick(id);
            }
        });
        return tv;
    }

    public void show() {
        if (getMenuIsShown())
            return;
        ViewGroup content = (ViewGroup) m_activity.findViewById(android.R.id.content);
        content.addView(m_overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slideIn.setDuration(m_duration);
        m_panel.startAnimation(slideIn);
    }

    public void hide() {
        if (getMenuIsShown())
            ((ViewGroup) m_overlay.getParent()).removeView(m_overlay);
    }

    public boolean getMenuIsShown() {
        return m_overlay != null && m_overlay.getParent() != null;
    }
}
