/*
 * Under Robolectric, checks that the first two entries of array a of a new ll both hold the
 * drawable mo_amap_custom_info_bubble, that this drawable is 48 by 32 in intrinsic size, and that
 * a() returns null.
 */
package com.amap.api.col.n3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amap.api.navi.model.InnerNaviInfo;
import com.lqsj.lingq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LlTest {

    @Test
    public void theIconTableStartsWithTheAppsInfoBubble() {
        Context context = RuntimeEnvironment.getApplication();
        // The four overridden methods do nothing, so the checks see only what construction sets
        // up.
        ll view = new ll(context) {
            public void a(boolean value) {
            }

            public void a(InnerNaviInfo naviInfo) {
            }

            public void b() {
            }

            public void c(boolean value) {
            }
        };

        assertEquals(R.drawable.mo_amap_custom_info_bubble, view.a[0]);
        assertEquals(R.drawable.mo_amap_custom_info_bubble, view.a[1]);
        Drawable icon = context.getDrawable(view.a[0]);
        assertEquals(48, icon.getIntrinsicWidth());
        assertEquals(32, icon.getIntrinsicHeight());
        assertNull(view.a());
    }
}
