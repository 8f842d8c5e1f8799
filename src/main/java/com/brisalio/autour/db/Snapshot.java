/*
 * Plain record of one snapshot: its configuration, language, item count and a state that starts at
 * IN_PROGRESS and takes one of four constants.
 */
package com.brisalio.autour.db;

public class Snapshot
{
    public static final int IN_PROGRESS = 0;
    public static final int DOWNLOADED = 1;
    public static final int COMPLETED = 2;
    public static final int KILLED = 3;
    public long uid;
    public long configuration_id;
    public long configuration_version_id;
    public String language;
    public int item_count;
    public int state;
    
    public Snapshot()
    {
        super();
        this.language = "";
        this.state = IN_PROGRESS;
    }
}
