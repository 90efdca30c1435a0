/*
 * Downloads a zipped dashboard bundle and unpacks it into a private app directory, skipping the
 * work when the local copy is current. openConnection records the server's Last-Modified time
 * before execute reads the stream. execute compares that time with the directory's own
 * modification time, clears a stale copy, extracts each file entry and stamps the directory with
 * the server time for the next comparison. A failed extraction resets the stamp to 0 instead.
 */
package com.pelnevex.service.api.content;

import android.content.Context;
import android.util.Log;

import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DashboardResourceRequest extends AbstractDTRequest<Void> {

    private final File dashboard;
    /**
     * Server Last-Modified in epoch milliseconds; it becomes Long.MIN_VALUE when the header is
     * missing or unparseable, in which case any non-empty cache counts as current.
     */
    private long millis = 0;

    public DashboardResourceRequest(RequestInitializer requestInitializer) {
        super(requestInitializer,
                "dtcanada",
                "Mobility",
                "content",
                "html",
                "dashboard.v2.zip");
        this.dashboard = context.getDir("dashboard", Context.MODE_PRIVATE);
    }

    @Override
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
        HttpURLConnection connection = super.openConnection(client, request);
        millis = connection.getHeaderFieldDate("Last-Modified", Long.MIN_VALUE);
        return connection;
    }

    @Override
    public void execute(InputStream inputStream) throws Exception {

        // An empty directory skips the freshness check, so the download always goes ahead.
        if (dashboard.list().length > 0) {
            long lastModified = dashboard.lastModified();
            // Example: a cache stamped 1,000 against a header of 900 is kept; against a header of
            // 1,200 it is deleted and rebuilt.
            if (lastModified >= millis) {
                String timestamp = SimpleDateFormat.getDateTimeInstance().format(new Date(lastModified));
                Log.d("dt", "cache detected " + timestamp);
                return;
            } else if (!delete(dashboard)) {
                dashboard.setLastModified(0);
                throw new IOException("Error to set up local storage.");
            }
        }

        final int blockSize = 80 * 1024;
        byte[] buffer = new byte[blockSize];

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);
            // The trailing separator stops a sibling directory whose name merely begins with the
            // same text from passing the prefix check below.
            String root = dashboard.getCanonicalPath() + File.separator;
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    File file = new File(dashboard, zipEntry.getName());
                    File parentDir = file.getParentFile();
                    // entries must stay inside the dashboard directory
                    boolean inside = file.getCanonicalPath().startsWith(root);
                    if (inside && (parentDir.mkdirs() || parentDir.isDirectory())) {
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file);
                            // On a ZipInputStream, read returns only the current entry's bytes and
                            // then -1, so this loop copies exactly one file in 80 KB blocks.
                            int size = zipInputStream.read(buffer, 0, buffer.length);
                            while (size > 0) {
                                fileOutputStream.write(buffer, 0, size);
                                size = zipInputStream.read(buffer, 0, buffer.length);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            CommonUtil.close(fileOutputStream);
                        }
                    }
                    zipInputStream.closeEntry();
                }
                zipEntry = zipInputStream.getNextEntry();
            }

            dashboard.setLastModified(millis);

        } catch (Exception e) {
            e.printStackTrace();
            // Setting the time to 0 makes the partial cache look older than any real
            // Last-Modified header, so the next run downloads it again.
            dashboard.setLastModified(0);
        } finally {
            CommonUtil.close(zipInputStream);
        }
    }

    /**
     * Empties the directory tree depth-first, then removes the file itself; the result reflects
     * only that last delete, so it is false if any child remained.
     */
    private boolean delete(File file) {
        if (file.exists()) {
            File[] cache = file.listFiles();
            if (null != cache) {
                for (File f : cache) {
                    if (f.isDirectory()) {
                        delete(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        return file.delete();
    }

    @Override
    protected int getRequestCode() {
        return 0;
    }

}
