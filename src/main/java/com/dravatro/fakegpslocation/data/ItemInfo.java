/*
 * One stored location row: id, name, coordinates, time and type.
 */
package com.dravatro.fakegpslocation.data;

public class ItemInfo {
    public String mItemId;
    public String mName;
    public double mLat;
    public double mLng;
    public long mTime;
    public int mType;
}
