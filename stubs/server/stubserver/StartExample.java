// The start example, not a test (stubs/start.sh runs it against the stub link server): under
// Robolectric it does the host's part and no more, and prints what the screens show.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telretix.sikhworld.audio.plugin.AudioPlayerService;
import com.telretix.sikhworld.audio.plugin.AudioTemplate;
import com.telretix.sikhworld.audio.plugin.LiveKirtanTabbedActivity;
import com.telretix.sikhworld.audio.plugin.MediaPlayerActivity;
import com.telretix.sikhworld.audio.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        String row = System.getProperty("example.row", "");
        String url = System.getProperty("example.url", "");
        // Robolectric's MediaPlayer plays no sound: the host tells it what each stream holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 500));
        MediaPlayerActivity player;
        if (url.isEmpty()) {
            LiveKirtanTabbedActivity launcher = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup().get();
            ListView list = launcher.findViewById(R.id.listView);
            for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println((i + 1) + ". " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText());
            screenshot(launcher, "target/launcher.png");
            if (row.isEmpty())
                return;
            int position = Integer.parseInt(row) - 1;
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            startService();
            player = Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        } else {
            AudioTemplate track = new AudioTemplate();
            track.url = url;
            track.Title = System.getProperty("example.title", "");
            track.ParentTitle = "Audio";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class).putExtra("audioobject", track);
            player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
            startService();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Title: " + player.getSupportActionBar().getTitle());
        System.out.println("Subtitle: " + player.getSupportActionBar().getSubtitle());
        System.out.println("Time: " + ((TextView) player.findViewById(R.id.songCurrentDurationLabel)).getText()
                + " / " + ((TextView) player.findViewById(R.id.songTotalDurationLabel)).getText());
        screenshot(player, "target/player.png");
    }

    /** Runs the service start that the app asked for, as Android would. */
    private static void startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Unlike Android, each call builds and creates a new service instance with start id 1,
        // instead of delivering the command to a service that is already running.
        Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
