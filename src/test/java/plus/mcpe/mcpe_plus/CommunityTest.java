package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.model.bmob.post.Post;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;
import plus.mcpe.mcpe_plus.widget.LoadMoreSnackBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTest {

    @Test
    public void writeAPostFromTheCommunityTab() throws Exception {
        Host.logIn("writer", false);
        MainApplication.getInstance().allTags = Tags.getTags(new JSONArray("[{\"name\":\"攻略\",\"category\":[\"Post\"]}]"));
        MainActivity main = community();
        main.findViewById(R.id.fabBtn).performClick();
        PostEditActivity edit = Host.follow(main);
        ((EditText) edit.findViewById(R.id.editor)).setText("第一段");
        menu(edit, 1);
        PostSendActivity send = Host.follow(edit);

        send.addTag(null);
        waitFor(send, new Callable<Boolean>() {
            public Boolean call() {
                return tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "攻略");
            }
        });
        java.util.List<android.widget.ImageView> tiles = ((plus.mcpe.mcpe_plus.view.AutoScrollImageView) send.findViewById(R.id.theme_pics)).getImages();
        tiles.get(tiles.size() - 1).performClick();
        Intent pick = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));

        send.send(null);
        Host.run(send, 500);
        TextInputLayout title = (TextInputLayout) send.findViewById(R.id.title);
        assertEquals("标题不能为空", String.valueOf(title.getError()));
        assertFalse(send.isFinishing());
        title.getEditText().setText("我的帖子");
        send.send(null);
        Host.run(send, 500);
        assertTrue(send.isFinishing());

        back(send, edit);
        assertTrue(edit.isFinishing());
        back(edit, main);
        Host.run(main, 500);
        CommentDataView<Post> list = find(main.getWindow().getDecorView(), CommentDataView.class);
        Post post = list.model.getPost(0);
        assertEquals("我的帖子", post.getTitle());
        assertEquals("第一段", post.getContent());
        assertEquals(1, post.getImages().length);
        assertEquals("[攻略]", Arrays.toString(tags(post)));
        assertNotNull(post.getObjectId());
        assertTrue(Host.texts(main).contains("我的帖子"));
    }

    @Test
    public void replyToAPostAndDeleteIt() {
        JavxmlUser me = Host.logIn("poster", false);
        seedPost("旧帖", me);
        MainActivity main = community();
        CommentDataView<Post> list = find(main.getWindow().getDecorView(), CommentDataView.class);
        assertEquals("0", card(list, R.id.comment_count));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        PostActivity open = Host.follow(main);
        assertTrue(Host.texts(open).contains("旧帖"));
        TextInputBar bar = (TextInputBar) open.findViewById(R.id.comment_input);
        bar.setText("好帖");
        bar.findViewById(R.id.send).performClick();
        Host.run(open, 500);
        assertTrue(Host.texts(open).contains("好帖"));
        up(open);
        back(open, main);
        assertEquals("1", card(list, R.id.comment_count));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        open = Host.follow(main);
        menu(open, R.id.delete_action);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(open, 300);
        assertTrue(open.isFinishing());
        back(open, main);
        assertEquals(0, list.model.getCount());
        assertFalse(Host.texts(main).contains("旧帖"));
        assertEquals(0, count("Post") + count("PostComment"));
    }

    // ---- helpers ----

    /** The main screen on its community tab. */
    private static MainActivity community() {
        MainActivity main = (MainActivity) Host.launch();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        Host.run(main, 500);
        return main;
    }

    private static Post seedPost(String title, JavxmlUser from) {
        Post post = new Post();
        post.setTitle(title);
        post.setContent("<p>" + title + "</p>");
        post.setFrom(from);
        post.setImages(new String[0]);
        post.save();
        ShadowLooper.idleMainLooper();
        return post;
    }

    /** A text of the list's first card. */
    private static String card(RecyclerView list, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    /** The rows of a table. */
    private static int count(String table) {
        final int[] count = {-1};
        new BmobQuery<BmobObject>(table).setLimit(1000).findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray rows, BmobException e) {
                count[0] = rows.length();
            }
        });
        ShadowLooper.idleMainLooper();
        return count[0];
    }

    /** Taps a toolbar menu item. */
    private static void menu(Activity activity, int id) {
        Host.run(activity, 100);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        Host.run(activity, 300);
    }

    /** Taps the toolbar's up arrow. */
    private static void up(Activity activity) {
        find(activity.findViewById(R.id.toolbar), android.widget.ImageButton.class).performClick();
        Host.run(activity, 100);
    }

    /** Hands the finished child's result to the activity that started it. */
    private static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.run(parent, 300);
    }

    /** Clicks the clickable view that holds the text; false if there is none. */
    private static boolean tap(View root, String text) {
        TextView view = findText(root, text);
        if (view == null) return false;
        View v = view;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        return true;
    }

    private static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<? super T> type) {
        if (type.isInstance(root) && root.isShown()) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets time pass until the condition holds, for work done on worker threads. */
    private static void waitFor(Activity activity, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            Host.run(activity, 16);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static String[] tags(Post post) {
        final String[][] tags = new String[1][];
        post.getTarget(new OtherUtils.AsyncValue<String[]>() {
            public void get(String[] value) {
                tags[0] = value;
            }

            public void error(Throwable t) {
            }
        });
        return tags[0];
    }
}
