/*
 * Acts as a loading screen that forwards to the activity named in the "switch_target" extra. The
 * static getIntent builds the launching intent. When a model is passed in, it parks that model in
 * SuperDataModelDatabase under this class as the key. onCreate takes the parked model, starts its
 * refresh and removes it from the map. The jump happens only when the enter animation has
 * completed and either there is no model or its refresh has finished. canJump and missedJump let
 * whichever of those two events comes second perform the jump.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import plus.mcpe.mcpe_plus.model.BaseDataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;

public class SwitchActivityActivity extends Activity {
    /**
     * False while a parked model is still refreshing.
     */
    boolean canJump = true;
    boolean hasDataModel;
    /**
     * Set once the enter animation has ended, so a refresh finishing later knows it must jump
     * itself.
     */
    boolean missedJump = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(2000, 2000);
        setContentView(R.layout.view_loading);

        // A recreated screen finds the model already taken out of the map and waits for the
        // animation alone.
        if (hasDataModel = getIntent().getBooleanExtra("switch_hasmodel", false)
                && SuperDataModelDatabase.getMap(SwitchActivityActivity.class) != null) {
            // hasDataModel receives the whole && result, since assignment binds looser than &&;
            // clearing canJump holds the jump until the refresh callback runs.
            canJump = false;
            BaseDataModel model = SuperDataModelDatabase.getMap(SwitchActivityActivity.class);
            model.addRefreshedCallback(new Runnable() {
                @Override
                public void run() {
                    canJump = true;
                    // Jumps only if the animation has already ended; otherwise
                    // onEnterAnimationComplete will do it.
                    if (missedJump)
                        jump();
                }
            });
            model.refresh(false);
            // Removed right after the refresh starts, so the map no longer holds the model.
            SuperDataModelDatabase.removeMap(SwitchActivityActivity.class);
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        missedJump = true;
        // With no parked model canJump is still true, so the jump happens as soon as the animation
        // ends.
        if (canJump) {
            jump();
        }
    }
    private void jump() {
        try {
            // The incoming intent is retargeted rather than copied, so all of its extras reach the
            // target. A bad class name is printed and the screen stays open.
            startActivity(getIntent().setClass(this, Class.forName(getIntent().getStringExtra("switch_target"))));
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            finish();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Static helper that overloads Activity.getIntent by its parameters. A given dataForIntent is
     * retargeted to this class and returned as the same object. A model goes into the map with
     * "switch_hasmodel" true; otherwise the flag is false.
     */
    public static Intent getIntent(Context origin, Class targetActivity, @Nullable Intent dataForIntent, @Nullable BaseDataModel model) {
        Intent intent;
        if (dataForIntent != null)
            intent = dataForIntent.setClass(origin, SwitchActivityActivity.class);
        else
            intent = new Intent(origin, SwitchActivityActivity.class);
        intent.putExtra("switch_target", targetActivity.getName());
        if (model != null) {
            SuperDataModelDatabase.addMap(SwitchActivityActivity.class, model);
            intent.putExtra("switch_hasmodel", true);
        } else {
            intent.putExtra("switch_hasmodel", false);
        }
        return intent;
    }
}
