package plus.mcpe.mcpe_plus.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.UploadBatchListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 和 Bmob 操作有关的一些辅助方法。
 * 如: 批量删除
 */
public final class BmobUtils {
    /**
     * waiting and waitingListeners are parallel queues: entry i of one belongs to entry i of the other.
     * They have no locking, so calls are expected on one thread.
     */
    private static List<List<? extends BmobObject>> waiting=new ArrayList<>();
    /**
     * Listener for each queued list; deleteBatch removes the head of both queues together so they
     * stay aligned.
     */
    private static List<OtherUtils.AsyncValue<Boolean>> waitingListeners=new ArrayList<>();
    /**
     * True while a list is being deleted; further requests are queued instead of sent at the same
     * time.
     */
    private static boolean isProcessing=false;

    /**
     * An empty list completes at once with true and never enters the queue; otherwise the list is
     * sent now or queued behind the one in progress.
     */
    public static void deleteBatch(List<? extends BmobObject> objects, OtherUtils.AsyncValue<Boolean> listener){
        if(objects.size()==0){
            listener.get(true);
            return;
        }
        if(isProcessing){
            waiting.add(objects);
            waitingListeners.add(listener);
        }else {
            isProcessing=true;
            deleteBatch(objects,listener,0);
        }
    }
    /**
     * Sends objects from start onward in chunks of up to 50 and recurses from the callback for the
     * next chunk. For 120 objects, the chunks are 0-49, 50-99 and 100-119, with nextIndex being
     * 50, 100 and then 120.
     */
    private static void deleteBatch(final List<? extends BmobObject> objects, final OtherUtils.AsyncValue<Boolean> listener, int start) {
        final List<BmobObject> now=new ArrayList<>(50);
        int size=objects.size();
        int i=start;
        // at most 50 objects per batch request
        for(;i-start<50&&size>i;i++)
            now.add(objects.get(i));
        final int nextIndex=i;
        new BmobBatch().deleteBatch(now).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> list, BmobException e) {
                // On failure the remaining chunks of this list are not sent. Once this list is
                // done, failed or not, the next waiting request is sent.
                if(e!=null)
                    listener.error(e);
                else if(objects.size()>nextIndex){
                    deleteBatch(objects,listener,nextIndex);
                    // Returning here keeps the queue from advancing until every chunk of the
                    // current list has been sent.
                    return;
                }else
                    listener.get(true);
                if(waiting.size()!=0)deleteBatch(waiting.remove(0),waitingListeners.remove(0),0);
                else isProcessing=false;
            }
        });
    }

    public interface FilesUploadedListener {
        void onUploaded(List<String> urls);

        void onError(int code, String msg);
    }

    /**
     * Shows a non-cancelable progress dialog while the paths are uploaded as one batch, then
     * dismisses it and reports the URLs or the error code and message.
     */
    public static void uploadFiles(Context context, final Collection<String> files, final FilesUploadedListener listener){
        final LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 16 times the density rounded up, in pixels; for example, density 2.625 rounds
        // to 3, giving 48.
        final int padding= 16 *((int)Math.ceil(context.getResources().getDisplayMetrics().density));
        final AlertDialog d=new AlertDialog.Builder(context).setView(layout,padding,padding,padding,padding).create();
        d.setCancelable(false);
        final TextView text = new TextView(context);
        text.setText("上传中...");
        text.setBottom(padding);
        final ProgressBar progress = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
        progress.setProgress(0);
        progress.setSecondaryProgress(0);
        progress.setMax(100);

        layout.addView(text);
        layout.addView(progress);

        d.show();
        final String[] paths=files.toArray(new String[files.size()]);
        BmobFile.uploadBatch(paths, new UploadBatchListener() {
            @Override
            public void onSuccess(List<BmobFile> list, List<String> list1) {
                // Success is reported only once the URL list is as long as the input collection;
                // shorter lists just leave the dialog open.
                if(list1.size()==files.size()) {
                    d.dismiss();
                    listener.onUploaded(list1);
                }
            }

            @Override
            public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
                progress.setProgress(curPercent);
                // The secondary bar is set to the file count, not a percentage, on a scale of 100.
                progress.setSecondaryProgress(total);
                text.setText("上传中("+curIndex+"/"+total+")...");
            }

            @Override
            public void onError(int i, String s) {
                d.dismiss();
                listener.onError(i, s);
            }
        });
    }

    /**
     * 返回 BmobObject 的创建时间。
     *
     * @param obj BmobObject 对象
     * @return 创建时间
     */
    public static Date getCreateDate(BmobObject obj) {
        // Parses the creation time text with the device's default locale and time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = format.parse(obj.getCreatedAt());
        } catch (ParseException e) {
            // Unparseable times become the epoch, so such objects sort as the oldest.
            date = new Date(0);
        }
        return date;
    }
}
