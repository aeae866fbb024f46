// The start command's host: stands in for the device that runs the app. It starts the platform
// stand-in, launches the manifest's launcher activity under Robolectric in landscape and runs the
// main looper in real time. It does the host's part and no more: it starts the activities the app
// asks for, delivers their lifecycle, plays movies to their end, and answers the storage
// permission as a person would (a tap on the description, then allow). It prints each screen and
// dialog it reaches and saves a PNG of the last screen under target/. Run it with
//   mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private static final long LIMIT_MS = 60000;
    private Activity current;
    private org.robolectric.android.controller.ActivityController<Activity> controller;
    private Object answeredRequest;
    private Dialog shownDialog;
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the device: an Android ID and mounted storage; the app has no permission yet
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            startActivity(launch);
            long start = System.currentTimeMillis();
            long last = start;
            long stableSince = 0;
            long movieAt = 0;
            while (System.currentTimeMillis() - start < LIMIT_MS) {
                Thread.sleep(50);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                Intent next = shadowOf(app).getNextStartedActivity();
                // On a device an intent without a component opens a system screen; this host
                // starts nothing for it and leaves the answer to answerPermission.
                if (next != null && next.getComponent() == null) {
                    // a system screen (the permission prompt): answered below
                    continue;
                }
                if (next != null) {
                    org.robolectric.android.controller.ActivityController<Activity> previous = controller;
                    startActivity(next);
                    if (previous != null && previous.get().isFinishing()) {
                        // A device would also pause and stop an activity left behind that is not
                        // finishing; here only a finishing one is driven to destroy, and any other
                        // stays resumed.
                        previous.pause().stop().destroy();
                    }
                    stableSince = now;
                    movieAt = now;
                    continue;
                }
                answerPermission();
                printChanges();
                if (current instanceof com.solrodex.sgp.activity.SgpMovieActivity && now - movieAt > 1000) {
                    // the device played the one-second movie to its end
                    VideoView video = current.findViewById(R.id.SgpVideoView);
                    if (shadowOf(video).getOnCompletionListener() != null) {
                        // A real VideoView passes its MediaPlayer to this listener; here it gets
                        // null.
                        shadowOf(video).getOnCompletionListener().onCompletion(null);
                    }
                    movieAt = Long.MAX_VALUE;
                }
                if (current instanceof com.solrodex.sgp.activity.SgpTopActivity && now - stableSince > 2000) {
                    break;
                }
            }
            printChanges();
            System.out.println("[host] platform stand-in saw: " + server.requests);
            saveScreen(new File("target/run-app-last-screen.png"));
        } finally {
            server.stop();
        }
    }

    private void startActivity(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<Activity> activityType = (Class<Activity>) type;
        controller = Robolectric.buildActivity(activityType, intent).setup();
        current = controller.get();
        System.out.println("[host] started " + type.getSimpleName());
    }

    /** A person reads the storage description, taps it, and allows the permission. */
    private void answerPermission() {
        View description = current.findViewById(R.id.permission_description_dialog);
        Object request = shadowOf(current).getLastRequestedPermission();
        if (description != null && description.isShown() && (request == null || request == answeredRequest)) {
            System.out.println("[host] the person taps the permission description");
            description.performClick();
        }
        request = shadowOf(current).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            String[] asked = shadowOf(current).getLastRequestedPermission().requestedPermissions;
            int code = shadowOf(current).getLastRequestedPermission().requestCode;
            System.out.println("[host] the person allows " + String.join(", ", asked));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // On a device the system shows its prompt and calls this after the person answers;
            // here the host calls it directly, with every asked permission marked granted.
            current.onRequestPermissionsResult(code, asked, granted);
        }
    }

    private void printChanges() {
        String screen = current.getClass().getSimpleName() + " " + texts(current.getWindow().getDecorView());
        if (!screen.equals(lastScreen)) {
            System.out.println("[screen] " + screen);
            lastScreen = screen;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            String message = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
            System.out.println("[dialog] " + message + " " + texts(dialog.getWindow().getDecorView()));
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof ImageButton && view.getContentDescription() != null) {
            texts.add("(" + view.getContentDescription() + ")");
        } else if (view instanceof Button) {
            texts.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private void saveScreen(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved the last screen (" + current.getClass().getSimpleName() + ") to " + file);
    }
}
