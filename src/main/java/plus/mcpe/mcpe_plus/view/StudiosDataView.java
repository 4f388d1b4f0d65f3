/*
 * Lays out studio cards in a staggered vertical grid whose column count follows the screen width.
 * For each position the adapter asks the model for an image URI, title, member and star texts,
 * time and id. The holder loads the image with Glide, tints the card from a Palette of that
 * bitmap, fills in the texts and sets a click that opens StudioActivity with the id under "id".
 */
package plus.mcpe.mcpe_plus.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.StudioActivity;
import plus.mcpe.mcpe_plus.model.StudioDataModel;
import plus.mcpe.mcpe_plus.widget.CardView;

public class StudiosDataView extends BaseDataView<StudioDataModel> {
    private final int columnWidth = 230;
    Activity activity;
    private int currentPage = 0;

    public StudiosDataView(final Activity activity, StudioDataModel m, DisplayMetrics metrics) {
        super(activity, m);
        this.activity = activity;
        // Converts 4dp to pixels and truncates it, then pads all four sides; density 1.5 gives 6
        // px.
        final int i = (int) (4 * metrics.density);
        setPadding(i, i, i, i);
        // one column per 230dp of screen width
        int n = (int) (metrics.widthPixels / metrics.density / columnWidth);
        // For example, 1080 px at density 3 is 360dp, and 360/230 truncates to 1 column; 2560 px
        // at density 2 is 1280dp, which gives 5. Counts above 7 drop to 6, while exactly 7 is
        // kept.
        if (n > 7) n = 6;
        setLayoutManager(new StaggeredGridLayoutManager(n, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public void onScrollStateChanged(int state) {
                // An exception from the default scroll-state handling is swallowed and answered
                // with notifyDataSetChanged, which rebinds every item.
                try {
                    super.onScrollStateChanged(state);
                } catch (Exception e) {
                    getAdapter().notifyDataSetChanged();
                }

            }
        });
        setVerticalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        model = m;
        setItemAnimator(new DefaultItemAnimator());
        setAdapter(new DataViewAdapter());

    }


    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        TextView titleView;
        TextView memberView;
        TextView starView;
        TextView timeView;

        public ViewHolder() {
            super(activity.getLayoutInflater().inflate(R.layout.view_card_studio, StudiosDataView.this, false));
            imageView = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title);
            memberView = (TextView) itemView.findViewById(R.id.members);
            starView = (TextView) itemView.findViewById(R.id.stars);
            timeView = (TextView) itemView.findViewById(R.id.time);


        }

        public void setImage(String uri) {
            // An empty URI skips loading, so the image view keeps whatever it last showed.
            if (!uri.equals(""))
                try {
                    Glide.with(activity).load(uri).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                            centerCrop().into(new ImageViewTarget<Bitmap>(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            imageView.setImageBitmap(resource);
                            Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    float[] f = new float[]{0, 0, 0};
                                    Color.colorToHSV(palette.getDarkVibrantColor(Color.BLACK), f);
                                    // Halves the distance to full saturation: 0.4 becomes 1 -
                                    // 0.6/2 = 0.7. For the black fallback, saturation goes from 0
                                    // to 0.5, but value stays 0, so it is still black.
                                    f[1] = 1 - (1 - f[1]) / 2;
                                    int color = Color.HSVToColor(f);
                                    // The darkened vibrant colour fills the text strip. The card's
                                    // first child gets the light vibrant colour, falling back to
                                    // light muted, then white.
                                    itemView.findViewById(R.id.text_back).setBackgroundColor(color);
                                    ((CardView) itemView).getChildAt(0).setBackgroundColor(palette.getLightVibrantColor(palette.getLightMutedColor(Color.WHITE)));
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Errors while setting up the request are only printed, and the card keeps its
                    // texts and its click.
                    e.printStackTrace();
                }

        }

        public void setText(CharSequence title, CharSequence member, CharSequence star, CharSequence time) {
            titleView.setText(title);
            memberView.setText(member);
            starView.setText(star);
            timeView.setText(time);

        }

        public void setLink(final String objectId) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    Intent intent = new Intent(activity, StudioActivity.class);
                    intent.putExtra("id", objectId);
                    activity.startActivity(intent);
                    // Below API 21 the opened activity slides in from the right with this pair of
                    // animations; newer versions keep the default transition.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        activity.overridePendingTransition(R.anim.appear_slide_from_right, R.anim.fade1);
                }
            });
        }
    }

    class DataViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Texts and the click target are reset on every bind, so a recycled card follows its
            // new position.
            holder.setImage(model.getImageUri(position));
            holder.setText(model.getTitle(position), model.getMembers(position), model.getStars(position), model.getTime(position));
            holder.setLink(model.getId(position));
        }

        @Override
        public int getItemCount() {
            return model.getCount();
        }

    }


}
