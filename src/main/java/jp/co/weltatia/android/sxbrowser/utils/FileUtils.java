/*
 * Saves text, raw bytes or a bitmap to a file, and reads a text file back; each method opens and
 * closes its own stream. The save methods first create the parent directory if it is absent, then
 * write. An IOException from opening or writing is logged and rethrown to the caller, while a
 * failure on close is only logged. getSDCardDir builds paths under external storage for these
 * methods.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    /**
     * Only builds the path; nothing is created on disk.
     */
    public static File getSDCardDir(String dirname) {
        return new File(Environment.getExternalStorageDirectory(), dirname);
    }

    public static void saveTextFile(File filepath, String text) throws IOException {
        File dir = filepath.getParentFile();
        // mkdir creates only the last directory level, so if more levels are missing, the
        // FileWriter below throws instead.
        if (!dir.exists()) {
            dir.mkdir();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(filepath);
            // FileWriter is opened without append mode, so the text replaces any earlier contents
            // of the file.
            writer.append(text);
            writer.flush();
        } catch (IOException e) {
            Log.e(FileUtils.class.getName(), e.getMessage(), e);
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(FileUtils.class.getName(), e.getMessage(), e);
                }
            }
        }
    }

    public static void save(byte[] bin, File filepath) throws IOException {
        if (!filepath.getParentFile().exists()) {
            filepath.getParentFile().mkdir();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filepath);
            fos.write(bin);
        } catch (IOException e) {
            Log.e(FileUtils.class.getName(), e.getMessage(), e);
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(FileUtils.class.getName(), e.getMessage(), e);
                }
            }
        }
    }

    public static String readTextFile(File filepath) throws IOException {
        StringBuffer buf = new StringBuffer();
        FileReader reader = null;
        BufferedReader br = null;
        try {
            reader = new FileReader(filepath);
            br = new BufferedReader(reader);
            String line = null;
            // readLine strips line terminators and none are added back, so a file holding "a\nb"
            // is returned as "ab".
            while ((line = br.readLine()) != null) {
                buf.append(line);
            }
        } catch (IOException e) {
            Log.e(FileUtils.class.getName(), e.getMessage(), e);
            throw e;
        } finally {
            try {
                // br wraps reader, so closing br already closes reader as well.
                if (br != null) {
                    br.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(FileUtils.class.getName(), e.getMessage(), e);
            }
        }
        return buf.toString();
    }

    public static void saveImage(Bitmap bm, File filepath) throws IOException {
        File dir = filepath.getParentFile();
        if (!dir.exists()) {
            dir.mkdir();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filepath);
            // Always writes JPEG at quality 100, whatever the file name's extension.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            Log.e(FileUtils.class.getName(), e.getMessage(), e);
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(FileUtils.class.getName(), e.getMessage(), e);
                }
            }
        }
    }

}
