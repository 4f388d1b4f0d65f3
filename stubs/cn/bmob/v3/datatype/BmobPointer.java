/* Stand-in for the Bmob SDK and cloud service: a reference to a row (local replacement, see README). */
package cn.bmob.v3.datatype;

import java.io.Serializable;

/** Stored as {"__type":"Pointer","className":..,"objectId":..}; built by the local store. */
public class BmobPointer implements Serializable {
    private String className;
    private String objectId;

    private BmobPointer() {
    }

    public String getObjectId() {
        return objectId;
    }
}
