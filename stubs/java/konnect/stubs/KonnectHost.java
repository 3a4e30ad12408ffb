package konnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivebex.konnectlibrary.KonnectManager;
import com.mivebex.konnectlibrary.UpdateService;
import com.mivebex.konnectlibrary.bluetooth.KonnectBluetooth;
import com.selnevo.konnect.upgradetool.AppManager;
import com.selnevo.konnect.upgradetool.ConnectingActivity;
import com.selnevo.konnect.upgradetool.R;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, which stands in for Android here:
 * Bluetooth on with BLE and its permissions, A2DP linked, the battery state, one stand-in unit in
 * range, the cloud stand-in up, UpdateService created and bound as Android would, started
 * activities launched and finished ones destroyed, and the clock advanced so that the app's
 * delayed messages run. screen() tells what the screen shows.
 */
public class KonnectHost {
    public static final String UNIT_ADDRESS = "00:1B:7E:4B:4E:01";
    private static final long STEP_MILLIS = 10;

    public final Application app;
    public final BluetoothAdapter adapter;
    public final KonnectUnit unit;
    public final FirmwareCloud cloud;
    public final ServiceController<UpdateService> service;
    /** Every intent the app started, launched or not (such as the Bluetooth enable prompt). */
    public final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Boolean> mStopped = new ArrayList<>();

    /** A host with a unit at MCU 1.05 and DSP 2.05 in range. */
    public KonnectHost() throws IOException {
        this(new KonnectUnit(UNIT_ADDRESS, "1.05", "2.05"));
    }

    /** A host with the given unit in range, or with none. */
    public KonnectHost(KonnectUnit unit) throws IOException {
        app = RuntimeEnvironment.getApplication();
        forgetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        setBattery(80, false);
        this.unit = unit;
        if (unit != null) unit.enterRange(adapter);
        cloud = FirmwareCloud.start();
        service = Robolectric.buildService(UpdateService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.get().onBind(new Intent(app, UpdateService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The app's singletons outlive a Robolectric application; a new host starts them afresh. */
    private static void forgetSingletons() {
        AppManager.getInstance().exitApp();
        try {
            for (Class<?> type : new Class<?>[]{KonnectManager.class, KonnectBluetooth.class}) {
                Field instance = type.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // ButterKnife turns clicks back on from the main looper, which a new app starts empty.
            Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setBattery(int percent, boolean charging) {
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
        shadowOf(battery).setIsCharging(charging);
    }

    /** Turns Bluetooth off, dropping the unit's link and telling the app as the system would. */
    public void turnBluetoothOff() {
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            if (state == BluetoothAdapter.STATE_OFF && unit != null) unit.loseLink();
            shadowOf(adapter).setState(state);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            advance(STEP_MILLIS);
        }
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (!mStack.isEmpty() && !mStopped.get(mStack.size() - 1)) {
            mStack.get(mStack.size() - 1).pause().stop();
            mStopped.set(mStack.size() - 1, true);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        mStack.add(controller);
        mStopped.add(false);
        controller.setup();
        return controller.get();
    }

    /** The activity on top, or null when the app has none left. */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Lets millis pass: the main looper runs what falls due, then activities start and end. */
    @SuppressWarnings("unchecked")
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> finished = mStack.remove(i);
                if (!mStopped.remove(i)) finished.pause().stop();
                finished.destroy();
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(next);
            if (next.getComponent() != null) {
                try {
                    launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        int top = mStack.size() - 1;
        if (top >= 0 && mStopped.get(top)) {
            mStack.get(top).restart().start().resume();
            mStopped.set(top, false);
        }
    }

    /** Runs the app until done says so or maxMillis of real time have passed; tells which. */
    public boolean runUntil(long maxMillis, BooleanSupplier done) {
        long end = System.nanoTime() + maxMillis * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            advance(STEP_MILLIS);
        }
        return true;
    }

    /**
     * The connecting screen waits on the user: a dialog that asks something, the upgrade panel,
     * or the hint with the unit's version.
     */
    public boolean settled() {
        Activity activity = top();
        MaterialDialog shown = dialog();
        if (shown != null) return shown.getActionButton(DialogAction.POSITIVE).isShown();
        if (!(activity instanceof ConnectingActivity)) return false;
        View hint = activity.findViewById(R.id.tv_main_hint);
        return activity.findViewById(R.id.fl_main_new_container).isShown() || hint.isShown() && hint.isEnabled();
    }

    /** The dialog on screen, or null. */
    public static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    /** The texts that the screen shows: the top activity's visible ones, then any dialog's. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append('[').append(activity == null ? "no activity" : activity.getClass().getSimpleName()).append("]\n");
        if (activity != null) texts(activity.getWindow().getDecorView(), out);
        MaterialDialog dialog = dialog();
        if (dialog != null) {
            out.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
            if (dialog.getItems() != null) {
                for (CharSequence item : dialog.getItems()) out.append("  - ").append(item).append('\n');
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
