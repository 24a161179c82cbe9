/*
 * Asks the media scanner to index one file as a JPEG image. update creates an instance, which
 * connects; onMediaScannerConnected then requests the scan, and onScanCompleted disconnects. Each
 * update call holds its own path and connection.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

    private String _path;
    private MediaScannerConnection _connection;

    private MediaScannerNotifier(Context context, String path) {
        _path = path;
        _connection = new MediaScannerConnection(context, this);
        _connection.connect();
    }

    public static void update(Context context, String path) {
        new MediaScannerNotifier(context, path);
    }

    public void onMediaScannerConnected() {
        // The MIME type is fixed, so any path is scanned as JPEG.
        _connection.scanFile(_path, "image/jpeg");
    }

    public void onScanCompleted(String path, Uri uri) {
        _connection.disconnect();
    }

}
