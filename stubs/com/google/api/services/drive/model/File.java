// Stand-in for the Google Drive v3 API: a Drive file's metadata (id and name; a MIME type is taken and not kept).
package com.google.api.services.drive.model;

public class File {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public File setMimeType(String mimeType) {
        // Returns this unchanged, while the real model stores mimeType.
        return this;
    }
}
