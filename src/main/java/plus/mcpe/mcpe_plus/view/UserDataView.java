/*
 * Shows a UserDataModel's users as a vertical list of rows, each with a portrait, name and
 * optional signature. Paging is off, and row clicks go to the subclass's onItemClicked with the
 * row's current position.
 */
package plus.mcpe.mcpe_plus.view;

import android.app.Activity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.UserDataModel;

public abstract class UserDataView extends BaseDataView<UserDataModel> {
	public UserDataView(Activity context, UserDataModel dataModel, DisplayMetrics displayMetrics) {
		super(context, dataModel);
		// 4dp of top padding in pixels: density 2.0 gives 8px.
		int padding = (int) (4 * displayMetrics.density);
		setPadding(0, padding, 0, 0);
		setLayoutManager(new LinearLayoutManager(context));
		setVerticalScrollBarEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		model = dataModel;
		setItemAnimator(new DefaultItemAnimator());
		setAdapter(new Adapter());
	}

	@Override
	public boolean nextPage() {
		// Returns false, so no more pages are ever loaded.
		return false;
	}

	public abstract void onItemClicked(View view, int position);

	private class Adapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Rows read getUsers() by position while the count comes from getCount(), so
			// getCount() must not exceed the users list size.
			holder.setUp(model.getUsers().get(position).getPortrait(), model.getUsers().get(position).getUsername(), model.getUsers().get(position).getSignature());
		}

		@Override
		public int getItemCount() {
			return model.getCount();
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder {
		TextView userName, userSignature;
		ImageView userIcon;

		public ViewHolder() {
			// Inflated against this list for correct layout params but not attached; RecyclerView
			// attaches it.
			super(LayoutInflater.from(getContext()).inflate(R.layout.view_user_info, UserDataView.this, false));
			userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
			userName = (TextView) itemView.findViewById(R.id.user_name);
			userSignature = (TextView) itemView.findViewById(R.id.user_signature);
		}

		protected void setUp(String iconUri, String name, String signature) {
			userName.setText(name);
			// An empty or null signature hides its line; it is made visible again on bind since
			// holders are reused.
			if (TextUtils.isEmpty(signature)) {
				userSignature.setVisibility(GONE);
			} else {
				userSignature.setVisibility(VISIBLE);
				userSignature.setText(signature);
			}
			// DiskCacheStrategy.SOURCE caches the original downloaded image, not resized copies.
			Glide.with(getContext()).load(iconUri).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(userIcon);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the position at click time, so it matches the row even after items
					// move since binding.
					UserDataView.this.onItemClicked(view, getLayoutPosition());
				}
			});
		}
	}
}
