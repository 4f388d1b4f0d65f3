/*
 * Abstract per-index title, content and short-content accessors over BaseDataModel.
 */
package plus.mcpe.mcpe_plus.model;

public abstract class TextModel extends BaseDataModel {
    public abstract String getContent(int index);

    public abstract String getSimpleContent(int index);

    public abstract String getTitle(int index);
}
