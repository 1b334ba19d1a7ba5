/*
 * Checks the rules under the LAN tools without an activity: the bytes MagicPacket sends for a MAC
 * written in each accepted notation, its refusal of malformed MACs, and how UPnPDevice reads an
 * SSDP reply and then a device description. The sent helper opens a UDP listener from LanStandIns,
 * sends to its port on loopback and returns the first datagram received within five seconds.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules the LAN tools rest on: the magic packet, the MAC forms it takes, the SSDP reply. */
public class LanRulesTest {
    private static byte[] sent(String mac) throws Exception {
        // try-with-resources closes the listener even when receive times out or throws.
        try (LanStandIns.WolListener listener = new LanStandIns.WolListener()) {
            MagicPacket.sendMagicPacket(listener.socket.getLocalPort(), mac, "127.0.0.1");
            return listener.receive(5000);
        }
    }

    @Test
    public void magicPacketIsSixFfThenTheMacSixteenTimesWhateverItsSeparators() throws Exception {
        byte[] packet = sent("01:23:45:67:89:ab");
        // Six 0xff bytes followed by sixteen copies of the six-byte MAC: 6 + 16 × 6 = 102.
        assertEquals(102, packet.length);
        byte[] expected = new byte[102];
        for (int i = 0; i < 6; i++) expected[i] = (byte) 0xff;
        byte[] mac = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab};
        // i runs 6, 12, … 96, writing the sixteen copies of the MAC.
        for (int i = 6; i < 102; i += 6) System.arraycopy(mac, 0, expected, i, 6);
        assertArrayEquals(expected, packet);

        assertArrayEquals(expected, sent("01-23-45-67-89-AB"));
        assertArrayEquals(expected, sent("01;23;45;67;89;ab"));
        assertArrayEquals(expected, sent("0123456789ab"));
    }

    @Test
    public void malformedMacsAreRefusedWithTheCodesMessage() throws Exception {
        // Five groups, a non-hex pair, a non-hex digit and the empty string must each throw
        // IllegalArgumentException with exactly this message; fail(mac) names any input that gets
        // through.
        for (String mac : new String[]{"01:23:45:67:89", "0123456789zz", "01:23:45:67:89:ag", ""}) {
            try {
                MagicPacket.sendMagicPacket(9, mac, "127.0.0.1");
                fail(mac);
            } catch (IllegalArgumentException e) {
                assertEquals("Invalid MAC address", e.getMessage());
            }
        }
    }

    @Test
    public void ssdpReplyGivesLocationAndDescriptionGivesNames() {
        UPnPDevice device = new UPnPDevice("192.0.2.9", "HTTP/1.1 200 OK\r\nCache-Control: max-age=1800\r\n"
                + "Location: http://192.0.2.9:49152/rootDesc.xml\r\nSERVER: Linux UPnP/1.0 X/1\r\n"
                + "ST: upnp:rootdevice\r\nUSN: uuid:1::upnp:rootdevice\r\n\r\n");
        assertEquals("http://192.0.2.9:49152/rootDesc.xml", device.location);
        assertEquals("upnp:rootdevice", device.st);
        // Before any description is parsed, toString returns the SERVER header's value.
        assertEquals("Linux UPnP/1.0 X/1", device.toString());

        device.parseDescription("<root><device><deviceType>urn:x:device:Printer:1</deviceType>"
                + "<friendlyName> Office &amp; Lab </friendlyName><manufacturer>ACME</manufacturer>"
                + "<modelName>P-7</modelName><device><friendlyName>inner</friendlyName></device></device></root>");
        // The outer device's names are used and the nested device's friendlyName is not; the value
        // is trimmed and &amp; becomes &.
        assertEquals("Office & Lab (ACME P-7)", device.toString());
        // A reply with no Location header gives an empty location, not null.
        assertEquals("", new UPnPDevice("192.0.2.9", "HTTP/1.1 200 OK\r\nST: x\r\n\r\n").location);
        assertNull(UPnPDevice.element("<root/>", "friendlyName"));
    }
}
