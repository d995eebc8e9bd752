/*
 * Robolectric tests of the app's start-up and launch counting, foreground and background
 * reporting, the base screen's toolbar and colours, AspectRatioImageView measuring, SlidingPanel
 * hiding and state restore, the preferences fragment and the soundboard receiver. Each test works
 * on the application Robolectric supplies and drives screens through Host.launch. Helper methods
 * build views with fixed inputs so the expected sizes can be worked out by hand.
 */
package com.IxneNo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, the base screen and the custom views. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartRecordsInstallDateAndEveryStartCountsALaunch() {
        // AppRate keeps one instance per process; Robolectric's process outlives each test's app.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // The preference file and keys are the ones AppRate writes. They are cleared so the first
        // onCreate counts as the install.
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        rate.edit().clear().commit();
        // Taken just before onCreate so that it bounds the recorded install date from below.
        long before = System.currentTimeMillis();
        app.onCreate();
        long installed = rate.getLong("android_rate_install_date", 0);
        assertTrue(installed >= before && installed <= System.currentTimeMillis());
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        // A second start keeps the install date and only raises the launch count.
        app.onCreate();
        assertEquals(installed, rate.getLong("android_rate_install_date", 0));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void foregroundAndBackgroundAreReportedOncePerTransition() {
        // The counters are static, so they are zeroed to count only this test's transitions.
        AppVisibilityHandler.foregroundCount = 0;
        AppVisibilityHandler.backgroundCount = 0;
        ActivityController<Audio505902> first = Host.launch(new Intent(Intent.ACTION_MAIN));
        assertCounts(1, 0);
        first.pause();
        // The second screen starts before the first stops, so the app never leaves the foreground,
        // and neither counter moves.
        ActivityController<Audio505902> second = Host.launch(new Intent(Intent.ACTION_MAIN));
        first.stop();
        assertCounts(1, 0);
        // Only when the last visible screen stops is the single background transition reported.
        second.pause().stop();
        assertCounts(1, 1);
    }

    private static void assertCounts(int foreground, int background) {
        assertEquals(foreground, AppVisibilityHandler.foregroundCount);
        assertEquals(background, AppVisibilityHandler.backgroundCount);
    }

    @Test
    public void baseScreenSetsContentToolbarColoursAndMenu() {
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertNotNull(screen.findViewById(R.id.recycler));
        ActionBar bar = screen.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertEquals(screen.getString(R.string.Audio505902_activity_title), bar.getTitle());
        // The AppCompat theme is "material", but no parent screen is named: no up arrow.
        assertTrue(screen.isParentReachable());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The bar takes colorPrimary; with no swatch (-1) the controls take the white content
        // colour of the dark toolbar theme, the idle icons its dimmed shade.
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals(screen.getResources().getColor(R.color.primary),
            ((ColorDrawable) controls.getBackground()).getColor());
        // 0xdfffffff is getColorFromTheme(STYLE_DARK); 0xb3ffffff below is tintColor(STYLE_DARK,
        // white).
        assertEquals(filter(0xdfffffff), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(0xdfffffff, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(filter(0xb3ffffff),
            ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Toolbar toolbar = screen.findViewById(R.id.action_bar);
        assertNotNull(toolbar.getMenu().findItem(R.id.stop));
    }

    private static PorterDuffColorFilter filter(int color) {
        // The filter the views are expected to carry, compared with assertEquals.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void aspectRatioImageViewMeasuresAsItsCommentsSay() {
        // The same AT_MOST 300 bound serves as width and height wherever a dimension is not
        // forced.
        int w300 = makeMeasureSpec(300, AT_MOST);
        // Without scaleBy the view keeps the image's 100x50 and adds 10px padding on each side,
        // giving 120x70.
        assertSize(120, 70, measure(null, w300, w300, null));
        // The exact 300 leaves 280 for content, a scale of 2.8, so the height is 50 * 2.8 + 20 =
        // 160.
        assertSize(300, 160, measure("width", makeMeasureSpec(300, EXACTLY), w300, null));
        // The exact 120 leaves 100 for content, a scale of 2, so the width is 100 * 2 + 20 = 220.
        assertSize(220, 120, measure("height", w300, makeMeasureSpec(120, EXACTLY), null));
        // Both: the smaller scale, min(280 / 100, 280 / 50).
        assertSize(300, 160, measure("width|height", w300, w300, null));
        // The reference ancestor limits the width to 400 * 0.5 - 20.
        FrameLayout reference = new FrameLayout(app);
        // Matches the referenceView attribute, which names @id/recycler.
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The 180px content limit gives a scale of 1.8, so the image is 180x90, or 200x110 with
        // padding.
        assertSize(200, 110, measure("width|height", w300, w300, reference));
    }

    /** Measures a 100x50 image with 10px padding, scaled by the flags, in the ancestor if any. */
    private View measure(String scaleBy, int widthSpec, int heightSpec, ViewGroup reference) {
        // Shared by every case: 10px padding, a width ratio of 0.5, and the reference looked up by
        // id.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.padding, "10px")
            .addAttribute(R.attr.widthRatio, "0.5")
            .addAttribute(R.attr.referenceView, "@id/recycler");
        if (scaleBy != null) {
            attrs.addAttribute(R.attr.scaleBy, scaleBy);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        // Gives a known 100x50 intrinsic size with no bitmap.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        if (reference != null) {
            // An intermediate FrameLayout makes the reference an ancestor rather than the direct
            // parent.
            FrameLayout parent = new FrameLayout(app);
            reference.addView(parent);
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        // Compared as one "WxH" string so a failure shows both dimensions.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelSlidesOutThenHidesAndKeepsItsVisibility() {
        // With no slideDuration attribute the slide lasts 300.
        assertEquals(300, hide(new SlidingPanel(app, Robolectric.buildAttributeSet().build())));
        SlidingPanel panel = new SlidingPanel(app,
            Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build());
        assertEquals(500, hide(panel));

        // The id is needed for saveHierarchyState to store the panel's state under it.
        panel.setId(R.id.recycler);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        // A Parcel round trip checks that the saved state survives parcelling; reading it needs
        // SlidingPanel's class loader to find the state class.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state.get(R.id.recycler), 0);
        parcel.setDataPosition(0);
        state.put(R.id.recycler, parcel.readParcelable(SlidingPanel.class.getClassLoader()));
        // A fresh panel built with null attributes must come back hidden without starting a slide.
        SlidingPanel restored = new SlidingPanel(app, null);
        restored.setId(R.id.recycler);
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
        assertNull(restored.getAnimation());
    }

    /** Hides a shown panel, runs its slide to the end, and returns the slide's duration. */
    private static long hide(SlidingPanel panel) {
        // Asking for GONE starts the slide and keeps the panel visible until the slide ends.
        panel.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Animation slide = panel.getAnimation();
        Transformation t = new Transformation();
        // Time 0 starts the slide; asking for its full duration ends it, which is when the panel
        // turns GONE.
        slide.getTransformation(0, t);
        assertEquals(View.VISIBLE, panel.getVisibility());
        slide.getTransformation(slide.getDuration(), t);
        assertEquals(View.GONE, panel.getVisibility());
        return slide.getDuration();
    }

    @Test
    public void preferencesOpenAsAnEmptyListInTheAppTheme() {
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so getListView has a view to return.
        screen.getSupportFragmentManager().beginTransaction()
            .add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getListView();
        assertTrue(list.isShown());
        assertNull(fragment.getPreferenceScreen());
        // Either no adapter or an empty one counts as an empty list.
        assertTrue(list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void soundboardReceiverIsDeclaredAndReceivesWithoutActing() throws Exception {
        Intent intent = new Intent(app, SoundboardIntentReceiver.class);
        // getReceiverInfo throws when the receiver is not declared, hence the throws clause.
        assertNotNull(app.getPackageManager().getReceiverInfo(intent.getComponent(), 0));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
            .anyMatch(r -> r.getBroadcastReceiver() instanceof SoundboardIntentReceiver));
        String[] result = new String[1];
        // An ordered broadcast starting with result code 7 and data "kept". The final receiver
        // sees "7kept" only if the soundboard receiver leaves the result untouched.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                result[0] = getResultCode() + getResultData();
            }
        }, null, 7, "kept", null);
        // Lets the queued broadcast be delivered before checking.
        Host.settle();
        assertEquals("7kept", result[0]);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
