/*
 * Talks to the instrument with datagrams. openConnection binds a local socket to the same port
 * number the instrument uses. Sending addresses each packet to the instrument's address and port.
 * Receiving takes the next datagram from any sender. Reads honour the timeout set through
 * setConnectionTimeOut, and inputAvailable always reports 1.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class WiFiConnectionUdp extends WiFiConnection {
    private DatagramSocket datagramSocket;

    public WiFiConnectionUdp(Builder builder) {
        super(builder);
    }

    @Override
    public void openConnection() throws Exception {
        // Releases any previous socket first so that binding the same port again does not conflict
        // with it.
        closeConnection();
        // A null address yields an unbound socket, which allows address reuse to be set before
        // bind; once the socket is bound, that setting no longer has an effect.
        datagramSocket = new DatagramSocket(null);
        try {
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(serverPort));
        } catch (Exception e) {
            // If setup fails, the socket is closed before rethrowing so that the port is not left
            // held.
            datagramSocket.close();
            throw e;
        }
    }

    @Override
    public void closeConnection(){
        if(datagramSocket != null){
            datagramSocket.close();
        }
    }

    @Override
    public void sendBuffer(byte[] buffer) throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddress, serverPort);
        datagramSocket.send(packet);
    }

    @Override
    public void receiveBuffer(byte[] buffer) throws Exception {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // A datagram longer than the buffer is truncated, and the received length is not passed
        // back to the caller.
        datagramSocket.receive(packet);
    }

    @Override
    public void setConnectionTimeOut(int timeOut) throws SocketException {
        datagramSocket.setSoTimeout(timeOut);
    }

    @Override
    public int inputAvailable() throws IOException {
        // Constant, without checking the socket.
        return 1;
    }
}
