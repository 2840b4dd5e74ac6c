package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;

/**
 * STAND-IN host: the run command. Starts the stand-in server, points the app at it, launches the
 * activity named by -Dactivity (the launcher, HomeActivity, by default) with the extras of -Dextras (k=v,k2=v2; true/false are booleans,
 * whole numbers ints) on Robolectric, and prints the visible views and texts of its screen.
 * Run: mvn -q test -Dtest=RunApp -Dactivity=flipboard.activities.VideoActivity -Dextras=video_url=...
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        ContentServer server = ContentServer.start(0);
        try {
            ServiceConfig.setContentUrl(FlipboardManager.getInstance().getSharedPreferences(), server.url());
            // the phone has the video player service app that the YouTube screen's player needs
            PackageInfo playerService = new PackageInfo();
            playerService.packageName = "com.google.android.youtube";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playerService);
            String name = System.getProperty("activity", "flipboard.activities.HomeActivity");
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
            for (String pair : System.getProperty("extras", "").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                    if (value.equals("true") || value.equals("false")) {
                        intent.putExtra(key, Boolean.parseBoolean(value));
                    } else if (value.matches("-?\\d{1,9}")) {
                        intent.putExtra(key, Integer.parseInt(value));
                    } else {
                        intent.putExtra(key, value);
                    }
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int i = 0; i < 40; i++) { // a second for what the screen fetches in the background
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            StringBuilder out = new StringBuilder("== " + name + (activity.isFinishing() ? " (finished)" : "") + "\n");
            print(activity.getWindow().getDecorView(), "", out);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    out.append("== dialog\n");
                    print(dialog.getWindow().getDecorView(), "", out);
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
            System.out.print(out);
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
