/*
 * Table and column names for the stored places, so queries and schema use the same strings.
 */
package com.dravatro.fakegpslocation.data;

public class DataContract {

    public static final String TABLE_NAME = "item_info";

    /**
     * TYPE is kept per row with the rest.
     */
    public static class Columns {
        public static final String ITEM_ID = "item_id";
        public static final String NAME = "name";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String TIME = "time";
        public static final String TYPE = "type";
    }
}
