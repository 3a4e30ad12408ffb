package konnect.stubs;

import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.selnevo.konnect.upgradetool.GuideActivity;
import com.selnevo.konnect.upgradetool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README): runs the app from its launcher under Robolectric, with the host's part
 * done by KonnectHost, and prints what the screen shows at each step: the guide's three pages,
 * then the connecting screen: the units found, and once one is chosen, its versions beside the
 * cloud's releases.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KonnectGattShadow.class)
public class KonnectStart {

    @Test
    public void start() throws Exception {
        KonnectHost host = new KonnectHost();
        host.launch(GuideActivity.class);
        host.advance(1000);
        for (int page = 0; page < 3; page++) {
            System.out.println(host.screen());
            ((Button) host.top().findViewById(R.id.btn_guide_next)).performClick();
            host.advance(1000);
        }
        // On a first start no unit is stored yet: the app scans, and the one found is chosen.
        for (int step = 0; step < 2; step++) {
            host.runUntil(30000, host::settled);
            System.out.println(host.screen());
            MaterialDialog dialog = KonnectHost.dialog();
            if (dialog == null || dialog.getItems() == null) break;
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
    }
}
