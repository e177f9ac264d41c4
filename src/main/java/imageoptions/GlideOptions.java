package imageoptions;

import com.bumptech.glide.request.RequestOptions;

/** The app's Glide request options (the type Glide's generated API names GlideOptions). */
public final class GlideOptions extends RequestOptions {
}
