/*
 * Robolectric tests seed rows in the Data, Tags, News, Studios, Stars and AppVersion tables
 * through the Bmob classes, then launch the app through Host and click through its lists, dialogs
 * and pages to check what they show and write back. Most tests seed packs with pack(), which saves
 * a Data row whose download is the one file kept in the static download field. The first pack() of
 * a test uploads that file and later calls reuse it. forgetDownload clears the field before each
 * test, so no test reuses another test's upload. Lists are read back with titles() or adapter
 * counts after Host.run lets the activity work for a while.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.view.AutoScrollImageView;
import plus.mcpe.mcpe_plus.view.BaseDataView;
import plus.mcpe.mcpe_plus.view.RefreshContainer;
import plus.mcpe.mcpe_plus.widget.IconTextView;
import plus.mcpe.mcpe_plus.widget.LoadMoreSnackBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plus.mcpe.mcpe_plus.Host.drawer;
import static plus.mcpe.mcpe_plus.Host.menu;
import static plus.mcpe.mcpe_plus.Host.openResources;
import static plus.mcpe.mcpe_plus.Host.shownList;

/** Browsing the shared packs: lists, filters, search, pack page, stars, news, studios, update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedPacksTest {
    /** A file on the backend's file server, the download of every pack made here. */
    private static String download;

    /**
     * Runs before each test: download is static, so without clearing it one test's uploaded file
     * would carry into the next and pack() would skip its upload.
     */
    @Before
    public void forgetDownload() {
        download = null;
    }

    @Test
    public void resourcesListRefreshAndLoadMore() {
        // 101 Maps rows is one more than the first page shows, so the load-more bar appears with
        // 100 cards and the extra row comes in on the click.
        for (int i = 0; i < 101; i++) pack("Map " + i, "Maps", 0);
        // One Mods row, which the Maps tab leaves out; the Mods tab at index 1 later counts it
        // alone.
        pack("Mod 0", "Mods", 0);
        MainActivity main = openResources(Host.launch());
        BaseDataView<?> list = shownList(main);
        assertEquals(100, list.getAdapter().getItemCount());
        assertTrue(Host.texts(main).contains("加载更多"));
        main.findViewById(R.id.load_more).performClick();
        Host.run(main, 300);
        assertEquals(101, list.getAdapter().getItemCount());
        assertTrue(Host.texts(main).contains("没有更多了"));
        LoadMoreSnackBar more = (LoadMoreSnackBar) main.findViewById(R.id.load_more);
        // Asks the bar to show again after it has said there is nothing more; the tab switch below
        // checks where it then sits.
        more.setShouldShow(true);
        Host.run(main, 300);

        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        Host.run(main, 500);
        // Laid out anew for the tab's text, the shown bar stays in view.
        assertEquals(0f, more.getTranslationY(), 0f);
        BaseDataView<?> mods = shownList(main);
        assertEquals(1, mods.getAdapter().getItemCount());
        BmobObject pictured = new BmobObject("Data");
        // A second Mod saved after the tab was loaded, then given the uploaded file as its
        // picture; the list sorts newest first (Tower, Castle, Cave in the next test), so the
        // refresh brings it in at position 0.
        pictured.setObjectId(pack("Mod 1", "Mods", 0));
        pictured.setValue("themePic", download);
        pictured.update();
        // What the swipe layout calls at the end of a pull (the gesture's animation does not end on this host).
        mods.onRefresh();
        // Polls until the refresh takes the Mods list from 1 card to 2.
        waitFor(main, mods, 2);
        // The first card, which hid the picture Mod 0 lacks, shows the one of Mod 1.
        assertEquals(View.VISIBLE, mods.getLayoutManager().findViewByPosition(0).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void tagsDialogSortsAndFiltersAndChipsUndoThem() {
        // Saved in the order Cave, Castle, Tower with 1, 5 and 3 stars; the default order below
        // lists the newest first.
        pack("Cave", "Maps", 1, "生存");
        pack("Castle", "Maps", 5, "建筑");
        pack("Tower", "Maps", 3, "建筑");
        MainActivity main = openResources(Host.launch());
        BaseDataView<?> list = shownList(main);
        assertEquals(Arrays.asList("Tower", "Castle", "Cave"), titles(main, list));

        // Fewest stars first gives Cave 1, Tower 3, Castle 5.
        tapChip(tagsDialog(main).findViewById(R.id.sort), "收藏最少");
        assertEquals(Arrays.asList("Cave", "Tower", "Castle"), titles(main, list));
        // Filtering to 建筑 drops Cave and keeps the star order among the rest.
        tapChip(tagsDialog(main).findViewById(R.id.tags), "建筑");
        assertEquals(Arrays.asList("Tower", "Castle"), titles(main, list));

        // The chosen sort and tag also show as chips in a bar on the main screen, and tapping one
        // there removes it.
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.tags);
        tapChip(bar, "收藏最少");
        // Without the sort, the newest-first order returns, which for these two rows (Tower, then
        // Castle) matches the fewest-stars order.
        assertEquals(Arrays.asList("Tower", "Castle"), titles(main, list));
        tapChip(bar, "建筑");
        assertEquals(Arrays.asList("Tower", "Castle", "Cave"), titles(main, list));
        // With no chip left, the bar hides.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void packPageShowsThePackAndStarsSharesAndEditsTags() throws Exception {
        // alice is the one author that pack() writes into every row, so here she is this pack's
        // author.
        JavxmlUser alice = Host.logIn("alice", false);
        String picture = upload();
        String id = pack("Castle", "Maps", 2, "建筑");
        BmobObject row = new BmobObject("Data");
        row.setObjectId(id);
        row.setValue("themePic", picture);
        // Markdown content with one inline image whose URL gets a query so it differs from
        // themePic, giving the carousel two URLs: the cover and the inline image.
        row.setValue("content", "A *big* castle ![b](" + picture + "?2)");
        row.update();
        // Saves the two tags that the add-tag dialog offers for Maps.
        tags("Maps", "建筑", "生存");
        MainActivity main = openResources(Host.launch());
        ContentActivity page = open(main, shownList(main), 0);
        // Lets the page's loads and layout finish before its texts are read.
        Host.run(page, 800);

        assertEquals("Castle", page.getTitle().toString());
        String texts = Host.texts(page);
        assertTrue(texts, texts.contains("alice") && texts.contains("2 人收藏") && texts.contains("建筑"));
        assertEquals(2, page.autoScrollImageview.getImgUrls().size());
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("<em>big</em>"));

        // Starring raises the row's starNum from 2 to 3 and switches to the filled icon; a second
        // tap undoes both.
        menu(page, R.id.star_action);
        assertEquals(3, starNum(id));
        assertSame(page, R.mipmap.star, page.optionMenu.findItem(R.id.star_action).getIcon());
        menu(page, R.id.star_action);
        assertEquals(2, starNum(id));
        assertSame(page, R.mipmap.star_outline, page.optionMenu.findItem(R.id.star_action).getIcon());

        menu(page, R.id.share_action);
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share action copies a link built from the pack id, the same form of link that
        // deepLinkOpensThePackPage opens.
        assertEquals("http://pack.example/pack.html?type=pack&id=" + id, clipboard.getText().toString());

        // Tapping the author's name opens UserInfoActivity with the author's object id as userId.
        page.findViewById(R.id.content_author).performClick();
        ShadowLooper.idleMainLooper();
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alice.getObjectId(), profile.getStringExtra("userId"));

        ViewGroup tagBar = (ViewGroup) page.findViewById(R.id.tags);
        // The + chip opens a dialog listing the category's tags; tapping 生存 appends it to the
        // row's tags after 建筑.
        tapChip(tagBar, "+");
        Host.run(page, 200);
        tapChip((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "生存");
        Host.run(page, 200);
        assertEquals("[\"建筑\",\"生存\"]", row(id).getJSONArray("tags").toString());
        assertTrue(Host.texts(page).contains("生存"));
        // Tapping a tag already on the pack asks for confirmation; the positive button removes it
        // from the row and from the bar.
        tapChip(tagBar, "建筑");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.run(page, 300);
        assertEquals("[\"生存\"]", row(id).getJSONArray("tags").toString());
        assertFalse(Host.texts(page).contains("建筑"));
    }

    @Test
    public void thePackPicturesTurnWhileShownAndTakeMore() throws Exception {
        // Logged out, tapping a card does not open the page, as
        // onlyAnAuthorOrReviewerEditsTagsAndLoggedOutOpeningAsksToLogIn shows.
        Host.logIn("alice", false);
        String picture = upload();
        BmobObject row = new BmobObject("Data");
        row.setObjectId(pack("Castle", "Maps", 0));
        row.setValue("themePic", picture);
        // One inline image besides the cover, so the carousel starts with two pictures at indexes
        // 0 and 1.
        row.setValue("content", "![b](" + picture + "?2)");
        row.update();
        MainActivity main = openResources(Host.launch());
        ContentActivity page = open(main, shownList(main), 0);
        Host.run(page, 800);
        AutoScrollImageView pics = page.autoScrollImageview;
        ViewPager pager = pics.getViewPager();

        // A picture added without a URL is turned to after the second one.
        pics.addImage(new ImageView(page));
        // Starting from the second picture, the carousel's own turning has to reach index 2, the
        // added picture; each check runs the page for 16 ms.
        pager.setCurrentItem(1);
        Host.waitUntil(() -> {
            Host.run(page, 16);
            return pager.getCurrentItem() == 2;
        });
        // Pictures rebuilt from their URLs replace the old pages in the pager.
        pics.addImageUrl(picture + "?3");
        Host.run(page, 300);
        // Each pager page holds one picture view as its first child, and that view has to be one
        // of the current images rather than one left from before the rebuild.
        for (int i = 0; i < pager.getChildCount(); i++)
            assertTrue(pics.getImages().contains(((ViewGroup) pager.getChildAt(i)).getChildAt(0)));

        // The pictures stop turning when they leave the window and turn again when they come back.
        ViewGroup parent = (ViewGroup) pics.getParent();
        // turning counts this carousel's thread as well, so detaching the carousel drops the count
        // by one and reattaching it restores the count.
        int index = parent.indexOfChild(pics), turning = turners();
        parent.removeView(pics);
        Host.waitUntil(() -> turners() == turning - 1);
        parent.addView(pics, index);
        Host.waitUntil(() -> turners() == turning);

        // Built in code, pictures take URLs as well.
        AutoScrollImageView built = new AutoScrollImageView(page);
        // Given an empty URL list first and then one URL, the adapter has one page.
        built.setImagUrls(new ArrayList<String>());
        built.addImageUrl(picture);
        assertEquals(1, built.getViewPager().getAdapter().getCount());
    }

    @Test
    public void onlyAnAuthorOrReviewerEditsTagsAndLoggedOutOpeningAsksToLogIn() {
        pack("Castle", "Maps", 0, "建筑");
        MainActivity main = openResources(Host.launch());
        BaseDataView<?> list = shownList(main);
        // No one is logged in yet, so the click shows a message instead of starting
        // ContentActivity.
        list.getLayoutManager().findViewByPosition(0).performClick();
        Host.run(main, 300);
        // String.valueOf turns the case where no activity was started into "null" instead of
        // throwing.
        assertFalse(String.valueOf(shadowOf(main).getNextStartedActivity()).contains("ContentActivity"));
        assertTrue(Host.texts(main).contains("尚未登录无法打开"));

        // bob is not among the row's authors and logs in with the flag false; he sees the one tag
        // chip but cannot tap it.
        Host.logIn("bob", false);
        ContentActivity page = open(main, list, 0);
        ViewGroup tagBar = (ViewGroup) page.findViewById(R.id.tags);
        assertEquals(1, tagBar.getChildCount());
        assertFalse(tagBar.getChildAt(0).hasOnClickListeners());

        // rita logs in with the flag true and is not an author; she gets a second chip after the
        // tag, and the tag becomes tappable.
        Host.logIn("rita", true);
        tagBar = (ViewGroup) open(main, list, 0).findViewById(R.id.tags);
        assertEquals(2, tagBar.getChildCount());
        assertTrue(tagBar.getChildAt(0).hasOnClickListeners());
    }

    @Test
    public void aDownloadedPackWithoutPictureSaysSoInsteadOfDownloading() throws Exception {
        Host.logIn("alice", false);
        String id = pack("Castle", "Maps", 0);
        MainActivity main = openResources(Host.launch());
        // Writes the row as cache.json under MCPE+/Download/<id> on external storage, which the
        // page takes to mean the pack is already downloaded.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "MCPE+/Download/" + id);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "cache.json"));
        out.write(row(id).toString().getBytes("UTF-8"));
        out.close();
        ContentActivity page = open(main, shownList(main), 0);
        page.findViewById(R.id.floating_action_button).performClick();
        Host.run(page, 300);
        assertTrue(Host.texts(page).contains("Castle 已下载"));
        // The FAB shows only the message and makes no DownloadManager request.
        assertEquals(0, shadowOf((DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void deepLinkOpensThePackPage() {
        String id = pack("Castle", "Maps", 0);
        // The deep link lands first on SwitchActivityActivity, which then opens the pack page.
        Activity loading = Host.launch(Uri.parse("http://pack.example/pack.html?type=pack&id=" + id));
        assertEquals(SwitchActivityActivity.class, loading.getClass());
        loading = Host.start(loading.getIntent()); // made anew, as after a rotation
        // Called by hand so the routing step runs; follow then takes the activity that this step
        // started.
        loading.onEnterAnimationComplete();
        ContentActivity page = Host.follow(loading);
        assertEquals("Castle", page.getTitle().toString());
        assertTrue(Host.texts(page).contains("alice"));
    }

    @Test
    public void homeShowsRecommendedNewsAndStudios() throws Exception {
        // Redstone is the logged-in user and a studio member; the Mods row below is given Redstone
        // as author so the studio page lists it among their work.
        Host.logIn("Redstone", false);
        // Only the 精品推荐 tag puts a pack in the first tab's recommended list; Cave lacks the tag
        // and is left out.
        pack("Castle", "Maps", 0, "精品推荐");
        pack("Cave", "Maps", 0);
        BmobObject news = new BmobObject("News");
        news.setValue("title", "Update 1.1");
        news.setValue("content", "New *blocks*");
        news.setValue("themePic", "");
        news.save();
        BmobObject studio = new BmobObject("Studios");
        studio.setValue("title", "Redstone");
        studio.setValue("introduce", "We build machines");
        studio.setValue("members", Arrays.asList("Redstone", "carol"));
        studio.setValue("membersicon", Arrays.asList("", ""));
        studio.setValue("qqnumber", "");
        studio.setValue("qqgroup", "");
        studio.setValue("website", "");
        studio.save();
        BmobObject work = new BmobObject("Data");
        work.setObjectId(pack("Piston door", "Mods", 0));
        work.setValue("authors", Arrays.asList("Redstone"));
        work.update();
        ShadowLooper.idleMainLooper();

        MainActivity main = (MainActivity) Host.launch();
        // The main screen opens on the recommended tab, not on Resources, so only Castle shows.
        assertEquals(Arrays.asList("Castle"), titles(main, shownList(main)));

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Tab 1 lists news and tab 3 lists studios.
        pager.setCurrentItem(1);
        Host.run(main, 500);
        shownList(main).getLayoutManager().findViewByPosition(0).performClick();
        NewsActivity article = Host.follow(main);
        assertEquals("Update 1.1", article.getTitle().toString());
        // News content is rendered from markdown as well.
        assertTrue(shadowOf(article.mWebView).getLastLoadDataWithBaseURL().data.contains("<em>blocks</em>"));

        pager.setCurrentItem(3);
        Host.run(main, 500);
        shownList(main).getLayoutManager().findViewByPosition(0).performClick();
        StudioActivity studioPage = Host.follow(main);
        Host.run(studioPage, 300);
        String texts = Host.texts(studioPage);
        // The studio page shows the introduction, a member, and the Mods row whose authors name
        // Redstone.
        assertTrue(texts, texts.contains("We build machines") && texts.contains("carol") && texts.contains("Piston door"));

        menu(main, R.id.help);
        WebViewActivity help = Host.follow(main);
        // The help menu item loads this URL in WebViewActivity.
        assertEquals("http://docs.example/help", shadowOf((android.webkit.WebView) help.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void homeFabStartsTheGameOnTheFirstTab() {
        MainActivity main = (MainActivity) Host.launch();
        View fab = main.findViewById(R.id.fabBtn);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Host.run(main, 300);
        // On the first tab the FAB tries to start the game and, in this run, shows
        // start_game_error.
        assertTrue(Host.texts(main).contains(main.getString(R.string.start_game_error)));
    }

    @Test
    public void recommendedLoadMoreBringsTheNextPage() {
        // 101 recommended rows; after loading more, item 100 is Pick 0, the oldest one, because
        // the newest come first.
        for (int i = 0; i < 101; i++) pack("Pick " + i, "Maps", 0, "精品推荐");
        MainActivity main = (MainActivity) Host.launch();
        BaseDataView<?> list = shownList(main);
        assertEquals(100, list.getAdapter().getItemCount());
        main.findViewById(R.id.load_more).performClick();
        Host.run(main, 300);
        assertEquals(101, list.getAdapter().getItemCount());
        assertEquals("Pick 0", ((plus.mcpe.mcpe_plus.model.DataModel) list.model).getTitle(100));
    }

    @Test
    public void searchFindsTitlesAndAnEmptyBoxSearchesNothing() {
        pack("Castle", "Maps", 0);
        pack("Sand castle", "Maps", 0);
        pack("Cave", "Maps", 0);
        MainActivity main = openResources(Host.launch());
        menu(main, R.id.search_button);
        SearchActivity search = Host.follow(main);
        EditText box = (EditText) search.findViewById(R.id.edit_search);
        // Pressing Enter on an empty box searches nothing, so the list stays empty.
        enter(search, box);
        assertEquals(0, search.dataView.getAdapter().getItemCount());

        // castle matches both Castle and Sand castle despite the capital letter, but not Cave.
        box.setText("castle");
        enter(search, box);
        assertEquals(2, search.dataView.getChildCount());
        // Searching again for the same word replaces the results instead of adding to them: the
        // adapter count and the shown rows both stay at 2.
        enter(search, box);
        assertEquals(2, search.dataView.getAdapter().getItemCount());
        assertEquals(2, search.dataView.getChildCount());
        assertTrue(Host.texts(search).contains("Sand castle"));
    }

    @Test
    public void drawerListsStarsAndStudios() {
        JavxmlUser me = Host.logIn("alice", false);
        pack("Cave", "Maps", 0);
        BmobObject target = new BmobObject("Data");
        target.setObjectId(pack("Castle", "Maps", 1));
        BmobObject star = new BmobObject("Stars");
        // The Stars row links the logged-in user to Castle only, so Cave must not appear in the
        // stars list.
        star.setValue("user", me);
        star.setValue("target", target);
        star.save();
        BmobObject team = new BmobObject("Studios");
        team.setValue("title", "Redstone");
        team.save();
        ShadowLooper.idleMainLooper();

        StarsActivity stars = drawer(Host.launch(), R.id.stars);
        assertEquals(Arrays.asList("Castle"), titles(stars, stars.dataView));

        StudiosActivity studios = drawer(Host.launch(), R.id.studios);
        assertTrue(Host.texts(studios).contains("Redstone"));
        // The studios list is the first child of root_view, wrapped in a RefreshContainer.
        RefreshContainer list = (RefreshContainer) ((ViewGroup) studios.findViewById(R.id.root_view)).getChildAt(0);
        list.baseDataView.getLayoutManager().findViewByPosition(0).performClick();
        StudioActivity studio = Host.follow(studios);
        assertEquals("Redstone", studio.getTitle().toString());
    }

    @Test
    public void aNewerAppVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        BmobObject old = new BmobObject("AppVersion");
        old.setValue("version_i", 1);
        old.save();
        ShadowLooper.idleMainLooper();
        Host.launch();
        assertNull(ShadowDialog.getLatestDialog());

        BmobObject version = new BmobObject("AppVersion");
        version.setValue("version_i", 2);
        version.setValue("version", "2.0");
        version.setValue("target_size", 2048);
        version.setValue("update_log", "Faster lists");
        // path holds the file's url, relative here, and the filename it is saved under in
        // MCPE+/Download.
        version.setValue("path", new JSONObject().put("url", "v2.apk").put("filename", "mcpe2.apk"));
        version.save();
        ShadowLooper.idleMainLooper();
        MainActivity main = (MainActivity) Host.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(main) + dialog, dialog.isShowing());
        // Accepting the update enqueues exactly one DownloadManager request for that file.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/v2.apk"));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("MCPE+/Download/mcpe2.apk"));
    }

    // ---- helpers ----

    private static ContentActivity open(Activity main, BaseDataView<?> list, int position) {
        // Clicks the card at that position and returns the activity the click started, which
        // callers take to be the pack page.
        list.getLayoutManager().findViewByPosition(position).performClick();
        return Host.follow(main);
    }

    /** The live threads that turn picture carousels. */
    private static int turners() {
        // Nested and anonymous classes of the carousel have a $ after the outer class name; the
        // break stops at the first such frame, so each thread is counted once however deep its
        // calls go.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(AutoScrollImageView.class.getName() + "$")) {
                    count++;
                    break;
                }
        return count;
    }

    private static List<String> titles(Activity activity, BaseDataView<?> list) {
        // Lets loading finish first, then reads each title from the model by index up to the
        // adapter's count, so the result is in the shown order.
        Host.run(activity, 300);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((plus.mcpe.mcpe_plus.model.DataModel) list.model).getTitle(i));
        return titles;
    }

    private static ViewGroup tagsDialog(MainActivity main) {
        // Opens the sort-and-tags dialog from the menu and returns its content view for tapChip to
        // search.
        menu(main, R.id.tags_button);
        return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    private static void tapChip(View parent, String text) {
        // Taps the first IconTextView under parent whose text matches exactly, then idles so the
        // click's work runs; fails the test when no chip matches.
        for (IconTextView chip : Host.all(parent, IconTextView.class))
            if (chip.getTextView().getText().toString().equals(text)) {
                chip.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no chip " + text);
    }

    private static void waitFor(Activity activity, BaseDataView<?> list, int count) {
        // Polls at most 100 times, each time sleeping 20 ms of real time and running the activity
        // for 32 ms, about 2 s in all, then asserts the count it waited for.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != count; i++) {
            SystemClock.sleep(20);
            Host.run(activity, 32);
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    private static void enter(Activity activity, EditText box) {
        // Sends a full key press, down then up, so a listener on either action fires.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.run(activity, 300);
    }

    private static void assertSame(Activity activity, int resource, Drawable icon) {
        // getDrawable makes a new Drawable on each call, so the two drawables are compared by
        // ConstantState, which the same resource shares.
        assertEquals(activity.getDrawable(resource).getConstantState(), icon.getConstantState());
    }

    private static String pack(String title, String category, int stars, String... tags) {
        // The first call in a test uploads the file, and every pack saved afterwards reuses its
        // URL as the download.
        if (download == null) download = upload();
        BmobObject data = new BmobObject("Data");
        data.setValue("title", title);
        data.setValue("category", category);
        data.setValue("authors", Arrays.asList("alice"));
        data.setValue("content", "About " + title);
        data.setValue("download", download);
        // An empty themePic gives a card without a picture, as the first test relies on for Mod 0.
        data.setValue("themePic", "");
        data.setValue("starNum", stars);
        // With no tags given, the row gets an empty list.
        data.setValue("tags", Arrays.asList(tags));
        data.save();
        // Idles before reading the object id that the save gave the row.
        ShadowLooper.idleMainLooper();
        return data.getObjectId();
    }

    /** Adds rows to the Tags table and starts the app's process anew, which reads that table. */
    private static void tags(String category, String... names) {
        // Each name becomes one row whose category is a one-item list.
        for (String name : names) {
            BmobObject tag = new BmobObject("Tags");
            tag.setValue("name", name);
            tag.setValue("category", Arrays.asList(category));
            tag.save();
        }
        RuntimeEnvironment.getApplication().onCreate();
        ShadowLooper.idleMainLooper();
    }

    private static JSONObject row(String id) {
        // A one-slot array lets the anonymous listener hand back the row, since the locals it
        // captures must be final.
        final JSONObject[] found = new JSONObject[1];
        new BmobQuery<JSONObject>("Data").getObjectByTable(id, new QueryListener<JSONObject>() {
            @Override
            public void done(JSONObject json, BmobException e) {
                found[0] = json;
            }
        });
        // The query's callback runs while the main looper idles; if no row is found, found[0]
        // stays null and the assertion fails.
        ShadowLooper.idleMainLooper();
        assertNotNull(found[0]);
        return found[0];
    }

    private static int starNum(String id) {
        // optInt gives 0 when starNum is missing.
        return row(id).optInt("starNum");
    }

    /** Stores a small picture in the backend's files and returns its URL. */
    private static String upload() {
        try {
            // Checked exceptions become an AssertionError, so pack() can call this without
            // declaring them.
            return Host.upload(Host.file("castle.png", Host.png()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
