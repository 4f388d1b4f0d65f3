package plus.mcpe.mcpe_plus.model.bmob;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.PostsDataModel;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePost;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

/**
 * Keeps posts in memory. Subclasses fetch a page and hand it back through refresh(callback, page).
 */
public abstract class PostsDataModelsImpl<Post extends BasePost> extends PostsDataModel<Post> {
	List<Post> posts = new ArrayList<>();
	public PostsDataModelsImpl(Context context){
	}

	@Override
	public void delete(int index) {
		// An index at or past the end is ignored instead of removed.
		if (posts.size()>=index+1)
			posts.remove(index);
	}

	@Override
	public void add(Post post,int index) {
		posts.add(index,post);
	}

	@Override
	public Post getPost(int index) {
		// Returns null instead of throwing when the index is at or past the end.
		return posts.size()>index?posts.get(index):null;
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public String getId(int index) {
		String string;
		// Any failure, such as an index out of range, yields an empty string.
		try {
			string= posts.get(index).getObjectId();
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getTime(int index) {
		String string;
		try {
			string= posts.get(index).getCreatedAt();
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public void refresh(boolean fromCache) {
		refresh(fromCache,0);
	}

	@Override
	public void refresh(boolean fromCache,int page) {
		notifyStartRefresh();
		refresh(new OtherUtils.AsyncValue<List<Post>>() {
			@Override
			public void get(List<Post> value) {
				// Items from a later page go to slot page*getMaxCount()+i: an existing slot is
				// overwritten, otherwise the item is appended. For example, with max 20, page 2,
				// item 3 lands at 43, or at the end when the list is shorter (after a delete).
				// Page 0 replaces the whole list.
				if (page>0) {
					for (int i = 0; i < value.size(); i++)
						if (posts.size()>page*getMaxCount()+i)posts.set(page*getMaxCount()+i, value.get(i));
						else posts.add(value.get(i));
				}else
					posts = value;
				doNotify(true);
			}

			@Override
			public void error(Throwable t) {
				doNotify(false);
				Toast.makeText(MainApplication.getInstance(),"Error: "+t.toString(),Toast.LENGTH_LONG).show();
			}
		}, page);
	}

	/**
	 * Implementations load the given page and report it through callback.get or callback.error.
	 */
	public abstract void refresh(OtherUtils.AsyncValue<List<Post>> callback, int page);
}
