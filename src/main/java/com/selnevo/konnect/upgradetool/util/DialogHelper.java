/*
 * Shows at most one MaterialDialog at a time for the given Activity and keeps it in mDialog so
 * later calls can change or close it. Every show method takes the same steps: it returns null if
 * the Activity is destroyed, dismisses the current dialog, then builds and shows a new one. It
 * returns that dialog, or stores and returns null if building throws. setContent, the listener
 * setters, isShowing and dismiss all act on the current dialog and do nothing when there is none,
 * so they only take effect after a show call has succeeded.
 */
package com.selnevo.konnect.upgradetool.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selnevo.konnect.upgradetool.R;

public class DialogHelper {
    private Activity mActivity;
    private MaterialDialog mDialog;

    public DialogHelper(Activity activity) {
        mActivity = activity;
    }

    public MaterialDialog showSimpleDlg(int title, int content, int positiveText){
        // A destroyed Activity yields null without touching mDialog, so any previous dialog stays
        // referenced and is not dismissed.
        if (mActivity.isDestroyed()) return null;

        if (mDialog != null) {
            // Dismissing first keeps only one dialog on screen; the old instance is then replaced
            // and no longer reachable through this helper.
            mDialog.dismiss();
        }

        try {
            mDialog = new MaterialDialog.Builder(mActivity)
                    .title(title)
                    .content(content)
                    .positiveText(positiveText)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the field after a failure makes the setters and isShowing see no dialog,
            // rather than the one just dismissed.
            mDialog = null;
        }

        return mDialog;
    }

    public MaterialDialog showSimpleDlg(int title, CharSequence content, int positiveText){
        if (mActivity.isDestroyed()) return null;

        if (mDialog != null) {
            mDialog.dismiss();
        }

        try {
            mDialog = new MaterialDialog.Builder(mActivity)
                    .title(title)
                    .content(content)
                    .positiveText(positiveText)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            mDialog = null;
        }

        return mDialog;
    }

    public MaterialDialog showUpgradeConfirmDlg(MaterialDialog.SingleButtonCallback callback){
        if (mActivity.isDestroyed()) return null;

        if (mDialog != null) {
            mDialog.dismiss();
        }

        try {
            // Only the positive button gets the callback; the negative button just closes the
            // dialog.
            mDialog = new MaterialDialog.Builder(mActivity)
                    .title(R.string.dialog_upgrade_confirm_title)
                    .content(R.string.dialog_upgrade_confirm_content)
                    .positiveText(R.string.dialog_upgrade_confirm_positive_text)
                    .onPositive(callback)
                    .negativeText(R.string.dialog_upgrade_confirm_negative_text)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            mDialog = null;
        }

        return mDialog;
    }

    public MaterialDialog showLoadingDlg(CharSequence title, int content, boolean cancelable){
        if (mActivity.isDestroyed()) return null;

        if (mDialog != null) {
            mDialog.dismiss();
        }

        try {
            // Builds an indeterminate progress dialog. The one cancelable flag governs both
            // back-button cancel and taps outside, so with false the dialog closes only through
            // dismiss or a later show call.
            mDialog = new MaterialDialog.Builder(mActivity)
                    .title(title)
                    .content(content)
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .cancelable(cancelable)
                    .canceledOnTouchOutside(cancelable)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            mDialog = null;
        }

        return mDialog;
    }

    public MaterialDialog showSingleChoiceDlg(int title, CharSequence[] items,
                                              int positiveText,
                                              MaterialDialog.ListCallbackSingleChoice callback) {
        if (mActivity.isDestroyed()) return null;

        if (mDialog != null) {
            mDialog.dismiss();
        }
        try {
            // The first item starts out selected.
            mDialog = new MaterialDialog.Builder(mActivity)
                    .title(title)
                    .items(items)
                    .positiveText(positiveText)
                    .itemsCallbackSingleChoice(0, callback)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            mDialog = null;
        }
        return mDialog;
    }

    public void setContent(int content) {
        if (mDialog != null) {
            // Replaces the text of whichever dialog is current, such as a loading dialog's message
            // while it stays open.
            mDialog.setContent(content);
        }
    }

    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        if (mDialog != null) {
            mDialog.setOnShowListener(onShowListener);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(onDismissListener);
        }
    }

    public boolean isShowing() {
        // False both when no dialog has been created and when the last one was dismissed or failed
        // to build.
        return mDialog != null &&mDialog.isShowing();
    }

    public void dismiss(){
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
