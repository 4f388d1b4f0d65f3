/* Stand-in for the Bmob SDK and cloud service: this device's installation row (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;

import org.json.JSONObject;

/** A row of _Installation; this device has one, found by an installationId kept in the store. */
public class BmobInstallation extends BmobObject {
    private String installationId;

    public BmobInstallation() {
    }

    public static BmobInstallation getCurrentInstallation() {
        BmobInstallation installation = new BmobInstallation();
        try {
            installation.installationId = LocalStore.get().installationId();
        } catch (BmobException e) {
            throw new IllegalStateException(e.toString(), e);
        }
        return installation;
    }

    public static BmobQuery<BmobInstallation> getQuery() {
        return new BmobQuery<BmobInstallation>(LocalStore.INSTALLATION_TABLE);
    }

    /** Saving an installation that already has its row updates that row. */
    @Override
    void insert() throws BmobException {
        LocalStore store = LocalStore.get();
        synchronized (store) {
            JSONObject row = installationId == null ? null : store.findBy(table(), "installationId", installationId);
            if (row == null) {
                super.insert();
            } else {
                useObjectId(row.optString("objectId"));
                updateRow();
            }
        }
    }
}
