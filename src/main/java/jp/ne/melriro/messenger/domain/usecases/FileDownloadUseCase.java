/*
 * Downloads a URL's bytes with HttpRequest and writes them to a content Uri through the app's
 * ContentResolver, reporting the outcome through an optional callback. A null response body
 * reports -7003, an IOException while opening or writing reports -7004, and a request failure
 * passes its own error code through. Every callback call is guarded, so a null callback is
 * allowed.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.data.network.HttpRequest;

/**
 * ファイルダウンロード
 */
public class FileDownloadUseCase {
    public interface FileDownloadCallBack {
        public void onSuccess(Uri uri);
        public void onError(int code);
    };

    private static final String TAG = FileDownloadUseCase.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * Fifteen seconds, in milliseconds, passed as the request timeout.
     */
    private static final int DEFAULT_TIMEOUT = 15 * 1000;

    public FileDownloadUseCase(){
    }

    public void downloadFile(String url, final Uri uri, final FileDownloadCallBack fileDownloadCallBack){
        HttpRequest request = new HttpRequest();
        request.setByteHttpRequestListener(new HttpRequest.ByteHttpRequestListener() {
            @Override
            public void onResponse(String url, byte[] response) {
                if(response != null){
                    ContentResolver contentResolver = AppModule.getContext().getContentResolver();
                    try {
                        OutputStream os = contentResolver.openOutputStream(uri);
                        if(os != null) {
                            // The finally block closes the stream even when write or flush throws;
                            // that IOException then reaches the outer catch and is reported as
                            // -7004.
                            try {
                                os.write(response);
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                        // onSuccess is reached once the write block finishes without an
                        // IOException.
                        if(fileDownloadCallBack != null){
                            fileDownloadCallBack.onSuccess(uri);
                        }
                    } catch (IOException e){
                        if(fileDownloadCallBack != null){
                            fileDownloadCallBack.onError(-7004);
                        }
                    }
                } else {
                    if(fileDownloadCallBack != null){
                        fileDownloadCallBack.onError(-7003);
                    }
                }
            }

            @Override
            public void onError(String url, int errord, String msg) {
                if(fileDownloadCallBack != null){
                    fileDownloadCallBack.onError(errord);
                }
            }
        });
        request.getRequest(AppModule.getContext(), url, null, DEFAULT_TIMEOUT);
    }

    /**
     * Returns the text after the last slash with any query cut off: "a/b/file.pdf?x=1" gives
     * "file.pdf". Because split drops trailing empty strings, "a/b/" gives "b".
     */
    private String getFilenameFromURL(String url){
        String str[] = url.split("/");
        String fileName = str[str.length - 1];
        if(fileName.indexOf("?") > -1){
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        return (fileName);
    }

}
