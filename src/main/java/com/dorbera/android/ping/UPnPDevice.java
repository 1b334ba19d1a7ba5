package com.dorbera.android.ping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A device that answered the SSDP search: the headers of its reply (LOCATION, SERVER, ST)
 * and, once its description at LOCATION is loaded, the names the description gives.
 */
public class UPnPDevice {
    public final String hostAddress;
    public final String location;
    public final String server;
    public final String st;
    public String friendlyName;
    public String manufacturer;
    public String modelName;

    public UPnPDevice(String hostAddress, String ssdpResponse) {
        this.hostAddress = hostAddress;
        location = header(ssdpResponse, "LOCATION");
        server = header(ssdpResponse, "SERVER");
        st = header(ssdpResponse, "ST");
    }

    /** The value of a header line of the reply (names are case-insensitive), or "" without one. */
    public static String header(String response, String name) {
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    /** Takes the root device's names from its description XML. */
    public void parseDescription(String description) {
        friendlyName = element(description, "friendlyName");
        manufacturer = element(description, "manufacturer");
        modelName = element(description, "modelName");
    }

    public static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">") : null;
    }

    @Override
    public String toString() {
        String text = friendlyName != null ? friendlyName : (server.isEmpty() ? location : server);
        String model = ((manufacturer != null ? manufacturer : "") + " " + (modelName != null ? modelName : "")).trim();
        return model.isEmpty() ? text : text + " (" + model + ")";
    }
}
