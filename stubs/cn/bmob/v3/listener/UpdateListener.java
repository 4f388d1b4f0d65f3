/* Stand-in for the Bmob SDK and cloud service: callback of update and delete (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/** Gets null on success, or the error. */
public abstract class UpdateListener {
    public abstract void done(BmobException e);
}
