package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import plus.mcpe.mcpe_plus.utils.BlockLauncher;

/**
 * For users without BlockLauncher: shows which of BlockLauncher (free, pro) and Minecraft PE are
 * installed, and starts Minecraft PE itself.
 */
public class NoBlockLauncherActivity extends BackActivity {

    @Override
    public int getResId() {
        return R.layout.activity_no_block_launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.launcher_state)).setText(getString(R.string.noblock_launcher, state(BlockLauncher.LAUNCHER)));
        ((TextView) findViewById(R.id.launcher_pro_state)).setText(getString(R.string.noblock_launcher_pro, state(BlockLauncher.LAUNCHER_PRO)));
        ((TextView) findViewById(R.id.mcpe_state)).setText(getString(R.string.noblock_mcpe, state(BlockLauncher.MCPE)));
    }

    private String state(String packageName) {
        return getString(BlockLauncher.checkPackageName(this, packageName) ? R.string.noblock_installed : R.string.noblock_not_installed);
    }

    public void startMinecraft(View view) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(BlockLauncher.MCPE);
        if (intent == null)
            toast(getString(R.string.err_no_mc));
        else
            startActivity(intent);
    }
}
