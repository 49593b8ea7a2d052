/*
 * Decides which hubs the app works with by matching a host's MAC string against a fixed list built
 * once in the static initializer. That check is then used to filter hosts, their ids, and the
 * devices, rooms and scenes that belong to them. All methods are static, and the private
 * constructor and the instance returned by getInstance hold no state. Each verify method first
 * collects the ids of the accepted hosts, then removes in place every entry whose host id is not
 * among them, and returns the same list it was given.
 */
package pl.solrora.yoodafeedback.core;

import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;

import java.util.ArrayList;
import java.util.Arrays;

public class HubVerifier {

    /**
     * When this flag is false, isHubVerified accepts every address and the list is never
     * consulted.
     */
    private static final boolean VERIFY_HUB = true;

    private static final HubVerifier ourInstance = new HubVerifier();

    /**
     * Lookups compare with equals, so matching is exact and case-sensitive, and an entry listed
     * twice changes nothing.
     */
    private static final ArrayList OUR_MACS_LIST;
    static
    {
        String[] theArray = {
                "DEMO",
                "ACCF23DF3DA2",
                "ACCF23DE83FA",
                "ACCF23DE83FX",
                "ACCF23DE83FY",
                "F0FE6B5ED43A","F0FE6B5EDA08","F0FE6B5ED426","F0FE6B5ED4C6","F0FE6B5ED430",
                "F0FE6B5ED3DE","F0FE6B5ED64C","F0FE6B5ED472","F0FE6B5ED4DA","F0FE6B5ED3C0",
                "F0FE6B5ED582","F0FE6B5ED67E","F0FE6B5ED482","F0FE6B5ED674","F0FE6B5ED4D6",
                "F0FE6B5ED544","F0FE6B5ED4B2","F0FE6B5ED456","F0FE6B5ED3B6","F0FE6B5ED4C8",
                "F0FE6B5ED3BC","F0FE6B5ED0BC","F0FE6B5ED458","F0FE6B5ED3C8","F0FE6B5ED6B4",
                "F0FE6B5ED3C4","F0FE6B5ED3D0","F0FE6B5ED44E","F0FE6B5ED3C6","F0FE6B5ED47E",
                "F0FE6B5ED438","F0FE6B5ED4A2","F0FE6B5ED6A4","F0FE6B5ED4BE","F0FE6B5ED3BE",
                "F0FE6B5ED454","F0FE6B5ED44A","F0FE6B5ED492","F0FE6B5ED48A","F0FE6B5ED44C",
                "F0FE6B5ED488","F0FE6B5ED49C","F0FE6B5ED69A","F0FE6B5EDAA0","F0FE6B5ED40C",
                "F0FE6B5ED3E4","F0FE6B5ED4C4","F0FE6B5ED442","F0FE6B5ED3E0","F0FE6B5ED4C0",
                "F0FE6B5ED494","F0FE6B5ED3D2","F0FE6B5ED46A","F0FE6B5ED412","F0FE6B5ED4A8",
                "F0FE6B5ED47C","F0FE6B5ED6BC","F0FE6B5ED9FC","F0FE6B5ED466","F0FE6B5ED49A",
                "F0FE6B5ED3E6","F0FE6B5ED42E","F0FE6B5ED682","F0FE6B5ED49A","F0FE6B5ED52A",
                "F0FE6B5ED452","F0FE6B5ED65A","F0FE6B5ED46E","F0FE6B5ED3E2","F0FE6B5ED6B8",
                "F0FE6B5ED9F6","F0FE6B5ED444","F0FE6B5ED66C","F0FE6B5ED462","F0FE6B5ED4BC",
                "F0FE6B5ED47A","F0FE6B5ED45A","F0FE6B5ED672","F0FE6B5ED9E4","F0FE6B5ED40E",
                "F0FE6B5ED48C","F0FE6B5ED678","F0FE6B5ED43C","F0FE6B5ED436","F0FE6B5ED660",
                "F0FE6B5ED43E","F0FE6B5ED4CA","F0FE6B5ED410","F0FE6B5ED6A2","F0FE6B5ED498",
                "F0FE6B5ED538","F0FE6B5ED3CC","F0FE6B5ED474","F0FE6B5ED46C","F0FE6B5ED4BA",
                "F0FE6B5ED3BA","F0FE6B5ED428","F0FE6B5ED45E","F0FE6B5ED52E","F0FE6B5ED4D2",
                "F0FE6BE32AD2","F0FE6BD46546","F0FE6BE3277E","F0FE6BE327B8","F0FE6BD464FA",
                "F0FE6BE3215C","F0FE6BE32136","F0FE6BD46448","F0FE6BE3228C","F0FE6BE32898",
                "F0FE6BE321B6","F0FE6BD465CA","F0FE6BE32A74","F0FE6BE32162","F0FE6BE32272",
                "F0FE6BE32298","F0FE6BE32172","F0FE6BE321E0","F0FE6BE32104","F0FE6BD46614",
                "F0FE6BE3228E","F0FE6BE32148","F0FE6BD46720","F0FE6BD46430","F0FE6BE3215E",
                "F0FE6BE3292C","F0FE6BE32186","F0FE6BE32294","F0FE6BD46652","F0FE6BE32786",
                "F0FE6BE327B6","F0FE6BD46564","F0FE6BE3226A","F0FE6BBB4B3C","F0FE6BD4672A",
                "F0FE6BE32264","F0FE6BE32156","F0FE6BE32296","F0FE6BE32292","F0FE6BE32A06",
                "F0FE6BD4646E","F0FE6BE32242","F0FE6BE32266","F0FE6BE321C6","F0FE6BE321A6",
                "F0FE6BE32260","F0FE6BD46614","F0FE6BE32150","F0FE6BE321DA","F0FE6BE3218A",
                "F0FE6BF3095C","F0FE6BE325EA","F0FE6BE3294C","F0FE6BD464C8","F0FE6BE3225E",
                "F0FE6BE321AC","F0FE6BE32282","F0FE6BE32286","F0FE6BE32104","F0FE6BE321BE",
                "F0FE6BE32274","F0FE6BE32290","F0FE6BE32270","F0FE6BE32288","F0FE6BE3285E",
                "F0FE6BE321DE","F0FE6BBB5092","F0FE6BE32144","F0FE6BE3226C","F0FE6BE321B0",
                "F0FE6BD464CA","F0FE6BD4644E","F0FE6BE32276","F0FE6BE32160","F0FE6BD466FE",
                "F0FE6BE326DC","F0FE6BE329E2","F0FE6BE3228E","F0FE6BE3226E","F0FE6BE3217C",
                "F0FE6BBB4B1E","F0FE6BD465CA","F0FE6BE3216A","F0FE6BE3227A","F0FE6BE321AA",
                "F0FE6BE3217C","F0FE6BD46560","F0FE6BE327B2","F0FE6BBB50B2","F0FE6BD4645A",
                "F0FE6BE321F6","F0FE6BD466BC","F0FE6BE321DC","F0FE6BD46384","F0FE6BE323DE",
                "F0FE6BE3213A","F0FE6BE32284","F0FE6BD464CA","F0FE6BE321C2","F0FE6BE3213C"
        };

        // The list is built once at class load, and each lookup is a linear scan over it.
        OUR_MACS_LIST = new ArrayList<>(Arrays.asList(theArray));
    }

