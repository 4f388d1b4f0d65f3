/* Stand-in for the Bmob SDK and cloud service: callback of BmobBatch.doBatch (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

public abstract class QueryListListener<T> {
    public abstract void done(List<T> list, BmobException e);
}
