/*
 * Shows the bundled license text as one block. onCreate sets up the screen, then LicenseLoader
 * reads the asset on a background executor and hands the text to the UI thread. That thread puts
 * it into the openSourceDetail view. The view stays empty until the read finishes; a failed read
 * shows whatever text was read before the error.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.about;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.torletro.util.IoUtil;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenSourceDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_detail);
        setToolbarTitle(R.string.about_detail);

        // Each onCreate makes a new single-thread executor, shut down once its one task is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // executeOnExecutor runs the task on this private thread rather than AsyncTask's shared
        // serial pool, so a slow read here does not queue behind other tasks.
        new LicenseLoader().executeOnExecutor(executor, new Void[0]);
        executor.shutdown();
    }

    /**
     * Inner (non-static) task, so it reaches getAssets() and findViewById through the enclosing
     * activity.
     */
    private final class LicenseLoader extends AsyncTask<Void, Void, String> {
        private LicenseLoader() {
        }

        @Override // android.os.AsyncTask
        protected final String doInBackground(Void[] voidArr) {
            return readAssetText("License/license.txt");
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(String str) {
            ((TextView) OpenSourceDetailActivity.this.findViewById(R.id.openSourceDetail)).setText(str);
        }

        /**
         * Reads the asset line by line and rejoins the lines with "\n". An empty file, a missing
         * file or any other error gives an empty string, or the part read so far.
         */
        private String readAssetText(String file_path) {
            InputStream inputStream = null;
            BufferedReader reader = null;
            StringBuilder content = new StringBuilder();
            try {
                inputStream = getAssets().open(file_path);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String str = reader.readLine();
                    if (str == null) {
                        break;
                    }
                    // readLine strips "\n" or "\r\n", and one "\n" is added back per line. So
                    // "a\r\nb" becomes "a\nb\n", always ending with a newline when there is any
                    // line.
                    content.append(str).append("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both are closed because the reader wraps the stream. Closing each quietly keeps
                // a close error from replacing the returned text.
                IoUtil.closeQuietly(inputStream);
                IoUtil.closeQuietly(reader);
            }
            return content.toString();
        }
    }
}
