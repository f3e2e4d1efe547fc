package it.galvezo.easysetup.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the "BM_WaterLog" BLE peripheral: one data service with a write characteristic
 * (...e2) and a notify characteristic (...e1). Every write is answered by a notification on ...e1
 * carrying the bytes it received, so a central can time the round trip and compare what it sent.
 */
public class WaterLoggerPeripheral extends BlePeripheral {

    static final UUID SERVICE = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a67");
    static final UUID NOTIFY = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a67");
    static final UUID WRITE = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a67");

    public WaterLoggerPeripheral(String address) {
        super("BM_WaterLog", address, 247);
    }

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService data = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(data, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(data, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return Collections.singletonList(data);
    }

    @Override
    public int write(UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        notify(NOTIFY, value);
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public byte[] read(UUID characteristic) {
        return null;
    }
}
