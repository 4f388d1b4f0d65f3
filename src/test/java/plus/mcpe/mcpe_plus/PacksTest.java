/*
 * Robolectric tests that drive the app's pack features end to end: downloading, installing,
 * uninstalling and deleting packs, reading the loaded-resources list, starting the game, picking a
 * skin, creating and editing packs, uploading them, and passing or rejecting uploads as a
 * reviewer. Tests share state through the emulated external storage under sd(), the Bmob tables
 * read back with rows, and Robolectric's records of toasts, dialogs, started activities and
 * broadcasts. The helpers at the end build the fixtures: zip archives, finished download folders,
 * installed packages and seeded rows. Most UI steps act on whichever dialog was shown last, so
 * each step must follow the order in which the app opens its dialogs. The Downloads shadow records
 * every DownloadManager cursor, and MediaIndex answers media-store queries from paths the test
 * adds.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.model.bmob.Data;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.Stars;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.utils.BlockLauncher;
import plus.mcpe.mcpe_plus.utils.LoadedResourcesReader;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.utils.ScriptAction;
import plus.mcpe.mcpe_plus.widget.CardView;
import plus.mcpe.mcpe_plus.widget.IconTextView;
import plus.mcpe.mcpe_plus.widget.PropertyEditDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plus.mcpe.mcpe_plus.Host.all;
import static plus.mcpe.mcpe_plus.Host.drawer;
import static plus.mcpe.mcpe_plus.Host.file;
import static plus.mcpe.mcpe_plus.Host.find;
import static plus.mcpe.mcpe_plus.Host.onDeviceOf;
import static plus.mcpe.mcpe_plus.Host.openResources;
import static plus.mcpe.mcpe_plus.Host.png;
import static plus.mcpe.mcpe_plus.Host.rows;
import static plus.mcpe.mcpe_plus.Host.shownList;
import static plus.mcpe.mcpe_plus.Host.waitUntil;

/**
 * Native graphics mode makes Robolectric render views with real graphics, so drawing-dependent
 * widgets behave as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacksTest {

    /**
     * Registering the Downloads shadow routes every DownloadManager.query through it, so the test
     * can later check each cursor the page received.
     */
    @Test
    @Config(shadows = Downloads.class)
    public void downloadedMapInstallsUninstallsAndDeletes() throws Exception {
        // The cursor list is static and outlives earlier tests in the same JVM; clearing it first
        // makes the size and closed checks cover only this test.
        Downloads.cursors.clear();
        Host.logIn("alice", false);
        // Each pair of zip arguments is a name and its text, so "Sky/" with "" is a folder entry;
        // the world folder Sky is where the install is expected to land.
        seed("Data", "Sky Island", "Maps", Host.upload(zip("sky.zip", "Sky/", "", "Sky/levelname.txt", "Sky Island", "Sky/level.dat", "x")));
        ContentActivity page = openPack(Host.launch(), 0);
        page.downloadLayout.getFAB().performClick();
        // Seeing more than one query shows the page asked for progress at least twice before the
        // checks run.
        waitUntil(() -> Downloads.cursors.size() > 1); // the page polls the download's progress
        // Each progress cursor the page obtained must already be closed, including those from
        // polls that saw an unfinished download.
        for (Cursor cursor : Downloads.cursors) assertTrue(cursor.isClosed());
        // The simulated system finishes the download: the file is copied to the requested
        // destination and the completion broadcast is sent.
        completeDownload(page);
        // A finished download is stored as Download/<objectId>-1, the same layout that
        // downloaded() writes by hand.
        File archive = new File(sd(), "MCPE+/Download/" + page.dataModel.getId(0) + "-1");
        assertTrue(archive.exists());
        // The replace turns ".../<id>-1" into ".../<id>/cache.json", the metadata file written
        // beside the archive.
        waitUntil(() -> new File(archive.getPath().replace("-1", "/cache.json")).exists());

        DownloadActivity downloads = drawer(Host.launch(), R.id.download);
        assertTrue(Host.texts(downloads).contains("Sky Island"));
        // Moving the archive aside makes the next install find no file, which must produce the
        // damaged-file toast instead of an install.
        File kept = new File(archive.getPath() + ".kept");
        archive.renameTo(kept);
        pick(downloads, R.string.install);
        waitUntil(() -> "文件已损坏，请在删除后重新下载".equals(latestToast()));
        // Restoring the archive under its original name lets the second install succeed.
        kept.renameTo(archive);
        pick(downloads, R.string.install);
        File world = new File(sd(), "games/com.mojang/minecraftWorlds/Sky/level.dat");
        waitUntil(world::exists);
        // The extra run gives the list time to refresh, after which the row shows the loaded state
        // text "已加载".
        Host.run(downloads, 300);
        assertTrue(Host.texts(downloads).contains("已加载"));

        // Uninstall removes the extracted world at once and flips the row to the not-loaded text
        // "未加载".
        pick(downloads, R.string.uninstall);
        assertFalse(world.exists());
        assertTrue(Host.texts(downloads).contains("未加载"));

        // The delete-and-uninstall choice removes both the archive file and the row from the list.
        pick(downloads, R.string.delete_uninstall);
        assertFalse(archive.exists());
        assertFalse(Host.texts(downloads).contains("Sky Island"));
    }

    @Test
    public void packArchiveOfMapNamesUninstallsItsWorld() throws Exception {
        File world = new File(sd(), "games/com.mojang/minecraftWorlds/Sky/level.dat");
        world.getParentFile().mkdirs();
        world.createNewFile();
        File pack = new File(sd(), "MCPE+/PacksData/old");
        pack.mkdirs();
        // The JSON uses org.json's lenient syntax (unquoted keys, single quotes), which the pack
        // reader must accept.
        Files.write(new File(pack, "pack.json").toPath(), "{map:['Sky']}".getBytes());
        PackUtils.uninstall(null, pack.getPath());
        assertFalse(world.exists());
    }

    @Test
    public void loadedResourcesGiveTheStoredPaths() throws Exception {
        File list = new File(sd(), "MCPE+/.loadedResources");
        list.getParentFile().mkdirs();
        // Both readers get false and read the noPro entry of the stored list.
        Files.write(list.toPath(), "{noPro:{js:['/sdcard/a;b.js'],addons:['/sdcard/c.apk']}}".getBytes());
        // The single expected element shows that a path containing ';' comes back whole rather
        // than split.
        assertEquals("[/sdcard/a;b.js]", Arrays.toString(new LoadedResourcesReader().getJS(false)));
        assertEquals("[/sdcard/c.apk]", Arrays.toString(new LoadedResourcesReader().getAddons(false)));
    }

    @Test
    public void scriptTextureAndSkinInstallThroughBlockLauncherOrTheGame() throws Exception {
        Host.logIn("alice", false);
        // The tab indexes used below follow these categories: tab 0 holds Maps, 1 Mods, 2 Skins
        // and 3 Textures.
        downloaded("js1", "Mods", "Fly", "print('fly');".getBytes());
        downloaded("tex1", "Textures", "Smooth", Files.readAllBytes(zip("t.zip", "terrain.png", "p").toPath()));
        downloaded("skin1", "Skins", "Steve", png());
        File note = new File(sd(), "games/note.txt");
        // A pack archive with folder entries whose item of type 5 copies pk1/note.txt to the
        // absolute path in its file field.
        downloaded("pk1", "Maps", "Castle", Files.readAllBytes(zip("pk1.zip", "pk1/", "", "pk1/pack.json",
                "{items:[{type:5,itemFilePath:'/note.txt',file:'" + note + "'}]}", "pk1/note.txt", "hi").toPath()));
        // With both the game and the launcher installed, the script install is expected to go to
        // LAUNCHER_PRO.
        installApp(BlockLauncher.MCPE, "1.1.0");
        installApp(BlockLauncher.LAUNCHER_PRO, "1.20");
        DownloadActivity downloads = drawer(Host.launch(), R.id.download);

        showTab(downloads, 1);
        pick(downloads, R.string.install);
        // The start is awaited because the install may launch the intent from another thread.
        Intent script = waitForStart(downloads);
        assertEquals("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT", script.getAction());
        assertEquals(BlockLauncher.LAUNCHER_PRO, script.getComponent().getPackageName());
        // The script is copied to Download/js1/<title>.js, here Fly.js, and that copy's path is
        // handed to the launcher.
        assertEquals(new File(sd(), "MCPE+/Download/js1/Fly.js").getPath(), script.getData().getPath());

        showTab(downloads, 3);
        pick(downloads, R.string.install);
        Intent texture = waitForStart(downloads);
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK", texture.getAction());
        // The texture pack is likewise copied as <title>.zip before being passed to the launcher.
        assertEquals(new File(sd(), "MCPE+/Download/tex1/Smooth.zip").getPath(), texture.getData().getPath());

        showTab(downloads, 2);
        new File(sd(), "games/com.mojang/minecraftpe").mkdirs(); // made by the game when it first ran
        pick(downloads, R.string.install);
        File custom = new File(sd(), "games/com.mojang/minecraftpe/custom.png");
        waitUntil(custom::exists);
        // Installing the skin writes custom.png into the game folder and shows a dialog with
        // instructions for loading it in the game.
        assertTrue(dialogTexts().contains("点击设置->第二栏->自定义皮肤->MCPE+皮肤选择器 即可加载"));
        pick(downloads, R.string.uninstall);
        // The uninstall dialog must tell the user to switch skins in the game and must no longer
        // carry the install instructions.
        assertTrue(dialogTexts().contains("您需要在游戏中切换皮肤") && !dialogTexts().contains("点击设置"));

        // a pack archive whose zip holds folder entries installs its items
        showTab(downloads, 0);
        // Installing the map pack from tab 0 performs its type 5 item, which writes the note file.
        pick(downloads, R.string.install);
        waitUntil(note::exists);

        // With the launcher gone, installing the texture pack again must fail with a toast instead
        // of starting an intent.
        shadowOf(app().getPackageManager()).removePackage(BlockLauncher.LAUNCHER_PRO);
        showTab(downloads, 3);
        pick(downloads, R.string.install);
        waitUntil(() -> latestToast().contains("BlockLauncher Is Not Installed!"));
    }

    @Test
    public void aModpkgModUninstallsTheCopyItInstalled() throws Exception {
        Host.logIn("alice", false);
        // A zip holding only manifest.json, filed under Mods, is installed as a .modpkg copy
        // rather than a .js.
        downloaded("mp1", "Mods", "Ore", Files.readAllBytes(zip("ore.zip", "manifest.json", "{}").toPath()));
        installApp(BlockLauncher.MCPE, "1.1.0");
        installApp(BlockLauncher.LAUNCHER_PRO, "1.20");
        DownloadActivity downloads = drawer(Host.launch(), R.id.download);
        showTab(downloads, 1);
        pick(downloads, R.string.install);
        File copy = new File(sd(), "MCPE+/Download/mp1/Ore.modpkg");
        // The launcher receives the copy named <title>.modpkg inside the pack's download folder.
        assertEquals(copy.getPath(), waitForStart(downloads).getData().getPath());
        pick(downloads, R.string.uninstall);
        // Uninstalling deletes the copy that the install created.
        assertFalse(copy.exists());
        // The text of a new ScriptAction must still name the .modpkg file after the uninstall.
        assertTrue(new ScriptAction().toString().contains("Ore.modpkg"));
    }

    @Test
    public void unreadablePackFoldersFailTheDownloadsAndMyPacksLists() throws Exception {
        Host.logIn("alice", false);
        // files where the folders belong: listing them gives null, as storage without the permission does
        new File(sd(), "MCPE+").mkdirs();
        assertTrue(new File(sd(), "MCPE+/Download").createNewFile() && new File(sd(), "MCPE+/MyPacks").createNewFile());
        DownloadActivity downloads = drawer(Host.launch(), R.id.download);
        MyPacksActivity packs = drawer(Host.launch(), R.id.upload);
        // One-element flags in an array let the lambdas set them, since captured locals must be
        // effectively final.
        boolean[] failed = {false, false};
        shownList(downloads).model.addFailedCallback(() -> failed[0] = true);
        packs.model.addFailedCallback(() -> failed[1] = true);
        // Each list reloads and must report failure through its callback when its folder cannot be
        // listed.
        shownList(downloads).model.refresh(false);
        packs.model.refresh(false);
        waitUntil(() -> failed[0] && failed[1]);
    }

    @Test
    public void gameStartsFromTheFabsWhenALauncherOrTheGameIsInstalled() {
        MainActivity main = (MainActivity) Host.launch();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        Host.run(main, 500);
        main.findViewById(R.id.fabBtn).performClick();
        Host.run(main, 300);
        // With neither the game nor a launcher installed, the FAB must show start_game_error on
        // screen.
        assertTrue(Host.texts(main).contains(main.getString(R.string.start_game_error)));

        installApp(BlockLauncher.MCPE, "1.1.0");
        main.findViewById(R.id.fabBtn).performClick();
        // With only the game installed, the FAB launches the game's own package.
        assertEquals(BlockLauncher.MCPE, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        installApp(BlockLauncher.LAUNCHER, "1.20");
        // The Resources screen is reopened before the third click, after the launcher is added.
        openResources(main);
        main.findViewById(R.id.fabBtn).performClick();
        // Once a launcher is also installed, the FAB starts the launcher's LauncherAppActivity
        // instead of the game.
        assertEquals("net.zhuoweizhang.mcpelauncher.LauncherAppActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skinPickerReturnsTheChosenDownloadedSkin() throws Exception {
        MediaIndex media = new MediaIndex();
        // Registering under the authority "media" makes the app's media-store queries read rows
        // built from MediaIndex.paths.
        ShadowContentResolver.registerProviderInternal("media", media);
        downloaded("skin1", "Skins", "Steve", png());
        // The picker is started as an image pick request, the way another app would ask for a
        // skin.
        SkinPickerActivity picker = Host.start(new Intent(Intent.ACTION_PICK).setType("image/*").setClass(app(), SkinPickerActivity.class));
        assertTrue(Host.texts(picker).contains("Steve"));
        // the media scanner indexes the copy the picker asked it to scan
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).exists());
        // Adding the path as the first entry gives it _ID 1 in MediaIndex's rows.
        media.paths.add(scan.getData().getPath());

        click(find(picker.rootView, RecyclerView.class), 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Intent.ACTION_PICK, shadowOf(picker).getResultIntent().getAction());
        // The returned URI ends in /1, the _ID that MediaIndex assigned to the scanned copy.
        assertEquals("content://media/external/images/media/1", shadowOf(picker).getResultIntent().getData().toString());
    }

    @Test
    public void myPacksAddPacksAndTheCreatorEditsTheirInfo() throws Exception {
        // Carol logs in first so that her account exists; alice logs in last and is the current
        // user for the rest of the test.
        Host.logIn("carol", false);
        Host.logIn("alice", false);
        // The second tag has authority:true, and the tag dialog must not offer it to alice.
        MainApplication.getInstance().allTags = Tags.getTags(new JSONArray(
                "[{name:'生存',img:'',category:['Maps']},{name:'官方',img:'',authority:true,category:['Maps']}]"));
        MyPacksActivity packs = drawer(Host.launch(), R.id.upload);
        addPack(packs, R.string.new_js, "Guns");
        addPack(packs, R.string.new_texture, "Faithful");
        PackCreatorActivity creator = newPack(packs, R.string.new_map, "Castle");
        assertTrue(Host.texts(packs).contains("Guns") && Host.texts(packs).contains("Faithful"));

        // Each pass opens the author row, confirms the first dialog, types a name and confirms;
        // only a registered account is expected to be added.
        for (String name : new String[]{"nobody", "carol"}) {
            ((View) creator.infoLayout.findViewById(R.id.author).getParent()).performClick();
            positive();
            ShadowLooper.idleMainLooper();
            type(name);
            positive();
            ShadowLooper.idleMainLooper();
        }
        // The result keeps the creator first and adds carol, while the name "nobody" is not added.
        assertEquals("[\"alice\",\"carol\"]", cache(creator).getJSONArray("authors").toString());

        button(creator.infoLayout, R.string.edit_tags).performClick();
        iconText(latestDialog(), "+").performClick();
        // Tags load asynchronously, so the test waits for the ordinary tag to appear before
        // checking that the authority tag is absent.
        waitUntil(() -> iconText(latestDialog(), "生存") != null);
        assertEquals(null, iconText(latestDialog(), "官方"));
        iconText(latestDialog(), "生存").performClick();
        assertEquals("[\"生存\"]", cache(creator).getJSONArray("tags").toString());
        // Removing a value the array does not hold leaves it unchanged.
        assertEquals("[\"生存\"]", OtherUtils.JSONArray_remove(cache(creator).getJSONArray("tags"), "官方").toString());

        creator.themePics.getImages().get(0).performClick();
        // The picked photo is copied into the pack's local folder as themePic-1; the toast text is
        // shown if the copy is missing.
        receiveFile(creator, file("photo.png", png()));
        File themePic = new File(creator.dataModel.getLocalDir(creator.position), "themePic-1");
        assertTrue(latestToast(), themePic.exists());
        // The pager holds the added picture plus one more page, so the count goes from 1 to 2.
        assertEquals(2, creator.themePics.getViewPager().getAdapter().getCount());
        creator.themePics.getViewPager().setCurrentItem(0); // the user swipes back to the picture
        // Delete acts on the pager's current page, which is why the test moves back to page 0
        // before tapping it.
        button(creator.infoLayout, R.string.delete).performClick();
        assertFalse(themePic.exists());
        assertEquals(1, creator.themePics.getViewPager().getAdapter().getCount());

        ((View) creator.infoLayout.findViewById(R.id.min_mc_version).getParent()).performClick();
        AlertDialog version = latestDialog();
        // "new" is not a version number, so confirm must set format_error on the input and keep
        // the dialog open.
        type("new");
        version.findViewById(R.id.confirm).performClick();
        assertEquals(creator.getString(R.string.format_error), ((TextInputLayout) version.findViewById(R.id.input)).getError());
        type("1.2");
        version.findViewById(R.id.confirm).performClick();
        // An accepted version is shown in the info layout and written to pack.json as
        // minMcVersion.
        assertEquals("1.2", ((TextView) creator.infoLayout.findViewById(R.id.min_mc_version)).getText().toString());
        assertEquals("1.2", packJson(creator).getString("minMcVersion"));
    }

    @Test
    public void packCreatorAddsAndDeletesItems() throws Exception {
        Host.logIn("alice", false);
        // An empty download is enough here, because the row is only found by search and added as a
        // reference.
        BmobObject sky = seed("Data", "Sky Island", "Maps", "");
        PackCreatorActivity creator = newPack(drawer(Host.launch(), R.id.upload), R.string.new_map, "Castle");
        all(creator.filesLayout, Button.class).get(0).performClick(); // import a map: the game has no worlds yet
        // Choosing the first entry of the map button's popup, with no worlds on the device, must
        // show the pack dialog.
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, 0, 0);
        assertTrue(creator.packdialog.isShowing());
        creator.packdialog.dismiss();
        // Items are added in the order map, script, texture zip, APK, typed file path, reference,
        // which fixes the expected type order.
        addMapItem(creator);
        pickFile(creator, 1, file("fly.js", "print('fly');".getBytes()));
        pickFile(creator, 2, zip("smooth.zip", "terrain.png", "p"));
        pickFile(creator, 3, file("guns.apk", "not really".getBytes()));

        all(creator.filesLayout, Button.class).get(4).performClick();
        // The fifth add button takes a file path typed into a dialog rather than picked from the
        // system chooser.
        type(file("readme.txt", "hi".getBytes()).getPath());
        latestDialog().findViewById(R.id.confirm).performClick();

        all(creator.filesLayout, Button.class).get(5).performClick();
        ShadowActivity.IntentForResult searching = shadowOf(creator).getNextStartedActivityForResult();
        SearchReturnActivity search = Host.start(searching.intent);
        EditText query = (EditText) search.findViewById(R.id.edit_search);
        query.setText("sky");
        // The Enter key submits the search instead of a button.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.run(search, 300);
        click(find(search.findViewById(R.id.parent), RecyclerView.class), 0);
        assertTrue(search.isFinishing());
        // The search result is handed back to the creator as if the system had delivered it.
        shadowOf(creator).receiveResult(searching.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        JSONArray items = packJson(creator).getJSONArray("items");
        // Added in order, the items get types 1 (map), 0 (script), 3 (texture), 4 (APK), 5 (file)
        // and 6 (reference).
        assertEquals("[1,0,3,4,5,6]", types(items));
        // Index 5 is the reference, which stores the objectId of the row found by search.
        assertEquals(sky.getObjectId(), items.getJSONObject(5).getString("packID"));
        assertEquals("Sky Island", ((TextView) creator.referenceList.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // an APK's block and item ids are checked
        creator.apkList.getChildAt(0).performClick();
        // The first card in the APK item's dialog opens the block id editor.
        all(latestDialog().getWindow().getDecorView(), CardView.class).get(0).performClick();
        AlertDialog blocks = latestDialog();
        type("300");
        blocks.findViewById(R.id.confirm).performClick();
        // "300" is rejected with format_error, while the comma list "1,2" is accepted.
        assertEquals(creator.getString(R.string.format_error), ((TextInputLayout) blocks.findViewById(R.id.input)).getError());
        type("1,2");
        blocks.findViewById(R.id.confirm).performClick();
        // The ids are stored as the entered string on item 3, the APK.
        assertEquals("1,2", packJson(creator).getJSONArray("items").getJSONObject(3).getString("blocks"));

        creator.fileList.getChildAt(0).findViewById(R.id.delete).performClick();
        Host.run(creator, 400);
        // Deleting the only file item empties the file list after the delay.
        assertEquals(0, creator.fileList.getChildCount());
        // Only type 5 drops from the list, so the other items keep their order.
        assertEquals("[1,0,3,4,6]", types(packJson(creator).getJSONArray("items")));
        // The deleted item's file is also removed from the pack folder.
        assertFalse(new File(creator.pack.getBaseDir(), "readme.txt").exists());
        assertEquals(5, creator.pack.getAllItems().length);
        creator.referenceList.getChildAt(0).findViewById(R.id.delete).performClick();
        Host.run(creator, 400);
        // Deleting the reference removes type 6, leaving four items both in pack.json and in
        // getAllItems.
        assertEquals("[1,0,3,4]", types(packJson(creator).getJSONArray("items")));
        assertEquals(4, creator.pack.getAllItems().length);
    }

    @Test
    public void packWithAnUnreadableItemKeepsItsItemsWhenEdited() throws Exception {
        Host.logIn("alice", false);
        MyPacksActivity packs = drawer(Host.launch(), R.id.upload);
        File meta = new File(newPack(packs, R.string.new_map, "Castle").pack.getBaseDir(), "pack.json");
        // The first item lacks a file field and the second lacks a type, so the creator cannot
        // fully read either item.
        Files.write(meta.toPath(), "{items:[{type:5,itemFilePath:'/note.txt'},{itemFilePath:'/old.js'}]}".getBytes());
        PackCreatorActivity creator = open(packs, "Castle");
        ((View) creator.infoLayout.findViewById(R.id.min_mc_version).getParent()).performClick();
        AlertDialog version = latestDialog();
        type("1.2");
        version.findViewById(R.id.confirm).performClick();
        // Saving an unrelated field must rewrite pack.json with both items still present.
        assertEquals(2, packJson(creator).getJSONArray("items").length());
    }

    @Test
    public void aPropertyTagWithoutANameTakesNoValue() {
        Activity activity = Host.launch();
        // There are two tags but only one label and one type, so only "version" gets an input
        // field.
        new PropertyEditDialog(activity, new String[]{"版本"}, new int[]{PropertyEditDialog.DATA_TYPE_STRING}, new String[]{"version", "note"})
                .setSavedData("note", "x").setSavedData(new Object[]{"1.0", "x"}).show();
        assertEquals("1.0", ((TextInputLayout) latestDialog().findViewById(R.id.input)).getEditText().getText().toString());
    }

    @Test
    public void packIsInstalledExportedSharedAndUploadedOnceWithAnIntroduction() throws Exception {
        Host.logIn("alice", false);
        installApp(BlockLauncher.MCPE, "1.1.0");
        PackCreatorActivity creator = newPack(drawer(Host.launch(), R.id.upload), R.string.new_map, "Castle");
        addMapItem(creator);
        // The zip has no folder entries, only a file path inside one folder.
        pickFile(creator, 2, zip("smooth.zip", "Smooth/pack_manifest.json", "{}")); // a resource pack zipped without folder entries
        String id = creator.dataModel.getId(creator.position);

        button(creator.publishLayout, R.string.install).performClick();
        // Installing from the creator sets the state in cache.json to "已加载".
        waitUntil(() -> "已加载".equals(cache(creator).optString("state")));
        button(creator.publishLayout, R.string.export).performClick();
        // Export writes the same pair that a finished download leaves: <id>/cache.json and the
        // <id>-1 archive.
        waitUntil(() -> new File(sd(), "MCPE+/Download/" + id + "/cache.json").exists() && new File(sd(), "MCPE+/Download/" + id + "-1").exists());
        while (shadowOf(creator).getNextStartedActivity() != null) ;
        button(creator.publishLayout, R.string.share).performClick();
        // The started intent is a chooser, and the actual send intent sits in its EXTRA_INTENT.
        Intent share = waitForStart(creator).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared file is named <title>.mc+, here Castle.mc+.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName().equals("Castle.mc+"));

        button(creator.publishLayout, R.string.upload).performClick();
        // Uploading without an introduction must be refused with a toast that points to where to
        // write one.
        assertEquals("请在 作品信息>编辑用户界面 中填写简介", latestToast());
        writeIntroduction(creator, "<p>A big castle</p>");
        assertEquals("<p>A big castle</p>", cache(creator).getString("content"));
        upload(creator);
        // The upload creates one row in UnCheckedData, the queue that the reviewer works through.
        JSONArray pending = rows("UnCheckedData");
        assertEquals(1, pending.length());
        // oriId links the row back to the local pack's id.
        assertEquals(id, pending.getJSONObject(0).getString("oriId"));
        // No theme pictures were added, so themePic is empty.
        assertEquals("", pending.getJSONObject(0).getString("themePic"));
        button(creator.publishLayout, R.string.upload).performClick();
        // A second upload is refused with the already-submitted toast and adds no row.
        waitUntil(() -> "您的作品已提交审核".equals(latestToast()));
        assertEquals(1, rows("UnCheckedData").length());
    }

    @Test
    public void reviewerPassesAnUploadAndItsAuthorUpdatesAndPushes() throws Exception {
        // bob, mallory and alice are logged in so their accounts exist; alice logs in last and
        // becomes the author.
        JavxmlUser bob = Host.logIn("bob", false);
        Host.logIn("mallory", false);
        JavxmlUser alice = Host.logIn("alice", false);
        PackCreatorActivity creator = newPack(drawer(Host.launch(), R.id.upload), R.string.new_map, "Castle");
        writeIntroduction(creator, "<p>A big castle</p>");
        upload(creator);
        creator.finish();

        Host.logIn("rita", true);
        onDeviceOf(alice);
        VerifyActivity verify = openVerify();
        assertTrue(Host.texts(verify).contains("Castle"));
        // The row's menu item for details and review opens VerifyContentActivity, where the review
        // text is entered.
        pick(verify, "详细信息&点评");
        VerifyContentActivity details = Host.follow(verify);
        details.findViewById(R.id.content_review).performClick();
        type("Well built");
        positive();
        Host.run(details, 300);
        details.finish();
        // Passing the upload asks the reviewer to sign in again before it is sent.
        pick(verify, "通过审核");
        signInAgain("rita");
        waitUntil(() -> "已发送通过消息".equals(latestToast()));
        // Passing moves the row from UnCheckedData to Data, carrying over the title and the review
        // text.
        assertEquals(0, rows("UnCheckedData").length());
        JSONObject data = rows("Data").getJSONObject(0);
        assertEquals("Castle", data.getString("title"));
        assertTrue(data.getString("review").startsWith("Well built"));
        String serverId = data.getString("objectId");
        // Idling lets the creator receive the new server id, which it then stores as serverId in
        // pack.json.
        ShadowLooper.idleMainLooper();
        assertEquals(serverId, serverIdOf(creator));

        // Logs back in as the author and gives the Data row one star from bob for the push below.
        logInAs("alice");
        Stars star = new Stars();
        star.setUser(bob);
        Data target = new Data();
        target.setObjectId(serverId);
        star.setData(target);
        star.save();
        ShadowLooper.idleMainLooper();
        PackCreatorActivity author = open(drawer(Host.launch(), R.id.upload), "Castle");
        button(author.publishLayout, R.string.pack_update).performClick();
        // The update finishes with an update_success toast and opens the push dialog, whose
        // TextInputLayout shows it is ready.
        waitUntil(() -> find(latestDialog().getWindow().getDecorView(), TextInputLayout.class) != null);
        assertEquals(author.getString(R.string.update_success), latestToast());
        AlertDialog push = latestDialog();
        // new char[101] filled with '\0' and replaced gives a string of 101 x's, which the push
        // dialog rejects with format_error.
        type(new String(new char[101]).replace('\0', 'x'));
        push.findViewById(R.id.confirm).performClick();
        assertEquals(author.getString(R.string.format_error), find(push.getWindow().getDecorView(), TextInputLayout.class).getError());
        type("Now with a moat");
        push.findViewById(R.id.confirm).performClick();
        // The expected toast is push_success followed by 1, matching the one Stars row made for
        // bob.
        waitUntil(() -> (author.getString(R.string.push_success) + 1).equals(latestToast()));
        // After the push, pack.json carries a "p" key.
        assertTrue(packJson(author).has("p"));

        // mallory is not among the pack's authors, so updating must be refused.
        logInAs("mallory");
        PackCreatorActivity other = open(drawer(Host.launch(), R.id.upload), "Castle");
        button(other.publishLayout, R.string.pack_update).performClick();
        waitUntil(() -> other.getString(R.string.update_no_permission).equals(latestToast()));

        // Resetting toasts keeps the refusal toast from the previous step from satisfying the next
        // wait, since the text is the same.
        ShadowToast.reset();
        BmobUser.logOut();
        PackCreatorActivity loggedOut = open(drawer(Host.launch(), R.id.upload), "Castle");
        button(loggedOut.publishLayout, R.string.pack_update).performClick();
        waitUntil(() -> loggedOut.getString(R.string.update_no_permission).equals(latestToast()));
    }

    @Test
    public void reviewerRejectsAnUploadWithAReason() throws Exception {
        // The upload is seeded straight into the review queue rather than going through a pack
        // creator.
        seed("UnCheckedData", "Ruins", "Maps", Host.upload(zip("ruins.zip", "Ruins/level.dat", "x")));
        Host.logIn("rita", true);
        VerifyActivity verify = openVerify();
        pick(verify, "未通过审核");
        signInAgain("rita");
        ShadowLooper.idleMainLooper();
        // Backing out of the reason dialog must close it, leaving no dialog showing and the row
        // still in the queue.
        latestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
        pick(verify, "未通过审核");
        signInAgain("rita");
        ShadowLooper.idleMainLooper();
        // The second attempt enters a reason and confirms, which must send the rejection and empty
        // the queue.
        type("Copied from another author");
        positive();
        waitUntil(() -> "已发送拒绝消息".equals(latestToast()));
        assertEquals(0, rows("UnCheckedData").length());
    }

    // Helpers ------------------------------------------------------------------------------

    static File sd() {
        return Environment.getExternalStorageDirectory();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts another app (Minecraft PE, BlockLauncher) on the host. */
    static void installApp(String name, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Registers the package with Robolectric's package manager so the app's lookups by that
        // name find it at the given version.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A zip of name/text pairs; a name ending in "/" is a folder entry. */
    static File zip(String file, String... entries) throws Exception {
        // The zip is written to the cache folder; a later call with the same name overwrites the
        // earlier file.
        File zip = new File(app().getCacheDir(), file);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Arguments are read in name/text pairs, so an odd count throws on entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            // Each putNextEntry closes the entry before it, so only the last entry is closed by
            // close().
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory; without it the archive cannot be read.
        out.close();
        return zip;
    }

    static BmobObject seed(String table, String title, String category, String download) {
        // Every seeded row names bob as its only author and "A pack" as its content; the table
        // name chooses between Data and UnCheckedData.
        BmobObject data = new BmobObject(table);
        data.setValue("title", title);
        data.setValue("category", category);
        data.setValue("authors", Arrays.asList("bob"));
        data.setValue("content", "A pack");
        data.setValue("download", download);
        data.save();
        // Idling the main looper lets the save's callback run before the row is used.
        ShadowLooper.idleMainLooper();
        return data;
    }

    static void logInAs(String name) {
        // Every account is logged in with the password "secret", and a failed login fails the test
        // from inside the callback.
        BmobUser.loginByAccount(name, "secret", new LogInListener<JavxmlUser>() {
            public void done(JavxmlUser user, BmobException e) { if (e != null) throw new AssertionError(e); }
        });
        // Idling delivers the login callback before the current user is read.
        ShadowLooper.idleMainLooper();
        onDeviceOf(BmobUser.getCurrentUser(JavxmlUser.class));
    }

    /** The system's DownloadManager fetches the last download the app asked for and says so. */
    static void completeDownload(Activity activity) throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The last request's id is the request count minus one, so with a single request the id is
        // 0.
        long id = shadowOf(manager).getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // The request URI is fetched through java.net.URL and copied to the destination, and
        // Files.copy fails if the destination already exists.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, new File(request.getDestination().getPath()).toPath());
        }
        // The completion broadcast carries the id so the app's receiver can match it to its
        // request.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The run gives the receiver and the page time to act on the broadcast.
        Host.run(activity, 300);
    }

    /** A pack as a finished download leaves it: the archive and its cache.json. */
    static void downloaded(String id, String category, String title, byte[] archive) throws Exception {
        File dir = new File(sd(), "MCPE+/Download/" + id);
        dir.mkdirs();
        // The archive sits beside the id's folder as <id>-1, and the folder holds cache.json.
        Files.write(new File(dir.getPath() + "-1").toPath(), archive);
        // objectId equals the folder id, and the category chooses the Downloads tab the pack
        // appears under.
        JSONObject cache = new JSONObject().put("objectId", id).put("category", category).put("title", title)
                .put("authors", new JSONArray().put("bob")).put("content", "A pack");
        Files.write(new File(dir, "cache.json").toPath(), cache.toString().getBytes("UTF-8"));
    }

    /** Opens the Resources screen and the n-th pack of its first tab. */
    static ContentActivity openPack(Activity main, int n) {
        main = openResources(main);
        click(shownList(main), n);
        return Host.follow(main);
    }

    static void showTab(Activity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        Host.run(activity, 300);
    }

    static Button button(View view, int text) {
        // Buttons are matched by their displayed text against the string resource, and the first
        // match is returned.
        for (Button button : all(view, Button.class))
            if (button.getText().toString().equals(view.getContext().getString(text))) return button;
        // A missing button fails the test with the resource text in the message.
        throw new AssertionError("no button " + view.getContext().getString(text));
    }

    static IconTextView iconText(AlertDialog dialog, String text) {
        // Returns null rather than failing when no view has the text, so tests can assert that a
        // tag is absent.
        for (IconTextView view : all(dialog.getWindow().getDecorView(), IconTextView.class))
            if (view.getTextView().getText().toString().equals(text)) return view;
        return null;
    }

    static void click(RecyclerView list, int n) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // click then throws.
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
    }

    static void pick(Activity activity, int item) {
        pick(activity, activity.getString(item));
    }

    /** Taps the first row of the screen's list and picks an item from its menu. */
    static void pick(Activity activity, String text) {
        // VerifyActivity is handled separately because its list is found under rootView rather
        // than through shownList.
        click(activity instanceof VerifyActivity ? find(((VerifyActivity) activity).rootView, RecyclerView.class) : shownList(activity), 0);
        Host.run(activity, 100);
        ListView items = latestDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (text.equals(items.getItemAtPosition(i))) items.performItemClick(items.getChildAt(i), i, i);
        Host.run(activity, 300);
    }

    static AlertDialog latestDialog() {
        // The cast fails if the last dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(String text) {
        // Writes into the first EditText of the last dialog, so dialogs with several fields need
        // their own handling, as signInAgain does.
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    static void positive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The moderation list, from the Resources screen's menu. */
    static VerifyActivity openVerify() {
        MainActivity main = openResources(Host.launch());
        // The moderation screen is opened from the Resources screen's options menu item verify.
        shadowOf(main).clickMenuItem(R.id.verify);
        return Host.follow(main);
    }

    /** Fills VerifyActivity's sign-in check (the reviewer's name and password) and confirms. */
    static void signInAgain(String name) {
        // The first field takes the name and the second the password, which is "secret" as in
        // logInAs.
        List<EditText> fields = all(latestDialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText("secret");
        positive();
    }

    /** The texts of the dialog shown last, one a line. */
    static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        for (TextView view : all(latestDialog().getWindow().getDecorView(), TextView.class))
            if (view.isShown()) texts.append(view.getText()).append('\n');
        return texts.toString();
    }

    static String latestToast() {
        // String.valueOf turns a missing toast into "null", so equals and contains checks do not
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Adds a pack on the My packs screen with one of its add buttons. */
    static void addPack(MyPacksActivity packs, int add, String title) {
        // The add button is found by its text in the whole window, since the buttons are outside
        // any single list.
        button(packs.getWindow().getDecorView(), add).performClick();
        type(title);
        positive();
        Host.run(packs, 300);
    }

    /** Adds a pack and opens it in the pack creator. */
    static PackCreatorActivity newPack(MyPacksActivity packs, int add, String title) {
        addPack(packs, add, title);
        return open(packs, title);
    }

    static PackCreatorActivity open(MyPacksActivity packs, String title) {
        for (int i = 0; i < packs.model.getCount(); i++)
            if (packs.model.getTitle(i).equals(title)) click(packs.dataView, i);
        return Host.follow(packs);
    }

    static JSONObject cache(PackCreatorActivity creator) throws Exception {
        // cache.json is read from the pack's local download folder, not from the pack folder that
        // pack.json lives in.
        return new JSONObject(new String(Files.readAllBytes(new File(creator.dataModel.getLocalDir(creator.position), "cache.json").toPath()), "UTF-8"));
    }

    static JSONObject packJson(PackCreatorActivity creator) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(creator.pack.getBaseDir(), "pack.json").toPath()), "UTF-8"));
    }

    static String serverIdOf(PackCreatorActivity creator) throws Exception {
        // optString gives "" when the pack has no serverId yet.
        return packJson(creator).optString("serverId");
    }

    static String types(JSONArray items) {
        StringBuilder types = new StringBuilder();
        // optInt returns 0 for an item without a type, so such an item reads the same as a script;
        // items of types 1 and 0 give "[1,0]".
        for (int i = 0; i < items.length(); i++) types.append(i == 0 ? "" : ",").append(items.optJSONObject(i).optInt("type"));
        return "[" + types + "]";
    }

    /** Taps the n-th add button of the content page and picks the file in the system's chooser. */
    static void pickFile(PackCreatorActivity creator, int n, File picked) {
        // The n-th add button opens the system chooser, whose request receiveFile then answers.
        all(creator.filesLayout, Button.class).get(n).performClick();
        receiveFile(creator, picked);
    }

    /** The system's picker returns the file to the request the activity made last. */
    static void receiveFile(Activity activity, File picked) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Adds a map from a .mcworld through the map button's menu. */
    static void addMapItem(PackCreatorActivity creator) throws Exception {
        all(creator.filesLayout, Button.class).get(0).performClick();
        // The popup's second entry is the import from a file; the .mcworld is zipped without
        // folder entries.
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, 1, 1);
        receiveFile(creator, zip("sky.mcworld", "levelname.txt", "Sky", "level.dat", "x"));
    }

    /** Writes the pack's introduction on its page (EditContentActivity) through the post editor. */
    static void writeIntroduction(PackCreatorActivity creator, String html) {
        button(creator.infoLayout, R.string.edit_content).performClick();
        EditContentActivity page = Host.follow(creator);
        // The page's FAB opens PostEditActivity with the current HTML, and its result carries the
        // new text under "text".
        page.downloadLayout.getFAB().performClick();
        ShadowActivity.IntentForResult editor = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PostEditActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertTrue(editor.intent.hasExtra("html"));
        shadowOf(page).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("text", html));
        page.finish();
    }

    static void upload(PackCreatorActivity creator) throws InterruptedException {
        button(creator.publishLayout, R.string.upload).performClick();
        // The upload finishes asynchronously, so the test waits for the upload_success toast.
        waitUntil(() -> creator.getString(R.string.upload_success).equals(latestToast()));
    }

    /** The next activity the app started, from whichever thread it did. */
    static Intent waitForStart(Activity activity) throws InterruptedException {
        // peekNextStartedActivity leaves the start queued, so the get that follows still returns
        // it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The system's DownloadManager, keeping the cursors its queries hand out. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Static, so one list collects cursors from every shadow instance and stays until a test
         * clears it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The cursor is kept as the superclass hands it out, so the test sees whether the app
            // closed that exact object.
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    /** The device's media store as its scanner leaves it: the files it indexed, by path. */
    static class MediaIndex extends ContentProvider {
        /**
         * Paths are indexed in the order they are added.
         */
        final List<String> paths = new ArrayList<>();

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA});
            // Row ids start at 1, so the path at index 0 gets _ID 1, whatever query is made.
            for (int i = 0; i < paths.size(); i++) cursor.addRow(new Object[]{i + 1, paths.get(i)});
            return cursor;
        }

        /**
         * Accepts creation; the other operations change nothing and return null or 0.
         */
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
