/* Stand-in for the Bmob SDK and cloud service: files kept on this device and served over http (local replacement, see README). */
package cn.bmob.v3.datatype;

import cn.bmob.v3.FileServer;
import cn.bmob.v3.LocalStore;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A file in the local file store, known by its http URL (served by FileServer). */
public class BmobFile implements Serializable {
    private String url;

    public BmobFile() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Removes the stored file named by the URL; 101 when there is none. */
    public void delete(final UpdateListener listener) {
        final boolean removed = url != null && LocalStore.get().fileServer().delete(url);
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.done(removed ? null : new BmobException(101, "file not found: " + url));
                }
            }
        });
    }

    /**
     * Copies each file into the file store. After each file, onProgress and then onSuccess (with
     * everything uploaded so far) are posted; a failure posts onError and stops.
     */
    public static void uploadBatch(String[] paths, final UploadBatchListener listener) {
        FileServer server = LocalStore.get().fileServer();
        List<BmobFile> files = new ArrayList<BmobFile>();
        List<String> urls = new ArrayList<String>();
        final int total = paths.length;
        for (int i = 0; i < total; i++) {
            BmobFile file = new BmobFile();
            try {
                file.url = server.store(new File(paths[i]));
            } catch (IOException e) {
                final String message = "upload failed: " + paths[i] + ": " + e.getMessage();
                LocalStore.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(9015, message);
                    }
                });
                return;
            }
            files.add(file);
            urls.add(file.url);
            final int index = i + 1;
            final List<BmobFile> filesSoFar = new ArrayList<BmobFile>(files);
            final List<String> urlsSoFar = new ArrayList<String>(urls);
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(index, 100, total, index * 100 / total);
                    listener.onSuccess(filesSoFar, urlsSoFar);
                }
            });
        }
    }
}
