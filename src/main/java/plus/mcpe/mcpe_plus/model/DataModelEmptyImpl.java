/*
 * Placeholder DataModel with no items that only remembers a category name given at construction.
 * Every per-index getter returns an empty string, zero or false, and asynchronous requests for
 * comments or export fail at once through onFailed with an empty message.
 */
package plus.mcpe.mcpe_plus.model;

import java.util.List;

import org.json.JSONArray;

public class DataModelEmptyImpl extends DataModel {
	
    private final String name;

    public DataModelEmptyImpl(String name) {
        this.name = name;
    }

    /**
     * Sorting has nothing to act on, so this is a no-op.
     */
    @Override
    public void setSort(int code) {
	}

    /**
     * Reports zero items; since no getter below checks its index, any index yields the same empty
     * value.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getId(int which) {
        return "";
    }

    @Override
    public String getTime(int which) {
        return "";
    }

    @Override
    public String getTitle(int which) {
        return "";
    }

    @Override
    public String getAuthor(int which) {
        return "";
    }

    @Override
    public int getStars(int which) {
        return 0;
    }

    @Override
    public String getImageUri(int which) {
        return "";
    }

    @Override
    public String getContent(int which) {
        return "";
    }

    @Override
    public String getDownload(int which) {
        return "";
    }

    @Override
    public String getFileName(int which) {
        return "";
    }

    @Override
    public void getComments(int which, AsyncValue<CommentsDataModel> value) {
        value.onFailed("");
    }

    /**
     * Both category getters return the constructor name regardless of index.
     */
    @Override
    public String getCategory() {
        return name;
    }

    @Override
    public String getCategory(int which) {
        return name;
    }

    public void GetAllBitmapUrls() {

    }

    @Override
    public List<String> getImageUrls(int which) {
        // Returns null rather than an empty list, so callers must null-check before iterating.
        return null;
    }

    @Override
    public void export(int which, AsyncValue<byte[]> value) {
        value.onFailed("");
    }

    @Override
    public JSONArray getData() {
        // A fresh empty array on each call, so a caller that modifies it does not affect later
        // calls.
        return new JSONArray();
    }

    @Override
    public void refresh() {

    }

	@Override
	public boolean isRecommended(int i) {
		return false;
	}

	@Override
	public int getDownloadCount(int which) {
		return 0;
	}



}
