/*
 * CheckBoxPreference whose title can wrap onto several lines instead of being kept to one. Each
 * constructor only passes its arguments to the superclass.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
   public CustomCheckboxPreference(Context context) {
      super(context);
   }

   public CustomCheckboxPreference(Context context,
                                   AttributeSet attrs) {
      super(context, attrs);
   }

   public CustomCheckboxPreference(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public CustomCheckboxPreference(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr,
                                   int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   @Override
   public final void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);
      TextView titleView = (TextView) holder.findViewById(android.R.id.title);
      if (titleView != null) {
         titleView.setSingleLine(false);
      }
   }
}
