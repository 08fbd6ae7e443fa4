// Stand-in for the NTP pool servers (UDP 123).
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/** Stands for the NTP pool (0..3.fr.pool.ntp.org, UDP 123): answers with this machine's clock. */
final class NtpStub {

    void start(int port) throws IOException {
        // The socket listens on the loopback address only, unlike the public pool servers, so only
        // clients on this machine can reach it.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    NtpV3Impl request = new NtpV3Impl();
                    DatagramPacket in = request.getDatagramPacket();
                    socket.receive(in);
                    TimeStamp received = TimeStamp.getCurrentTime();
                    NtpV3Impl reply = new NtpV3Impl();
                    reply.setMode(NtpV3Packet.MODE_SERVER);
                    reply.setVersion(request.getVersion());
                    reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                    reply.setStratum(1);
                    reply.setPoll(request.getPoll());
                    reply.setPrecision(-20);
                    reply.setReferenceId(0x4C4F434C); // "LOCL": the local clock
                    reply.setReferenceTime(received);
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    reply.setReceiveTimeStamp(received);
                    reply.setTransmitTime(TimeStamp.getCurrentTime());
                    DatagramPacket out = reply.getDatagramPacket();
                    out.setSocketAddress(in.getSocketAddress());
                    socket.send(out);
                    Main.log("ntp", "answered " + in.getSocketAddress());
                } catch (IOException e) {
                    Main.log("ntp", "error: " + e);
                }
            }
        }, "ntp");
        t.setDaemon(true);
        t.start();
    }
}
