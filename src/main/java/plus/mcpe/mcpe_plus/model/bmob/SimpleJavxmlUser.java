/*
 * Minimal read-only view of a user: object id, username and portrait.
 */
package plus.mcpe.mcpe_plus.model.bmob;

public interface SimpleJavxmlUser {
	String getObjectId();
	String getUsername();
	String getPortrait();
}
