/*
 * Wraps one serialized address string, which every accessor returns unchanged; the group tests are
 * left to GroupUtil. Equality, hashing and parceling all use only that string.
 */
package com.renviro.pepito.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.renviro.pepito.util.GroupUtil;

/**
 * A recipient's address: a phone number or a serialized group id.
 */
public class Address implements Parcelable {

    /**
     * Reads back the single string that writeToParcel writes, so the two must stay in step.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in.readString());
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    private final String address;

    private Address(@NonNull String address) {
        this.address = address;
    }

    public static Address fromSerialized(@NonNull String serialized) {
        return new Address(serialized);
    }

    public boolean isGroup() {
        return GroupUtil.isEncodedGroup(address);
    }

    public boolean isMmsGroup() {
        return GroupUtil.isMmsGroup(address);
    }

    public String toGroupString() {
        return address;
    }

    public String toPhoneString() {
        return address;
    }

    public String serialize() {
        return address;
    }

    @Override
    public String toString() {
        // Returns the raw value; TextUtils.join in GroupDatabase relies on this to store member
        // lists.
        return address;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by string, so List.remove in GroupDatabase finds a member that was read back from
        // the database.
        return other instanceof Address && address.equals(((Address) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
    }
}
