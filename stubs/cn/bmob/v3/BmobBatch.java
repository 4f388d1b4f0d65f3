/* Stand-in for the Bmob SDK and cloud service: batch deletion (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

import java.util.ArrayList;
import java.util.List;

public class BmobBatch {
    private final List<BmobObject> deletions = new ArrayList<BmobObject>();

    public BmobBatch() {
    }

    public BmobBatch deleteBatch(List<BmobObject> objects) {
        deletions.addAll(objects);
        return this;
    }

    /** Deletes the rows of the objects (objects without a row are passed over); one result each. */
    public void doBatch(final QueryListListener<BatchResult> listener) {
        LocalStore store = LocalStore.get();
        final List<BatchResult> results = new ArrayList<BatchResult>();
        BmobException error = null;
        try {
            synchronized (store) {
                for (BmobObject object : deletions) {
                    if (object.rawObjectId() != null) {
                        store.delete(object.table(), object.rawObjectId());
                    }
                    results.add(new BatchResult());
                }
            }
        } catch (BmobException e) {
            error = e;
        }
        final BmobException failure = error;
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(failure == null ? results : null, failure);
            }
        });
    }
}
