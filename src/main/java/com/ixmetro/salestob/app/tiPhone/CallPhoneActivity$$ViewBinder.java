/*
 * Binds the call screen's views for ButterKnife: bind looks up six required views by id, casts
 * each into the matching activity field and routes hangup clicks to onViewClicked, while unbind
 * clears the same six fields.
 */
package com.ixmetro.salestob.app.tiPhone;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixmetro.salestob.app.R;

public class CallPhoneActivity$$ViewBinder<T extends com.ixmetro.salestob.app.tiPhone.CallPhoneActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  @SuppressWarnings({"unchecked", "deprecation"})
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent, so the layout must
    // contain every one of these ids.
    view = finder.findRequiredView(source, R.id.tv_phone_num, "field 'tvPhoneNum'");
    target.tvPhoneNum = finder.castView(view, R.id.tv_phone_num, "field 'tvPhoneNum'");
    view = finder.findRequiredView(source, R.id.tv_content, "field 'tvContent'");
    target.tvContent = finder.castView(view, R.id.tv_content, "field 'tvContent'");
    view = finder.findRequiredView(source, R.id.checkbox_mute, "field 'checkboxMute'");
    target.checkboxMute = finder.castView(view, R.id.checkbox_mute, "field 'checkboxMute'");
    view = finder.findRequiredView(source, R.id.checkbox_speaker, "field 'checkboxSpeaker'");
    target.checkboxSpeaker = finder.castView(view, R.id.checkbox_speaker, "field 'checkboxSpeaker'");
    view = finder.findRequiredView(source, R.id.ll_call_btn, "field 'llCallBtn'");
    target.llCallBtn = finder.castView(view, R.id.ll_call_btn, "field 'llCallBtn'");
    view = finder.findRequiredView(source, R.id.hangup, "field 'hangup' and method 'onViewClicked'");
    target.hangup = finder.castView(view, R.id.hangup, "field 'hangup'");
    // The debouncing listener drops a click that comes right after another, so a quick double tap
    // on hangup reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared; the click listener set on the hangup view is left in place.
    target.tvPhoneNum = null;
    target.tvContent = null;
    target.checkboxMute = null;
    target.checkboxSpeaker = null;
    target.llCallBtn = null;
    target.hangup = null;
  }
}
