/* Stand-in for the Bmob SDK and cloud service: callback of AsyncCustomEndpoints.callEndpoint (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class CloudCodeListener {
    public abstract void done(Object result, BmobException e);
}
