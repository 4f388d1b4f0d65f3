/*
 * A DataView that scrolls horizontally and sizes each item from the screen width, so that a few
 * items fit across the screen.
 */
package plus.mcpe.mcpe_plus.view;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import plus.mcpe.mcpe_plus.model.DataModel;

public class HorizontalDataView<M extends DataModel> extends DataView<M> {
	DisplayMetrics metrics;
	public HorizontalDataView(Activity ac, M model, DisplayMetrics metrics) {
		super(ac,model,metrics);
		// Holders are created later, in onCreateViewHolder, when metrics is already set.
		this.metrics=metrics;
		setLayoutManager(new LinearLayoutManager(ac,LinearLayoutManager.HORIZONTAL,false));
		setAdapter(new HorizontalDataViewAdapter());
	}

	public class HorizontalDataViewAdapter extends DataView<M>.DataViewAdapter {
		public HorizontalDataViewAdapter() {
			super();
		}

		@Override
		public DataView<M>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new HorizontalViewHolder();
		}
	}

	public class HorizontalViewHolder extends DataView<M>.ViewHolder {
		public HorizontalViewHolder() {
			super();
			// Items per screen equals the screen width in dp divided by columnWidth, capped at 6,
			// and a value of exactly 1 is raised to 2.
			float pre=((metrics.widthPixels/metrics.density))/columnWidth;
			if(pre>6) pre=6;
			if(pre==1) pre=2;
			// Width is the screen width over that count, divided by 1.3, e.g. 1080 px and 2 items
			// give 415; the image height matches it.
			itemView.getLayoutParams().width=(int)(metrics.widthPixels/pre/1.3);
			imageView.getLayoutParams().height=((int)(metrics.widthPixels/pre/1.3));
		}
	}
}
