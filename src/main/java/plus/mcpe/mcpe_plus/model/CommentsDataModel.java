/*
 * Abstract comments list: content is read synchronously by index, while adding a comment and
 * fetching its author report through AsyncValue callbacks.
 */
package plus.mcpe.mcpe_plus.model;

import plus.mcpe.mcpe_plus.model.bmob.MCPEUser;

public abstract class CommentsDataModel extends BaseDataModel {

    public abstract void addComment(String source, String content, AsyncValue<Boolean> value);

    public abstract String getContent(int i);

    public abstract void getUser(int i, AsyncValue<MCPEUser> value);

}
