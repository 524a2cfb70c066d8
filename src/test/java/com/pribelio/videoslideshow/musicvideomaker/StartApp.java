package com.pribelio.videoslideshow.musicvideomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import appserver.AppServer;

/**
 * Starts the app here, under Robolectric, as Android does (mvn -B test -Dtest=StartApp): the
 * stand-in app server runs on a free port with the server settings pointed at it; the activity of
 * the manifest's MAIN/LAUNCHER entry starts, and each page it leads to starts in turn, until one
 * stays 5 s; that page (the home page) is drawn into target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(new File("stubs/appserver/data"), 0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ACD_ANDROID_SETTING", Context.MODE_PRIVATE).edit()
                .putString(ApiClient.KEY_SERVER_URL, server.getUrl())
                .putString("FeedbackData.Url", server.getUrl() + AppServer.FEEDBACK_PATH).commit();

        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(next, 0).activityInfo;
        next.setClassName(launcher.packageName, launcher.name);
        Activity page = null;
        while (next != null) {
            System.out.println("StartApp: " + next.getComponent().getClassName());
            page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(page).getNextStartedActivity();
            }
        }

        View screen = page.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + page.getClass().getSimpleName() + " drawn into " + file);
        server.stop();
    }
}
