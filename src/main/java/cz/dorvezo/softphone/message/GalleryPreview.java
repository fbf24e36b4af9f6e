/*
 * A thumbnail tile that works in one of two modes, chosen by the viewType styleable attribute.
 * Gallery mode, the default 0, shows the name and count texts. Album mode, 1, hides those texts
 * and can show the video badge and the selection overlay. The mode is read once in the
 * constructor, and setMediaType and setOverlay can only make their views visible in album mode; in
 * gallery mode they keep them hidden.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class GalleryPreview extends FrameLayout {
    /**
     * This value and TYPE_ALBUM are compared with the integer read from the viewType attribute.
     */
    private static final int TYPE_GALLERY = 0;

    private static final int TYPE_ALBUM = 1;

    private View mContainerView;

    private ImageView mThumbnailView;

    private TextView mNameView;

    private TextView mCountView;

    private View mSelectedOverlayView;

    private ImageView mMediaTypeView;

    private int mTypePreview;

    public GalleryPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children to this FrameLayout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.gallery_item_preview, this);

        mThumbnailView = findViewById(R.id.thumbnail_view);
        mSelectedOverlayView = findViewById(R.id.selected_overlay_view);
        mNameView = findViewById(R.id.name_view);
        mCountView = findViewById(R.id.count_view);
        mContainerView = findViewById(R.id.item_container);
        mMediaTypeView = findViewById(R.id.media_type);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray custAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.GalleryPreview);
        // A tile whose XML omits viewType falls back to gallery mode.
        mTypePreview = custAttrs.getInt(R.styleable.GalleryPreview_viewType, TYPE_GALLERY);
        mNameView.setVisibility(mTypePreview == TYPE_GALLERY ? VISIBLE : GONE);
        mCountView.setVisibility(mTypePreview == TYPE_GALLERY ? VISIBLE : GONE);
        // In album mode the video badge starts visible, and stays that way until setMediaType is
        // called.
        mMediaTypeView.setVisibility(mTypePreview == TYPE_GALLERY ? GONE : VISIBLE);
        custAttrs.recycle();
    }

    public void setContainerDimensions(int dimensions) {
        // Only the existing params are changed, with no requestLayout call, so the new size shows
        // at the next layout pass, as for a freshly inflated adapter cell. The cast expects the
        // container's params to be FrameLayout.LayoutParams.
        LayoutParams params = (LayoutParams) mContainerView.getLayoutParams();
        params.width = dimensions;
        params.height = dimensions;
    }

    public void setMediaType(boolean isTypeVideo) {
        // A video shown in gallery mode still gets no badge.
        mMediaTypeView.setVisibility(isTypeVideo && mTypePreview == TYPE_ALBUM ? VISIBLE : GONE);
    }

    public void setOverlay(boolean isPicked) {
        mSelectedOverlayView.setVisibility(isPicked && mTypePreview == TYPE_ALBUM ?
                VISIBLE :
                GONE);
    }

    public void setThumbnailView(Bitmap bitmap) {
        mThumbnailView.setImageBitmap(bitmap);
    }

    public void setNameText(String name) {
        mNameView.setText(name);
    }

    public void setCountText(String count) {
        mCountView.setText(count);
    }
}
