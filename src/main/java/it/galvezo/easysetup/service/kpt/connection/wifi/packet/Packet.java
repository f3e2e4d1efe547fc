/*
 * Empty base type that ModemFilePacket extends, declaring no members.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.packet;

public abstract class Packet {
}
