/*
 * Binds the upgrade screen's status text, warning title and text, progress bar and progress text
 * into fields of the activity, looking each one up by id in a source view, and sets them back to
 * null on unbind. unbind works once per binding; a second call throws.
 */
package com.selnevo.konnect.upgradetool;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class UpgradeActivity_ViewBinding implements Unbinder {
  private UpgradeActivity target;

  @UiThread
  public UpgradeActivity_ViewBinding(UpgradeActivity target) {
    // The decor view is the root of the whole window, so every id is searched across the
    // activity's full layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpgradeActivity_ViewBinding(UpgradeActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type, and the quoted text
    // names the field in that error.
    target.mStatusText = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_status, "field 'mStatusText'", TextView.class);
    target.mWarningTitle = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_warning_title, "field 'mWarningTitle'", TextView.class);
    target.mWarningText = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_warning_content, "field 'mWarningText'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb_upgrade_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressText = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_progress_text, "field 'mProgressText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any later unbind fail at the null check above.
    this.target = null;

    target.mStatusText = null;
    target.mWarningTitle = null;
    target.mWarningText = null;
    target.mProgressBar = null;
    target.mProgressText = null;
  }
}
