/*
 * Shows the items of a DataModel as cards in a staggered vertical grid whose column count comes
 * from the screen width. DataViewAdapter binds each card from the model by position, and each
 * ViewHolder loads its image with Glide and then tints the card from that image's palette. A tap
 * goes through onClick, which asks for a login when no user is signed in and otherwise opens
 * ContentActivity for the item's id. A long press offers editing or opening to a user whose
 * isAncessor returns true. Exceptions thrown by the layout manager while scrolling are caught and
 * answered by rebinding the whole grid.
 */
package plus.mcpe.mcpe_plus.view;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;

import plus.mcpe.mcpe_plus.ContentActivity;
import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.account.AccountConstants;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.widget.CardView;

public class DataView<M extends DataModel> extends BaseDataView<M> {

    /**
     * Target card width in dp, used to pick the column count.
     */
    final int columnWidth = 190;
    Activity activity;

    public DataView(Activity activity, M model, DisplayMetrics metrics) {
        super(activity, model);
        this.activity = activity;
        // Puts 4 dp of padding around the grid, e.g. 8 px at density 2.
        int padding = (int) (4 * metrics.density);
        setPadding(padding, padding, padding, padding);
        // Screen width in dp divided by 190 and truncated: 1080 px at density 3 is 360 dp, giving
        // 1 column, which is then raised to 2, while 2560 px at density 2 gives 6.
        int columns = (int) (1.0f * metrics.widthPixels / metrics.density / columnWidth);
        // The count is capped at 6, and a single column becomes two.
        if (columns > 6)
            columns = 6;
        if (columns == 1)
            columns = 2;
        setVerticalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setItemAnimator(new DefaultItemAnimator());
        setAdapter(new DataViewAdapter());
        setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public void onScrollStateChanged(int state) {
                // A failure inside the layout manager is caught and the whole adapter is rebound,
                // so the exception does not leave this handler.
                try {
                    super.onScrollStateChanged(state);
                } catch (Exception e) {
                    getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    return super.scrollVerticallyBy(dx, recycler, state);
                } catch (Exception e) {
                    getAdapter().notifyDataSetChanged();
                    // After a failed scroll, returning 0 reports that nothing was scrolled.
                    return 0;
                }
            }
        });
    }

    public void onClick(DataView<M>.ViewHolder holder, int position) {
        final String id = model.getId(position);
        // With no signed-in user the item is not opened; a snackbar offers to add an account,
        // after which all activities are recreated, and any failure in doing so is ignored.
        if (BmobUser.getCurrentUser() == null)
            Snackbar.make(DataView.this, "尚未登录无法打开", Snackbar.LENGTH_SHORT)
                    .setAction("登录", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AccountConstants.addNewAccount(activity, new AccountManagerCallback<Bundle>() {
                                        @Override
                                        public void run(AccountManagerFuture<Bundle> future) {
                                            try {
                                                MainApplication.getInstance().recreateAllActivities();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            }
                    ).show();

        else
            click(holder, id, position);
    }

    /**
     * Click and long-click contract, addressed by holder and adapter position.
     */
    public abstract class DataViewCallBack {
        public abstract void onClick(DataView<M>.ViewHolder holder, int position);

        public abstract boolean onLongClick(DataView<M>.ViewHolder holder, int position);
    }

    /**
     * Only a user whose isAncessor returns true gets the menu; returning true then consumes the
     * long press, while false lets it pass on.
     */
    public boolean onLongClick(final DataView<M>.ViewHolder holder, final int position) {
        final String id = model.getId(position);
        JavxmlUser currentUser = BmobUser.getCurrentUser(JavxmlUser.class);
        if (currentUser != null && currentUser.isAncessor()) {
            new AlertDialog.Builder(activity)
                    .setItems(new String[]{"编辑", "打开"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 1 opens the content just as a tap would, and item 0 starts the
                            // edit screen.
                            if (which == 1) {
                                click(holder, id, position);
                            } else {
                                startEdit(id);
                            }
                        }
                    }).show();
            return true;
        }
        return false;
    }

    private void click(DataView.ViewHolder holder, String id, int position) {
        // The content screen receives the item id and the model category under the extra names id
        // and suffix.
        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("suffix", model.getCategory());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the card image is shared into the new screen under the transition
            // name robot; older versions use a slide-in animation pair instead.
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity, Pair.create(holder.imageView, "robot")).toBundle());
        } else {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.appear_slide_from_right, R.anim.fade1);
        }
    }

    private void startEdit(String id) {
        // Starts an activity in another package by explicit component, in a new task, passing the
        // object id.
        activity.startActivity(new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(new ComponentName("plus.tool.upload", "plus.tool.upload.MainActivity"))
                .putExtra("objectId", id));
    }

    public class DataViewAdapter extends Adapter<DataView<M>.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // There is a single view type, so every created row gets a fresh card holder built
            // from view_card.
            return new ViewHolder();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Each bind resets the image, texts, stars and listeners, because holders are reused
            // across positions.
            viewHolder.setImage(model.getImageUri(i));
            viewHolder.setText(model.getTitle(i), model.getAuthor(i), model.getTime(i));
            viewHolder.setId(model.getId(i), i);
            viewHolder.setStars(model.getStars(i));
        }

        @Override
        public int getItemCount() {
            return model.getCount();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        TextView titleView, authorView, timeView, starView;

        public ViewHolder() {
            // Inflated against the grid without being attached; setImage later casts the root to
            // CardView, so the layout's root must be that widget.
            super(activity.getLayoutInflater().inflate(R.layout.view_card, DataView.this, false));
            imageView = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title);
            authorView = (TextView) itemView.findViewById(R.id.author);
            starView = (TextView) itemView.findViewById(R.id.stars);
            timeView = (TextView) itemView.findViewById(R.id.time);
        }

        public void setImage(String url) {
            ((CardView) itemView).getChildAt(0).setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
            // An empty url hides the image and leaves only the default colour.
            if (url.equals("")) {
                imageView.setVisibility(GONE);
            } else {
                // A recycled card may have hidden its image for an earlier item.
                imageView.setVisibility(VISIBLE);
                try {
                    // Loads the url as a bitmap, caches the source data on disk and centre-crops
                    // the bitmap into the image view.
                    Glide.with(activity).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(new ImageViewTarget<Bitmap>(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            imageView.setImageBitmap(resource);
                            // Fades the bitmap in over 200 ms.
                            ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1.0f).setDuration(200).start();
                            // Palette works out the colours in the background and reports them in
                            // onGenerated.
                            Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    final CardView cardView = ((CardView) itemView);
                                    final int originColor = getResources().getColor(R.color.cardview_dark_background);
                                    float[] hsv = {0f, 0f, 0f};
                                    // Takes the dark vibrant swatch, or black when the palette has
                                    // none.
                                    Color.colorToHSV(palette.getDarkVibrantColor(Color.BLACK), hsv);
                                    // Halves the distance from the saturation to full saturation,
                                    // e.g. 0.4 becomes 0.7.
                                    hsv[1] = 1f - (1f - hsv[1]) / 2;
                                    final int targetColor = Color.HSVToColor(hsv);
                                    // Runs from 0 to 1 over 180 ms, and each frame blends the
                                    // default colour toward the target.
                                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            float percent = (float) animation.getAnimatedValue();
                                            int originA, originR, originG, originB, targetA, targetR, targetG, targetB, curA, curR, curG, curB;
                                            originA = Color.alpha(originColor);
                                            originR = Color.red(originColor);
                                            originG = Color.green(originColor);
                                            originB = Color.blue(originColor);
                                            targetA = Color.alpha(targetColor);
                                            targetR = Color.red(targetColor);
                                            targetG = Color.green(targetColor);
                                            targetB = Color.blue(targetColor);
                                            curA = interpolateChannel(originA, targetA, percent);
                                            curR = interpolateChannel(originR, targetR, percent);
                                            curG = interpolateChannel(originG, targetG, percent);
                                            curB = interpolateChannel(originB, targetB, percent);
                                            int curColor = Color.argb(curA, curR, curG, curB);
                                            cardView.getChildAt(0).setBackgroundColor(curColor);
                                        }

                                        private int interpolateChannel(int origin, int target, float percent) {
                                            // A linear blend truncated to int, e.g. from 40 to 200
                                            // at 0.25 gives 80.
                                            return (int) (origin * (1 - percent) + target * percent);
                                        }
                                    });
                                    animator.setDuration(180);
                                    animator.start();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Load errors are only printed, and the card keeps its reset colour.
                    e.printStackTrace();
                }
            }
        }

        public void setText(CharSequence title, CharSequence author, CharSequence time) {
            titleView.setText(title);
            authorView.setText(author);
            timeView.setText(time);
        }

        public void setStars(Integer stars) {
            // The stars label is made visible whenever a count is bound.
            starView.setText(stars.toString());
            starView.setVisibility(VISIBLE);
        }

        public void setId(String id, final int position) {
            // Both listeners capture the position of this bind, and the id is looked up again from
            // the model when the card is clicked.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataView.this.onClick(ViewHolder.this, position);
                }
            });
            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return DataView.this.onLongClick(ViewHolder.this, position);
                }
            });
        }
    }
}
