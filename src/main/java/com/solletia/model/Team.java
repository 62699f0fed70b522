/*
 * Holds a team's id and name, compares teams by name ignoring case, and parcels the id and then
 * the name.
 */
package com.solletia.model;

import android.os.Parcel;

/**
 * A team of users. Equality uses the id alone.
 */
public class Team extends Row {

    private long id;
    private String name;

    public Team() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Two teams with the same id are equal even if their names differ.
        return other instanceof Team && ((Team) other).id == id;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the id, so ids that differ only above those bits share a hash,
        // and equals still tells them apart.
        return (int) id;
    }

    @Override
    public int compareTo(Row other) {
        // A User or other Row is compared by its toString text; a null name of this team compares
        // as the text "null".
        String otherName = other instanceof Team ? ((Team) other).getName() : other.toString();
        return String.valueOf(name).compareToIgnoreCase(otherName);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            Team team = new Team();
            team.id = in.readLong();
            team.name = in.readString();
            return team;
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };
}
