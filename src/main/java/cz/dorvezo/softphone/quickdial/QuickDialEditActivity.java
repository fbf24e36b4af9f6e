/*
 * Edits one quick dial item taken from the intent and writes it back on save. The photo is chosen
 * through a dialog: camera or gallery once the matching permission is granted by
 * BasePermissionActivity, then always cropped in CropImageActivity, which leaves the result in the
 * inherited mPhoto. Removing it clears mPhoto and sets mPhotoRemoved. Nothing is stored until save
 * checks the fields, unsubscribes the old item, copies the fields in, stores or deletes the photo
 * file and saves the item; delete removes a stored item at once.
 */
package cz.dorvezo.softphone.quickdial;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.BasePermissionActivity;

/**
 * Adds or edits the quick dial item of the intent (QuickDialItem.getFromIntent), with a photo taken
 * or picked and cropped in CropImageActivity.
 */
public class QuickDialEditActivity extends BasePermissionActivity {

	/**
	 * These codes share onActivityResult with the inherited REQUEST_CAMERA, so the three values
	 * must differ.
	 */
	private static final int REQUEST_PICK = 3;
	private static final int REQUEST_CROP = 4;

	private QuickDialUtil.QuickDialItem mItem;
	/**
	 * Set by removePhoto and cleared by a new crop; tells save to delete the stored photo file.
	 */
	private boolean mPhotoRemoved;
	private EditText mName;
	private EditText mLabel;
	private EditText mNumber;
	private CheckBox mBusyLamp;
	private ImageView mPhotoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItem = QuickDialUtil.QuickDialItem.getFromIntent(getIntent());
		// Without an item the activity closes before any layout is set.
		if (mItem == null) {
			finish();
			return;
		}
		setContentView(R.layout.quick_dial_edit);
		mName = findViewById(R.id.quick_dial_name);
		mLabel = findViewById(R.id.quick_dial_label);
		mNumber = findViewById(R.id.quick_dial_number);
		mBusyLamp = findViewById(R.id.quick_dial_busy_lamp);
		mPhotoView = findViewById(R.id.quick_dial_photo);
		mName.setText(mItem.getName());
		mLabel.setText(mItem.getLabel());
		mNumber.setText(mItem.getCallee().get());
		mBusyLamp.setChecked(mItem.isBusyLampFieldEnabled());
		// Choices are matched by index, so OPTION_CAMERA and OPTION_GALLERY must equal 0 and 1 in
		// this list's order. Any other choice removes the photo.
		mPhotoView.setImageBitmap(QuickDialUtil.loadLargePhoto(this, mItem.getPhotoId()));
		mPhotoView.setOnClickListener(v -> new AlertDialog.Builder(this)
				.setItems(new CharSequence[]{getString(R.string.quick_dial_photo_camera),
						getString(R.string.quick_dial_photo_gallery), getString(R.string.quick_dial_photo_remove)}, (d, which) -> {
					if (which == OPTION_CAMERA)
						askCameraPermission(OPTION_CAMERA);
					else if (which == OPTION_GALLERY)
						askStoragePermission(OPTION_GALLERY);
					else
						removePhoto();
				}).show());
		findViewById(R.id.quick_dial_save).setOnClickListener(v -> save());
		findViewById(R.id.quick_dial_delete).setOnClickListener(v -> {
			// A new item that is not yet in the list is simply dropped.
			if (QuickDialUtil.getItemPos(mItem) >= 0)
				QuickDialUtil.deleteQuickDial(mItem, true);
			finish();
		});
	}

	@Override
	protected void onPermissionGranted(Permission permission, int requestCode) {
		if (requestCode == OPTION_CAMERA) {
			// The capture file and its URI are set before the camera starts, because the
			// REQUEST_CAMERA result crops mImageUri.
			mImageCaptureFile = getImageCaptureFile();
			mImageUri = Uri.fromFile(mImageCaptureFile);
			startCamera();
		} else {
			// Any other code, the gallery option, opens a content picker for images.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType("image/*"), REQUEST_PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, picker or crop leaves the item and the shown photo as they were.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CAMERA) {
			crop(mImageUri);
		} else if (requestCode == REQUEST_PICK && data != null) {
			crop(data.getData());
		} else if (requestCode == REQUEST_CROP) {
			// CropImageActivity has handed the photo over through setPhoto.
			mPhotoRemoved = false;
			mPhotoView.setImageBitmap(mPhoto);
		}
	}

	private void crop(Uri uri) {
		startActivityForResult(new Intent(this, CropImageActivity.class).setData(uri)
				.putExtra(CropImageActivity.EXTRA_CLASS, getOriginatorClass()), REQUEST_CROP);
	}

	private void removePhoto() {
		mPhotoView.setImageBitmap(null);
		// setPhoto(null) drops any photo cropped earlier, so save stores no new one.
		setPhoto(null);
		mPhotoRemoved = true;
	}

	private void save() {
		String number = mNumber.getText().toString().trim();
		// Name and number are required after trimming; the label may be empty.
		if (mName.getText().toString().trim().isEmpty() || number.isEmpty()) {
			AndroidUtil.toast(false, R.string.quick_dial_invalid);
			return;
		}
		// The old callee or account is no longer watched; saveItem subscribes the new ones.
		QuickDialUtil.unsubscribe(mItem);
		mItem.setName(mName.getText().toString().trim());
		mItem.setLabel(mLabel.getText().toString().trim());
		mItem.setCallee(new PeerAddress(number));
		// The stream party is cleared whenever the number is set anew.
		mItem.setStreamParty(null);
		String account = Instance.Registration.getDefaultAccountId();
		// Busy lamp checked gives the default account id, or "" when there is none; unchecked
		// gives null.
		mItem.setBusyLampFieldAccount(mBusyLamp.isChecked() ? (account == null ? "" : account) : null);
		// A new photo wins over an earlier removal; with neither, the stored photo stays.
		if (mPhoto != null) {
			// Photos are named by the item's id.
			String photoId = String.valueOf(mItem.getId());
			QuickDialUtil.savePhoto(this, mPhoto, photoId);
			mItem.setPhotoId(photoId);
		} else if (mPhotoRemoved && mItem.getPhotoId() != null) {
			QuickDialUtil.removePhoto(this, mItem.getPhotoId());
			mItem.setPhotoId(null);
		}
		QuickDialUtil.saveItem(mItem);
		// The result is set only after a save; invalid input returns above, before anything
		// changes.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected Class<? extends BasePermissionActivity> getOriginatorClass() {
		return QuickDialEditActivity.class;
	}
}
