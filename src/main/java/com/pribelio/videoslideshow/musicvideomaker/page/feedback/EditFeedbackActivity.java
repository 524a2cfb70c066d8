/*
 * Lets the user write a feedback message, enter an email and attach images picked through a system
 * chooser, then passes all of it to PreviewFeedbackActivity. Each attached image is held three
 * ways: an entry in imageUris, the entry at the same index in imagePaths, and one inflated card in
 * imageContainer. Adding an image updates all three, and its delete button removes all three. Both
 * lists go into the instance-state bundle, and onCreate rebuilds the cards from them. Picking an
 * image requires storage permission first, and onDestroy releases what MediaScanner set up on this
 * screen.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.util.FileUtils;
import com.torletro.util.Size;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItemLoader;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.BitmapUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the image chooser's reply; any other
     * request code is ignored.
     */
    private static final int REQUEST_ACTIVITY_CODE_GET_SCREEN_SHOT = 11111;
    private TextView contentView;
    private TextView emailView;
    /**
     * imageUris and imagePaths are parallel lists: entry i of each describes the same attached
     * image, so every add or remove must touch both in the same order.
     */
    private ArrayList<Uri> imageUris = new ArrayList<>();
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ViewGroup imageContainer;
    private View addImageButton;
    /**
     * Created fresh in each onCreate and not kept in the instance state; its email and content
     * stay empty, because those travel to the preview as separate extras.
     */
    private FeedbackData.FeedbackConfig feedbackConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feedback);
        setToolbarTitle(R.string.activity_setting_title_send_feedback);
        contentView = findViewById(R.id.feedback_content);
        emailView = findViewById(R.id.feedback_email);
        imageContainer = findViewById(R.id.feedback_images);
        addImageButton = findViewById(R.id.feedback_add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The chooser opens only after storage permission is granted; a denial goes to
                // handlePermissionDenied with the flag it receives.
                PermissionUtil.requestPermission(EditFeedbackActivity.this, new PermissionCallback() {
                    @Override
                    public final void onPermissionGranted() {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        Intent gallery = Intent.createChooser(intent, getString(R.string.feedback_add_image));
                        try {
                            startActivityForResult(gallery, REQUEST_ACTIVITY_CODE_GET_SCREEN_SHOT);
                        } catch (ActivityNotFoundException e) {
                            App.showToast("R&D: No gallery activity found.");
                        }
                    }

                    @Override
                    public final void onPermissionDenied(boolean flag) {
                        EditFeedbackActivity.this.handlePermissionDenied(flag);
                    }
                }, PermissionType.STORAGE);
            }
        });

        // Restores attached images after recreation; the keys exist only when onSaveInstanceState
        // saw at least one image, so otherwise the empty lists from the field initialisers stay in
        // place.
        if (savedInstanceState != null && savedInstanceState.containsKey("FEEDBACK_SNAPSHOT_LIST")) {
            this.imageUris = savedInstanceState.getParcelableArrayList("FEEDBACK_SNAPSHOT_LIST");
            this.imagePaths = savedInstanceState.getStringArrayList("FEEDBACK_SNAPSHOT_PATH");

            if (this.imageUris != null) {
                for (int i = 0, size = this.imageUris.size(); i < size; i++) {
                    Uri uri = this.imageUris.get(i);
                    // Relies on the path list having the same length and order as the URI list,
                    // since onSaveInstanceState writes both together.
                    String path = this.imagePaths.get(i);

                    if (FileUtils.isRemoteUri(uri)) {
                        MediaScanner.getPngPath(EditFeedbackActivity.this, uri);
                    }
                    // Views are not kept across recreation, so each thumbnail card is rebuilt from
                    // the restored pair.
                    addImageView(uri, path);
                }
            }
        }

        feedbackConfig = new FeedbackData.FeedbackConfig();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.imageUris.size() > 0) {
            outState.putParcelableArrayList("FEEDBACK_SNAPSHOT_LIST", this.imageUris);
            outState.putStringArrayList("FEEDBACK_SNAPSHOT_PATH", this.imagePaths);
        }
    }

    @Override
    public void onBackPressed() {
        // Any attached image or any typed text counts as a draft that needs confirmation before
        // leaving.
        boolean feedbackPrepared = (imageContainer.getChildCount() > 0 || contentView.getText().length() > 0 || emailView.getText().length() > 0);
        if (feedbackPrepared) {
            DialogHelper.AlertDialogBuilder dialog = new DialogHelper.AlertDialogBuilder(EditFeedbackActivity.this,
                    getString(R.string.feedback_leave));
            dialog.positiveAction = new Runnable() {
                @Override
                public final void run() {
                    // Calls the base back handling directly, so confirming closes the screen
                    // without showing the dialog again.
                    EditFeedbackActivity.super.onBackPressed();
                }
            };
            dialog.negativeText = getString(R.string.cancel);
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.feedback_draft, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick leaves the lists and the cards unchanged.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        Uri uri;
        switch (requestCode) {
            case REQUEST_ACTIVITY_CODE_GET_SCREEN_SHOT:
                if (intent == null || intent.getData() == null) {
                    uri = null;
                } else {
                    uri = intent.getData();
                }
                String path;
                // Remote URIs get their path from MediaScanner.getPngPath and others from
                // FileUtils.getPath; either way, the result must name an existing file to be
                // accepted.
                if (FileUtils.isRemoteUri(uri)) {
                    path = MediaScanner.getPngPath(this, uri);
                } else {
                    path = FileUtils.getPath(getApplicationContext(), uri);
                }

                // A null or non-existent path is rejected with a toast, so every stored path
                // pointed at an existing file when it was added.
                if (FeedbackData.isMissingFile(path)) {
                    App.showToast(getString(R.string.media_not_found));
                    break;
                }

                imageUris.add(uri);
                imagePaths.add(path);
                addImageView(uri, path);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates one thumbnail card, sizes it from the image's aspect ratio, wires its delete button
     * to drop the image from both lists and the container, and loads the picture with Glide.
     */
    private void addImageView(final Uri uri, final String path) {
        final View imageItemView = getLayoutInflater().inflate(R.layout.material_feedback_image_item, imageContainer, false);
        final ImageView imageView = imageItemView.findViewById(R.id.feedback_image_item);

        final int screenWidth = DeviceUtils.getScreenWidth(); // full-screen image-layout's width
        // E.g. a screen 1080 px wide gives a thumbnail 864 px wide.
        final int imageWidth = screenWidth * 8 / 10; // corresponding thumb-image's width
        final int imageHeight;
        // When MediaItemLoader yields nothing, the width and height are read from the file at path
        // instead.
        final MediaItem thumbItem = MediaItemLoader.load(getApplicationContext(), uri); // basic way to get image's Width/Height
        if (thumbItem == null) {
            Size processedL = BitmapUtils.getImageSize(path); // complex way to get image's Width/Height
            final int bitmapWidth = processedL.width;
            final int bitmapHeight = processedL.height;
            imageHeight = Math.round(bitmapHeight * (1.0f * imageWidth) / bitmapWidth);
        } else {
            int thumbWidth = thumbItem.width;
            int thumbHeight = thumbItem.height;
            final int rotation = thumbItem.rotation;
            // Swaps width and height for sideways rotations so the height follows the displayed
            // shape; e.g. a 4000x3000 item rotated 90 degrees is treated as 3000x4000, giving
            // round(4000*864/3000) = 1152 px tall instead of 648.
            if (rotation == 90 || rotation == 270) {
                thumbWidth = thumbItem.height;
                thumbHeight = thumbItem.width;
            }
            imageHeight = Math.round(thumbHeight * (1.0f * imageWidth) / thumbWidth);
        }
        final int padding = (int) App.getAppResources().getDimension(R.dimen.t18dp);
        // The card is one padding larger than the image on each side, so an 864x648 image needs a
        // card of 864+2p by 648+2p.
        imageItemView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth + padding * 2, imageHeight + padding * 2));
        imageItemView.findViewById(R.id.feedback_delete_image_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // List.remove drops the first equal entry, so if the same image is attached twice
                // the earliest pair is removed while this particular card is the one taken away;
                // the two lists still keep equal counts.
                imageUris.remove(uri);
                imagePaths.remove(path);
                imageContainer.removeView(imageItemView);
            }
        });

        Glide.with(getApplicationContext()).load(uri).placeholder(R.drawable.btn_add_screenshot_n).fitCenter().crossFade().into(imageView);
        imageContainer.addView(imageItemView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing focus on resume leaves neither text field focused when the screen comes back.
        contentView.clearFocus();
        emailView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.feedbackMenuOk:
                String content = contentView.getText().toString();
                // Checks run in order: empty content first, then an empty email or one that fails
                // Patterns.EMAIL_ADDRESS; the preview starts only when both checks pass.
                if (content.isEmpty()) {
                    App.showToast(R.string.feedback_missing_content);
                } else {
                    String email = emailView.getText().toString();
                    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        App.showToast(R.string.feedback_missing_email);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), PreviewFeedbackActivity.class);
                        intent.putExtra("FEEDBACK_EMAIL", email);
                        intent.putExtra("FEEDBACK_CONTENT", content);
                        intent.putExtra("FEEDBACK_CONFIG", feedbackConfig);
                        intent.putParcelableArrayListExtra("FEEDBACK_SNAPSHOTS", imageUris);
                        intent.putStringArrayListExtra("FEEDBACK_SNAPSHOT_PATHS", imagePaths);
                        startActivity(intent);
                    }
                }
                // Reports the item as handled even when validation stopped it, so the menu event
                // is consumed here.
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the MediaScanner.getPngPath calls made on this screen.
        MediaScanner.clear(this);
        super.onDestroy();
    }
}
