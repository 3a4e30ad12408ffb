/*
 * Butter Knife binding for ConnectingActivity. The constructor finds each required view, casts it
 * into the activity's fields, and hooks the upgrade and refresh buttons to the activity's
 * handlers; unbind undoes all of it. The one-argument constructor searches the window's decor
 * view, so it has to run after the activity's content view is set.
 */
package com.selnevo.konnect.upgradetool;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ConnectingActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which makes a second unbind throw.
   */
  private ConnectingActivity target;

  /**
   * The clicked views are kept here because unbind nulls the activity fields before it removes
   * these listeners.
   */
  private View viewUpgradeDo;

  private View viewHeaderActionRefresh;

  @UiThread
  public ConnectingActivity_ViewBinding(ConnectingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectingActivity_ViewBinding(final ConnectingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted text names the field in that error.
    target.mUpgradeHint = Utils.findRequiredViewAsType(source, R.id.tv_main_hint, "field 'mUpgradeHint'", TextView.class);
    target.mUpgradeContainer = Utils.findRequiredView(source, R.id.fl_main_new_container, "field 'mUpgradeContainer'");
    target.mDeviceVersionTextView = Utils.findRequiredViewAsType(source, R.id.tv_main_device_version, "field 'mDeviceVersionTextView'", TextView.class);
    target.mToVersionTextView = Utils.findRequiredViewAsType(source, R.id.tv_main_new_to_version, "field 'mToVersionTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_main_new_do, "field 'mUpgradeButton' and method 'onDoUpgradeClicked'");
    target.mUpgradeButton = Utils.castView(view, R.id.btn_main_new_do, "field 'mUpgradeButton'", Button.class);
    viewUpgradeDo = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // double tap starts one upgrade.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoUpgradeClicked();
      }
    });
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.srf_main_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.ib_header_action_refresh, "field 'mRefreshButton' and method 'onRefreshButtonClicked'");
    target.mRefreshButton = Utils.castView(view, R.id.ib_header_action_refresh, "field 'mRefreshButton'", ImageButton.class);
    viewHeaderActionRefresh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefreshButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUpgradeHint = null;
    target.mUpgradeContainer = null;
    target.mDeviceVersionTextView = null;
    target.mToVersionTextView = null;
    target.mUpgradeButton = null;
    target.mSwipeRefreshLayout = null;
    target.mRefreshButton = null;

    // Removing the listeners stops the views from keeping the activity reachable after unbinding.
    viewUpgradeDo.setOnClickListener(null);
    viewUpgradeDo = null;
    viewHeaderActionRefresh.setOnClickListener(null);
    viewHeaderActionRefresh = null;
  }
}
