/*
 * Closes the activity with a slide-right transition when a touch moves mostly horizontally and
 * ends well to the right of where it began. ACTION_MOVE fixes the gesture's direction on its first
 * movement, and ACTION_UP checks that direction and the net displacement. onTouch returns false,
 * so the view still handles the touches.
 */
package plus.mcpe.mcpe_plus.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import plus.mcpe.mcpe_plus.R;

public class ScrollFinishListener implements View.OnTouchListener {
    private float motionX = 0.0F;
    private float motionY = 0.0F;
    private float totalX = 0.0F;
    private float totalY = 0.0F;
    private boolean isTouching = false;
private int motionstate=-1;//-1-->nothing;
//0-->vertical
//1-->horizontal
    private Activity activity;
    public ScrollFinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.isTouching = true;
                // totalX/Y keep the start point for the net swipe, while motionX/Y are updated on
                // each move for the step deltas.
                this.totalX = this.motionX = event.getRawX();
                this.totalY = this.motionY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if(this.isTouching) {
                    float disX = event.getRawX() - this.totalX;
                    float disY = event.getRawY() - this.totalY;
                    // Example: down at (100,300) and up at (220,340) give disX 120, disY 40 and a
                    // ratio of 0.33, so a horizontal gesture finishes the activity. Leftward
                    // swipes never do, because disX must exceed 50.
                    if(disX > 50.0F && Math.abs(disY / disX) < 0.5 && motionstate==1) {
                        this.activity.finish();
                        this.activity.overridePendingTransition(0, R.anim.fade_slide_to_right);
                    }
                }
motionstate=-1;
                this.isTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(this.isTouching) {
                    // Once motionstate is set it stays until the touch ends. Until then, a step
                    // with |dy/dx| of 0.6 or more is vertical and a flatter one is horizontal. A
                    // zero dx with a nonzero dy gives infinity and counts as vertical.
                    if((Math.abs((event.getRawY() - this.motionY) / (event.getRawX() - this.motionX)) >= 0.6) ||motionstate!=-1) {
                        if(motionstate==-1){
                            //判断垂直
                            motionstate=0;
                        }
                    } else {
                        //是水平
                        motionstate=1;
                    }
                }

                this.motionX = event.getRawX();
                this.motionY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_UP:motionstate=-1;
            default:
                break;
        }

        return false;
    }
}
