/* Stand-in for the Bmob SDK and cloud service: a date column value (local replacement, see README). */
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stored as {"__type":"Date","iso":"yyyy-MM-dd HH:mm:ss"} (local time zone). */
public class BmobDate implements Serializable {
    private final long time;

    public BmobDate(Date date) {
        this.time = date.getTime();
    }

    /** The "iso" text of the stored form, e.g. "2024-05-01 13:45:00". */
    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
