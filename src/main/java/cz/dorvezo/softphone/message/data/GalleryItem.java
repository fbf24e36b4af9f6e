package cz.dorvezo.softphone.message.data;

/**
 * A picked media file or document; the bucket is "" for documents.
 */
public class GalleryItem {

    private final String mBucketName;

    private final String mPath;

    private final long mId;

    private final int mMediaType;

    private final String mMimeType;

    public GalleryItem(String bucketName, String path, long id, int mediaType, String mimeType) {
        mBucketName = bucketName;
        mPath = path;
        mId = id;
        mMediaType = mediaType;
        mMimeType = mimeType;
    }

    public String getPath() {
        return mPath;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
