/*
 * Exercises the community and comment features under Robolectric against a backend reached through
 * the Bmob SDK: posts written, opened, replied to and deleted; comments and replies on packs;
 * pushed reply notifications and the stored message list; and the paging of post lists. Each test
 * logs in through Host, seeds rows with the save helpers, which idle the main looper so each
 * save's callback has run, then drives screens by clicks and passes child results up with back.
 * The query helpers comment, postComment and tags fill a one-element array from a listener, so
 * they return a value only if that listener has run by the time they read it.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bmob.push.PushConstants;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.model.bmob.message.Message;
import plus.mcpe.mcpe_plus.model.bmob.PostsDataModelsImpl;
import plus.mcpe.mcpe_plus.model.bmob.message.PostCommentMessage;
import plus.mcpe.mcpe_plus.model.bmob.message.SystemMessage;
import plus.mcpe.mcpe_plus.model.bmob.post.BaseParentPost;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.Comments;
import plus.mcpe.mcpe_plus.model.bmob.post.HtmlViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.ParentPostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.PostComment;
import plus.mcpe.mcpe_plus.model.bmob.post.ReplyComments;
import plus.mcpe.mcpe_plus.utils.BmobUtils;
import plus.mcpe.mcpe_plus.model.bmob.post.Post;
import plus.mcpe.mcpe_plus.model.bmob.post.SimplePostViewHolder;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;
import plus.mcpe.mcpe_plus.widget.LoadMoreSnackBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTest {

    @Test
    public void writeAPostFromTheCommunityTab() throws Exception {
        Host.logIn("writer", false);
        // Sets the known tags directly to a single tag whose category lists Post, so the send
        // screen's tag dialog has exactly that entry to tap.
        MainApplication.getInstance().allTags = Tags.getTags(new JSONArray("[{\"name\":\"攻略\",\"category\":[\"Post\"]}]"));
        MainActivity main = community();
        main.findViewById(R.id.fabBtn).performClick();
        PostEditActivity edit = Host.follow(main);
        ((EditText) edit.findViewById(R.id.editor)).setText("第一段");
        // Host.menu reports the editor's item 1 as handled, and the screen it starts is taken as
        // the send screen.
        assertTrue(Host.menu(edit, 1));
        PostSendActivity send = Host.follow(edit);

        // addTag and send are called with a null view, as from code rather than from a click.
        send.addTag(null);
        // Waits until the tag's entry can be tapped in the latest dialog, since the dialog may not
        // be populated at once.
        Host.waitUntil(() -> Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "攻略"));
        java.util.List<android.widget.ImageView> tiles = ((plus.mcpe.mcpe_plus.view.AutoScrollImageView) send.findViewById(R.id.theme_pics)).getImages();
        // The strip's last tile asks for an image by starting an ACTION_PICK intent; it is
        // answered with a file URI of a PNG the test writes.
        tiles.get(tiles.size() - 1).performClick();
        Intent pick = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Host.file("picked.png", Host.png()))));

        // The first send, without a title, puts an error on the title layout and keeps the screen;
        // the second, with a title, finishes it within 500 ms.
        send.send(null);
        Host.run(send, 500);
        TextInputLayout title = (TextInputLayout) send.findViewById(R.id.title);
        assertEquals("标题不能为空", String.valueOf(title.getError()));
        assertFalse(send.isFinishing());
        title.getEditText().setText("我的帖子");
        send.send(null);
        Host.run(send, 500);
        assertTrue(send.isFinishing());

        // Results are handed back one level at a time; the send screen's result makes the editor
        // finish as well.
        back(send, edit);
        assertTrue(edit.isFinishing());
        back(edit, main);
        Host.run(main, 500);
        // The community tab's list, found by its class in the main screen's tree.
        CommentDataView<Post> list = Host.find(main.getWindow().getDecorView(), CommentDataView.class);
        // With one post on the backend, index 0 is the new post; its single image is the picked
        // file, and its tags are read through tags().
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
        // One post by the logged-in user, so that its card can be opened and later deleted.
        seedPost("旧帖", me);
        MainActivity main = community();
        CommentDataView<Post> list = Host.find(main.getWindow().getDecorView(), CommentDataView.class);
        // The card's comment count starts at 0.
        assertEquals("0", card(list, R.id.comment_count));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        PostActivity open = Host.follow(main);
        assertTrue(Host.texts(open).contains("旧帖"));
        TextInputBar bar = (TextInputBar) open.findViewById(R.id.comment_input);
        bar.setText("好帖");
        // Send is tapped twice in a row; the card's count after returning is still 1, so the
        // second tap must not add a comment.
        bar.findViewById(R.id.send).performClick();
        bar.findViewById(R.id.send).performClick();
        Host.run(open, 500);
        assertTrue(Host.texts(open).contains("好帖"));
        // The latest dialog must be dismissed once the send has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        up(open);
        back(open, main);
        assertEquals("1", card(list, R.id.comment_count));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        open = Host.follow(main);
        // Deleting asks for confirmation; accepting finishes the post screen, empties the list and
        // leaves no Post or PostComment rows, so the comment is removed along with the post.
        assertTrue(Host.menu(open, R.id.delete_action));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(open, 300);
        assertTrue(open.isFinishing());
        back(open, main);
        assertEquals(0, list.model.getCount());
        assertFalse(Host.texts(main).contains("旧帖"));
        assertEquals(0, Host.rows("Post").length() + Host.rows("PostComment").length());
    }

    @Test
    public void aPostWithoutAnAuthorShowsAndOpens() {
        Host.logIn("visitor", false);
        // A post saved with a null author: the list row and the post screen must both show it, and
        // tapping the empty name on either must not fail.
        seedPost("无名帖", null);
        MainActivity main = community();
        assertTrue(Host.texts(main).contains("无名帖"));
        CommentDataView<Post> list = Host.find(main.getWindow().getDecorView(), CommentDataView.class);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        PostActivity open = Host.follow(main);
        open.findViewById(R.id.user_name).performClick();
        assertTrue(Host.texts(open).contains("无名帖"));
    }

    @Test
    public void commentOnAPackAndReplyToTheComment() {
        Host.logIn("reader", false);
        seedPack("地图包");
        // openComments goes from the launch screen through the first pack to its comments page.
        CommentActivity comments = openComments();
        assertTrue(Host.texts(comments).contains("地图包"));
        TextInputBar bar = (TextInputBar) comments.findViewById(R.id.comment_input);
        send(comments, bar, "第一条评论");
        assertTrue(Host.texts(comments).contains("第一条评论"));
        RecyclerView list = Host.find(comments.getWindow().getDecorView(), CommentDataView.class);
        // Tapping the comment's row before each send makes the text a reply to that comment rather
        // than a new comment, as the count of four ReplyComments rows later shows.
        for (int i = 1; i <= 3; i++) {
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            send(comments, bar, "回复" + i);
        }
        // The comment's more link opens its replies page.
        assertTrue(Host.tap(comments.getWindow().getDecorView(), "更多..."));

        RepliesActivity replies = Host.follow(comments);
        // Accepts the reply line with or without the author-name prefix.
        assertTrue(Host.texts(replies).contains("reader : 回复3") || Host.texts(replies).contains("回复3"));
        send(replies, (TextInputBar) replies.findViewById(R.id.comment_input), "回复4");
        assertTrue(Host.texts(replies).contains("回复4"));
        // Three replies sent from the comments page plus one sent here give four ReplyComments
        // rows.
        assertEquals(4, Host.rows("ReplyComments").length());
        RecyclerView replyList = Host.find(replies.getWindow().getDecorView(), CommentDataView.class);
        // Below the comment, the replies are numbered from 1.
        for (int i = 1; i <= 4; i++)
            assertEquals("" + i, ((TextView) replyList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.position)).getText().toString());
        ((SimplePostViewHolder) replyList.findViewHolderForAdapterPosition(4)).action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 4 held the last reply sent; once it is deleted, three rows remain and the stored
        // comment's replyCount drops to 3 while its text is kept.
        Host.run(replies, 300);
        assertFalse(Host.texts(replies).contains("回复4"));
        assertEquals(3, Host.rows("ReplyComments").length());
        Comments stored = comment(Host.rows("Comments").optJSONObject(0).optString("objectId"));
        assertEquals(3, stored.getReplyCount());
        assertEquals("第一条评论", stored.getContent());
    }

    @Test
    public void aReplyToYourCommentIsPushedToYou() throws Exception {
        JavxmlUser other = Host.logIn("other", false);
        // Two users log in in turn; the second, author, stays current for the rest of the test.
        JavxmlUser me = Host.logIn("author", false);
        String pack = seedPack("材质包");
        // Position 0 shows the author's comment and position 1 the other user's, in the order they
        // were seeded.
        String mine = seedComment(pack, me, "我的评论");
        seedComment(pack, other, "别人的评论");
        CommentActivity comments = openComments();
        TextInputBar bar = (TextInputBar) comments.findViewById(R.id.comment_input);
        RecyclerView list = Host.find(comments.getWindow().getDecorView(), CommentDataView.class);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Replies go to both comments, but only the reply under the author's own comment is stored
        // as feedback and shown as notification 0.
        send(comments, bar, "回复我自己");
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        send(comments, bar, "回复别人");
        ShadowLooper.idleMainLooper();

        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, Message.getMessages(app, Message.STORAGE_FEEDBACK, 10).size());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("回复我自己", shadowOf(notification).getContentText().toString());
        // a system message pushed next opens its own tab, not the replies' one
        app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING,
                new SystemMessage().setContent("系统通知").getJson().toString()));
        ShadowLooper.idleMainLooper();
        // The system message's notification is read under id 2, and its intent selects index 2.
        Notification system = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(2, shadowOf(system.contentIntent).getSavedIntent().getIntExtra("index", -1));
        // Opening the message screen from the first notification's intent lists the reply and
        // resets the feedback counter to 0; the counter is kept in preferences named after the
        // user's objectId.
        MessageActivity messages = Host.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(Host.texts(messages).contains("回复我自己"));
        assertEquals(0, app.getSharedPreferences("user" + me.getObjectId(), Context.MODE_PRIVATE).getInt(Message.STORAGE_FEEDBACK, -1));

        final CommentDataView<?> inbox = Host.find(messages.getWindow().getDecorView(), CommentDataView.class);
        // Tapping the feedback row starts the replies page with the author's comment id as the
        // target extra.
        inbox.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent replies = shadowOf(messages).getNextStartedActivity();
        assertEquals(RepliesActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals(mine, replies.getStringExtra("target"));

        ((SimplePostViewHolder) inbox.findViewHolderForAdapterPosition(0)).action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting through the row action finishes asynchronously, so waitUntil holds until the
        // inbox is empty; the stored feedback list is then empty too.
        Host.waitUntil(() -> inbox.model.getCount() == 0);
        assertFalse(Host.texts(messages).contains("回复我自己"));
        assertEquals(0, Message.getMessages(app, Message.STORAGE_FEEDBACK, 10).size());
    }

    @Test
    public void emptyingAnOlderMessageFileKeepsNewerMessagesAndTheirOrder() throws Exception {
        Host.logIn("reader", false);
        Context app = RuntimeEnvironment.getApplication();
        // 300 × 1024 = 307,200 characters of 'x'.
        char[] text = new char[300 * 1024];
        Arrays.fill(text, 'x');
        new SystemMessage().setContent(new String(text)).save(app); // fills the first file
        new SystemMessage().setContent("新").save(app);
        // Index 1 is the older message, because messages are listed newest first; deleting it
        // leaves only the newer one.
        Message.deleteMessage(app, Message.STORAGE_SYSTEM_MSG, new int[]{1});
        assertEquals(1, Message.getMessages(app, Message.STORAGE_SYSTEM_MSG, 10).size());
        // A message saved after the delete must be listed first, ahead of the one saved before it.
        new SystemMessage().setContent("更新").save(app);
        List<Message> messages = Message.getMessages(app, Message.STORAGE_SYSTEM_MSG, 10);
        assertEquals("更新", messages.get(0).getContent());
        assertEquals("新", messages.get(1).getContent());
    }

    @Test
    public void moreCommunityPagesLoad() {
        JavxmlUser me = Host.logIn("many", false);
        // i runs from 0 to 100, giving 101 posts, one more than the first page shows.
        for (int i = 0; i <= 100; i++) seedPost("帖子" + i, me);
        MainActivity main = community();
        CommentDataView<Post> list = Host.find(main.getWindow().getDecorView(), CommentDataView.class);
        // The first page holds 100; loading more adds the last one, and because newer posts come
        // first, index 100 is the first post seeded.
        assertEquals(100, list.model.getCount());
        LoadMoreSnackBar more = (LoadMoreSnackBar) main.findViewById(R.id.load_more);
        assertTrue(Host.tap(more, "加载更多"));
        Host.run(main, 300);
        assertEquals(101, list.model.getCount());
        assertEquals("帖子0", list.model.getPost(100).getTitle());
        // Once every post is loaded, the footer shows its no-more text.
        assertTrue(Host.texts(main).contains("没有更多了"));
    }

    @Test
    public void theEditorKeepsADraftWhenLeft() {
        Host.logIn("drafter", false);
        MainActivity main = community();
        main.findViewById(R.id.fabBtn).performClick();
        PostEditActivity edit = Host.follow(main);
        ((EditText) edit.findViewById(R.id.editor)).setText("<b>草稿</b>");
        // Leaving by the up arrow cancels the editor's result, yet reopening it restores the typed
        // markup as it was typed.
        up(edit);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        back(edit, main);
        main.findViewById(R.id.fabBtn).performClick();
        edit = Host.follow(main);
        assertEquals("<b>草稿</b>", ((EditText) edit.findViewById(R.id.editor)).getText().toString());
    }

    @Test
    public void aPostOpensByTheIdOfAMessageAndTakesAFullReply() {
        JavxmlUser me = Host.logIn("fan", false);
        Post post = seedPost("讨论帖", me);
        // A post-comment message holds only the parent post's id, and intent starts the post
        // screen from that id.
        PostCommentMessage message = new PostCommentMessage();
        message.setParentPostId(post.getObjectId());
        Activity main = Host.launch();
        message.intent(main);
        PostActivity open = Host.follow(main);
        assertTrue(Host.texts(open).contains("讨论帖"));

        // The full_post button opens the editor for a long reply, which is then sent with a title
        // through the send screen.
        open.findViewById(R.id.full_post).performClick();
        PostEditActivity edit = Host.follow(open);
        ((EditText) edit.findViewById(R.id.editor)).setText("长回复");
        assertTrue(Host.menu(edit, 1));
        PostSendActivity send = Host.follow(edit);
        ((TextInputLayout) send.findViewById(R.id.title)).getEditText().setText("回复标题");
        send.send(null);
        back(send, edit);
        back(edit, open);
        // The reply's title shows on the post screen once results have been passed back.
        assertTrue(Host.texts(open).contains("回复标题"));
        open.finish();
        // On finish the post screen's result carries position -1 and change true.
        assertEquals(-1, shadowOf(open).getResultIntent().getIntExtra("position", 0));
        assertTrue(shadowOf(open).getResultIntent().getBooleanExtra("change", false));
    }

    @Test
    public void aReusedRowShowsNothingOfThePreviousPost() {
        JavxmlUser me = Host.logIn("recycler", false);
        // The parent only gives the holders a context from a started RepliesActivity.
        ViewGroup parent = new FrameLayout(Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class)));
        PostComment mine = new PostComment(), unknown = new PostComment();
        mine.setFrom(me);
        // unknown has no author but a replyCount of 3.
        unknown.setValue("replyCount", 3);
        SimplePostViewHolder<PostComment> row = new SimplePostViewHolder<>(parent);
        HtmlViewHolder<PostComment> html = new HtmlViewHolder<>(parent);
        for (BasePostViewHolder<PostComment> holder : Arrays.<BasePostViewHolder<PostComment>>asList(row, html)) {
            // Binding mine and then unknown must clear the name that mine left, in both kinds of
            // holder.
            holder.setupWithPosition(mine);
            holder.setupWithPosition(unknown);
            assertEquals("", ((TextView) holder.itemView.findViewById(R.id.user_name)).getText().toString());
        }
        // With no author the row's action is hidden, and the HTML holder shows the count taken
        // from replyCount.
        assertEquals(View.GONE, row.action.getVisibility());
        assertEquals("3", ((TextView) html.itemView.findViewById(R.id.comment_count)).getText().toString());
    }

    @Test
    public void aReplyTapInAListWithoutAnInputBarDoesNothing() {
        JavxmlUser me = Host.logIn("barless", false);
        ViewGroup parent = new FrameLayout(Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class)));
        // A comment whose first shown reply is set by hand and then bound in a holder outside any
        // screen that has an input bar.
        Comments comment = new Comments();
        comment.setObjectId(seedComment("pack", me, "评论"));
        ReplyComments reply = new ReplyComments();
        reply.setFrom(me);
        reply.setContent("回复");
        reply.save();
        comment.setValue("reply1", reply);
        comment.setValue("replyCount", 1);
        comment.update();
        ShadowLooper.idleMainLooper();
        ParentPostViewHolder<ReplyComments, Comments> holder = new ParentPostViewHolder<>(parent);
        holder.setupWithPosition(comment(comment.getObjectId()));
        // Tapping the reply line, shown as name, " : " and content, must not fail even though
        // there is no input bar.
        assertTrue(Host.tap(holder.itemView, "barless : 回复"));
    }

    @Test
    public void deletingTheOnlyShownReplyClearsItFromTheComment() {
        JavxmlUser me = Host.logIn("lonely", false);
        String id = seedComment("pack", me, "评论");
        Comments target = new Comments();
        target.setObjectId(id);
        ReplyComments reply = new ReplyComments();
        reply.setFrom(me);
        reply.setContent("唯一回复");
        // The reply is linked both ways: its target is the comment, and the comment shows it as
        // reply1 with a count of 1.
        reply.setTargetComment(target);
        reply.save();
        target.setValue("reply1", reply);
        target.setValue("replyCount", 1);
        target.update();
        ShadowLooper.idleMainLooper();

        // Position 0 is the comment and position 1 its only reply.
        RepliesActivity replies = Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class).putExtra("target", id));
        RecyclerView list = Host.find(replies.getWindow().getDecorView(), CommentDataView.class);
        ((SimplePostViewHolder) list.findViewHolderForAdapterPosition(1)).action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(replies, 300);
        Comments stored = comment(id);
        // Deleting that reply empties the stored comment's shown replies and sets its count to 0.
        assertEquals(0, stored.getShowingReplies().size());
        assertEquals(0, stored.getReplyCount());
    }

    @Test
    public void repliesToACommentThatIsGoneClose() {
        Host.logIn("late", false);
        // A target id with no comment behind it finishes the replies page at once.
        RepliesActivity replies = Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class).putExtra("target", "gone"));
        assertTrue(replies.isFinishing());
    }

    @Test
    public void repliesThatFailToLoadSaySo() throws Exception {
        JavxmlUser me = Host.logIn("offline", false);
        String id = seedComment("pack", me, "评论");
        // The first directory under files/bmob holds one JSON file per table; overwriting
        // ReplyComments.json with non-JSON makes loading the replies fail.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob").listFiles()[0];
        FileOutputStream out = new FileOutputStream(new File(store, "ReplyComments.json"));
        out.write("not json".getBytes());
        out.close();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class).putExtra("target", id));
        // The failure is reported as a toast whose text starts with Error.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));
    }

    @Test
    public void deletingTheCommentOnItsRepliesPageDropsItsRow() {
        JavxmlUser me = Host.logIn("owner", false);
        String id = seedComment("pack", me, "我的评论");
        // Position 0 is the comment itself, and its row action deletes it from its own replies
        // page.
        RepliesActivity replies = Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class).putExtra("target", id));
        RecyclerView list = Host.find(replies.getWindow().getDecorView(), CommentDataView.class);
        ((SimplePostViewHolder) list.findViewHolderForAdapterPosition(0)).action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(replies, 300);
        assertFalse(Host.texts(replies).contains("我的评论"));
        // The list shows the rows its adapter counts: only the footer is left.
        assertEquals(list.getChildCount(), list.getAdapter().getItemCount());
        // No Comments row remains on the backend.
        assertEquals(0, Host.rows("Comments").length());
    }

    @Test
    public void aPostCommentFindsItsTarget() {
        JavxmlUser me = Host.logIn("finder", false);
        Post post = seedPost("目标", me);
        PostComment comment = new PostComment();
        // getTarget resolves the target through a callback; found holds either the target or the
        // Throwable, so an error fails the cast below.
        comment.setTarget(post);
        comment.setContent("评论");
        comment.save();
        ShadowLooper.idleMainLooper();
        final Object[] found = new Object[1];
        postComment(comment.getObjectId()).getTarget(new OtherUtils.AsyncValue<BaseParentPost<PostComment, ?>>() {
            public void get(BaseParentPost<PostComment, ?> value) {
                found[0] = value;
            }

            public void error(Throwable e) {
                found[0] = e;
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(post.getObjectId(), ((Post) found[0]).getObjectId());
    }

    @Test
    public void aReplyToAnHtmlReplyOfAnHtmlCommentStaysUnderIt() {
        JavxmlUser me = Host.logIn("nested", false);
        // floor is an HTML comment on a post with earlier as its shown reply; answer is a second,
        // HTML reply to floor, and the page opens at answer.
        PostComment floor = seedPostComment(seedPost("主题", me), me, "楼层", true);
        PostComment earlier = seedPostComment(floor, me, "早先", false);
        floor.setValue("reply1", earlier);
        floor.setValue("replyCount", 1);
        floor.update();
        String answer = seedPostComment(floor, me, "长回复", true).getObjectId();
        PostActivity open = Host.start(new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("targetComment", answer));
        // The short reply goes under answer and raises its count to 1, while floor's first shown
        // reply is still earlier.
        send(open, (TextInputBar) open.findViewById(R.id.comment_input), "短回复");
        assertEquals(earlier.getObjectId(), postComment(floor.getObjectId()).getShowingReplies().get(0).getObjectId());
        assertEquals(1, postComment(answer).getReplyCount());
    }

    @Test
    public void deletingARepliedPostCommentAndItsShownReplies() {
        JavxmlUser me = Host.logIn("floors", false);
        PostComment floor = seedPostComment(seedPost("主题", me), me, "楼层", true);
        PostComment first = seedPostComment(floor, me, "一楼", false), second = seedPostComment(floor, me, "二楼", false);
        // floor shows two replies with a count of 2; position 1 of the list is one of them.
        floor.setValue("reply1", first);
        floor.setValue("reply2", second);
        floor.setValue("replyCount", 2);
        floor.update();
        PostActivity open = Host.start(new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("targetComment", floor.getObjectId()));
        RecyclerView list = Host.find(open.getWindow().getDecorView(), CommentDataView.class);
        SimplePostViewHolder<PostComment> row = (SimplePostViewHolder<PostComment>) list.findViewHolderForAdapterPosition(1);
        String gone = row.getPost().getObjectId();
        row.action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(open, 300);
        // After that reply is deleted, floor shows exactly one reply, and it is not the deleted
        // one.
        List<PostComment> shown = postComment(floor.getObjectId()).getShowingReplies();
        assertEquals(1, shown.size());
        assertFalse(gone.equals(shown.get(0).getObjectId()));

        final String[] results = new String[1];
        // Deleting the post afterwards still completes and is reported as done.
        open.post.delete(open.commentDataView.getCommentCallback(), open, result(results, 0));
        Host.run(open, 300);
        assertEquals("done", results[0]);
    }

    @Test
    public void batchDeletesGoOnAfterAFailedOne() throws Exception {
        JavxmlUser me = Host.logIn("cleaner", false);
        Post first = seedPost("一", me), second = seedPost("二", me);
        // A table file with non-JSON content makes deleting an object of that table fail.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob").listFiles()[0];
        FileOutputStream out = new FileOutputStream(new File(store, "Broken.json"));
        out.write("not json".getBytes());
        out.close();
        BmobObject broken = new BmobObject("Broken");
        broken.setObjectId("x");
        final String[] results = new String[3];
        // The first two deletes are queued before one idle and the third after another; each
        // writes its own slot, so the first one's failure must not stop the others.
        BmobUtils.deleteBatch(Arrays.asList(broken), result(results, 0));
        BmobUtils.deleteBatch(Arrays.asList(first), result(results, 1));
        ShadowLooper.idleMainLooper();
        BmobUtils.deleteBatch(Arrays.asList(second), result(results, 2));
        ShadowLooper.idleMainLooper();
        // Both posts end up deleted.
        assertEquals("[error, done, done]", Arrays.toString(results));
        assertEquals(0, Host.rows("Post").length());
    }

    @Test
    public void aFailedPageStopsTheFooterLoading() {
        Activity activity = Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class));
        final int[] asked = {0};
        // refresh is overridden: page 0 yields one post, every other page an error, and asked
        // counts the requests.
        PostsDataModelsImpl<Post> model = new PostsDataModelsImpl<Post>(activity) {
            @Override
            public void refresh(OtherUtils.AsyncValue<List<Post>> callback, int page) {
                asked[0]++;
                if (page == 0) callback.get(new ArrayList<Post>(Arrays.asList(new Post())));
                else callback.error(new Exception("offline"));
            }
        };
        CommentDataView<Post> list = postList(activity, model);
        // Loads page 0 into the list.
        model.refresh(false);
        Host.run(activity, 100);
        // Scrolling 200 px requests page 1, which fails and hides the footer at position 1; a
        // further scroll requests again, bringing the count to 3.
        list.scrollBy(0, 200);
        Host.run(activity, 100);
        assertEquals(2, asked[0]);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.getVisibility());
        list.scrollBy(0, 200);
        assertEquals(3, asked[0]);
    }

    @Test
    public void anEmptyPageDropsTheFooterOnly() {
        Activity activity = Host.start(new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class));
        PostsDataModelsImpl<Post> model = new PostsDataModelsImpl<Post>(activity) {
            @Override
            public void refresh(OtherUtils.AsyncValue<List<Post>> callback, int page) {
                // Page 0 yields one post and every other page none.
                callback.get(new ArrayList<Post>(page == 0 ? Arrays.asList(new Post()) : new ArrayList<Post>()));
            }
        };
        CommentDataView<Post> list = postList(activity, model);
        model.refresh(false);
        Host.run(activity, 100);
        RecyclerView.ViewHolder post = list.findViewHolderForAdapterPosition(0);
        // Scrolling requests page 1, whose empty result removes the footer while the post keeps
        // the same holder instance at position 0.
        list.scrollBy(0, 200);
        Host.run(activity, 500);
        // Only the footer's row goes; the post keeps its row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, list.getChildCount());
        assertTrue(post == list.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void aLaterPageAfterADeleteIsAppended() {
        // Every page returns two posts: with setMaxCount(2), the first refresh gives 2, the delete
        // leaves 1 and page 1 appends 2, so 1 + 2 = 3.
        PostsDataModelsImpl<Post> model = new PostsDataModelsImpl<Post>(RuntimeEnvironment.getApplication()) {
            @Override
            public void refresh(OtherUtils.AsyncValue<List<Post>> callback, int page) {
                callback.get(new ArrayList<Post>(Arrays.asList(new Post(), new Post())));
            }
        };
        model.setMaxCount(2);
        model.refresh(false);
        model.delete(0);
        model.refresh(false, 1);
        assertEquals(3, model.getCount());
    }

    // ---- helpers ----

    /** A list of posts on the given screen, each post in a plain row. */
    private static CommentDataView<Post> postList(Activity activity, PostsDataModelsImpl<Post> model) {
        // getViewType returns 0 for every position and each normal row is a SimplePostViewHolder,
        // so rows differ only in their post.
        CommentDataView<Post> list = new CommentDataView<Post>(activity, model) {
            @Override
            public int getViewType(int position) {
                return 0;
            }

            @Override
            public BasePostViewHolder getNormalViewHolder(ViewGroup parent, int viewType) {
                return new SimplePostViewHolder<Post>(parent);
            }
        };
        // The list becomes the whole content view of the given activity.
        activity.setContentView(list);
        return list;
    }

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
        // The content is the title wrapped in a paragraph, and images is an empty array rather
        // than null.
        post.setContent("<p>" + title + "</p>");
        post.setFrom(from);
        post.setImages(new String[0]);
        // save reports through a callback; idling the main looper before returning lets it run, so
        // callers get the saved post.
        post.save();
        ShadowLooper.idleMainLooper();
        return post;
    }

    /**
     * target can be a post or another PostComment, since both are BaseParentPost; html is stored
     * through setHtml.
     */
    private static PostComment seedPostComment(BaseParentPost<PostComment, ?> target, JavxmlUser from, String text, boolean html) {
        PostComment comment = new PostComment();
        comment.setTarget(target);
        comment.setFrom(from);
        comment.setContent(text);
        comment.setHtml(html);
        comment.save();
        ShadowLooper.idleMainLooper();
        return comment;
    }

    private static String seedPack(String title) throws RuntimeException {
        // A row in table Data with the fields a pack is seeded with; its objectId is read after
        // the save has been idled.
        BmobObject pack = new BmobObject("Data");
        pack.setValue("title", title);
        pack.setValue("category", "Maps");
        pack.setValue("content", "简介");
        pack.setValue("authors", Arrays.asList("someone"));
        pack.setValue("tags", Arrays.asList("精品推荐"));
        pack.save();
        ShadowLooper.idleMainLooper();
        return pack.getObjectId();
    }

    private static String seedComment(String pack, JavxmlUser from, String text) {
        Comments comment = new Comments();
        comment.setContent(text);
        comment.setFrom(from);
        // The author is stored twice, as a pointer in from and as an id string in user; the target
        // is the pack's id.
        comment.setUser(from.getObjectId());
        comment.setTarget(pack);
        comment.save();
        ShadowLooper.idleMainLooper();
        return comment.getObjectId();
    }

    /** From the start: the recommended tab's first pack, then its comments from the menu. */
    private static CommentActivity openComments() {
        MainActivity main = (MainActivity) Host.launch();
        // The first row of the launch screen's DataView is taken as the pack, and Host.menu then
        // picks its comment item.
        RecyclerView packs = Host.find(main.getWindow().getDecorView(), plus.mcpe.mcpe_plus.view.DataView.class);
        packs.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity content = Host.follow(main);
        assertTrue(Host.menu(content, R.id.comment_action));
        return Host.follow(content);
    }

    /** Types a text in the input bar and sends it. */
    private static void send(Activity activity, TextInputBar bar, String text) {
        bar.setText(text);
        bar.findViewById(R.id.send).performClick();
        // 300 ms lets the send finish and the list update.
        Host.run(activity, 300);
    }

    /** A text of the list's first card. */
    private static String card(RecyclerView list, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    private static Comments comment(String id) {
        final Comments[] found = new Comments[1];
        // include fills the from pointer and reply1 together with its from, so the author and
        // shown reply come back with their fields.
        new BmobQuery<Comments>().include("from,reply1.from").getObject(id, new QueryListener<Comments>() {
            @Override
            public void done(Comments row, BmobException e) {
                found[0] = row;
            }
        });
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    private static PostComment postComment(String id) {
        final PostComment[] found = new PostComment[1];
        new BmobQuery<PostComment>().getObject(id, new QueryListener<PostComment>() {
            @Override
            public void done(PostComment row, BmobException e) {
                found[0] = row;
            }
        });
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    /**
     * Records done or error in slot i; the Boolean value itself is ignored.
     */
    private static OtherUtils.AsyncValue<Boolean> result(final String[] results, final int i) {
        return new OtherUtils.AsyncValue<Boolean>() {
            public void get(Boolean value) {
                results[i] = "done";
            }

            public void error(Throwable e) {
                results[i] = "error";
            }
        };
    }

    /** Taps the toolbar's up arrow. */
    private static void up(Activity activity) {
        // The first ImageButton in the toolbar is taken as the up arrow.
        Host.find(activity.findViewById(R.id.toolbar), android.widget.ImageButton.class).performClick();
        Host.run(activity, 100);
    }

    /** Hands the finished child's result to the activity that started it. */
    private static void back(Activity child, Activity parent) {
        // The child's own intent is the one the parent started, which receiveResult uses to find
        // the request; 300 ms then lets the parent react.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.run(parent, 300);
    }

    private static String[] tags(Post post) {
        final String[][] tags = new String[1][];
        // Nothing is idled before returning, so the tags are present only if getTarget calls back
        // synchronously; an error leaves null.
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
