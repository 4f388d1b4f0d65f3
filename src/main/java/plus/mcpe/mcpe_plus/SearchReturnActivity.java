/*
 * Reuses the search screen as a picker: tapping a result returns its id and title to the caller
 * instead of opening it. initDataView is overridden to install a DataView whose holders set that
 * click handling. Leaving without a pick yields RESULT_CANCELED.
 */
package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.view.DataView;

public class SearchReturnActivity extends SearchActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set as the default so that backing out reports no choice; only a tap on a result
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void initDataView() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        dataView = new SearchDataView(new DataModelImpl("empty", this) {
            @Override
            public void refresh(boolean isCacheFirst) {
                jsonArray = new JSONArray();
            }
        }, metric);
        LinearLayout l = (LinearLayout) findViewById(R.id.parent);
        l.addView(dataView);
    }

    public class SearchDataView extends DataView<DataModel> {

        public SearchDataView(DataModel model, DisplayMetrics metrics) {
            super(SearchReturnActivity.this, model, metrics);
            // Replaces the default adapter so rows are built as Holder, which carries the
            // return-on-click behavior.
            setAdapter(new ViewAdapter());
        }

        class ViewAdapter extends DataViewAdapter {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder();
            }
        }

        class Holder extends ViewHolder {

            @Override
            public void setId(String id, final int position) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("id", model.getId(position));
                        intent.putExtra("title", model.getTitle(position));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
    }
}
