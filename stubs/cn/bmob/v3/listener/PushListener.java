/* Stand-in for the Bmob SDK and cloud service: callback of BmobPushManager.pushMessage (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class PushListener {
    public abstract void done(BmobException e);
}
