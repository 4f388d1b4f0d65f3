/* Stand-in for the Bmob SDK and cloud service: callback of BmobQuery.findObjects (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

/** The row class is read from the type argument of the subclass, e.g. new FindListener&lt;Post&gt;() {...}. */
public abstract class FindListener<T> {
    public abstract void done(List<T> list, BmobException e);
}
