/*
 * Lists locally stored items from a DataModelLocalImpl, showing each row's image, title, author,
 * time and state. Tapping a row opens a menu to install, uninstall, show details or delete and
 * uninstall. Install runs on a worker thread behind a loading dialog and posts its UI work back
 * with runOnUiThread. Details need a logged-in Bmob user; they open ContentActivity with the
 * item's id and category suffix.
 */
package plus.mcpe.mcpe_plus.view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

import plus.mcpe.mcpe_plus.ContentActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;

public class LocalDataView<M extends DataModelLocalImpl> extends DataView<M> {
	private final int columnWidth=190;
	public LocalDataView(Activity context, M dataModel, DisplayMetrics displayMetrics) {
		super(context,dataModel,displayMetrics);
		setAdapter(new LocalDataViewAdapter());
	}
	
	public class LocalDataViewAdapter extends RecyclerView.Adapter<LocalDataView<M>.ViewHolder> {
		@Override
		public LocalDataView<M>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder();
		}

		@Override
		public void onBindViewHolder(LocalDataView<M>.ViewHolder holder, int position) {
			// Each row's content is read from the model by adapter position.
			holder.setImage(model.getImageUri(position));
			holder.setText(model.getTitle(position),
					model.getAuthor(position),
					model.getTime(position),
					model.getState(position));
			holder.setId(model.getId(position),holder);
		}

		@Override
		public int getItemCount() {
			return model.getCount();
		}
	}

	public class ViewHolder extends DataView<M>.ViewHolder{
		AlertDialog dialog;
		public ViewHolder() {
			super();
		}

		public void setText(CharSequence title, CharSequence author, CharSequence time, CharSequence state){
			titleView.setText(title);
			authorView.setText(author);
			timeView.setText(time);
			// The state text is shown in the star view and made visible.
			starView.setText(state);
			starView.setVisibility(TextView.VISIBLE);
		}

		public void setState(String state){
			starView.setText(state);
			starView.setVisibility(TextView.VISIBLE);
		}

		/**
		 * Builds a new loading dialog on every call and stores it in dialog, so finishLoading
		 * dismisses the one shown last.
		 */
		public void showLoading(){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog=new AlertDialog.Builder(activity)
							.setView(R.layout.view_loading).create();
					if(! dialog.isShowing()){
						dialog.show();
					}
				}
			});
		}

		/**
		 * Posted from the same worker thread after showLoading, so it runs after the dialog has
		 * been created.
		 */
		public void finishLoading(){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
			});
		}

		public void setId(String id, final LocalDataView<M>.ViewHolder holder) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View v) {
					// Position is read at click time, not at bind time, so it follows rows that
					// moved since binding.
					int position=holder.getLayoutPosition();
					new AlertDialog.Builder(activity)
							.setTitle(model.getTitle(position))
							.setItems(new String[]{activity.getString(R.string.install),
									activity.getString(R.string.uninstall),
									activity.getString(R.string.info),
									activity.getString(R.string.delete_uninstall)
									}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try{
										switch (which){
											case 0:{
												new Thread(new Runnable() {
													@Override
													public void run() {
														// The worker thread shows the loading dialog before
														// install and dismisses it afterwards, whether
														// install succeeded or failed.
														showLoading();
														try{
															if(model.install(activity,position)){
																activity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		// Only a successful install refreshes the row;
																		// failures are shown as a Toast on the UI thread
																		// instead.
																		getAdapter().notifyItemChanged(position);
																	}
																});
															}
														}catch (final Exception e){
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(activity,e.toString(),Toast.LENGTH_LONG).show();
																}
															});
														}
														finishLoading();
													}
												}).start();
												break;
											}
											case 1:{
												// Uninstall runs on the UI thread; the row is
												// refreshed so it shows the new state.
												model.uninstall(activity,position);
												getAdapter().notifyItemChanged(position);
												break;
											}
											case 2:{
												// Opening the details page requires a logged-in user
												if(BmobUser.getCurrentUser()==null){
													Snackbar.make(LocalDataView.this,"尚未登陆无法打开",Snackbar.LENGTH_LONG).show();
													// Returns before the dismiss call below, so no
													// details page opens.
													return;
												}
												Intent intent=new Intent(activity, ContentActivity.class);
												// id comes from the value bound in setId; suffix is
												// the item's category followed by an underscore.
												intent.putExtra("id",id);
												intent.putExtra("suffix",model.getCategory(position)+"_");
												// On Lollipop and later, the image and star views
												// become shared elements named "robot" and "fab".
												if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
													activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity,
															Pair.create(imageView,"robot"),
															Pair.create(starView,"fab"))
															.toBundle());
												}else{
													activity.startActivity(intent);
												}
												activity.overridePendingTransition(R.anim.appear_slide_from_right,R.anim.fade1);
												break;
											}
											case 3:{
												// Uninstalls before removing the item from the
												// model, and only then tells the adapter to remove
												// the row.
												model.uninstall(activity,position);
												model.delete(position);
												getAdapter().notifyItemRemoved(position);
											}
										}
										dialog.dismiss();
									}catch (Exception e){
										dialog.dismiss();
										Snackbar.make(LocalDataView.this,e.toString(),Snackbar.LENGTH_LONG).show();
									}
								}
							})
							.setNegativeButton("取消",null)
							.show();
				}
			});
		}
	}
}
