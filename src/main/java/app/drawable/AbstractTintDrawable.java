/*
 * Declares a package-private abstract Drawable that also implements TintAwareDrawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

abstract class AbstractTintDrawable extends Drawable implements TintAwareDrawable {}
