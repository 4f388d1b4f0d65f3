/*
 * A carousel view: a ViewPager inflated from view_scrolldata shows one page per image, and each
 * page is an ImageView wrapped in a full-size LinearLayout. Pages come from URLs, which initImages
 * loads with Glide, or from ImageViews given directly. While the view is attached, a background
 * thread sends a message every four seconds to the handler. The handler moves to the next page and
 * wraps to the first, but only after startScroll and only while the pager is idle. ScrollAnimator
 * tracks the pager's scroll state for that check and shifts the images during a swipe.
 */
package plus.mcpe.mcpe_plus.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import plus.mcpe.mcpe_plus.R;

public class AutoScrollImageView extends FrameLayout {
    List<String> imgUrls;
    /**
     * images and layouts are parallel lists: entry i of layouts wraps images.get(i), and
     * instantiateItem hands out layouts by position.
     */
    List<ImageView> images;
    List<LinearLayout> layouts=new ArrayList<>();
    LinearLayout point_layout;
    ViewPager viewPager;
    /**
     * startScroll and stopScroll switch isScroll, and canScroll is true only while the pager is
     * idle. Both must be true for a timer tick to move the page.
     */
    boolean isScroll=false;
    boolean canScroll =true;
    Thread ticker;
    public AutoScrollImageView ( Context context) {
        super(context);
       this. addView(LayoutInflater.from(context).inflate(R.layout.view_scrolldata,null));
        // onFinishInflate does not run for a view built in code.
        viewPager=(ViewPager)findViewById(R.id.scroll_pager);
        point_layout=(LinearLayout) findViewById(R.id.point_layout);
    }
    public AutoScrollImageView (Context context, AttributeSet attrs) {
        super(context, attrs);
       this. addView(LayoutInflater.from(context).inflate(R.layout.view_scrolldata,null));
    }

    /**
     * The tick thread runs while the view is in a window: it starts here and is interrupted when
     * the view leaves, so a list row that comes back starts a new one.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ticker=new Thread(runnable);
        ticker.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        ticker.interrupt();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view is inflated from XML; the one-argument
        // constructor sets viewPager and point_layout itself.
        viewPager=(ViewPager)findViewById(R.id.scroll_pager);
        point_layout=(LinearLayout) findViewById(R.id.point_layout);
    }

    /**
     * When the list is null these getters return a fresh empty list, so changes made to it are not
     * kept by the view.
     */
    public List<String> getImgUrls() {
        return imgUrls != null ? imgUrls : new ArrayList<String>();
    }

