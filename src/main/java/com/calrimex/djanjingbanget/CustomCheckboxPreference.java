/*
 * Checkbox preference for the support preference library whose title, after the normal binding,
 * may wrap across several lines.
 */
package com.calrimex.djanjingbanget;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Declared final, so subclasses cannot replace this binding.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Let long titles wrap instead of being cut off.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // The title is looked up by the platform id and may be absent from a custom layout, in
        // which case the change is skipped.
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }

}
