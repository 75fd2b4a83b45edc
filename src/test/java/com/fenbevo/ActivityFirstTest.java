/*
 * Robolectric tests of the preview screen started through Launcher. They cover the page count and
 * labels with and without the keyboard app, the slide-up of the top group and the page indicator.
 * They also cover opening a preview in ActivitySecond and where the ok button sends the user. Each
 * test first empties the config URLs. Installed apps are faked by registering activities and
 * intent filters with the shadow PackageManager.
 */
package com.fenbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirstTest {
    /**
     * This is the package the tests register as the keyboard app and expect in the market link.
     */
    static final String KEYBOARD_PACK = "com.fenvilin.keyboard";

    @Before
    public void noOnlineConfig() {
        Launcher.setConfigUrls("", "");
    }

    /** Registers an activity of another app that answers the filter. */
    static void installActivity(String pack, IntentFilter filter) {
        // The class name is built from the package, for example com.example.market.MainActivity.
        ComponentName component = new ComponentName(pack, pack + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static void installKeyboardApp() {
        // The filter carries only the kb_app_action action, which
        // okEnablesTheStyleInTheKeyboardApp also expects in the started intent.
        installActivity(KEYBOARD_PACK, new IntentFilter(RuntimeEnvironment.getApplication().getString(R.string.kb_app_action)));
    }

    static int drawableOf(ImageView view) {
        // Robolectric records the resource id each drawable was created from, and comparing those
        // ids tells the pages apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static ImageView pageShowing(ViewPager pager, int drawable) {
        // Only pages the ViewPager has attached as children are searched, so the wanted page must
        // lie within the pager's offscreen range or null comes back.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            if (drawableOf(page) == drawable) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void previewScreenWithoutKeyboardApp() throws Exception {
        ActivityFirst activity = Launcher.launch().get();
        ViewPager pager = activity.findViewById(R.id.viewpage);
        assertEquals(ActivityFirst.P_COUNT, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(pageShowing(pager, R.drawable.ps_1));
        TextView label = activity.findViewById(R.id.downloadlabel);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Install Fenvilin Keyboard to use this emoji style.", label.getText().toString());
        assertEquals("Download", ((TextView) activity.findViewById(R.id.ok)).getText().toString());
    }

    @Test
    public void previewScreenWithKeyboardApp() throws Exception {
        installKeyboardApp();
        ActivityFirst activity = Launcher.launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.downloadlabel).getVisibility());
        assertEquals("Enable", ((TextView) activity.findViewById(R.id.ok)).getText().toString());
    }

    @Test
    public void overlappingTopGroupSlidesUpAfterLayout() throws Exception {
        ActivityFirst activity = Launcher.launch().get();
        // Advancing the looper by one second lets the slide-up after layout finish before any
        // positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View top = activity.findViewById(R.id.fbtopview);
        View bottom = activity.findViewById(R.id.fbbottomview);
        // The layout positions still overlap here. The checks below show translationY moving the
        // top group up until its visible bottom meets the bottom group's top. For example, a top
        // bottom of 900 and a bottom top of 800 give a translationY of -100.
        assertTrue(top.getBottom() > bottom.getTop());
        Rect topRect = new Rect();
        top.getGlobalVisibleRect(topRect);
        Rect bottomRect = new Rect();
        bottom.getGlobalVisibleRect(bottomRect);
        assertEquals(bottomRect.top, topRect.bottom);
        assertEquals(bottom.getTop() - top.getBottom(), top.getTranslationY(), 1f);
    }

    @Test
    public void swipingMovesTheIndicatorMark() throws Exception {
        ActivityFirst activity = Launcher.launch().get();
        ViewPager pager = activity.findViewById(R.id.viewpage);
        ViewGroup indicator = activity.findViewById(R.id.viewpager_indicator);
        assertEquals(ActivityFirst.P_COUNT, indicator.getChildCount());
        // setCurrentItem fires onPageSelected on the indicator's listener, so mark 2 gets
        // indicator_cur and every other mark gets indicator_other.
        pager.setCurrentItem(2);
        for (int i = 0; i < ActivityFirst.P_COUNT; i++) {
            int mark = shadowOf(indicator.getChildAt(i).getBackground()).getCreatedFromResId();
            assertEquals(i == 2 ? R.drawable.indicator_cur : R.drawable.indicator_other, mark);
        }
    }

    @Test
    public void tappingAPreviewOpensItFullScreen() throws Exception {
        ActivityFirst activity = Launcher.launch().get();
        ViewPager pager = activity.findViewById(R.id.viewpage);
        pager.setCurrentItem(1);
        // Idling lets the pager attach and lay out the second page so it can be found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        pageShowing(pager, R.drawable.ps_2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySecond.class.getName(), started.getComponent().getClassName());
        // The extra is the page index, 1 here, which ActivitySecond adds to ps_1 to get ps_2.
        assertEquals(1, started.getIntExtra("CLICK_ID", -1));
        ActivitySecond second = Robolectric.buildActivity(ActivitySecond.class, started).setup().get();
        ViewGroup content = second.findViewById(android.R.id.content);
        assertEquals(R.drawable.ps_2, drawableOf((ImageView) content.getChildAt(0)));
    }

    @Test
    public void tappingThePhoneTurnsBackToTheFirstPreview() throws Exception {
        ActivityFirst activity = Launcher.launch().get();
        ViewPager pager = activity.findViewById(R.id.viewpage);
        pager.setCurrentItem(3);
        activity.findViewById(R.id.phone).performClick();
        // Clicking the phone view resets the pager to page 0 from page 3.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void okOpensTheMarketWhereTheKeyboardAppIsMissing() throws Exception {
        // resolveActivity in Utils.openAppInMarket answers non-null only with a VIEW filter that
        // has the DEFAULT category and the market scheme.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        installActivity("com.example.market", market);
        ActivityFirst activity = Launcher.launch().get();
        activity.findViewById(R.id.ok).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + KEYBOARD_PACK, started.getDataString());
    }

    @Test
    public void okWithoutAMarketShowsTheNetworkError() throws Exception {
        ActivityFirst activity = Launcher.launch().get();
        activity.findViewById(R.id.ok).performClick();
        // With no market app registered, nothing is started and a toast showing network_err
        // appears instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okEnablesTheStyleInTheKeyboardApp() throws Exception {
        installKeyboardApp();
        ActivityFirst activity = Launcher.launch().get();
        activity.findViewById(R.id.ok).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.kb_app_action), started.getAction());
        // The keyboard app receives this app's own package name under EXTRA_PACKAGE.
        assertEquals(activity.getPackageName(), started.getStringExtra(ActivityFirst.EXTRA_PACKAGE));
    }
}
