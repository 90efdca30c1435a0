/*
 * Supplies the input stream that AbstractDTClient.execute reads a reply from. SimpleLogger hands
 * back the connection's own stream. DebugLogger first copies the URL, headers and body into a file
 * and then returns an in-memory copy of the body.
 */
package com.pelnevex.service.api;

import android.os.Environment;
import android.text.TextUtils;

import com.pelnevex.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public interface RequestLogger {

    public static final class DebugLogger implements RequestLogger {

        public static final RequestLogger instance = new DebugLogger();

        @Override
        public InputStream log(URLConnection connection) throws IOException {
            final File root = new File(Environment.getExternalStorageDirectory(), "dt_log");
            // If the log directory can't be created, the reply is returned without logging.
            if (!root.exists() && !root.mkdir()) return connection.getInputStream();

            final String url, file;
            FileWriter writer = null;
            InputStream inputStream = null;
            try {
                url = connection.getURL().toString();
                // Each reply gets its own file, named from the URL with every non-alphanumeric
                // character turned into '_', then a space and the current time in milliseconds.
                file = url.replaceAll("[^a-zA-Z0-9]", "_") + " " + System.currentTimeMillis();

                writer = new FileWriter(new File(root, file), true);
                writer.write(url);
                writer.write("\n\n");

                final Map<String, List<String>> headers = connection.getHeaderFields();
                if (headers != null) {
                    for (final Map.Entry<String, List<String>> entry : headers.entrySet()) {
                        final String key = entry.getKey();
                        // The entry with a null key is the HTTP status line, written without a
                        // name.
                        if (key != null) {
                            writer.write(key);
                            writer.write("\t");
                        }
                        writer.write(TextUtils.join(", ", entry.getValue()));
                        writer.write("\n");
                    }
                }
                writer.write("\n");

                String response = CommonUtil.read(connection.getInputStream());
                writer.write(response);
                // The body is read fully for the file, so the caller gets a UTF-8 byte copy in
                // place of the spent connection stream.
                inputStream = new ByteArrayInputStream(response.getBytes("utf-8"));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                CommonUtil.close(writer);
            }

            // After an IOException, the connection's own stream is returned directly.
            if (inputStream == null)
                inputStream = connection.getInputStream();

            return inputStream;
        }
    }

    public static final class SimpleLogger implements RequestLogger {

        public static final RequestLogger instance = new SimpleLogger();
        @Override
        public InputStream log(URLConnection connection) throws IOException {
            return connection.getInputStream();
        }
    }

    InputStream log(URLConnection connection) throws IOException;
}
