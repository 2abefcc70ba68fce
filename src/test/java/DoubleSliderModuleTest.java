/*
 * Drives the doubleSlider module through ApiExample under Robolectric. Script calls go through
 * example.call, which waits on the main looper, while touches are dispatched straight to the
 * slider view. Callbacks from every call pile up in one shared list, so events() filters them by
 * eventType, and an index such as get(1) counts across the whole test. Handle places are checked
 * through the slider's region tests, and bubbles through its drawn pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dorrobex.doubleSlider.DoubleSlider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * doubleSlider as a script calls it, through the example's engine. The slider of OPEN spans
 * 280 px; its bar runs from 20 to 260 for the values 0 to 200, so one step of 10 is 12 px, and
 * its handles' centres sit at y 37.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoubleSliderModuleTest {
    /**
     * Single-quoted JSON, which org.json accepts. open() replaces whole top-level keys, so giving
     * bubble there drops every bubble field that is not restated.
     */
    private static final String OPEN = "{'rect': {'x': 20, 'y': 80, 'size': 280},"
            + " 'bar': {'h': 6, 'bg': '#ccc', 'active': '#2f8fef'},"
            + " 'bubble': {'state': 'always', 'w': 40, 'h': 24, 'color': '#333', 'prefix': '$'},"
            + " 'handler': {'w': 16, 'h': 16},"
            + " 'value': {'min': 0, 'max': 200, 'step': 10, 'lowerInit': 40, 'upperInit': 160}}";
    /**
     * Left in dips: drag() scales it by density, while assertHandles uses it unscaled, in tests
     * run at Robolectric's default density of 1.
     */
    private static final int Y = 37;

    private final ApiExample example = new ApiExample();

    @Before
    public void start() throws Exception {
        example.start();
    }

    /**
     * Opens a slider with OPEN and the given options on top, and returns it. The first draw places
     * the handles; a second shows them there, as the screen's next frame would.
     */
    private DoubleSlider open(String options) throws Exception {
        JSONObject params = new JSONObject(OPEN);
        JSONObject extra = new JSONObject(options);
        for (Iterator<String> names = extra.keys(); names.hasNext(); ) {
            String name = names.next();
            params.put(name, extra.get(name));
        }
        example.call("doubleSlider", "open", params);
        example.draw();
        // The slider just opened is the window's newest child, which stays true when a test opens
        // a second slider over the first.
        return (DoubleSlider) example.webView.getChildAt(example.webView.getChildCount() - 1);
    }

    private void call(String method, String params) throws Exception {
        example.call("doubleSlider", method, new JSONObject(params));
        example.draw();
    }

    /** Presses at x0, moves through xs and releases at the last of them, on the handles' line. */
    private static void drag(View slider, float x0, float... xs) {
        // x stays in raw pixels relative to the slider, since the slider gets the events directly;
        // only y is scaled, to 74 at density 2.
        float y = Y * slider.getResources().getDisplayMetrics().density;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float x : xs) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // xs must hold at least one value, or the index xs.length - 1 throws.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The callbacks of the given event type so far. */
    private List<JSONObject> events(String type) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject event : example.callbacks) {
            if (type.equals(event.optString("eventType"))) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * With handles 16 px wide, x is expected inside a handle and x + 10 outside it. Value 40 on
     * the 240 px bar starting at 20 sits 40 * 240 / 200 = 48 px along, so its centre is at 20 +
     * 48.
     */
    private static void assertHandles(DoubleSlider slider, int lowerX, int upperX) {
        assertTrue(slider.isLowerSliderRegion(lowerX, Y));
        assertFalse(slider.isLowerSliderRegion(lowerX + 10, Y));
        assertTrue(slider.isUpperSliderRegion(upperX, Y));
        assertFalse(slider.isUpperSliderRegion(upperX + 10, Y));
    }

    /** The pixels of the bubble above the handle centred at x, as the slider draws them. */
    private static List<Integer> bubble(DoubleSlider slider, int x) {
        // Reads the 40 by 24 box from x - 20 to x + 20 and y 0 to 24, the bubble size OPEN sets,
        // out of a fresh transparent bitmap. x must be 20 px or more from each edge, or getPixel
        // throws.
        Bitmap picture = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
        slider.draw(new Canvas(picture));
        List<Integer> pixels = new ArrayList<Integer>();
        for (int px = x - 20; px < x + 20; px++) {
            for (int py = 0; py < 24; py++) {
                pixels.add(picture.getPixel(px, py));
            }
        }
        return pixels;
    }

    private static boolean bubbleDrawn(DoubleSlider slider, int x) {
        return bubble(slider, x).stream().anyMatch(pixel -> pixel != 0);
    }

    @Test
    public void openShowsTheSliderAtTheRectWithHandlesAtTheInitialValues() throws Exception {
        DoubleSlider slider = open("{}");

        JSONObject show = events("show").get(0);
        // The id is the view's hashCode; send() keeps it as latestId for later '$id' params.
        assertEquals(slider.hashCode(), show.getInt("id"));
        assertEquals(40, show.getInt("lowerValue"));
        assertEquals(160, show.getInt("upperValue"));
        assertEquals(20, slider.getLeft());
        assertEquals(80, slider.getTop());
        assertEquals(280, slider.getWidth());
        assertHandles(slider, 20 + 48, 20 + 192);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onADenseScreenTheRectIsInDipsAndTheStepsMatchTheView() throws Exception {
        DoubleSlider slider = open("{}");

        // At density 2 every rect number doubles, and the height of 90 is 45 dips.
        assertEquals(40, slider.getLeft());
        assertEquals(160, slider.getTop());
        assertEquals(560, slider.getWidth());
        assertEquals(90, slider.getHeight());
        // the bar runs from 40 to 520: a step of 10 is 24 px, and the lower handle is centred at 136
        drag(slider, 136, 184);
        // From 136 to 184 is 48 px, two steps of 24, so 40 becomes 60.
        assertEquals(60, events("end").get(0).getInt("lowerValue"));
    }

    @Test
    public void openWithoutValueRangesFromZeroToHundred() throws Exception {
        // With no value object, min, max and the initial values fall to the module's defaults,
        // which the test expects to be 0, 100, 50 and 100.
        example.call("doubleSlider", "open", new JSONObject("{'rect': {'size': 300}, 'bubble': {'w': 20}}"));
        example.draw();
        DoubleSlider slider = (DoubleSlider) example.webView.getChildAt(0);

        JSONObject show = events("show").get(0);
        assertEquals(50, show.getInt("lowerValue"));
        assertEquals(100, show.getInt("upperValue"));
        assertEquals(0, slider.getmMinValue());
        assertEquals(100, slider.getmMaxValue());
        assertEquals(50, slider.getCurrentLowerValue());
        assertEquals(100, slider.getCurrentUpperValue());
    }

    @Test
    public void draggingAHandleSendsSlidingThenEndWithTheValues() throws Exception {
        DoubleSlider slider = open("{}");

        // Press on the lower handle at 68, value 40. 80 is one 12 px step on, value 50; 104 is 84
        // px along the bar, seven steps, value 70. Each move sends one sliding event.
        drag(slider, 68, 80, 104);

        List<JSONObject> sliding = events("sliding");
        assertEquals(2, sliding.size());
        assertEquals(50, sliding.get(0).getInt("lowerValue"));
        assertEquals(70, sliding.get(1).getInt("lowerValue"));
        JSONObject end = events("end").get(0);
        assertEquals(70, end.getInt("lowerValue"));
        assertEquals(160, end.getInt("upperValue"));
        example.draw();
        assertHandles(slider, 20 + 84, 20 + 192);
    }

    @Test
    public void setValueMovesTheHandlesAndSetsTheRange() throws Exception {
        DoubleSlider slider = open("{}");

        // On the range 0 to 100 each unit is 2.4 px, so 25 sits 60 px and 75 sits 180 px along the
        // bar.
        call("setValue", "{'id': '$id', 'value': {'min': 0, 'max': 100, 'step': 10, 'lowerValue': 25, 'upperValue': 75}}");

        assertEquals(100, slider.getmMaxValue());
        assertHandles(slider, 20 + 60, 20 + 180);
    }

    @Test
    public void setValueOrdersAReversedRangeAndLiftsALowerValueBelowIt() throws Exception {
        DoubleSlider slider = open("{}");

        // The swapped min and max are put in order; both values lie inside the range and stay as
        // given.
        call("setValue", "{'id': '$id', 'value': {'min': 100, 'max': 0, 'lowerValue': 20, 'upperValue': 80}}");
        assertEquals(0, slider.getmMinValue());
        assertEquals(100, slider.getmMaxValue());
        assertEquals(20, slider.getCurrentLowerValue());
        assertEquals(80, slider.getCurrentUpperValue());

        // lowerValue 0 is below the new min of 10, so it is raised to 10.
        call("setValue", "{'id': '$id', 'value': {'min': 10, 'lowerValue': 0, 'upperValue': 50}}");
        assertEquals(10, slider.getCurrentLowerValue());
        assertEquals(50, slider.getCurrentUpperValue());
    }

    @Test
    public void handlesSnapToTheStepsOfTheCurrentRange() throws Exception {
        DoubleSlider slider = open("{}");

        // A 7 px move is under one 12 px step, so the end value stays 40.
        drag(slider, 68, 75);
        assertEquals(40, events("end").get(0).getInt("lowerValue"));

        // 0 to 100 in steps of 10: a step is 24 px
        call("setValue", "{'id': '$id', 'value': {'min': 0, 'max': 100, 'lowerValue': 10, 'upperValue': 90}}");
        // Value 10 sits 24 px along, at 44. Moving to 90 is 46 px, under two whole steps of 24, so
        // the value ends at 20, not 30.
        drag(slider, 44, 90);
        assertEquals(20, events("end").get(1).getInt("lowerValue"));
        example.draw();
        assertHandles(slider, 20 + 48, 20 + 216);
    }

    @Test
    public void aHandlePushesTheOtherAlong() throws Exception {
        DoubleSlider slider = open("{}");

        // The upper handle goes from 212 to 56, which is 36 px along, value 30. That is below the
        // lower value of 40, so the lower value is pushed down to 30 as well.
        drag(slider, 212, 56);
        JSONObject end = events("end").get(0);
        assertEquals(30, end.getInt("upperValue"));
        assertEquals(30, end.getInt("lowerValue"));
        example.draw();
        assertHandles(slider, 20 + 36, 20 + 36);

        call("setValue", "{'id': '$id', 'value': {'lowerValue': 40, 'upperValue': 160}}");
        // setValue kept the 0 to 200 range. The lower handle goes from 68 to 236, which is 216 px
        // along, value 180, and this pushes the upper value from 160 to 180.
        drag(slider, 68, 236);
        end = events("end").get(1);
        assertEquals(180, end.getInt("lowerValue"));
        assertEquals(180, end.getInt("upperValue"));
    }

    @Test
    public void slidingComesEveryMoveWhenContinuousAndOnceAStepOtherwise() throws Exception {
        DoubleSlider continuous = open("{}");
        // Each one-pixel move sends sliding, even though none of them leaves the first step.
        drag(continuous, 68, 69, 70, 71);
        assertEquals(3, events("sliding").size());

        // events() counts the callbacks of both sliders, so a total of 5 means this slider's four
        // moves add only two.
        DoubleSlider step = open("{'frequency': 'step'}");
        drag(step, 68, 69, 70, 71, 90);
        assertEquals(5, events("sliding").size());
    }

    @Test
    public void lockStopsAndRestartsDragging() throws Exception {
        DoubleSlider slider = open("{}");

        call("lock", "{'id': '$id', 'lock': true}");
        drag(slider, 68, 104);
        // While locked, the drag still sends end, with the value unchanged and no sliding.
        assertEquals(40, events("end").get(0).getInt("lowerValue"));
        assertEquals(0, events("sliding").size());

        call("lock", "{'id': '$id', 'lock': false}");
        drag(slider, 68, 104);
        assertEquals(70, events("end").get(1).getInt("lowerValue"));
    }

    @Test
    public void closeTakesTheSliderOutOfTheWindow() throws Exception {
        DoubleSlider slider = open("{}");

        call("close", "{'id': '$id'}");

        assertNull(slider.getParent());
        assertEquals(0, example.webView.getChildCount());
    }

    @Test
    public void hideAndShowSetTheSlidersVisibility() throws Exception {
        DoubleSlider slider = open("{}");

        call("hide", "{'id': '$id'}");
        assertEquals(View.GONE, slider.getVisibility());
        call("show", "{'id': '$id'}");
        assertEquals(View.VISIBLE, slider.getVisibility());
    }

    @Test
    public void setBubbleDrawsTheText() throws Exception {
        DoubleSlider slider = open("{}");
        List<Integer> lower = bubble(slider, 68);
        List<Integer> upper = bubble(slider, 212);

        call("setBubble", "{'id': '$id', 'content': 'MAX', 'handler': 'upper'}");

        // The lower bubble must be unchanged pixel for pixel, while the upper one's drawing
        // changes and stays visible.
        assertEquals(lower, bubble(slider, 68));
        assertNotEquals(upper, bubble(slider, 212));
        assertTrue(bubbleDrawn(slider, 212));
    }

    @Test
    public void highlightBubblesShowOnTouchAndHideTwoSecondsAfterRelease() throws Exception {
        // bubble is restated whole because open() replaces it, so w and h stay 40 and 24 for
        // bubble().
        DoubleSlider slider = open("{'bubble': {'state': 'highlight', 'w': 40, 'h': 24, 'color': '#333'}}");
        assertTrue(bubbleDrawn(slider, 68));
        // idleFor advances the main looper's clock by two seconds and runs what was posted for
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(bubbleDrawn(slider, 68));

        drag(slider, 68, 80);
        // The bubble still shows 1900 ms after release and is gone at 2000 ms, so the delay counts
        // from the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(bubbleDrawn(slider, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(bubbleDrawn(slider, 80));
    }
}
