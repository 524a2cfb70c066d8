/*
 * Shows a read-only preview of a feedback report and sends it when the send menu item is chosen.
 * onCreate fills the text views from the intent extras, builds the report held in feedbackReport
 * and lays out one preview card per screenshot. On send, an AsyncTask rebuilds the attachment list
 * from snapshotUris plus a fresh device log, rejects totals over 5 MB, builds a FeedbackRequest
 * and posts it through FeedbackSender. A spinner shows from onPreExecute until onPostExecute; only
 * a result with its success flag set ends without an alert.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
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
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItemLoader;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.BitmapUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

import java.net.SocketTimeoutException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PreviewFeedbackActivity extends BaseActivity
{
    private ViewGroup imagesContainer;
    private TextView contentText;
    private TextView emailText;
    private TextView appVersionText;
    private TextView deviceModelText;
    private TextView osVersionText;
    private TextView sendTimeText;
    /**
     * Parcelable configuration from the FEEDBACK_CONFIG extra; buildRequest reads the server URL
     * and the app fields from it.
     */
    private FeedbackData.FeedbackConfig config;
    /**
     * Built once in onCreate and reused by every send; its attachments list is cleared and
     * refilled on each send.
     */
    FeedbackData.FeedbackReport feedbackReport;
    /**
     * Set by onPreExecute only while the activity is alive, and reset to null once dismissed.
     */
    ProgressDialog progressDialog;
    /**
     * Parallel to snapshotPaths: index i of both lists describes the same screenshot.
     */
    ArrayList<Uri> snapshotUris = new ArrayList<>();
    private ArrayList<String> snapshotPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_feedback);
        setToolbarTitle(R.string.feedback_preview);

        Intent intent = getIntent();
        config = intent.getParcelableExtra("FEEDBACK_CONFIG");
        contentText = (TextView)findViewById(R.id.feedback_send_content);
        String content = "";
        if (intent.hasExtra("FEEDBACK_CONTENT"))
        {
            content = intent.getStringExtra("FEEDBACK_CONTENT");
            contentText.setText(content);
        }
        emailText = (TextView)findViewById(R.id.feedback_send_email);
        String email = "";
        if (intent.hasExtra("FEEDBACK_EMAIL"))
        {
            email = intent.getStringExtra("FEEDBACK_EMAIL");
            emailText.setText(email);
        }
        // Built from the values read above, so content and email are empty strings when their
        // extras are absent.
        feedbackReport = new FeedbackData.FeedbackReport(config, content, email, DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight());
        appVersionText = (TextView)findViewById(R.id.feedback_app_version);
        appVersionText.setText("2.6.1");
        deviceModelText = (TextView)findViewById(R.id.feedback_device_model);
        deviceModelText.setText(Build.MODEL);
        osVersionText = (TextView)findViewById(R.id.feedback_os_version);
        osVersionText.setText(Build.VERSION.RELEASE);
        sendTimeText = (TextView)findViewById(R.id.feedback_send_time);
        // The MMM pattern prints the month as a short name in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        sendTimeText.setText(time);
        imagesContainer = (ViewGroup)findViewById(R.id.feedback_images_preview);
        // Screenshots are shown only when both lists were passed; the loop reads snapshotPaths
        // with the same index, so it must be at least as long as snapshotUris.
        if (intent.hasExtra("FEEDBACK_SNAPSHOTS") && intent.hasExtra("FEEDBACK_SNAPSHOT_PATHS"))
        {
            snapshotUris = intent.getParcelableArrayListExtra("FEEDBACK_SNAPSHOTS");
            snapshotPaths = intent.getStringArrayListExtra("FEEDBACK_SNAPSHOT_PATHS");
            if (snapshotUris != null)
            {
                int count = snapshotUris.size();

                for (int i = 0; i < count; i++)
                {
                    Uri item = snapshotUris.get(i);
                    String path = snapshotPaths.get(i);
                    if (FileUtils.isFileUri(item))
                    {
                        MediaScanner.getPngPath(this, item);
                    }
                    final View views = getLayoutInflater().inflate(R.layout.material_feedback_image_item, imagesContainer, false);
                    ImageView feedbackImagePreview = (ImageView)views.findViewById(R.id.feedback_image_item);
                    // Each card is 80% of the screen width, 864 px on a 1080 px screen, plus
                    // padding on both sides.
                    int screenWidth = DeviceUtils.getScreenWidth() * 8 / 10;
                    int rotation = 0;
                    int padding = (int)App.getAppResources().getDimension(R.dimen.t18dp);
                    int w, h, finalHeight;
                    // Dimensions come from the media item when it loads, otherwise from the image
                    // file at the matching path.
                    MediaItem mediaItem = MediaItemLoader.load(getApplicationContext(), item);
                    if (mediaItem == null)
                    {
                        Size res = BitmapUtils.getImageSize(path);
                        w = res.width;
                        h = res.height;
                    }
                    else
                    {
                        rotation = mediaItem.rotation;
                        w = mediaItem.width;
                        h = mediaItem.height;
                        // A 90 or 270 degree rotation swaps width and height so the card matches
                        // the image as displayed.
                        if (rotation == 90 || rotation == 270)
                        {
                            w = mediaItem.height;
                            h = mediaItem.width;
                        }
                    }
                    // Height keeps the image's aspect ratio at the card width, then adds top and
                    // bottom padding: a 1000x500 image on a 1080 px screen gives round(500 * 864 /
                    // 1000) = 432 plus 2 * padding.
                    finalHeight = Math.round(h * (screenWidth * 1.0f) / w) + 2 * padding;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth + padding * 2, finalHeight);
                    views.setLayoutParams(layoutParams);

                    View delete = views.findViewById(R.id.feedback_delete_image_item);
                    // The item layout's delete button is hidden because this preview is read-only.
                    delete.setVisibility(View.GONE);
                    Glide.with(getApplicationContext())
                            .load(item)
                            .placeholder(R.drawable.btn_add_screenshot_n)
                            .fitCenter()
                            .crossFade()
                            .into(feedbackImagePreview);
                    imagesContainer.addView(views);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.feedbackMenuSend:
                // execute is given feedbackReport itself, so reports[0] and the field are the same
                // report object.
                new AsyncTask<FeedbackData.FeedbackReport, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(FeedbackData.FeedbackReport... reports)
                    {
                        // The list is reset rather than appended to, so tapping send again doesn't
                        // add the same screenshots and log twice.
                        if (feedbackReport.attachments == null)
                        {
                            feedbackReport.attachments = new ArrayList<>();
                        }
                        else
                        {
                            feedbackReport.attachments.clear();
                        }
                        if (snapshotUris != null && snapshotUris.size() > 0)
                        {
                            for (Uri uri : snapshotUris)
                            {
                                // Screenshots that fail to decode or encode are left out rather
                                // than failing the send.
                                FeedbackData.Attachment screenshot = ScreenshotEncoder.loadScreenshot(uri);
                                if (screenshot != null)
                                {
                                    feedbackReport.attachments.add(screenshot);
                                }
                            }
                        }
                        // A new device log is written on every send; without a log directory no
                        // log is attached.
                        File file = DeviceLogCollector.createDeviceLog(getApplicationContext());
                        FeedbackData.Attachment log = file == null ? null : FeedbackData.loadAttachment(file.getPath());
                        if (log != null)
                        {
                            feedbackReport.attachments.add(log);
                        }
                        String error = null;
                        if (feedbackReport.attachments != null)
                        {
                            long totalSize = 0;
                            for (FeedbackData.Attachment attachment : feedbackReport.attachments)
                            {
                                totalSize += attachment.size;
                            }
                            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes across screenshots
                            // and log together; going over it skips the send and shows the too-big
                            // message.
                            if (totalSize > 5 * 1024 * 1024)
                            {
                                error = getString(R.string.feedback_file_too_big);
                            }
                        }
                        if (error == null)
                        {
                            FeedbackRequest request = buildRequest(reports[0]);
                            FeedbackSender.SendResult result = new FeedbackSender().send(request);
                            // An unset success flag with no error comes from a readable server
                            // response, so it is shown as a thank-you. With an error, a
                            // SocketTimeoutException picks the time-out text and anything else the
                            // generic one, each followed by the result message.
                            if (!result.success)
                            {
                                if (result.error == null)
                                {
                                    error = getString(R.string.feedback_thank_you) + "\n" + getString(R.string.feedback_thank_you_description);
                                }
                                else
                                {
                                    int errorTipId = (result.error instanceof SocketTimeoutException) ? R.string.feedback_time_out : R.string.feedback_unknown_error;
                                    error = getString(errorTipId) + "\n" + result.message;
                                }
                            }
                            else
                            {
                                // Only a result with its success flag set returns without an
                                // alert.
                                return null;
                            }
                        }
                        // Reached for the size limit and for every result whose success flag is
                        // unset.
                        DialogHelper.showAlertDialog(PreviewFeedbackActivity.this, error);
                        return null;
                    }

                    // Maps report and config values onto the server's form field names; addField
                    // drops null values, so missing report data is simply not sent.
                    private FeedbackRequest buildRequest(FeedbackData.FeedbackReport param)
                    {
                        FeedbackRequest request = new FeedbackRequest(param.config.url);
                        request.addField("product", param.config.appName);
                        request.addField("version", param.config.appVersion);
                        request.addField("versiontype", param.platform);
                        request.addField("timezone", param.timeZone);
                        request.addField("platform", param.os);
                        request.addField("osversion", param.osVersion);
                        request.addField("sr", param.config.productId);
                        request.addField("lang", param.locale);
                        request.addField("model", param.deviceModel);
                        request.addField("vendor", param.manufacturer);
                        request.addField("resolution", param.screenSize);
                        request.addField("hwid", param.config.email);
                        request.addField("phoneid", param.config.content);
                        request.addField("appversion", param.config.sdkVersion);
                        request.addField("email", param.content);
                        request.addField("question", param.email);
                        // Attachments are named from 1 as attachment1, attachment2 and so on in
                        // list order: screenshots first, then the log.
                        if (feedbackReport.attachments != null)
                        {
                            int count = param.attachments.size();
                            for (int i = 0; i < count; i++)
                            {
                                FeedbackData.Attachment attachment = param.attachments.get(i);
                                String field = "attachment" + (i + 1);
                                byte[] data = attachment.data;
                                // Attachments with no data are skipped, but the numbering still
                                // advances, so field names can have gaps.
                                if (field != null && data != null)
                                {
                                    // FilePart is an inner class, so it has to be created through
                                    // this request instance.
                                    FeedbackRequest.FilePart filePart = request.new FilePart(attachment.mimeType, attachment.name, data);

                                    request.attachments.add(new Pair<String, FeedbackRequest.FilePart>(field, filePart));
                                }
                            }
                        }

                        return request;
                    }

                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        if (!isActivityDestroyed())
                        {
                            // The user can't dismiss the spinner; only onCancelled or
                            // onPostExecute closes it.
                            ProgressDialog dialog = new ProgressDialog(PreviewFeedbackActivity.this);
                            dialog.setMessage(getString(R.string.feedback_sending_feedback));
                            dialog.setIndeterminate(true);
                            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            dialog.setCancelable(false);
                            dialog.show();
                            progressDialog = dialog;
                        }
                    }

                    @Override
                    protected void onCancelled()
                    {
                        super.onCancelled();
                        if (!isActivityDestroyed())
                        {
                            if (progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Void voids)
                    {
                        super.onPostExecute(voids);
                        if (!isActivityDestroyed())
                        {
                            if (progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }
                }.execute(feedbackReport);
                break;
            default:
                // Other menu items are left to the default handling.
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.feedback_send, menu);
        return true;
    }

}
