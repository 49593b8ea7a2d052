/*
 * Maps room picture numbers to drawable resources and wraps one icon as a pair of its number and
 * its drawable. The picture numbers are the map keys. Both getIconsList and getPicNoByOrder sort
 * these keys in ascending order, so position n in the icon list and the number returned for index
 * n agree. Numbers missing from the map fall back to the room_floor1 drawable.
 */
package pl.solrora.yoodafeedback.core.room;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import pl.solrora.yoodafeedback.R;

public class RoomIcon extends Pair<Integer, Drawable> {
    /**
     * Keys are picture numbers and values are drawable resource ids, 22 entries in all.
     */
    private final static HashMap<Short, Integer> ICONS_RESOURCE_MAP = createIconsResMap();

    private static HashMap<Short, Integer> createIconsResMap() {
        HashMap<Short, Integer> map = new HashMap<>();
        map.put((short) 11, R.drawable.room_coffee);
        map.put((short) 12, R.drawable.room_cooking);
        map.put((short) 13, R.drawable.room_utensils);
        map.put((short) 14, R.drawable.room_sun);
        map.put((short) 21, R.drawable.room_bookshelf);
        map.put((short) 22, R.drawable.room_couch);
        map.put((short) 23, R.drawable.room_tv);
        map.put((short) 31, R.drawable.room_game);
        map.put((short) 41, R.drawable.room_stairs);
        map.put((short) 51, R.drawable.room_garage);
        map.put((short) 52, R.drawable.room_bower);
        map.put((short) 53, R.drawable.room_floor1);
        map.put((short) 54, R.drawable.room_floor2);
        map.put((short) 61, R.drawable.room_bowl);
        map.put((short) 62, R.drawable.room_flowers);
        map.put((short) 63, R.drawable.room_sprinkler);
        map.put((short) 64, R.drawable.room_tools);
        map.put((short) 71, R.drawable.room_bath);
        map.put((short) 72, R.drawable.room_shower);
        map.put((short) 73, R.drawable.room_wc);
        map.put((short) 81, R.drawable.room_pool);
        map.put((short) 91, R.drawable.room_moon);

        return map;
    }

    public RoomIcon(Context context, short pictureNo) {
        // first holds the picture number widened to Integer; second holds the drawable.
        super((int) pictureNo, getDrawable(context, pictureNo));
    }

    public Drawable getDrawable() {
        return second;
    }

    public static Drawable getDrawable(Context context, short pictureNo) {
        // The short parameter is boxed to a Short, matching the map's key type, so the lookup
        // finds entries such as 11.
        return ContextCompat.getDrawable(context, ICONS_RESOURCE_MAP
                .containsKey(pictureNo) ? ICONS_RESOURCE_MAP.get(pictureNo) :
                R.drawable.room_floor1);
    }

    public static HashMap<Short, Integer> getResourcesMap() {
        return ICONS_RESOURCE_MAP;
    }

    public static ArrayList<RoomIcon> getIconsList(Context context) {
        ArrayList<RoomIcon> list = new ArrayList<>();
        // The keys are copied into a list and sorted because HashMap iteration order is undefined;
        // sorting gives 11, 12, 13, 14, 21 and so on.
        ArrayList<Short> sortedKeys = new ArrayList<>(getResourcesMap().keySet());
        Collections.sort(sortedKeys);

        for (short pictureNo : sortedKeys) {
            list.add(new RoomIcon(context, pictureNo));
        }

        return list;
    }

    public static short getPicNoByOrder(int index) {
        ArrayList<Short> sortedKeys = new ArrayList<>(getResourcesMap().keySet());
        Collections.sort(sortedKeys);

        // Index 4 gives 21, for example; an index outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return sortedKeys.get(index);
    }
}
