package it.galvezo.easysetup.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the "NanoTest" BLE peripheral: a LED service whose green and red LED characteristics
 * are read, written (0x00 off, anything else on) and notify each change of their LED, and a stream
 * service where a write of 0x01 to the request characteristic is answered by a notification on the
 * buffer characteristic, filled to the ATT payload with the board's running byte counter.
 */
public class NanoTestPeripheral extends BlePeripheral {

    static final UUID LED_SERVICE = UUID.fromString("8b1405ae-38a6-495e-8c36-405a0edaa8f8");
    static final UUID GREEN = UUID.fromString("2a9a0ac1-36f2-44a9-98d7-5c3b0c299753");
    static final UUID RED = UUID.fromString("8e65c4fa-da0a-4c06-a455-422ad81beb46");
    static final UUID DATA_SERVICE = UUID.fromString("a7d45c00-e117-4f42-92a3-fea50fb6adc0");
    static final UUID REQUEST = UUID.fromString("3c6a2f4f-5ea1-4f43-8130-da32348f268d");
    static final UUID BUFFER = UUID.fromString("6a54c5ea-1cd8-449d-88cd-ebd2d769f72e");

    private boolean green, red;
    private byte counter;

    public NanoTestPeripheral(String address) {
        super("NanoTest", address, 512);
    }

    @Override
    public List<BluetoothGattService> services() {
        int led = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService leds = new BluetoothGattService(LED_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(leds, GREEN, led).setValue(state(green));
        characteristic(leds, RED, led).setValue(state(red));
        BluetoothGattService data = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(data, REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(data, BUFFER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Arrays.asList(leds, data);
    }

    @Override
    public synchronized int write(UUID characteristic, byte[] value) {
        if (value.length == 0) {
            return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        }
        if (GREEN.equals(characteristic)) {
            green = setLed(GREEN, green, value[0] != 0);
        } else if (RED.equals(characteristic)) {
            red = setLed(RED, red, value[0] != 0);
        } else if (REQUEST.equals(characteristic)) {
            if (value[0] == 0x01) {
                byte[] buffer = new byte[payload()];
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = counter++;
                }
                notify(BUFFER, buffer);
            }
        } else {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public synchronized byte[] read(UUID characteristic) {
        return GREEN.equals(characteristic) ? state(green) : RED.equals(characteristic) ? state(red) : null;
    }

    /** The board switches its red LED itself (the app has no write for it). */
    public synchronized void switchRedLed(boolean on) {
        red = setLed(RED, red, on);
    }

    private boolean setLed(UUID led, boolean was, boolean on) {
        if (on != was) {
            notify(led, state(on));
        }
        return on;
    }

    private static byte[] state(boolean on) {
        return new byte[]{(byte) (on ? 1 : 0)};
    }
}
