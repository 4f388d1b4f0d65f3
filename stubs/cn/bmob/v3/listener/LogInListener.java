/* Stand-in for the Bmob SDK and cloud service: callback of BmobUser.loginByAccount (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/** The user class is read from the type argument of the subclass (BmobUser when absent). */
public abstract class LogInListener<T> {
    public abstract void done(T user, BmobException e);
}
