/*
 * Loads an Interpolator from a resource id by delegating to the platform AnimationUtils.
 */
package app.animation;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public abstract class AnimationHelper {
    public static Interpolator loadInterpolator(Context context, int interpolatorResId) {
        return AnimationUtils.loadInterpolator(context, interpolatorResId);
    }
}
