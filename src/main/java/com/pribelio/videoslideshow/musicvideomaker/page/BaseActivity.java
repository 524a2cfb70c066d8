package com.pribelio.videoslideshow.musicvideomaker.page;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.torletro.util.permission.PermissionUtil;

/**
 * The base of every page: the main-thread handler, the top toolbar, page state checks, and the
 * routing of permission results to PermissionUtil.
 */
public class BaseActivity extends AppCompatActivity {
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between onResume and onPause.
     */
    private boolean visible = false;

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * Installs the layout's top toolbar (if it has one) as the action bar, so that the page's
     * options menu shows in it, and sets its title.
     */
    protected void setToolbarTitle(@StringRes int titleId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.topToolbar);
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ((TextView) findViewById(R.id.topToolbarTitle)).setText(titleId);
    }

    /**
     * A title that is not a resource, once the toolbar is installed.
     */
    protected void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.topToolbarTitle)).setText(title);
    }

    public Fragment findFragmentById(int id) {
        return getFragmentManager().findFragmentById(id);
    }

    public boolean isActivityDestroyed() {
        return isFinishing() || isDestroyed();
    }

    public boolean isActivityVisible() {
        return visible;
    }

    /**
     * An error that leaves nothing to do on this page: closing the alert closes the page.
     */
    protected void showErrorMessage(String message) {
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this, message);
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        builder.positiveAction = finish;
        builder.cancelAction = finish;
        builder.show();
    }

    /**
     * A storage permission was refused. Once the system no longer asks the user, the permission can
     * only be given on this app's settings page, which the alert offers to open.
     */
    public void handlePermissionDenied(boolean neverAskAgain) {
        if (!neverAskAgain) {
            return;
        }
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this,
                getString(R.string.permission_warning_storage_permission_in_setting));
        builder.negativeText = getString(R.string.cancel);
        builder.positiveAction = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        };
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
