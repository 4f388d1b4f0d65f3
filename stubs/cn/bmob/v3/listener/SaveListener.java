/* Stand-in for the Bmob SDK and cloud service: callback of save and signUp (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/** Gets the new objectId (save) or the signed-up user (signUp), or an error. */
public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}
