/*
 * Shows feedback pictures, where each string entry is either a placeholder marker or an image
 * source. The markers "photo" and "photo_no_num" show the add-photo tile with no delete button.
 * Any other entry is loaded with Glide, centre-cropped with rounded corners, and gets a delete
 * button. That button removes the entry, reports a position to an optional listener, then redraws
 * the list.
 */
package cn.pribetra.app.adapter.min;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

public class FeedBackPictureAdapter extends ComRecyclerAdapter<String> {

    /**
     * Optional callback; it is checked for null before use, so deletion still works when none is
     * set.
     */
    OnMyClickListener clickListener;

    protected FeedBackPictureAdapter() {
        super(null, 0, null);
    }

    @Override
    protected void convert(BaseViewHolder holder, String s) {

        ImageView delete = (ImageView) holder.getView(R.id.delete_iv);
        ImageView p = (ImageView) holder.getView(R.id.pic_iv);


        RequestBuilder<Drawable> apply = null;
        // Switching on a String dereferences it, so every entry must be non-null.
        switch (s) {
            case "photo":
            case "photo_no_num":
                delete.setVisibility(View.GONE);
                apply = Glide.with(context).load(R.drawable.img_add_photo);
                break;
            default:
                delete.setVisibility(View.VISIBLE);
                apply = Glide.with(context).load(s)
                        .apply(new RequestOptions()
                                .transform(new CenterCrop(), new RoundedCorners(15))
                                .placeholder(R.drawable.img_default)
                                .error(R.drawable.img_default));
                break;
        }

        // apply is assigned in every branch of the switch, so it is never null here.
        apply.into(p);

        // Order matters: the entry is removed from the list first, so the listener receives the
        // layout position read after removal, and the whole list is redrawn last.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData().remove(holder.getLayoutPosition());

                if (clickListener != null) {
                    clickListener.click(v, holder.getLayoutPosition());
                }
                notifyDataSetChanged();
            }
        });
    }

    public interface OnMyClickListener {
        void click(View view, int position);
    }
}
