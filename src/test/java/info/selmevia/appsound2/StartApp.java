/*
 * Runs the app start-up under Robolectric, then prints what the user would see. It first registers
 * a duration with ShadowMediaPlayer for the exact URI of the copied sound. Only then does it start
 * the activity and the service that the activity requested. Draining the main looper runs any
 * posted work before the views and notifications are read. The fully laid-out window is then drawn
 * into a bitmap.
 */
package info.selmevia.appsound2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app in its host here, Robolectric: App from the manifest, MainActivity through an
 * activity controller and the BGService it asks for. This host decodes no audio, so it is first
 * told the length of the bundled sound that the first launch copies to the app's storage. Prints
 * the main screen and the notification and saves target/main-screen.png. Run by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path must be the one the first launch copies the sound to, because ShadowMediaPlayer
        // looks media up by data source. Any other path would match no registered info.
        File sound = new File(AppUtils.getStorageDir(app).getAbsolutePath() + "/files/effect.wav");
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File("src/main/assets/effect.wav"));
        // Frame count times 1000 divided by the float frame rate gives milliseconds, and the cast
        // truncates. For example, 22050 frames at 44100 Hz gives 500.
        int millis = (int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
        // The second MediaInfo argument is the preparation delay, so preparing completes at once.
        // This is registered before setup() so that any player prepared during the activity
        // callbacks finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound.toURI().toString())),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started-service intent instead of running the service, so the
        // test builds and starts it itself.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
        // Runs tasks posted to the main thread, such as the AppLovin stub's initialisation
        // callback.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.lvEvent);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.tvName);
            TextView volume = row.findViewById(R.id.tvVolume);
            // Rows without a name view are skipped. A row with no volume view prints an empty
            // volume.
            if (name != null) {
                System.out.println("Row: " + name.getText() + " | " + (volume == null ? "" : volume.getText()));
            }
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }

        View decor = activity.getWindow().getDecorView();
        // The size is non-zero only because setup() laid out the window. A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // This path is relative to the working directory.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
