// Stand-in for the youth banner library's click listener (no registry serves the library): the called member only.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
