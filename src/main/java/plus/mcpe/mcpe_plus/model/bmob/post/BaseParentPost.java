/*
 * Contract for a post that owns replies of type Child. A few replies are shown inline through
 * getShowingReplies, and getAllReplies pages through all of them from a start point and a skip.
 * createChild builds a reply from the input bar. Adding or removing a reply reports its outcome
 * through a callback and tells the list through a CommentCallback.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.support.annotation.Nullable;

import java.util.List;

import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

public interface BaseParentPost<Child extends BasePost<?>, Target> extends BasePost<Target> {

	int MaxShowingRepliesCount = 2;
	List<Child> getShowingReplies();
	Child createChild(TextInputBar inputBar, boolean useRichTextEditor);
	void addReply(CommentDataView.CommentCallback listener, Child reply, OtherUtils.AsyncValue<Boolean> callback);
	void removeReply(CommentDataView.CommentCallback listener, Child reply, OtherUtils.AsyncValue<Boolean> callback);
	void getAllReplies(OtherUtils.AsyncValue<List<Child>> callback, @Nullable Child startPoint, int skip);
	int getReplyCount();
	int getMaxShowingRepliesCount();
}
