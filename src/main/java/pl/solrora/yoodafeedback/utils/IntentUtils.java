/*
 * Shared int codes and string keys with no behaviour of their own. Each REQUEST_ code has a
 * RESULT_ twin with the same number, from 1 to 5, one pair per flow: room, limit, devices, general
 * device type value and host box.
 */
package pl.solrora.yoodafeedback.utils;

public class IntentUtils {

    public static final int REQUEST_SELECT_ROOM = 1 ;
    public static final int REQUEST_SET_LIMIT = 2 ;
    public static final int REQUEST_SELECT_DEVICES = 3 ;
    public static final int REQUEST_GENERAL_DEVICE_TYPE_VALUE = 4 ;
    public static final int REQUEST_HOST_BOX = 5 ;

    public static final int RESULT_SELECT_ROOM = 1 ;
    public static final int RESULT_SET_LIMIT = 2 ;
    public static final int RESULT_SELECT_DEVICES = 3 ;
    public static final int RESULT_GENERAL_DEVICE_TYPE_VALUE = 4 ;
    public static final int RESULT_HOST_BOX = 5 ;

    public static final String TAG_ROOM = "room" ;
    public static final String TAG_EDIT_MODE = "edit_mode" ;
    /**
     * TAG_SET_FAVOURITE_POSITION and TAG_LIMIT_POSITION hold the same string, so a value stored
     * under one is read back under the other.
     */
    public static final String TAG_SET_FAVOURITE_POSITION = "device_limit_position" ;
    public static final String TAG_LIMIT_POSITION = "device_limit_position" ;
    public static final String TAG_DEVICES_LIST = "list_of_devices" ;
    public static final String TAG_GENERAL_DEVICE_TYPE_VALUE = "general_device_type_value" ;
    public static final String TAG_DATA_TYPE = "data_type" ;
    public static final String TAG_SELECT_MODE = "select_mode" ;
    public static final String TAG_IS_DEVICE_BIDIRECTIONAL = "is_device_bidirectional" ;
    public static final String TAG_DEVICE_ADDED = "device_added" ;
    public static final String TAG_DEVICE = "device" ;
    public static final String TAG_SCENE = "scene";
    public static final String TAG_TIMER_ID = "timer_id";
    public static final String TAG_HOST_BOX = "hostbox";
    public static final String TAG_HOST_BOX_MAC = "hostbox_mac";
}
