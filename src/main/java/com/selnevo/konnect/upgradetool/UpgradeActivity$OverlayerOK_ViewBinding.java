/*
 * Wires up the success screen's OK button. It finds the button in the given view, stores it in
 * okButton and sends clicks to onOKButtonClicked through a debouncing listener. The found view is
 * kept so unbind can remove the listener as well as null the field; a second unbind throws.
 */
package com.selnevo.konnect.upgradetool;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UpgradeActivity$OverlayerOK_ViewBinding implements Unbinder {
  private UpgradeActivity.OverlayerOK target;

  private View viewUpgradeDoneOk;

  @UiThread
  public UpgradeActivity$OverlayerOK_ViewBinding(UpgradeActivity.OverlayerOK target) {
    // This form searches the window's whole decor view, so it has to run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpgradeActivity$OverlayerOK_ViewBinding(final UpgradeActivity.OverlayerOK target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_upgrade_done_ok, "field 'okButton' and method 'onOKButtonClicked'");
    target.okButton = Utils.castView(view, R.id.btn_upgrade_done_ok, "field 'okButton'", Button.class);
    viewUpgradeDoneOk = view;
    // The debouncing listener ignores clicks that come in quick succession after the first one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeActivity.OverlayerOK target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okButton = null;

    // Removing the listener drops the anonymous listener's reference to the target activity.
    viewUpgradeDoneOk.setOnClickListener(null);
    viewUpgradeDoneOk = null;
  }
}
