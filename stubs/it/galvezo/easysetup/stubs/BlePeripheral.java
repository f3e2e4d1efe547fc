package it.galvezo.easysetup.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Stand-in base of a BLE peripheral: the name it advertises, its GATT table, the answers it gives to
 * a central's requests (MTU exchange, reads, writes, CCC descriptor writes) and the notifications it
 * sends while the central has them enabled. The phone's radio (host BluetoothRadio) carries them.
 */
public abstract class BlePeripheral {

    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    private final int maxMtu;
    private int mtu = 23;
    private final Set<UUID> notifying = new HashSet<>();
    private BiConsumer<UUID, byte[]> link;

    protected BlePeripheral(String name, String address, int maxMtu) {
        this.name = name;
        this.address = address;
        this.maxMtu = maxMtu;
    }

    /** Its GATT table, as a central discovers it on a new connection. */
    public abstract List<BluetoothGattService> services();

    /** A write request on one of its characteristics; gives the GATT status of the response. */
    public abstract int write(UUID characteristic, byte[] value);

    /** A read request: the value, or null when the characteristic cannot be read. */
    public abstract byte[] read(UUID characteristic);

    /** Advertising data: flags and the complete local name. */
    public byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] ad = new byte[5 + n.length];
        ad[0] = 2; ad[1] = 0x01; ad[2] = 0x06;
        ad[3] = (byte) (n.length + 1); ad[4] = 0x09;
        System.arraycopy(n, 0, ad, 5, n.length);
        return ad;
    }

    /** A central connected: notifications go through link from now on, and the ATT MTU starts at 23. */
    public void connected(BiConsumer<UUID, byte[]> link) {
        this.link = link;
        mtu = 23;
        notifying.clear();
    }

    /** ATT MTU exchange: both sides use the smaller of the two. */
    public int exchangeMtu(int requested) {
        mtu = Math.min(requested, maxMtu);
        return mtu;
    }

    /** A descriptor write: the CCC descriptor turns this characteristic's notifications on or off. */
    public int writeDescriptor(UUID characteristic, UUID descriptor, byte[] value) {
        if (!CCC.equals(descriptor) || value == null || value.length != 2) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        if ((value[0] & 0x01) != 0) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Sends a notification if the central enabled it; a notification carries at most MTU - 3 bytes. */
    protected void notify(UUID characteristic, byte[] value) {
        if (link != null && notifying.contains(characteristic)) {
            link.accept(characteristic, Arrays.copyOf(value, Math.min(value.length, mtu - 3)));
        }
    }

    protected int payload() {
        return mtu - 3;
    }

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }
}