    public static HubVerifier getInstance() {
        return ourInstance;
    }

    private HubVerifier() { }

    public static boolean isHubVerified(String macAddress) {
        if (!VERIFY_HUB) {
            return true;
        }

        // A null address gives false, because every stored entry is a non-null literal.
        return OUR_MACS_LIST.contains(macAddress);
    }

    public static boolean isHubVerified(HostBox host) {
        return isHubVerified(host.getMacAddr());
    }

    /**
     * Returns the accepted hosts in their original order in a new list and does not modify the
     * input.
     */
    public static ArrayList<HostBox> getHubs(ArrayList<HostBox> hosts) {
        ArrayList<HostBox> verifiedHubs = new ArrayList<>();
        for (HostBox host : hosts) {
            if (isHubVerified(host)) {
                verifiedHubs.add(host);
            }
        }
        return verifiedHubs;
    }

    /**
     * The verify methods use these ids as the set of allowed owner ids. An empty host list gives
     * an empty result, which makes every verify method remove all entries.
     */
    public static ArrayList<Long> getHubsIds(ArrayList<HostBox> hosts) {
        ArrayList<Long> verifiedHubs = new ArrayList<>();
        for (HostBox host : hosts) {
            if (isHubVerified(host)) {
                verifiedHubs.add(host.getHostId());
            }
        }
        return verifiedHubs;
    }

    public static ArrayList<Device> verifyDevices(ArrayList<HostBox> hosts, ArrayList<Device> devices) {
        ArrayList<Long> verifiedHubsIds = getHubsIds(hosts);

        // The loop runs backwards so that removing index i does not shift entries not yet visited;
        // a forward loop would skip the element after each removal.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (!verifiedHubsIds.contains(devices.get(i).getHostId())) {
                devices.remove(i);
            }
        }
        return devices;
    }

    /**
     * Uses the same in-place backward filtering as verifyDevices, here applied to rooms.
     */
    public static ArrayList<Room> verifyRooms(ArrayList<HostBox> hosts, ArrayList<Room> rooms) {
        ArrayList<Long> verifiedHubsIds = getHubsIds(hosts);

        for (int i = rooms.size() - 1; i >= 0; i--) {
            if (!verifiedHubsIds.contains(rooms.get(i).getHostId())) {
                rooms.remove(i);
            }
        }
        return rooms;
    }

    /**
     * Uses the same in-place backward filtering as verifyDevices, here applied to scenes.
     */
    public static ArrayList<Scene> verifyScenes(ArrayList<HostBox> hosts, ArrayList<Scene> scenes) {
        ArrayList<Long> verifiedHubsIds = getHubsIds(hosts);

        for (int i = scenes.size() - 1; i >= 0; i--) {
            if (!verifiedHubsIds.contains(scenes.get(i).getHostId())) {
                scenes.remove(i);
            }
        }
        return scenes;
    }
}
