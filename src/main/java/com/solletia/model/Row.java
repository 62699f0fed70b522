package com.solletia.model;

import android.os.Parcelable;

/**
 * An entry that a message can be addressed to: a User or a Team.
 */
public abstract class Row implements Parcelable, Comparable<Row> {
}
