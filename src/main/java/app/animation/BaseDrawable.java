/*
 * Abstract Drawable subclass that adds no members of its own.
 */
package app.animation;

import android.graphics.drawable.Drawable;

abstract class BaseDrawable extends Drawable {}
