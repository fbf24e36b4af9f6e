package cz.dorvezo.softphone.message.data;

/**
 * A picked media file or document; the bucket is "" for documents.
 */
public class GalleryItem {

    private final String mPath;

    public GalleryItem(String bucketName, String path, long id, int mediaType, String mimeType) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
