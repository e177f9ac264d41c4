/*
 * Fills empty ImageViews in a view tree from drawable names kept in their tags, walking the tree
 * breadth-first with a queue and counting how many images were set.
 */
package cn.pribetra.app.container.icon;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayDeque;

public final class IconTags {

    private IconTags() {
    }

    /**
     * Queues the children of any ViewGroup before checking the node itself, so nested views are
     * still visited when this node is not an ImageView.
     */
    private static int applyOne(View n,ArrayDeque<View>dq){
        if(n instanceof ViewGroup){
            ViewGroup vg=(ViewGroup)n;
            for(int i=0;i<vg.getChildCount();i++){
                dq.add(vg.getChildAt(i));
            }
        }
        if(!(n instanceof ImageView))return 0;
        ImageView iv=(ImageView)n;
        Object o=iv.getTag();
        if(o instanceof String){
            String nm=(String)o;
            // Only an ImageView with no drawable yet and a non-empty String tag is filled; a name
            // with no matching drawable resource leaves it unchanged.
            if(!nm.isEmpty()&&iv.getDrawable()==null){
                int rid=iv.getResources().getIdentifier(nm,"drawable",iv.getContext().getPackageName());
                if(rid==0)return 0;
                Drawable d=iv.getResources().getDrawable(rid,iv.getContext().getTheme());
                if(d!=null){
                    iv.setImageDrawable(d);
                    return 1;
                }
            }
        }
        return 0;
    }

    /** 遍历视图树，为 tag 写着 drawable 名称且尚未设图的 ImageView 补上图片；返回补上的数量。 */
    public static int applyTree(View root) {
        if (root == null) return 0;
        int n=0;
        try{
            ArrayDeque<View>dq=new ArrayDeque<View>();
            View c=root;
            dq.add(c);
            while(!dq.isEmpty()){
                n+=applyOne(dq.poll(),dq);
            }
        }catch(Throwable t){
            LogUtils.logIgnored(t);
        }
        return n;
    }

}
