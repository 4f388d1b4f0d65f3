package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import plus.mcpe.mcpe_plus.model.Plugin;

/**
 * Lists the plugins installed on the device: the apps whose activity answers an intent action
 * named after this app's package. Tapping one starts that activity.
 */
public class PluginActivity extends BackActivity {

    @Override
    public int getResId() {
        return R.layout.activity_plugin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Plugin> plugins = getPlugins();
        ListView list = (ListView) findViewById(R.id.plugins);
        list.setEmptyView(findViewById(R.id.plugins_empty));
        list.setAdapter(new ArrayAdapter<Plugin>(this, 0, plugins) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null)
                    view = getLayoutInflater().inflate(R.layout.view_plugin_item, parent, false);
                Plugin plugin = getItem(position);
                ((ImageView) view.findViewById(R.id.plugin_icon)).setImageDrawable(plugin.icon);
                ((TextView) view.findViewById(R.id.plugin_name)).setText(plugin.name);
                ((TextView) view.findViewById(R.id.plugin_introduction)).setText(plugin.introduction);
                ((TextView) view.findViewById(R.id.plugin_package)).setText(plugin.packageName);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Plugin plugin = plugins.get(position);
                startActivity(new Intent(getPackageName()).setClassName(plugin.packageName, plugin.launchActivityName));
            }
        });
    }

    private List<Plugin> getPlugins() {
        PackageManager pm = getPackageManager();
        List<Plugin> plugins = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(getPackageName()), 0)) {
            Plugin plugin = new Plugin();
            plugin.name = info.loadLabel(pm);
            plugin.icon = info.loadIcon(pm);
            plugin.packageName = info.activityInfo.packageName;
            plugin.launchActivityName = info.activityInfo.name;
            CharSequence introduction = info.activityInfo.applicationInfo.loadDescription(pm);
            if (introduction != null) plugin.introduction = introduction.toString();
            plugins.add(plugin);
        }
        return plugins;
    }
}
