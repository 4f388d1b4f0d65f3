/* Stand-in for the Bmob SDK and cloud service: a relation column value (local replacement, see README). */
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stored as {"__type":"Relation","objects":[pointers]}. */
public class BmobRelation implements Serializable {
    private List<BmobPointer> objects = new ArrayList<BmobPointer>();

    public BmobRelation() {
    }

    public List<BmobPointer> getObjects() {
        return objects;
    }
}
