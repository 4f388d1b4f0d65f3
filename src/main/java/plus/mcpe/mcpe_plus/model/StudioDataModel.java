/*
 * Abstract per-index accessors for studio entries, such as members, member icons, contact numbers,
 * website and image, on top of BaseDataModel's paging and callbacks.
 */
package plus.mcpe.mcpe_plus.model;

public abstract class StudioDataModel extends BaseDataModel {
    public abstract String getContent(int index);

    public abstract String[] getMembersArray(int index);

    public abstract String getMembers(int index);

    public abstract String getIntroduce(int index);

    public abstract String[] getMembersIcon(int index);

    public abstract String getTitle(int index);

    public abstract String getStars(int index);

    public abstract String getqqNumber(int index);

    public abstract String getqqGroup(int index);

    public abstract String getWebsite(int index);

    public abstract String getImageUri(int index);
}
