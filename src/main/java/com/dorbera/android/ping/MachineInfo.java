package com.dorbera.android.ping;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains data required for describing a server
 *
 */
public class MachineInfo implements Parcelable {

    public String name = null;
    public String ipAddress = null;
    /**
     * Holds all zeros until set; restoring from a Parcel replaces it with the stored value, which
     * may be null.
     */
    public String macAddress = "00:00:00:00:00:00";
    public String description = null;
    public String ipv6Address = null;
    public String hostName = null;
    public String comment = null;

    public MachineInfo() {
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final String toString() {
        return this.name + ":" + this.ipAddress + ":" + this.ipv6Address + ":" + this.hostName;
    }

    @Override
    public final void writeToParcel(Parcel out, int parcelableFlags)
    {
        // The write order must match the read order in the Parcel constructor.
        out.writeString(name);
        out.writeString(ipAddress);
        out.writeString(macAddress);
        out.writeString(description);
        out.writeString(ipv6Address);
        out.writeString(hostName);
        out.writeString(comment);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public final MachineInfo createFromParcel(Parcel in) {
            return new MachineInfo(in);
        }

        @Override
        public final MachineInfo[] newArray(int size) {
            return new MachineInfo[size];
        }

    };

    /**
     * Reads fields in the same order writeToParcel writes them; changing one requires changing the
     * other.
     */
    public MachineInfo(Parcel in) {
        name = in.readString();
        ipAddress = in.readString();
        macAddress = in.readString();
        description = in.readString();
        ipv6Address = in.readString();
        hostName = in.readString();
        comment = in.readString();
    }

}
