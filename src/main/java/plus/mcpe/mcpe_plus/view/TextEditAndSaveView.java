/*
 * Shows a text that one button switches into an editable field and saves back. The button toggles
 * between display mode (TextView and edit icon) and edit mode (EditText and save icon). Leaving
 * edit mode copies the edited text into the TextView and passes it to the OnSaveListener if one is
 * set. Editing starts disabled, and setCanEdit(true) only reveals the button.
 */
package plus.mcpe.mcpe_plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import plus.mcpe.mcpe_plus.R;

public class TextEditAndSaveView extends FrameLayout {
    boolean isEditing;
    EditText editView;
    ImageView editBtn;
    TextView textView;
    OnSaveListener listener;
    private final String androidNamespace = "http://schemas.android.com/apk/res/android";

    public TextEditAndSaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout's first three children must be, in order, a TextView, an EditText and an
        // ImageView, or the casts below fail.
        LinearLayout layout = (LinearLayout) inflate(context, R.layout.view_texteditandsave, null);
        addView(layout);
        textView = (TextView) layout.getChildAt(0);
        editView = (EditText) layout.getChildAt(1);
        editBtn = (ImageView) layout.getChildAt(2);
        // Only android:text and android:hint given as resource references are picked up; a literal
        // string has no resource id, so the -1 default skips it. This constructor needs a non-null
        // AttributeSet, as when the view is inflated from XML.
        int resId = attrs.getAttributeResourceValue(androidNamespace, "text", -1);
        if (resId != -1) setText(resId);
        resId = attrs.getAttributeResourceValue(androidNamespace, "hint", -1);
        if (resId != -1) setHint(resId);

        editBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditing) {
                    editView.setVisibility(GONE);
                    textView.setVisibility(VISIBLE);
                    CharSequence text = editView.getText();
                    textView.setText(editView.getText());
                    if (listener != null)
                        listener.onSave(text);
                    editBtn.setImageResource(R.mipmap.edit);
                    isEditing = false;
                } else {
                    textView.setVisibility(GONE);
                    editView.setVisibility(VISIBLE);
                    editBtn.setImageResource(R.mipmap.save);
                    isEditing = true;
                }

            }
        });
        setCanEdit(false);
    }

    public void setCanEdit(boolean canEdit) {
        if (canEdit) editBtn.setVisibility(VISIBLE);
        else {
            editView.setVisibility(GONE);
            editBtn.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
        }
    }

    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

    /**
     * Both views get the same text, so edit mode opens with what was displayed.
     */
    public void setText(int resId) {
        textView.setText(resId);
        editView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        editView.setText(text);
    }

    public void setHint(int resId) {
        textView.setHint(resId);
        editView.setHint(resId);
    }

    public interface OnSaveListener {
        void onSave(CharSequence text);
    }
}
