/*
 * Links StepFragment's two view fields to the views found by id in the inflated layout, and
 * detaches them again. The constructor fills the fields and fails with a message naming the field
 * if a view is missing or has the wrong type; unbind nulls them and refuses a second call.
 */
package com.selnevo.konnect.upgradetool;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class StepFragment_ViewBinding implements Unbinder {
  private StepFragment target;

  @UiThread
  public StepFragment_ViewBinding(StepFragment target, View source) {
    this.target = target;

    target.mSampleImage = Utils.findRequiredViewAsType(source, R.id.iv_step_sample, "field 'mSampleImage'", ImageView.class);
    target.mDetailText = Utils.findRequiredViewAsType(source, R.id.tv_step_description, "field 'mDetailText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StepFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind reach the exception above.
    this.target = null;

    target.mSampleImage = null;
    target.mDetailText = null;
  }
}
