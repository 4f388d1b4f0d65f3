/* Stand-in for the Bmob SDK and cloud service: push broadcast names (local replacement, see README). */
package cn.bmob.push;

/** A local push is delivered as a broadcast with this action, the JSON text in this extra. */
public final class PushConstants {
    public static final String ACTION_MESSAGE = "cn.bmob.push.action.MESSAGE";
    public static final String EXTRA_PUSH_MESSAGE_STRING = "msg";

    private PushConstants() {
    }
}
