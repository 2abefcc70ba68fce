/*
 * Exposes a two-handle range slider to script calls. `open` builds a `DoubleSlider` from a
 * `Config` read off the call and stores it in a `SparseArray` keyed by its `hashCode`. It then
 * inserts the slider into the current window and reports that key as `id`. Every other `jsmethod`
 * looks the slider up by its `id` argument and does nothing when the key is unknown. The `Config`
 * is kept as the view's tag, so `setValue` can fall back to the values given at `open`. All events
 * of one slider are sent on the context of the `open` call that created it.
 */
package com.dorrobex.doubleSlider;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleSliderModule extends UZModule {
    public static final String TAG = "DoubleSliderModule";
    /**
     * Keys are each slider's `hashCode`, the same number handed back to script as `id`.
     */
    private SparseArray<DoubleSlider> sliders = new SparseArray<DoubleSlider>();

    public DoubleSliderModule(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_open(final UZModuleContext uzContext) {
        final Config config = new Config(uzContext);
        final DoubleSlider slider = new DoubleSlider(mContext);
        sliders.put(slider.hashCode(), slider);

        // Any frequency other than "continuous", including a missing one, selects step callbacks.
        if ("continuous".equals(config.frequency))
            slider.setCallbackFrequency(DoubleSlider.FREQUENCY_CONTINUOUS);
        else
            slider.setCallbackFrequency(DoubleSlider.FREQUENCY_STEP);

        // The tag holds this `Config` for `setValue`, which reads its range, step, size and bubble
        // width as defaults.
        slider.setTag(config);
        // Height fits one handle plus its bubble with 5 dp of spacing; it is worked out in dips,
        // like the rect, and all of them are converted to pixels for the layout.
        int height = UZCoreUtil.pixToDip(config.handlerH) + UZCoreUtil.pixToDip(config.bubbleHeight) + 5;
        // Width is `config.size` in dips, and the x/y margins place the view inside the window.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UZUtility.dipToPix(config.size), UZUtility.dipToPix(height));
        params.leftMargin = UZUtility.dipToPix(config.x);
        params.topMargin = UZUtility.dipToPix(config.y);
        // Bar and active-bar options accept either a local image path or a CSS color: the color is
        // parsed only when no image loads from the path.
        Bitmap barBgBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.barBg));
        if (barBgBmp != null) {
            slider.setBarBgBmp(barBgBmp);
        } else {
            slider.setBarColor(UZUtility.parseCssColor(config.barBg));
        }
        // Bubble and handle images have no color fallback: when no image loads, the slider keeps
        // whatever it draws by default.
        Bitmap bubbleBgBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.bubbleBg));
        if (bubbleBgBmp != null) {
            slider.setBubbleBg(bubbleBgBmp);
        }
        slider.setBubbleTextColor(UZUtility.parseCssColor(config.bubbleTextColor));
        slider.setBubbleTextSize(config.bubbleTextSize);
        slider.setSliderWidth(config.handlerW);
        slider.setSliderHeight(config.handlerH);
        slider.setBubbleHeight(config.bubbleHeight);
        slider.setBubbleWidth(config.bubbleWidth);
        // Only "bottom" puts the bubble below the handle; any other value puts it on top.
        if ("bottom".equals(config.bubblePopDirection))
            slider.setBubbleGravity(DoubleSlider.BUBBLE_BOTTOM);
        else
            slider.setBubbleGravity(DoubleSlider.BUBBLE_TOP);
        Bitmap handlerLowerBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.handlerLowerBg));
        if (handlerLowerBmp != null) {
            slider.setLowerSliderBg(handlerLowerBmp);
        }
        Bitmap handlerUpperBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.handlerUpperBg));
        if (handlerUpperBmp != null) {
            slider.setUpperSlideBg(handlerUpperBmp);
        }

        Bitmap barActiveBgBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.barBgActive));
        if (barActiveBgBmp != null) {
            slider.setBarActiveBg(barActiveBgBmp);
        } else {
            slider.setBarActiveColor(UZUtility.parseCssColor(config.barBgActive));
        }
        slider.setBubbleShowType(config.bubbleState);
        slider.setmMinValue(config.valueMin);
        slider.setmMaxValue(config.valueMax);
        slider.setBarHeight(config.barH);
        slider.setBubbleTextColor(UZUtility.parseCssColor(config.bubbleTextColor));
        slider.setBubbleTextSize(config.bubbleTextSize);
        slider.setTextDecoration(config.bubblePrefix,config.bubbleSuffix);

        // number of value steps over the range
        double stepCount = (config.valueMax - config.valueMin) / config.valueStep;
        // The usable track is the view width in pixels minus `bubbleWidth`. For example, min 0,
        // max 100 and step 10 give 10 steps; size 300 dip at density 2 is 600 px, minus a bubble
        // width of 50 gives 550 px, so `stepDis` is 55 px per step.
        double barWidth=UZUtility.dipToPix(config.size) - config.bubbleWidth;
        final double stepDis = barWidth / stepCount;

        Log.i("test", "perStepDistance : " + stepDis);

        slider.setStep(stepDis);
        // `View.post` queues the initial values until the view is attached, which happens at the
        // insert below.
        slider.post(new Runnable() {
            @Override
            public void run() {
                slider.setValue(config.valueLowerInit, config.valueUpperInit);
            }
        });

        // Both listener events reuse `callback` with the slider's `hashCode`, so script sees the
        // same `id` it got from "show".
        slider.setOnSliderChangeListener(new DoubleSlider.OnSliderChangeListener() {
            @Override
            public void onMove(DoubleSlider d, int lowerValue, int upperValue) {
                callback(uzContext, d.hashCode(), "sliding", lowerValue, upperValue);
            }

            @Override
            public void onEnd(DoubleSlider d, int lowerValue, int upperValue) {
                callback(uzContext, d.hashCode(), "end", lowerValue, upperValue);
            }
        });

        insertViewToCurWindow(slider, params, config.fixedOn, config.fixed);

        // The "show" event reports the requested initial values, because the posted `setValue` has
        // not run yet.
        callback(uzContext, slider.hashCode(), "show", config.valueLowerInit, config.valueUpperInit);
    }

    /**
     * The payload is `{id, eventType, lowerValue, upperValue}`; if building it throws
     * `JSONException`, the error is only printed and nothing is sent.
     */
    public void callback(UZModuleContext uzContext, int id, String eventType, int lowerValue, int upperValue) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", id);
            ret.put("eventType", eventType);
            ret.put("lowerValue", lowerValue);
            ret.put("upperValue", upperValue);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys in `value` fall back to the `Config` from `open` for min, max and step, and to
     * the slider's current values for the handles. New min/max are not written back to the
     * `Config`, so a later call without them reverts to `open`'s range.
     */
    public void jsmethod_setValue(UZModuleContext uzContext) {
        int id = uzContext.optInt("id");
        DoubleSlider slider = sliders.get(id);
        JSONObject value = uzContext.optJSONObject("value");
        if (slider != null&&value!=null) {
            Config config = (Config) slider.getTag();
            int min = value.optInt("min", config.valueMin);
            int max = value.optInt("max", config.valueMax);
            double step = value.optDouble("step", config.valueStep);
            int toLowerValue = value.optInt("lowerValue", slider.getCurrentLowerValue());
            int toUpperValue = value.optInt("upperValue", slider.getCurrentUpperValue());

            // A reversed pair is reordered: min 100 and max 0 give the range 0..100.
            slider.setmMinValue(Math.min(max,min));
            slider.setmMaxValue(Math.max(max,min));

            // Step spacing follows the new range, as in open.
            double stepCount = (slider.getmMaxValue() - slider.getmMinValue()) / step;

            double barWidth=UZUtility.dipToPix(config.size) - config.bubbleWidth;

            slider.setStep(barWidth / stepCount);

            // Only the lower value is raised to the ordered min; the upper value is not clamped to
            // max here.
            toLowerValue=toLowerValue<slider.getmMinValue()?slider.getmMinValue():toLowerValue;

            // Ordering happens after the lower clamp. With min 10, lowerValue 5 and upperValue 3,
            // the lower value becomes 10 and the call is `setValue(3, 10)`.
            slider.setValue(Math.min(toLowerValue,toUpperValue), Math.max(toLowerValue,toUpperValue));
        }

    }

    public void jsmethod_lock(UZModuleContext uzContext) {
        int id = uzContext.optInt("id");
        // `optBoolean` yields false when `lock` is absent, so a call without it unlocks the
        // slider.
        boolean lock = uzContext.optBoolean("lock");
        DoubleSlider slider = sliders.get(id);
        if (slider != null) {
            slider.setLock(lock);

        }

    }

    public void jsmethod_close(UZModuleContext uzContext) {
        int id = uzContext.optInt("id");
        DoubleSlider slider = sliders.get(id);
        if (slider != null) {
            // Only the view is removed from the window; the map entry is left as it is.
            removeViewFromCurWindow(slider);
        }

    }

    public void jsmethod_show(UZModuleContext uzContext) {
        int id = uzContext.optInt("id");
        DoubleSlider slider = sliders.get(id);
        if (slider != null) {
            slider.setVisibility(View.VISIBLE);
        }

    }

    public void jsmethod_hide(UZModuleContext uzContext) {
        int id = uzContext.optInt("id");
        DoubleSlider slider = sliders.get(id);
        if (slider != null) {
            // `GONE` also frees the slider's layout space, unlike an invisible view.
            slider.setVisibility(View.GONE);
        }

    }

    public void jsmethod_setBubble(UZModuleContext uzContext) {
        int id = uzContext.optInt("id");
        DoubleSlider slider = sliders.get(id);
        if (slider != null) {
            String content = uzContext.optString("content");
            // With no `handler` given, the text goes to the upper handle.
            String handler = uzContext.optString("handler", "upper");
            slider.setBubbleText(content, handler);

        }

    }
}
