/*
 * Declares the per-index accessors that a resource-pack list must supply, such as title, authors,
 * download, tags, images and ratings, along with filter and sort settings. These sit on top of
 * BaseDataModel's paging and refresh callbacks. addFilter and removeFilter edit the list returned
 * by getFilter in place and then reload, so a subclass must return its live, mutable filter list
 * and apply it during refresh.
 */
package plus.mcpe.mcpe_plus.model;

import java.util.List;

import org.json.JSONArray;

import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

public abstract class DataModel extends BaseDataModel {

    /**
     * 用于导出此工程
     */
    public abstract void export(int index, OtherUtils.AsyncValue<byte[]> value);


    /**
     * 获取该资源目录下压缩包文件的文件名
     */
    public abstract String getFileName(int index);

    //获取下载次数
    public abstract int getDownloadCount(int index);

    //获取图片地址
    public abstract String getImageUri(int index);

    //获取作者
    public abstract String getAuthor(int index);

    //获取作者列表
    public abstract String[] getAuthorArray(int index);

    //获取评论
    public abstract String getReview(int index);

    //获取是否推荐
    public abstract boolean isRecommended(int index);

    //获取评分
    public abstract int getStars(int index);

    //获取类别
    public abstract String getCategory(int index);

    //获取大类
    public abstract String getCategory();

    //获取子类
    public abstract String getSubCategory(int index);

    //获取标题
    public abstract String getTitle(int index);

    //获取简介内容
    public abstract String getContent(int index);

    //获取下载地址
    public abstract String getDownload(int index);

    //获取标签
    public abstract List<Tags> getTag(int index);

    //获取图片地址
    public abstract List<String> getImageUrls(int index);

    //获取所有数据
    public abstract JSONArray getData();

    //获取更新时间
    public abstract String getUpdateAt(int index);

    //获取过滤集合
    public abstract List<Tags> getFilter();

    //设置过滤集合
    public abstract void setFilter(List<Tags> filter);

    //设置排序方式
    public abstract void setSort(int sort);

    //获取排序方式
    public abstract int getSort();


    //添加过滤
    public void addFilter(Tags tags) {
        // Adding a tag that is already present appends it a second time. Each removeFilter call
        // takes out only one occurrence, as List.remove does.
        getFilter().add(tags);
        // Passes false for fromCache, so every filter change runs a full refresh and fires the
        // start and finish callbacks again.
        refresh(false);
    }

    //移除过滤
    public void removeFilter(Tags tags) {
        getFilter().remove(tags);
        refresh(false);
    }
}
