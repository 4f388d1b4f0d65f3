/*
 * Searches shared content by text entered in a toolbar field and shows the matches in a DataView.
 * The view starts on an empty placeholder model. Pressing Enter builds a search model, and only
 * when that model has refreshed is it swapped into the view, with the adapter told which rows left
 * and which arrived. Editing the text again clears the results by swapping back to an empty model.
 */
package plus.mcpe.mcpe_plus;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.DataModelSearchImpl;
import plus.mcpe.mcpe_plus.view.DataView;

public class SearchActivity extends BaseActivity {

    EditText edit_search;
    DataView<DataModel> dataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The window background and status bar are set transparent, so the screen appears over the
        // previous one.
        getWindow().setBackgroundDrawableResource(R.color.tr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTranslucent));
        }
        initEditText();
        initDataView();
    }

    public void back(View view) {
        finish();
    }

    private void initEditText() {
        edit_search = (EditText) findViewById(R.id.edit_search);
        edit_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // Only the key-down of Enter starts a search; returning true consumes that key so
                // the field gets no newline.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String input = edit_search.getText().toString().trim();
                    startSearch(input);
                    flag = true;
                }
                return flag;
            }
        });
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                // 文本变化事件
                if (dataView != null) {
                    // The old row count is read before the swap, so the adapter can be told
                    // exactly how many rows to drop.
                    int size = dataView.model.getCount();
                    dataView.model = new DataModelImpl("empty", SearchActivity.this) {
                        @Override
                        public void refresh(boolean isCacheFirst) {
                            jsonArray = new JSONArray();
                        }
                    };
                    dataView.getAdapter().notifyItemRangeRemoved(0, size);
                }
            }
        });
    }

    protected void initDataView() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Placeholder model whose refresh just sets an empty array, so the view starts with zero
        // rows and never queries.
        dataView = new DataView<DataModel>(SearchActivity.this, new DataModelImpl("empty", this) {
            @Override
            public void refresh(boolean isCacheFirst) {
                jsonArray = new JSONArray();
            }
        }, metric);
        LinearLayout l = (LinearLayout) findViewById(R.id.parent);
        l.addView(dataView);
    }

    private void startSearch(String input) {
        // Blank or all-space input is ignored, because the text is trimmed before this check.
        if (!input.equals("")) {
            dataView.getRefreshListener().setRefreshing(true);
            final DataModel dataModel = new DataModelSearchImpl(this, input);
            // The view keeps its current model until the new one has loaded; then old rows are
            // removed and new ones inserted. For example, 5 old and 3 new results give remove(0,
            // 5) then insert(0, 3).
            dataModel.addRefreshedCallback(new Runnable() {
                @Override
                public void run() {
                    int old = dataView.model.getCount();
                    dataView.model = dataModel;
                    int count = dataView.model.getCount();
                    dataView.getRefreshListener().setRefreshing(false);
                    dataView.getAdapter().notifyItemRangeRemoved(0, old);
                    dataView.getAdapter().notifyItemRangeInserted(0, count);
                }
            });
            dataModel.refresh(false);
        }
    }
}
