/*
 * Holds the data used to send a feedback report. FeedbackConfig is a Parcelable of app and server
 * settings passed between screens. FeedbackReport combines a config with the user's text, device
 * and locale details, and one Attachment per configured image path. loadAttachment reads a file
 * fully into memory and records its name, length, MIME type and MD5 hex. isMissingFile is the
 * existence check shared by this code and the editing screen.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

final class FeedbackData {
    /**
     * The setting (in PrefsHelper's preferences) of the address the reports are posted to.
     */
    static final String KEY_URL = "FeedbackData.Url";

    /**
     * Parcelable so it can travel as the FEEDBACK_CONFIG intent extra; writeToParcel and the
     * Parcel constructor must keep the same field order, with appBuild after sdkVersion and
     * imagePaths last, or values are read back into the wrong fields.
     */
    static class FeedbackConfig implements Parcelable {
        public String url;
        public String appName;
        public String appVersion;
        public String appBuild;
        public String productId;
        public String email;
        public String content;
        public String sdkVersion;
        public ArrayList<String> imagePaths;

        /**
         * appBuild and imagePaths are left null by this constructor. The url is the setting
         * KEY_URL, by default the feedback server (its staging one in a staging build).
         */
        FeedbackConfig() {
            this.url = PrefsHelper.loadString(KEY_URL, ApiClient.isStaging() ? "https://stage2.feedback.example/prog/support/app/feedback.jsp" : "https://feedback.example/prog/support/app/feedback.jsp", App.getContext());
            this.appName = "Video Editor Mobile";
            this.appVersion = "1.0";
            this.productId = "YOUR_PRODUCT_ID";
            this.email = "";
            this.content = "";
            this.sdkVersion = "2.6.1";
        }

        protected FeedbackConfig(Parcel in) {
            this.url = in.readString();
            this.appName = in.readString();
            this.appVersion = in.readString();
            this.productId = in.readString();
            this.email = in.readString();
            this.content = in.readString();
            this.sdkVersion = in.readString();
            this.appBuild = in.readString();
            this.imagePaths = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.appName);
            dest.writeString(this.appVersion);
            dest.writeString(this.productId);
            dest.writeString(this.email);
            dest.writeString(this.content);
            dest.writeString(this.sdkVersion);
            dest.writeString(this.appBuild);
            dest.writeStringList(this.imagePaths);
        }

        public static final Creator<FeedbackConfig> CREATOR = new Creator<FeedbackConfig>() {
            @Override
            public final FeedbackConfig createFromParcel(Parcel in) {
                return new FeedbackConfig(in);
            }

            @Override
            public final FeedbackConfig[] newArray(int size) {
                return new FeedbackConfig[size];
            }
        };
    }

    /**
     * Gathers one report: the config, the user's email and text, device facts from Build, TimeZone
     * and Locale, and an attachment for each configured image path.
     */
    final static class FeedbackReport {
        public FeedbackConfig config;
        public String platform; // "for Android"
        public String timeZone;
        public String os; // "Android"
        public String osVersion;
        public String locale;
        public String deviceModel;
        public String manufacturer;
        public String screenSize;
        public String content;
        public String email;
        public ArrayList<Attachment> attachments;

        public FeedbackReport(FeedbackConfig config, String email, String content, int width, int height) {
            // With a null config, every field stays null, including attachments.
            if (config == null) return;

            this.config = config;
            this.platform = "for Android";
            this.timeZone = TimeZone.getDefault().getID();
            this.os = "Android";
            this.osVersion = Build.VERSION.RELEASE;
            this.locale = Locale.getDefault().toString();
            this.deviceModel = Build.MODEL;
            this.manufacturer = Build.MANUFACTURER;
            // E.g. a width of 1080 and a height of 1920 give "1080x1920".
            this.screenSize = width + "x" + height;
            this.content = content;
            this.email = email;
            // attachments stays null when the config has no path list, as with the no-argument
            // FeedbackConfig constructor; otherwise each path's loadAttachment result is added in
            // order, including null for files that are missing or fail to load.
            if (this.config.imagePaths != null) {
                this.attachments = new ArrayList<>();
                for (String imagePath : this.config.imagePaths) {
                    Attachment attachment = loadAttachment(imagePath);
                    this.attachments.add(attachment);
                }
            }
        }
    }

    final static class Attachment {
        public final String name;
        public final long size;
        public final String mimeType;
        private final String md5;
        public final byte[] data;
        private final String path;

        public Attachment(String name, long size, String mimeType, String md5, byte[] data, String path) {
            this.name = name;
            this.size = size;
            this.mimeType = mimeType;
            this.md5 = md5;
            this.data = data;
            this.path = path;
        }
    }

    /**
     * Reads the whole file into one array sized from File.length, then builds an Attachment with
     * the file name, length, MIME type, lowercase MD5 hex and bytes; returns null if the file is
     * missing or if reading or hashing throws.
     */
    static Attachment loadAttachment(String filePath) {
        Attachment attachment = null;

        if (!isMissingFile(filePath)) {
            File file = new File(filePath);
            int size = (int) file.length();
            byte[] bytes = new byte[size];

            try {
                FileInputStream buf = new FileInputStream(file);
                int read = 0;
                int total = 0;
                // A read may return fewer bytes than requested, so reading continues at offset
                // total until the array is full or the stream ends.
                while (total < size && read != -1) {
                    total += (read = buf.read(bytes, total, size - total));
                }
                buf.close();

                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                algorithm.update(bytes);
                byte messageDigest[] = algorithm.digest();

                String md5 = "";
                // Builds 32 hex characters from the 16 digest bytes; e.g. byte 0x0A gives 266,
                // then "10a", then "0a".
                for (byte b : messageDigest) {
                    // +256 keeps a leading zero, which substring(1) then drops with the extra digit
                    String sh = Integer.toString((b & 0xFF) + 256, 16);
                    sh = sh.substring(1);
                    md5 += sh;
                }

                // The extension comes from the path text, e.g. shot.png gives png and then
                // image/png; an unknown extension yields an empty MIME type rather than null.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                mimeType = (mimeType == null) ? "" : mimeType;
                attachment = new Attachment(file.getName(), file.length(), mimeType, md5, bytes, filePath);
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return attachment;
    }

    /**
     * True for a null path or for one naming no existing file; the editing screen uses it to
     * reject picked images, and loadAttachment uses it to skip them.
     */
    static boolean isMissingFile(String filePath) {
        return !(filePath != null && new File(filePath).exists());
    }
}
