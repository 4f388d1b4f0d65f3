/*
 * Top-level post that adds a title, a star count and images to a post with replies.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

public interface BaseFullPost<Child extends BasePost<?> ,Target> extends BaseParentPost<Child, Target> {
	int getStarNum();
	String getTitle();
	String[] getImages();
}
