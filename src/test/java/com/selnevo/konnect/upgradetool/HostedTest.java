/*
 * Base for app tests under Robolectric with the GATT read shadow installed. A test either picks
 * unit versions through useUnit or leaves connect to build a host with the default unit. connect
 * then stores the unit address, launches ConnectingActivity and advances the host clock until
 * settled reports that the screen waits on the user. The static helpers read views and the showing
 * MaterialDialog, and press its buttons.
 */
package com.selnevo.konnect.upgradetool;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivebex.konnectlibrary.provider.KonnectORM;

import konnect.stubs.KonnectGattShadow;
import konnect.stubs.KonnectHost;
import konnect.stubs.KonnectUnit;

import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the app under Robolectric with the stand-in unit and cloud (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KonnectGattShadow.class)
public abstract class HostedTest {
    /** Made by each test, or by connect() with the default unit. */
    protected KonnectHost host;

    @Rule
    public final TestWatcher report = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            // Prints only once a host exists, so a failure before useUnit or connect reports
            // nothing beyond JUnit's own output.
            if (host != null) System.out.println(description + " failed on\n" + host.screen() + "unit heard " + host.unit.received);
        }
    };

    /**
     * Call before connect, because connect builds a host only when none exists yet.
     */
    protected void useUnit(String mcuVersion, String dspVersion) throws Exception {
        host = new KonnectHost(new KonnectUnit(KonnectHost.UNIT_ADDRESS, mcuVersion, dspVersion));
    }

    protected void storeUnitAddress() {
        // Needs a host, since it writes through host.app; connect calls it before launching.
        KonnectORM.addSetting(host.app, "connect_address", KonnectHost.UNIT_ADDRESS);
    }

    /** ConnectingActivity for the stored unit, run until it waits on the user. */
    protected ConnectingActivity connect() throws Exception {
        if (host == null) host = new KonnectHost();
        storeUnitAddress();
        ConnectingActivity activity = host.launch(ConnectingActivity.class);
        // The 20000 is real milliseconds measured by System.nanoTime, not host clock time; if the
        // screen has not settled by then, the assertion fails the test.
        assertTrue(host.runUntil(20000, host::settled));
        return activity;
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogTitle() {
        MaterialDialog dialog = KonnectHost.dialog();
        return dialog == null ? null : dialog.getTitleView().getText().toString();
    }

    protected static void answer(DialogAction action) {
        // Needs a showing dialog: with none, dialog() gives null and this call throws
        // NullPointerException.
        KonnectHost.dialog().getActionButton(action).performClick();
    }

    protected String string(int id) {
        return host.app.getString(id);
    }
}
