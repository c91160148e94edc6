package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrobex.app.BDNMainActivity;
import com.solrobex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.NewsBackend;

/**
 * The start example (see README): starts the backend stand-in, launches BDNMainActivity as a
 * phone would, prints the tabs and the stories the main screen shows and writes a screenshot to
 * target/solrobex-main.png. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        NewsBackend backend = NewsBackend.start();
        AndroidHost.startApp();
        final BDNMainActivity activity = Robolectric.buildActivity(BDNMainActivity.class).setup().get();
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
                return tabs.getTabCount() > 0 && list != null && list.getChildCount() > 1;
            }
        });
        StringBuilder out = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        out.append("\nStories of the shown tab:");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.story_title);
            out.append("\n  ").append(title == null ? "(ad)" : title.getText());
        }
        System.out.println(out);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream("target/solrobex-main.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("Screenshot: target/solrobex-main.png");
        backend.stop();
    }
}
