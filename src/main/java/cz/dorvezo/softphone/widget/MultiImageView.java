/*
 * Shows an avatar for an event stream: a single party's image is shown as it is, while several
 * parties' images are drawn into one 40dp square bitmap. loadImages turns each stream party into a
 * drawable, either its contact photo or a generated default. getCombinedBitmap then sizes the
 * images by their count and places them with one of three mergeBitmaps layouts. Images are drawn
 * in order, so later ones cover the overlapping parts of earlier ones.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;

public class MultiImageView extends AppCompatImageView {

	public MultiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageDrawable(EventStream group) {
		final Drawable[] drawables = loadImages(group);
		// Exactly one party keeps its original drawable unscaled; any other count goes through the
		// combined bitmap.
		if (drawables.length == 1) {
			setImageDrawable(drawables[0]);
		} else {
			setImageBitmap(getCombinedBitmap(drawables));
		}
	}

	public Bitmap getCombinedBitmap (Drawable[] drawables) {
		// The sizes below are chosen to fit this 40dp square: two 23dp images, the second offset
		// by 16dp, end at 39dp.
		Bitmap combined = Bitmap.createBitmap(Units.dp(40), Units.dp(40), Bitmap.Config.ARGB_8888);
		final int bigRadius = Units.dp(23);
		final int smallRadius = Units.dp(20);

		Canvas comboImage = new Canvas(combined);

		// arrange the images based on their count
		switch (drawables.length) {
			case 2:
				mergeBitmaps(comboImage, ContactDrawable.drawableToBitmap(drawables[0], bigRadius, bigRadius),
						ContactDrawable.drawableToBitmap(drawables[1], bigRadius, bigRadius));
				break;
			case 3:
				final int mediumRadius = Units.dp(21);
				mergeBitmaps(comboImage, ContactDrawable.drawableToBitmap(drawables[0], mediumRadius, mediumRadius),
						ContactDrawable.drawableToBitmap(drawables[1], mediumRadius, mediumRadius),
						ContactDrawable.drawableToBitmap(drawables[2], smallRadius, smallRadius));
				break;
			// This case reads only the first four drawables, so with five or more parties the rest
			// are not drawn.
			default:
				mergeBitmaps(comboImage, ContactDrawable.drawableToBitmap(drawables[0], smallRadius, smallRadius),
						ContactDrawable.drawableToBitmap(drawables[1], smallRadius, smallRadius),
						ContactDrawable.drawableToBitmap(drawables[2], smallRadius, smallRadius),
						ContactDrawable.drawableToBitmap(drawables[3], smallRadius, smallRadius));
				break;
		}
		return combined;
	}

	private void mergeBitmaps(Canvas c, Bitmap ballFront, Bitmap ballBack) {
		// The two images overlap diagonally: the first sits in the top-left corner and the second,
		// shifted 16dp right and down, covers its lower-right part.
		drawBitmap(c, ballFront, 0, 0);
		drawBitmap(c, ballBack, Units.dp(16),  Units.dp(16));
	}

	private void mergeBitmaps(Canvas c, Bitmap ballFront, Bitmap ballTab, Bitmap ballBack) {
		// The first image is shifted right by half its own width, so a 21dp image starts about
		// 10dp across. The 20dp third image at (20dp, 19dp) ends at 40dp by 39dp, inside the
		// canvas.
		drawBitmap(c, ballFront, ballFront.getWidth() / 2, 0);
		drawBitmap(c, ballTab, 0,  Units.dp(18));
		drawBitmap(c, ballBack, Units.dp(20),  Units.dp(19));
	}

	private void mergeBitmaps(Canvas c, Bitmap topLeft, Bitmap topRight, Bitmap bottomLeft, Bitmap bottomRight) {
		drawBitmap(c, topLeft, 0, 0);
		// Each position comes from a neighbour's bitmap size, so four 20dp images tile the 40dp
		// square as a two-by-two grid.
		drawBitmap(c, topRight, topLeft.getWidth(), 0);
		drawBitmap(c, bottomLeft, 0, topRight.getHeight());
		drawBitmap(c, bottomRight, topRight.getWidth(), topRight.getHeight());
	}

	private void drawBitmap(Canvas canvas, Bitmap image, int x, int y ) {
		canvas.drawBitmap(image, x, y, null );
	}

	private Drawable[] loadImages(EventStream group) {
		// Drawables keep party order, and that order decides which image lands in which layout
		// slot.
		final Drawable[] drawables = new Drawable[group.getStreamPartyCount()];
		for (int i = 0; i < group.getStreamPartyCount(); i++) {
			StreamParty contact = group.getStreamParty(i); 
			drawables[i] = getDrawable(contact);
		}
		return drawables;
	}

	private Drawable getDrawable(StreamParty contact) {
		// Find contact photo
		Bitmap image = null;
		// Without a contact id no photo is looked up, and the default image is used.
		if (contact.contactId != null) {
			image = DrawableUtil.getContactPhoto(contact.contactId);
		}
		final RemoteUser remoteUser = contact.toRemoteUser();
		// The default image's name falls back to the transport URI when the display name is null
		// or empty.
		String name = TextUtils.isEmpty(remoteUser.getDisplayName()) ? remoteUser.getTransportUri() :
				remoteUser.getDisplayName();

		// Load drawable.
		final Drawable drawable = image  
				== null ? ContactDrawable.getDefaultImageForContact(getContext().getResources(), 
						contact.contactId, name, contact.hashCode()) : ContactDrawable.getImageForContact(getContext().
								getResources(), image);
		return drawable;
	}
}
