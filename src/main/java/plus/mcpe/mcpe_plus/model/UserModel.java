/*
 * Abstract user exposing a display name and a picture string.
 */
package plus.mcpe.mcpe_plus.model;

public abstract class UserModel {

    public abstract String getName();
    public abstract String getPic();

}
