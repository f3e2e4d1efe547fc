/*
 * Operation codes for the Bluetooth packet, each with the numeric id sent in the packet's
 * operation field, which getSize makes two bytes wide.
 */
package it.galvezo.easysetup.service.m23.connection.bt;

public enum BluetoothOperation {

    CMD_OK(4),
    RING(5),
    ACK(6),
    NACK(0x15);

    private static int size = 2;

    private int id;

    private BluetoothOperation(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Checks every constant in turn; an id with no match throws, so a received packet with an
     * unknown operation fails to parse.
     */
    public static BluetoothOperation get(int id) throws Exception {

        for (BluetoothOperation op : BluetoothOperation.values()) {
            if (op.getId() == id) {
                return op;
            }
        }

        throw new Exception("Invalid operation id: " + id);
    }

    public static int getSize() {
        return BluetoothOperation.size;
    }
}
