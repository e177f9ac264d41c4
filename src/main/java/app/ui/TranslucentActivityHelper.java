/*
 * Makes an Activity translucent at runtime through reflection. It reads the activity's
 * ActivityOptions via the non-public getActivityOptions method. It then finds the nested class
 * whose simple name contains TranslucentConversionListener, and calls the non-public
 * convertToTranslucent method with a null listener and those options. Any Throwable along the way
 * is swallowed, so a failed attempt leaves the activity unchanged.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityOptions;

import java.lang.reflect.Method;

// 用于将某个Activity转换为透明的
public class TranslucentActivityHelper {

    public static void makeActivityTranslucent(final Activity activity) {

        convertToTranslucentReflectively(activity);

    }

    private static void convertToTranslucentReflectively(final Activity activity) {
        try {
            final Method getActivityOptionsMethod = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptionsMethod.setAccessible(true);
            final Object options = getActivityOptionsMethod.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // If several nested classes match, the last one found is used.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            final Method convertToTranslucentMethod = Activity.class.getDeclaredMethod(
                    "convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);

            convertToTranslucentMethod.setAccessible(true);
            convertToTranslucentMethod.invoke(activity, null, options);
        } catch(Throwable t) {

        }
    }



}
