/*
 * Builds styled text piece by piece with a fluent builder. Each text or append call closes the
 * current segment: it appends that segment to an internal SpannableStringBuilder, applies the
 * styles set since the previous segment, then starts the next segment. Style fields are pending
 * state that applySpans consumes and resets, so a style covers only the segment it was set on.
 * build flushes the last segment and returns the result.
 */
package cn.pribetra.app.uilts;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public class SpanUtils {

    /**
     * Starts a builder whose first segment is text; styles set next apply to that segment.
     */
    public static SpanBuilder create(@NonNull CharSequence text) {
        return new SpanBuilder(text);
    }

    public static class SpanBuilder {
        /**
         * Sentinel meaning no color is set, for the foreground, background and quote colors. A
         * caller color equal to 0x555555 is treated as unset and produces no span.
         */
        private int defaultColor = 0x555555;
        private CharSequence text;
        /**
         * Flags for the next segment's spans, reset to exclusive-exclusive after each segment, so
         * text inserted later at a span's edge does not take its style.
         */
        private int spanFlags;
        @ColorInt
        private int foregroundColor;
        @ColorInt
        private int backgroundColor;
        private boolean hasLeadingMargin;
        private int leadingFirst;
        private int leadingRest;
        @ColorInt
        private int quoteColor;
        private boolean hasBullet;
        private int bulletGap;
        private int bulletColor;
        /**
         * -1 marks the relative size and horizontal scale as unset.
         */
        private float relativeSizeValue;
        private float scaleXValue;
        private boolean strikethrough;
        private boolean underlined;
        private boolean superscript;
        private boolean subscript;
        private boolean bold;
        private boolean italic;
        private boolean boldItalic;
        private String typeface;
        private Layout.Alignment alignment;
        private Uri uri;
        /**
         * The has* flags record which image source was set for the current segment.
         */
        private boolean hasUri;
        @DrawableRes
        private int resId;
        private boolean hasResId;
        private ClickableSpan clickSpan;
        private String url;
        private boolean hasBlur;
        private float blurRadius;
        private BlurMaskFilter.Blur blurStyle;
        /**
         * The accumulated output; segments are only ever appended, never rewritten.
         */
        private SpannableStringBuilder spannable;
        private Bitmap bitmap;
        private boolean hasBitmap;
        private Drawable drawable;
        private boolean hasDrawable;

        /**
         * Colors start at the sentinel and sizes at -1, so the first segment gets no spans unless
         * a setter is called.
         */
        private SpanBuilder(@NonNull CharSequence text) {
            this.text = text;
            spanFlags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
            foregroundColor = defaultColor;
            backgroundColor = defaultColor;
            quoteColor = defaultColor;
            relativeSizeValue = -1;
            scaleXValue = -1;
            spannable = new SpannableStringBuilder();
        }

        private void applySpans() {
            // start and end bound exactly the segment just appended. Example: after "Hi " a
            // segment "Bob" gets start 3 and end 6.
            int start = spannable.length();
            spannable.append(text);
            int end = spannable.length();

            if (foregroundColor != defaultColor) {
                spannable.setSpan(new ForegroundColorSpan(foregroundColor), start, end, spanFlags);
                // Resetting each style right after use is what confines it to one segment.
                foregroundColor = defaultColor;
            }
            if (backgroundColor != defaultColor) {
                spannable.setSpan(new BackgroundColorSpan(backgroundColor), start, end, spanFlags);
                backgroundColor = defaultColor;
            }
            if (hasLeadingMargin) {
                spannable.setSpan(new LeadingMarginSpan.Standard(leadingFirst, leadingRest), start, end, spanFlags);
                hasLeadingMargin = false;
            }
            if (quoteColor != defaultColor) {
                // Quote and bullet spans use flags 0 rather than spanFlags; they are paragraph
                // styles laid over the segment's range.
                spannable.setSpan(new QuoteSpan(quoteColor), start, end, 0);
                quoteColor = defaultColor;
            }
            if (hasBullet) {
                spannable.setSpan(new BulletSpan(bulletGap, bulletColor), start, end, 0);
                hasBullet = false;
            }
            if (relativeSizeValue != -1) {
                spannable.setSpan(new RelativeSizeSpan(relativeSizeValue), start, end, spanFlags);
                relativeSizeValue = -1;
            }
            if (scaleXValue != -1) {
                spannable.setSpan(new ScaleXSpan(scaleXValue), start, end, spanFlags);
                scaleXValue = -1;
            }
            if (strikethrough) {
                spannable.setSpan(new StrikethroughSpan(), start, end, spanFlags);
                strikethrough = false;
            }
            if (underlined) {
                spannable.setSpan(new UnderlineSpan(), start, end, spanFlags);
                underlined = false;
            }
            if (superscript) {
                spannable.setSpan(new SuperscriptSpan(), start, end, spanFlags);
                superscript = false;
            }
            if (subscript) {
                spannable.setSpan(new SubscriptSpan(), start, end, spanFlags);
                subscript = false;
            }
            if (bold) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, spanFlags);
                bold = false;
            }
            if (italic) {
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, end, spanFlags);
                italic = false;
            }
            if (boldItalic) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, spanFlags);
                boldItalic = false;
            }
            if (typeface != null) {
                spannable.setSpan(new TypefaceSpan(typeface), start, end, spanFlags);
                typeface = null;
            }
            if (alignment != null) {
                spannable.setSpan(new AlignmentSpan.Standard(alignment), start, end, spanFlags);
                alignment = null;
            }
            // When several image sources are set, the bitmap wins, then the drawable, then the
            // URI, then the resource id. Sources not used stay pending and apply to the next
            // segment.
            if (hasBitmap || hasDrawable || hasUri || hasResId) {
                if (hasBitmap) {
                    // The bitmap, URI and resource forms take the application context from
                    // AppContext.getApp(). The image is drawn in place of the segment's
                    // characters.
                    spannable.setSpan(new ImageSpan(AppContext.getApp(), bitmap), start, end, spanFlags);
                    bitmap = null;
                    hasBitmap = false;
                } else if (hasDrawable) {
                    spannable.setSpan(new ImageSpan(drawable), start, end, spanFlags);
                    drawable = null;
                    hasDrawable = false;
                } else if (hasUri) {
                    spannable.setSpan(new ImageSpan(AppContext.getApp(), uri), start, end, spanFlags);
                    uri = null;
                    hasUri = false;
                } else {
                    spannable.setSpan(new ImageSpan(AppContext.getApp(), resId), start, end, spanFlags);
                    resId = 0;
                    hasResId = false;
                }
            }
            if (clickSpan != null) {
                spannable.setSpan(clickSpan, start, end, spanFlags);
                clickSpan = null;
            }
            if (url != null) {
                spannable.setSpan(new URLSpan(url), start, end, spanFlags);
                url = null;
            }
            if (hasBlur) {
                spannable.setSpan(new MaskFilterSpan(new BlurMaskFilter(blurRadius, blurStyle)), start, end, spanFlags);
                hasBlur = false;
            }
            spanFlags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        }

        /**
         * Flushes the current segment with its pending styles, then makes the new text current;
         * styles set after this call apply to the new text.
         */
        public SpanBuilder text(@NonNull CharSequence text) {
            applySpans();
            this.text = text;
            return this;
        }

        public SpanBuilder append(@NonNull CharSequence text) {
            // Same as text; both close the current segment.
            return text(text);
        }

        public SpanBuilder setBold() {
            // Alias of bold.
            return bold();
        }

        public SpanBuilder setForegroundColor(@ColorInt int color) {
            // Alias of foregroundColor.
            return foregroundColor(color);
        }

        public SpannableStringBuilder build() {
            // Runs applySpans, which appends the current text again on every call, so build is
            // meant to be the last call.
            applySpans();
            return spannable;
        }

        public SpanBuilder bold() {
            // Sets a pending style, consumed by the next text, append or build call.
            bold = true;
            return this;
        }

        public SpanBuilder foregroundColor(@ColorInt int color) {
            foregroundColor = color;
            return this;
        }

        public SpanBuilder underline() {
            underlined = true;
            return this;
        }
    }
}
