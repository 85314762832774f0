/*
 * Checks that CustomCheckboxPreference lets its title wrap even when the attributes ask for a
 * single-line title: the view is inflated from the preference's own layout and bound through a
 * test view holder, and the title's line limit must then be Integer.MAX_VALUE.
 */
package com.calrimex.djanjingbanget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void aLongTitleIsFreeToWrap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.title, "Download tracks into the cache over mobile data as well as over Wi-Fi")
				.addAttribute(R.attr.singleLineTitle, "true")
				.build());
		View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		TextView title = view.findViewById(android.R.id.title);
		assertEquals("Download tracks into the cache over mobile data as well as over Wi-Fi", title.getText().toString());
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}
}
