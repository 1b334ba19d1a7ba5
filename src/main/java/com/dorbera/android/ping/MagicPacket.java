package com.dorbera.android.ping;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MagicPacket executes the task of sending out a Magic Packet to wake
 * on lan enabled devices.
 *
 */
public class MagicPacket {

    /**
     * Sends out a Magic Packet to a given destination MAC address through
     * an UDP socket connection.
     *
     * @param magicPort The port for the Magic Packet destination through the UDP socket connection.
     * @param destinationMAC The MAC address to send the Magic Packet to.
     * @param destinationAddress The IP address to send the Magic Packet to
     * @throws IOException
     */
    public static void sendMagicPacket(final int magicPort, String destinationMAC, String destinationAddress) throws IOException {
        // accept ';' as separator and MAC addresses written without separators
        destinationMAC = destinationMAC.replace(";", ":");
        // Any 12 letters or digits get a colon every two characters, e.g. "001122334455" becomes
        // "00:11:22:33:44:55"; non-hex letters then fail the check below.
        if(destinationMAC.matches("([a-zA-Z0-9]){12}")) {
            String temp = "";
            for (int i = 0; i < destinationMAC.length(); i++) {
                if (i > 1 && i % 2 == 0) temp += ":";
                temp += destinationMAC.charAt(i);
            }
            destinationMAC = temp;
        }

        // check MAC address with regex
        Pattern regex = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})");
        Matcher matcher = regex.matcher(destinationMAC);
        // find() searches anywhere in the string, so surrounding text is ignored and only the
        // first match is used.
        if (!matcher.find())
            throw new IllegalArgumentException("Invalid MAC address");

        // break MAC address into 6 hex bytes
        String[] macBytes = matcher.group().split("(\\:|\\-)");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++)
            bytes[i] = (byte) Integer.parseInt(macBytes[i], 16);

        // prepare magic packet data
        byte[] bytesToSend = new byte[102];
        // align first 6 fields to 0XFF (first 6 bytes...)
        for (int i = 0; i < 6; i++) {
            bytesToSend[i] = (byte) 0xff;
        }
        // then put the target macAddress 16 times
        for (int i = 6; i < bytesToSend.length; i += bytes.length) {
            System.arraycopy(bytes, 0, bytesToSend, i, bytes.length);
        }

        // build packet by using magic bytes and ip address of target
        InetAddress address = InetAddress.getByName(destinationAddress);
        DatagramPacket packet = new DatagramPacket(bytesToSend, bytesToSend.length, address, magicPort);

        // connect to socket
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(packet);
        } finally {
            socket.close();
        }
    }

}
