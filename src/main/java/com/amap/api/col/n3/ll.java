/*
 * Abstract RelativeLayout base whose subclasses must supply a(boolean), a(InnerNaviInfo), b() and
 * c(boolean), while a(), a(int) and b(boolean) are empty hooks they may override.
 */
package com.amap.api.col.n3;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.amap.api.navi.model.InnerNaviInfo;
import com.lqsj.lingq.R;

public abstract class ll extends RelativeLayout {
	/**
	 * Drawable resource ids visible to subclasses; the first two entries are the same resource.
	 */
	protected int[] a = { R.drawable.mo_amap_custom_info_bubble,
			R.drawable.mo_amap_custom_info_bubble, 2130837745,
			2130837746, 2130837747,
			2130837748, 2130837749,
			2130837750, 2130837751,
			2130837752, 2130837738,
			2130837739, 2130837740,
			2130837741, 2130837742,
			2130837743, 2130837744

	};

	public ll(Context context) {
		super(context, null);

	}

	/**
	 * Returns null unless a subclass overrides it, so callers must allow for no button.
	 */
	public Button a() {
		return null;
	}

	public abstract void a(boolean value);

	public void a(int index) {

	}

	public abstract void a(InnerNaviInfo naviInfo);

	public abstract void b();

	public void b(boolean value) {
	}

	public abstract void c(boolean value);

}
