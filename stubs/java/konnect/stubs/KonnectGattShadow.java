package konnect.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the Konnect unit stand-in: Robolectric's GATT shadow leaves reads to the missing
 * Bluetooth stack, so this hands them to the unit's end of the link, as it does writes.
 */
@Implements(BluetoothGatt.class)
public class KonnectGattShadow extends ShadowBluetoothGatt {

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return readIncomingCharacteristic(characteristic);
    }
}
