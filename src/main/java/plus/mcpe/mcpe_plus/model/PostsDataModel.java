/*
 * A refreshable list of posts addressed by floor, with add, get and delete by floor on top of
 * BaseDataModel.
 */
package plus.mcpe.mcpe_plus.model;

import plus.mcpe.mcpe_plus.model.bmob.post.BasePost;

public abstract class PostsDataModel<Post extends BasePost> extends BaseDataModel {
    public static final int MaxShowingRepliesCOUNT = 2;

    //添加帖子
    public abstract void add(Post post, int floor);

    //获取特定的帖子
    public abstract Post getPost(int floor);

    //删除特定帖子
    public abstract void delete(int floor);
}
