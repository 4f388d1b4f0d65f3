/* Stand-in for the Bmob SDK and cloud service: callback of single-result queries (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/** The result class is read from the type argument of the subclass. */
public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
