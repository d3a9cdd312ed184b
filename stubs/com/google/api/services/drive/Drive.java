// Stand-in for the Google Drive v3 service: keeps each file in a folder <app files dir>/drive/<file id>/ holding "name" (its name, UTF-8) and "content" (its bytes).
package com.google.api.services.drive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Drive {
    private final java.io.File root;

    private Drive(Context context) {
        root = new java.io.File(context.getFilesDir(), "drive");
    }

    public Files files() {
        return new Files();
    }

    /** The initializer must be the GoogleAccountCredential: its Context gives the files directory. */
    public static final class Builder {
        private final HttpRequestInitializer initializer;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.initializer = initializer;
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            // Casts the initializer, so anything but a GoogleAccountCredential throws
            // ClassCastException; the real builder takes any initializer and sends requests over
            // the transport.
            return new Drive(((GoogleAccountCredential) initializer).getContext());
        }
    }

    public class Files {
        /** A new empty file with the metadata's name; execute() answers its metadata with its new id. */
        public Create create(File content) {
            return new Create(content);
        }

        /** Renames the file when the metadata has a name and replaces its bytes when mediaContent is given. */
        public Update update(String fileId, File content, ByteArrayContent mediaContent) {
            return new Update(fileId, content, mediaContent);
        }

        public class Create {
            private final File content;

            Create(File content) {
                this.content = content;
            }

            public File execute() throws IOException {
                // Ids are random UUIDs here, not ids issued by the Drive service.
                String id = UUID.randomUUID().toString();
                java.io.File folder = new java.io.File(root, id);
                if (!folder.mkdirs())
                    throw new IOException("Could not create " + folder);
                String name = content.getName() == null ? "" : content.getName();
                write(new java.io.File(folder, "name"), new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)));
                write(new java.io.File(folder, "content"), new ByteArrayInputStream(new byte[0]));
                return new File().setId(id).setName(name);
            }
        }

        public class Update {
            private final String fileId;
            private final File content;
            private final ByteArrayContent mediaContent;

            Update(String fileId, File content, ByteArrayContent mediaContent) {
                this.fileId = fileId;
                this.content = content;
                this.mediaContent = mediaContent;
            }

            public File execute() throws IOException {
                java.io.File folder = new java.io.File(root, fileId);
                if (!folder.isDirectory())
                    throw new FileNotFoundException("No Drive file with id " + fileId);
                if (content != null && content.getName() != null)
                    write(new java.io.File(folder, "name"), new ByteArrayInputStream(content.getName().getBytes(StandardCharsets.UTF_8)));
                if (mediaContent != null)
                    write(new java.io.File(folder, "content"), mediaContent.getInputStream());
                // The name is null when none was sent, not the stored one, while the real call
                // returns the file's current metadata.
                return new File().setId(fileId).setName(content == null ? null : content.getName());
            }
        }
    }

    private static void write(java.io.File file, InputStream in) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
    }
}
