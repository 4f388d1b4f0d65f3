/* Stand-in for the Bmob SDK and cloud service: callbacks of BmobFile.uploadBatch (local replacement, see README). */
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobFile;

import java.util.List;

public interface UploadBatchListener {
    /** Called after each file, with all files and URLs uploaded so far, in input order. */
    void onSuccess(List<BmobFile> files, List<String> urls);

    /** curIndex counts from 1; percents are 0..100. */
    void onProgress(int curIndex, int curPercent, int total, int totalPercent);

    void onError(int statusCode, String errorMsg);
}
