/*
 * Contract for one stored post keyed by objectId, on a target of any type. The author can be read
 * with getFrom(), which may return null, or fetched through the callback form. The target is only
 * offered through a callback. delete reports both to a CommentCallback and to the result callback.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;

public interface BasePost<Target> {

	BasePostViewHolder<?> getViewHolder(ViewGroup parent);
	String getContent();
	@Nullable
	SimpleJavxmlUser getFrom();
	void setFrom(JavxmlUser user);
	void getFrom(OtherUtils.AsyncValue<SimpleJavxmlUser> callback);
	String getCreatedAt();
	String getObjectId();
	void getTarget(OtherUtils.AsyncValue<Target> callback);
	void delete(CommentDataView.CommentCallback listener, Context context, OtherUtils.AsyncValue<Boolean> callback);
	void setTarget(Target target);
}
