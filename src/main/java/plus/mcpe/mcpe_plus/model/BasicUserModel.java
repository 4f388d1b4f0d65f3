/*
 * UserModel holding a name and picture string set at construction and returned unchanged by its
 * getters.
 */
package plus.mcpe.mcpe_plus.model;

public class BasicUserModel extends UserModel {

    private String name, pic;

    public BasicUserModel(String name, String pic) {
        this.name = name;
        this.pic = pic;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getPic() {
        return this.pic;
    }

}
