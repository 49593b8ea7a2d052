/*
 * Fills one list row through ListItemViewInterface from whatever model object an adapter binds to
 * it. The item's runtime type picks a branch that sets the icon, the name and an optional extra
 * text, check mark or listener. For devices, the calling activity decides whether the extra view
 * marks selection, live motor state or room membership. The method keeps no state and reads the
 * selection, device states, SDK devices and current location on every call.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.solmeno.data.Cmd;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.Location;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;

import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;
import pl.solrora.yoodafeedback.core.room.EditRoomActivity;
import pl.solrora.yoodafeedback.core.room.RoomActivity;
import pl.solrora.yoodafeedback.core.room.RoomIcon;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;

public class ListItemContentFiller {

    /**
     * Branches are tested in order, and an item that matches none of them leaves the row
     * untouched. The SceneCmd branch reads resources from activity, so it needs a non-null one.
     */
    public static void fill(final Object item, ListItemViewInterface itemView, final Activity activity) {
        if (item instanceof Drawable) {
            itemView.setImageViewDrawable((Drawable) item);

        } else if (item instanceof RoomIcon) {
            itemView.setImageViewDrawable(((RoomIcon) item).getDrawable());

        } else if (item instanceof Device) {
            Device device = (Device) item;
            // The device's picture number selects the general type, which gives the row icon and,
            // below, whether a blind angle is shown.
            GeneralDeviceType deviceType = GeneralDeviceType.fromInt(
                    device.getPicNo());
            itemView.setImageViewResource(deviceType.getImageResource());
            itemView.setNameViewText(device.getName());

            // handle Device extra view
            if (activity instanceof DataActivity) {
                List<?> selectedItems = ((DataActivity) activity).getSelectedItems();
                if (selectedItems != null && selectedItems.contains(device)) {
                    itemView.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
                }


            } else if (activity instanceof MainActivity || activity instanceof RoomActivity || activity == null) {
                if (Helpers.isDeviceBidirectional(device.getDeviceType())) {
                    // The state name comes from the shared DeviceStateHolder, keyed by device id.
                    // WORK gets a work icon and '?' or RESP gets a sync icon; any other name
                    // becomes extra text.
                    String state = DeviceStateHolder.getInstance().getDeviceStateName(device.getDeviceId());
                    if (state.equals("WORK")) {
                        itemView.setExtraViewImage(R.drawable.ic_work_white_100dp);
                    } else if (state.equals("?") || state.equals("RESP")) {
                        itemView.setExtraViewImage(R.drawable.ic_sync_white_100dp);
                    } else {
                        // OK and WARN are rewritten as the motor position: 40 percent gives "40%"
                        // or "! 40%". A venetian blind also gets " | " plus the translated angle
                        // and a degree sign. Any other name is shown as is.
                        if (state.equals("OK")) {
                            state = Helpers.getDeviceMotorPercent(device, false)
                                    + "%";
                            if (deviceType == GeneralDeviceType.VENETIAN_BLIND) {
                                state += " | " + Helpers.angleTranslated(
                                        Helpers.getDeviceMotorAngle(device, false)) + "°";
                            }
                        } else if (state.equals("WARN")) {
                            state = "! " + Helpers.getDeviceMotorPercent(device, false)
                                    + "%";
                            if (deviceType == GeneralDeviceType.VENETIAN_BLIND) {
                                state += " | " + Helpers.angleTranslated(
                                        Helpers.getDeviceMotorAngle(device, false)) + "°";
                            }
                        }
                        itemView.setExtraText(state);
                    }
                }
            } else if (activity instanceof EditRoomActivity) {
                // wyróżnij urządzenia należace do obecnego pomieszczenia
                Room room = ((EditRoomActivity) activity).getRoom();
                // A device in the edited room gets the red mark, and one with a different nonzero
                // room id gets the gray mark. A non-matching room id of 0 gets no mark.
                if (room != null && device.getRoomId() == room.getRoomId()) {
                    itemView.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
                } else if (device.getRoomId() != 0) {
                    // zaznacz elementy nalezace do innego pokoju
                    itemView.setExtraViewImage(R.drawable.ic_check_circle_gray_24dp);
                }
            }

        } else if (item instanceof GeneralDeviceType) {
            GeneralDeviceType type = (GeneralDeviceType) item;
            itemView.setNameViewText(type.getName());
            itemView.setImageViewResource(type.getImageResource());

        } else if (item instanceof Room) {
            Room room = (Room) item;
            // The icon is resolved from the room's stored picture through the activity, and the
            // extra text is set to empty.
            itemView.setImageViewDrawable(RoomIcon.getDrawable(activity, room.getPic()));
            itemView.setNameViewText(room.getName());
            itemView.setExtraText("");

        } else if (item instanceof Scene) {

            final Scene scene = (Scene) item;
            itemView.setNameViewText(scene.getName());

            // set listeners
            itemView.setExtraViewOnTouchListener(new MyOnTouchListener(MyOnTouchListener.FilterReceiver.BACKGROUND, MyOnTouchListener.FilterMode.LIGHTEN));
            // Tapping the extra view runs the scene. The handler casts activity to MainActivity,
            // so scene rows must be filled from that activity.
            itemView.setExtraViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).runScene(scene);
                }
            });

        } else if (item instanceof Scene.SceneCmd) {
            Scene.SceneCmd sceneCmd = (Scene.SceneCmd) item;
            // A scene command holds only host and device ids, so the device is looked up in the
            // SDK for its icon, name and type.
            Device device = AdapterSDK.getInstance().getDevice(sceneCmd.getHostId(), sceneCmd.getDeviceId());
            GeneralDeviceType deviceType = GeneralDeviceType.fromInt(
                    device.getPicNo());
            itemView.setImageViewResource(deviceType.getImageResource());
            itemView.setNameViewText(device.getName());

            // The stored command code and data are rebuilt into a Cmd for the device's type, so
            // Helpers can turn it into text together with the tablet flag.
            Cmd cmd = Cmd.Ex.valueOf(device.getDeviceType(), sceneCmd.getCmd());
            cmd.setData(sceneCmd.getData());

            itemView.setExtraText(Helpers.commandToString(activity, cmd, deviceType, activity.getResources().getBoolean(R.bool.isTablet)));

        } else if (item instanceof HostBox) {
            HostBox hostBox = (HostBox) item;
            itemView.setNameViewText(hostBox.getName() + "\nMAC: " + hostBox.getMacAddr());
            // The router icon and the control mark appear only in a DataActivity outside select
            // mode; elsewhere the row shows just the name and MAC lines.
            if (activity instanceof DataActivity && !((DataActivity) activity).isSelectMode()) {
                itemView.setImageViewResource(R.drawable.ic_router_white_48dp);
                if (hostBox.getHostStatus() == HostBox.HostStatus.Control) {
                    itemView.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
                }
            }
        } else if (item instanceof Location) {

            final Location location = (Location) item;
            itemView.setImageViewResource(R.drawable.ic_location_white_48dp);
            itemView.setNameViewText(location.getName());

            if (location.equals(AdapterSDK.getInstance().getCurrentLocation()))
                itemView.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
        }
    }
}
