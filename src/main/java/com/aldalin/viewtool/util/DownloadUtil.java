/*
 * Singleton that downloads a URL into saveDir/fileName with one shared OkHttp client; the request
 * runs asynchronously and the listener is called on OkHttp's callback thread. The listener gets a
 * percentage after each chunk, then either success with the file or one failure for a network
 * error, a non-2xx status or a read or write error.
 */
package com.aldalin.viewtool.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    private static final DownloadUtil downloadUtil = new DownloadUtil();
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static DownloadUtil get() {
        return downloadUtil;
    }

    public void download(String url, String saveDir, String fileName, OnDownloadListener listener) {
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveDir, fileName);
                try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    long sum = 0;
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of bytes written so far: 8192 of 20000 gives 40. When the length
                        // is unknown (-1) or 0 it reports 0 for every chunk.
                        listener.onDownloading(total > 0 ? (int) (sum * 100 / total) : 0);
                    }
                    fos.flush();
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                    return;
                }
                // Reached only after the try block has closed both streams, so the file is
                // complete when the listener gets it.
                listener.onDownloadSuccess(file);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
