package com.calveno.apps.myfield_cosmote.network;

/**
 * One file part of a MultipartRequest: its file name, bytes and MIME type (JPEG unless given).
 */
public class DataPart {

    private String fileName;
    private byte[] content;
    private String type;

    /**
     * Without a type the part is sent as image/jpeg, whatever the bytes hold.
     */
    public DataPart(String fileName, byte[] content) {
        this(fileName, content, "image/jpeg");
    }

    public DataPart(String fileName, byte[] content, String type) {
        this.fileName = fileName;
        // The array is stored as given, not copied, so later changes to it reach the request body.
        this.content = content;
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