    public List<ImageView> getImages() {
        return images != null ? images : new ArrayList<ImageView>();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setImagUrls ( List<String> imageurls) {
        if(imgUrls==null){

        }
        imgUrls=imageurls;
        // A null list keeps the old pages but replaces imgUrls; an empty one clears them.
        if(imgUrls==null){return;}
        initImages();
        initViewPager();
    }
    /**
     * Replaces all pages. imgUrls is left as is, and scrollTo still goes by its size.
     */
    public void setImageViews(List<ImageView> image){
        this.images=image;
        layouts.clear();
        for (ImageView view:image) {
            LinearLayout layout=new LinearLayout(getContext());
            layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
            layout.addView(view);
            layouts.add(layout);
        }
        initViewPager();
        setVisibility(View.VISIBLE);
    }
    /**
     * The first URL creates the list and sets a new adapter. Later URLs rebuild every page from
     * the full list and notify the existing adapter, which then drops and recreates all pages
     * because getItemPosition returns POSITION_NONE.
     */
    public void addImageUrl(String url){
       boolean isUrlEmpty=imgUrls==null;
        if(isUrlEmpty){
            imgUrls=new ArrayList<>();
            imgUrls.add(url);
            initImages();
            initViewPager();
        }else {
            imgUrls.add(url);
            initImages();
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Unlike addImageUrl, this appends only the one new page and leaves imgUrls unchanged.
     */
    public void addImage(ImageView img){
        boolean isimgEmpty=images==null;
        LinearLayout layout=new LinearLayout(getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        img.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        layout.addView(img);
        layouts.add(layout);
        if(isimgEmpty){
            images=new ArrayList<>();
            images.add(img);

            initViewPager();
        }else {
            images.add(img);

            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    public void startScroll(){
        isScroll=true;
    }
    public void stopScroll(){
        isScroll=false;
    }
    public void scrollTo(int position){
        if(imgUrls==null||imgUrls.size()==0){
            return;
        }else {
            viewPager.setCurrentItem(position);
        }
    }
    /**
     * Rebuilds images and layouts from scratch for every URL. A URL whose path names an existing
     * file is loaded with memory and disk caching turned off, so a changed local file shows its
     * new content. Anything else, such as a web address, loads with Glide's default caching. Each
     * image shows the bg_green placeholder until it arrives.
     */
    private void initImages(){
        this.images=new ArrayList<>();
        layouts.clear();
        for (int i=0;i<imgUrls.size();i++){
            String imageUrl=imgUrls.get(i);
            boolean isFirst=false;
            if(!new File(Uri.parse(imageUrl).getPath()).exists()){
                isFirst=true;
            }

            ImageView image=new ImageView(getContext());
            image.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
          image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(isFirst){
            Glide.with(getContext())
                .load(imageUrl)
                .placeholder(R.drawable.bg_green)
                .centerCrop()
                .into(image);
        }else {
            Glide.with(getContext())
                .load(imageUrl)
                .skipMemoryCache( true )
                    .diskCacheStrategy( DiskCacheStrategy.NONE )
                    .placeholder(R.drawable.bg_green)
                .centerCrop()
                .into(image);
        }
            if(this.images.size()>i)
            this.images.set(i,image);
            else {
                this.images.add(image);
            }
            LinearLayout layout=new LinearLayout(getContext());
            layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
            layout.addView(image);
            layouts.add(layout);
        }
    }

    /**
     * Sets a fresh adapter over images and layouts and a new ScrollAnimator, replacing any earlier
     * ones. images must be non-null before this runs.
     */
    private void initViewPager(){
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object obj) {
                return view == obj;
            }


            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so
                // rebuilt layouts appear.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
               LinearLayout image_to_view = layouts.get(position);
                container.addView(image_to_view);
                return image_to_view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
               // Removes the page the pager holds: layouts may already have been rebuilt with new
               // pages when the pager removes old ones.
               container.removeView((View) object);
            }

        });
        viewPager.setOnPageChangeListener(new ScrollAnimator());
    }

    /**
     * The handler is created as the view is built, so it runs its messages on that thread's looper
     * and changes the pager there rather than on the ticker thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(canScroll&&isScroll){
                int index=viewPager.getCurrentItem();
                index++;
                // Wraps to the first page after the last. With 3 pages, index 2 goes to 0.
                if(index>=getImages().size()){
                    index=0;
                }
                viewPager.setCurrentItem(index);
            }
        }
    };

    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            while (true){
                try {
                    // The thread sleeps before each tick, so the first page change comes at least
                    // four seconds after attaching.
                    Thread.sleep(4000);
                    if(handler==null)
                        break;
                    handler.sendEmptyMessage(0);

                }catch (InterruptedException e){
                    // Interrupted when the view leaves its window.
                    break;
                }
            }
        }
    };

    public class ScrollAnimator implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          ImageView this_img=  images.get(position);
            // Example: positionOffset 0.5 and positionOffsetPixels 300 give this page's image a
            // shift of 300 - 300*0.5/3 = 250 pixels.
            this_img.setTranslationX(positionOffsetPixels-positionOffsetPixels*positionOffset/3);
            // The last page has no next image. For the next image, a zero offset is replaced by
            // 0.0001 to avoid dividing by zero.
            if(position!=images.size()-1){
                ImageView next_img=  images.get(position+1);
                next_img.setTranslationX(positionOffsetPixels-positionOffsetPixels*(2-positionOffset)/3-positionOffsetPixels*2/(positionOffset==0?0.0001f:positionOffset)/3);
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // State 0 is ViewPager.SCROLL_STATE_IDLE, so the handler's ticks are ignored during a
            // drag or settle.
            canScroll=state==0;
        }
    }
}
