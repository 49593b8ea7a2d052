/*
 * Builds a name-sorted list of display entries, each pairing an image resource with a localized
 * name. It makes one entry for each device type returned by GeneralDeviceType.getAll.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;

import java.util.ArrayList;

import pl.solrora.yoodafeedback.core.Helpers;

public class FakeDevice {
    public String name;
    public int imageResId;

    public FakeDevice(int resId, String name) {
        this.name = name;
        this.imageResId = resId;
    }

    // Helpers.sortListByName sorts by this getter.
    public String getName() {
        return name;
    }

    public static ArrayList<FakeDevice> getList(Context context) {
        ArrayList<FakeDevice> list = new ArrayList<>();
        // getAll already drops inactive and unknown types, so this list holds only the types it
        // returns.
        for (GeneralDeviceType generalDeviceType : GeneralDeviceType.getAll(context)) {
            list.add(new FakeDevice(generalDeviceType.getImageResource(), generalDeviceType.toString(context)));
        }
        Helpers.sortListByName(list);
        return list;
    }
}
