/*
 * Holds the app's shared selection state in static fields and pushes each change to the main
 * activity and the hair view. init must run first, because every setter calls mainActivity and
 * hairView, which stay null until then. Setters notify both UI objects before storing the new
 * value, so anything they call that reads the getters still sees the old value. increaseSampleSize
 * steps the sample size up after memory runs out, rebuilding the icons and the hair style at each
 * step.
 */
package com.lanmevex.menshair;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class AppState {

    private static String packageName;
    private static Resources resources;
    private static int sampleSize;

    private static Category category;
    /**
     * Stays null after init until setOrientation or reset runs, so getOrientation can return null.
     */
    private static Orientation orientation;

    private static int mensValue;
    private static int bizValue;
    private static int ratio;

    private static MainActivity mainActivity;
    private static HairView hairView;


    public static int getCategoryValue(Category cat) {
        switch (cat) {
            case Mens:
                return mensValue;
            case Biz:
                return bizValue;
        }
        return -1;
    }

    /**
     * Looks up a drawable by resource name in this package; Resources.getIdentifier returns 0 when
     * no such name exists.
     */
    public static int getDrawableId(String name) {
        return resources.getIdentifier(
                name, "drawable", packageName);
    }

    public static String getStringById(int resId) {
        return resources.getString(resId);
    }

    /**
     * Goes through the setters, so the activity and hair view are updated as well as the fields.
     */
    public static void reset() {
        setCategoryValue(Category.Mens, 0);
        setCategoryValue(Category.Biz, 0);
        setCategory(Category.Mens);
        setOrientation(Orientation.TateYoko);
    }


    public static void setCategoryValue(Category category, int value) {
        mainActivity.selectHairIcon(category, value);
        hairView.applyStyleAt(category, value);

        switch (category) {
            case Mens:
                mensValue = value;
                break;
            case Biz:
                bizValue = value;
                break;
        }

    }

    public static void setOrientation(Orientation value) {
        mainActivity.changeScaleMode(value);
        hairView.applyOrientation(value);
        orientation = value;
    }

    public static void init(String pkgName, Resources res,
                            int initSampleSize, MainActivity activity, HairView hv) {

        packageName = pkgName;
        resources = res;
        sampleSize = initSampleSize;

        category = Category.Mens;
        mensValue = 0;
        bizValue = 0;
        ratio = 0;

        mainActivity = activity;
        hairView = hv;
    }

    public static int getSampleSize() {
        return sampleSize;
    }

    public static Drawable getDrawable(int id) {
        return resources.getDrawable(id);
    }

    public static void setCategory(Category value) {
        mainActivity.changeHairMode(value);
        hairView.applyStyle(value);
        category = value;
    }

    public static void setRatio(int value) {
        ratio = value;
        hairView.applyTint(value);
    }

    /**
     * Tries each larger size up to 5 in turn and returns true at the first one where both rebuilds
     * finish without OutOfMemoryError. Example: from 3 it tries 4, then 5 on failure, then returns
     * false with sampleSize left at 5; at 5 or more it returns false at once.
     */
    public static boolean increaseSampleSize() {
        boolean result = false;

        while (sampleSize < 5) {
            Log.d("menshair.State",
                    String.format("Update the bitmapSampleSize: %d => %d",
                            sampleSize, sampleSize + 1));

            ++sampleSize;

            try {
                mainActivity.ensureIconsBuilt(sampleSize);
                hairView.reloadStyle(sampleSize);
                result = true;
            } catch (OutOfMemoryError error) {
                Log.w("menshair.State",
                        error.toString());
                result = false;
            }

            if (result) {
                break;
            }
        }

        return result;
    }

    public static Category getCategory() {
        return category;
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    public static int getCurrentValue() {
        return getCategoryValue(category);
    }

}
