/*
 * Downloads a zipped layer over HTTP with OkHttp, writes it to a temporary file in the app's files
 * directory, extracts it into a layers folder there and reports the extracted path or an error
 * through DownloadCallback. The request is enqueued, so the callback methods run on OkHttp's
 * background thread, not on the caller's. deleteLayer and deleteRecursively remove extracted
 * layers afterwards.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class LayerDownloader {

    interface DownloadCallback {

        void onSuccess(String layerPath);
        void onError(Exception e);
    }

    /**
     * A new OkHttpClient is built for each call; an url that Request.Builder rejects throws here,
     * before any callback.
     */
    static void downloadAndExtract(final Context context, String url, final DownloadCallback callback) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A status outside 2xx is reported as an IOException whose message includes the
                // response description.
                if (!response.isSuccessful()) {
                    callback.onError(new IOException("Failed to download file: " + response));
                    return;
                }
                String layerPath = null;
                // Math.floor returns a double, so the name looks like 123456.0.zip; the random
                // number keeps downloads running at the same time apart unless they draw the same
                // value.
                String zipFilePath = context.getFilesDir() + "/" + Math.floor(Math.random() * 1E6) + ".zip";
                // An exception thrown out of onResponse would reach no callback, so a body that
                // cannot be read or saved is passed on as an error.
                try {
                    FileOutputStream fos = new FileOutputStream(zipFilePath);
                    fos.write(response.body().bytes());
                    fos.close();
                } catch (IOException e) {
                    callback.onError(e);
                    return;
                }
                // Null if extraction failed or every entry was skipped, which is an error.
                layerPath = unzip(zipFilePath, context.getFilesDir() + "/layers/");
                // On supprime le fichier zip
                File zipFile = new File(zipFilePath);
                // The zip is removed whether or not extraction succeeded.
                if (zipFile.exists()){
                    zipFile.delete();
                }
                if (layerPath == null) {
                    callback.onError(new IOException("Failed to extract " + url));
                } else {
                    callback.onSuccess(layerPath);
                }
            }
        });
    }

    /**
     * Resolves layerPath under files/layers/ and deletes it with all its contents; the result
     * reflects only the final top-level delete.
     */
    static boolean deleteLayer(Context context, String layerPath){
        String layerFilePath = context.getFilesDir() + "/layers/" + layerPath;
        File layerFile = new File(layerFilePath);
        return deleteRecursively(layerFile);
    }

    /**
     * Children are deleted before the directory itself, because File.delete fails on a non-empty
     * directory; a child that fails is ignored here but makes the final delete return false.
     */
    static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles())
                deleteRecursively(child);
        }
        return file.delete();
    }

    /**
     * Returns destDir plus the name of the first entry not skipped. Any exception is printed and
     * gives null, leaving the files written so far.
     */
    private static String unzip(String zipFilePath, String destDir) {
        String layerPath = null;
        try {
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                // Entries from macOS resource folders are skipped and are never chosen as the
                // layer path.
                if ((destDir + ze.getName()).contains("__MACOSX")) {
                    continue;
                }
                // A name such as ../x that resolves outside destDir stops extraction; the
                // exception is caught below and the whole call returns null.
                if (!isInsideDirectory(destDir, ze.getName())) {
                    throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                }
                // The first kept entry becomes the returned path, and anything already there is
                // deleted first, though File.delete removes a directory only when it is empty.
                if(layerPath == null){
                    layerPath = destDir+ ze.getName();
                    File layerTmpPath = new File(layerPath);
                    if(layerTmpPath.exists()) {
                        layerTmpPath.delete();
                    }
                }
                if (ze.isDirectory()) {
                    createDirectory(destDir, ze.getName());
                } else {
                    FileOutputStream fos = new FileOutputStream(destDir + "/" + ze.getName());
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    // Copies the entry in 1 KB chunks until read returns -1 at the end of the
                    // current entry.
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, length);
                    }
                    zis.closeEntry();
                    bos.close();
                    fos.close();
                }
            }

            zis.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return layerPath;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the separator suffix stops a
     * sibling such as layers2 from passing as inside layers.
     */
    private static boolean isInsideDirectory(String dir, String name) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * mkdirs also creates missing parent folders; an existing directory is left as it is.
     */
    private static void createDirectory(String path, String name) {
        File directory = new File(path + name);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

}
