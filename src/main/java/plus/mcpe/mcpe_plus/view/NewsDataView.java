/*
 * Shows a news model as a vertical, scrollable list of cards. The adapter asks the model for its
 * count and, for each position, for a title, summary, time and id. Each bound card shows those
 * texts and, when tapped, starts NewsActivity with the item's id under the "id" extra. The model
 * is assigned before the adapter is set because binding reads it.
 */
package plus.mcpe.mcpe_plus.view;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import plus.mcpe.mcpe_plus.NewsActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.TextModelNews;

public class NewsDataView extends BaseDataView<TextModelNews> {

    private Activity activity;

    public NewsDataView(Activity activity, TextModelNews m, DisplayMetrics metrics) {
        super(activity, m);
        this.activity = activity;
        // Converts 4dp to pixels and truncates the result, so density 1.5 gives 6 px; it is used
        // only as top padding.
        int i = (int) (4 * metrics.density);
        setPadding(0, i, 0, 0);
        setLayoutManager(new LinearLayoutManager(activity));
        setVerticalScrollBarEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        model = m;
        setItemAnimator(new DefaultItemAnimator());
        setAdapter(new DataViewAdapter());

    }

    @Override
    public Adapter getAdapter() {
        return super.getAdapter();
    }

    class DataViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every item uses the same card layout, so viewType and parent are ignored and the
            // holder inflates against the list itself.
            return new ViewHolder();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setText(model.getTitle(position), model.getSimpleContent(position), model.getTime(position));
            // The click listener is replaced on every bind, so a recycled card opens the item it
            // now shows, not the one it was created for.
            holder.setId(model.getId(position), position);
        }

        @Override
        public int getItemCount() {
            return model.getCount();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView summaryView;
        private TextView timeView;

        public ViewHolder() {
            // Passing the list as parent with attachToRoot false lets the card's layout_*
            // attributes resolve, while the RecyclerView still does the attaching.
            super(activity.getLayoutInflater().inflate(R.layout.view_card_news, NewsDataView.this, false));
            titleView = (TextView) itemView.findViewById(R.id.title);
            summaryView = (TextView) itemView.findViewById(R.id.summary);
            timeView = (TextView) itemView.findViewById(R.id.time);
        }

        public void setText(CharSequence title, CharSequence content, CharSequence time) {
            titleView.setText(title);
            summaryView.setText(content);
            timeView.setText(time);
        }


        public void setId(final String id, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    Intent intent = new Intent(activity, NewsActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);

                }
            });
        }
    }
}
