/*
 * Checks, under Robolectric, that DbHelp stores hub data per email across a close and reopen and
 * deletes it by hub, and that its instance reaches another thread only once its database is open.
 * It also checks that MySQLiteHelp keeps permission rows through a version upgrade and closes
 * every cursor it opens, and it covers the hex, toast and hub-MAC helpers. TestSupport.reset runs
 * before each test.
 */
package com.solmeno;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;
import com.solmeno.id2.utils.MySQLiteHelp;
import com.solmeno.id2.utils.StringUtils;
import com.solmeno.id2.utils.ToastTools;
import com.solmeno.xutils.DbHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.Id2Utils;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DbAndUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Sets the hub id and returns the same entity, so an entity can be built and tagged in one
     * expression.
     */
    private static <T extends HostDataEntity> T onHub(T entity, long hostId) {
        entity.setHostId(hostId);
        return entity;
    }

    @Test
    public void dbHelpStoresHubDataAndDeletesItByHub() throws Exception {
        // The instance is closed before the one used below is taken, so that one is opened by this
        // test.
        DbHelp.getInstance("db@example.com").closeDB();
        DbHelp db = DbHelp.getInstance("db@example.com");
        HostBox hub = onHub(new HostBox(), 5);
        hub.setMacAddr("0A0B0C0D0E0F");
        Room room = onHub(new Room(), 5);
        Room otherRoom = onHub(new Room(), 6);
        Device device = onHub(new Device(), 5);
        device.setDeviceAddr(new byte[]{21, 0, 0, 0, 0, 0});
        device.setDeviceType(Constants.DeviceType.ELECTRIC_CURTAIN_X);
        Scene scene = onHub(new Scene(), 5);
        // Two commands: DOWN on the first device, and a 30% dimmer setting for a second address.
        // After the reload, the first is read back as device 21, the first byte of its address, at
        // 100%.
        scene.setSceneCmds(Arrays.asList(new Scene.SceneCmd(5, device.getDeviceAddr(), 0, Constants.MotoCmd.DOWN),
                new Scene.SceneCmd(5, new byte[]{22, 0, 0, 0, 0, 0}, 0, Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                        Helpers.getPercentRunningLightDimmerData(true, false, (short) 30, (short) 0)))));
        Timer timer = onHub(new Timer(), 5);
        for (HostDataEntity e : Arrays.asList(hub, room, otherRoom, device, scene, timer)) db.saveOrUpdataDataEntity(e);
        room.setName("Kitchen");
        // Saving the same room again updates it: there are still two rooms afterwards, and the
        // first carries the new name.
        db.saveOrUpdataDataEntity(room);
        assertThrows(DbException.class, () -> db.saveOrUpdataDataEntity(null));

        // Closing and taking a new instance shows that the values below come back from the
        // database, not from the objects just saved.
        db.closeDB();
        DbHelp again = DbHelp.getInstance("db@example.com");
        assertEquals("0A0B0C0D0E0F", again.getAllHostBoxInfo().get(0).getMacAddr());
        List<Room> rooms = again.getAllRoomInfo();
        assertEquals(2, rooms.size());
        assertEquals("Kitchen", rooms.get(0).getName());
        Device stored = again.getAllDeviceInfo().get(0);
        assertEquals(Constants.DeviceType.ELECTRIC_CURTAIN_X, stored.getDeviceType());
        assertArrayEquals(device.getDeviceAddr(), stored.getDeviceAddr());
        List<Scene.SceneCmd> cmds = again.getAllSceneInfo().get(0).getSceneCmds();
        assertEquals(2, cmds.size());
        assertEquals(21, cmds.get(0).getDeviceId());
        assertEquals(100, Helpers.getCommandPercent(cmds.get(0).getCmdObj()));
        assertEquals(30, Helpers.getCommandPercent(cmds.get(1).getCmdObj()));
        assertEquals(1, again.getAllTimerInfo().size());

        again.deleteHostDataEntity(stored);
        assertTrue(isEmpty(again.getAllDeviceInfo()));
        // Deleting hub 5 also removes its scene, its timer and its room; only the room of hub 6
        // stays.
        again.deleteHostDataEntity(again.getAllHostBoxInfo().get(0));
        assertTrue(isEmpty(again.getAllHostBoxInfo()) && isEmpty(again.getAllSceneInfo()) && isEmpty(again.getAllTimerInfo()));
        assertEquals(Arrays.asList(otherRoom), again.getAllRoomInfo());
        again.closeDB();
        // Once closed, the instance refuses queries with DbException.
        assertThrows(DbException.class, again::getAllRoomInfo);
        // With the static hasInit flag cleared, getInstance gives null instead of creating an
        // instance.
        TestSupport.setStatic(DbHelp.class, "hasInit", false);
        assertNull(DbHelp.getInstance("db@example.com"));
    }

    @Test
    public void dbHelpReachesAnotherThreadOnlyOnceItsDatabaseIsOpen() throws Exception {
        DbHelp.getInstance("race@example.com").closeDB();
        Field instance = DbHelp.class.getDeclaredField("dbHelp");
        instance.setAccessible(true);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The other thread spins until the static dbHelp field is set and then queries at once.
        // The query must not fail, so the field may only be set after its database is open.
        Thread other = new Thread(() -> {
            try {
                while (instance.get(null) == null) Thread.onSpinWait();
                DbHelp.getInstance("race@example.com").getAllHostBoxInfo();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        other.start();
        DbHelp.getInstance("race@example.com");
        // The thread gets up to 5 s; it must have ended and must have recorded no exception.
        other.join(5000);
        assertFalse(other.isAlive());
        assertNull(failure.get());
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    @Test
    public void mySQLiteHelpKeepsPermissionsThroughAnUpgrade() {
        MySQLiteHelp help = new MySQLiteHelp(app, "perm.db");
        assertTrue(help.operateTable("insert into permission(mac, main_email, child_email) values(?, ?, ?)", "M1", "ann", "bob"));
        assertTrue(help.operateTable("insert into permission(mac, main_email) values(?, ?)", "M2", "ann"));
        // A statement on a table that does not exist is answered with false instead of an
        // exception.
        assertFalse(help.operateTable("insert into nowhere values(1)"));
        help.closeDB();

        final List<Cursor> cursors = new ArrayList<>();
        // Version 2 reopens the same file through the upgrade path; the override collects every
        // cursor that query opens, so their closing can be checked.
        MySQLiteHelp upgraded = new MySQLiteHelp(app, "perm.db", 2) {
            @Override
            public Cursor query(String sql, String[] selectionArgs) {
                cursors.add(super.query(sql, selectionArgs));
                return cursors.get(cursors.size() - 1);
            }
        };
        List<Map<String, Object>> rows = upgraded.queryReturnList("select * from permission where main_email = ? order by _id", "ann");
        assertEquals(2, rows.size());
        // The id column comes back as a Long, counted from 1 in insertion order.
        assertEquals(1L, rows.get(0).get("_id"));
        assertEquals("M1", rows.get(0).get("mac"));
        assertEquals("bob", rows.get(0).get("child_email"));
        // The second row's child_email is NULL, and such a column gets no key in the row map.
        assertFalse(rows.get(1).containsKey("child_email"));
        assertEquals(2, upgraded.getCount("select * from permission"));
        assertEquals(0, upgraded.getCount("select * from permission where mac = ?", "none"));
        // One query for the list and one per getCount makes three cursors, and the helper has
        // closed all of them.
        assertEquals(3, cursors.size());
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
        upgraded.closeDB();
    }

    @Test
    public void hexStringsToastsAndHubMacs() {
        // Each byte becomes two upper-case hex digits, so -1 gives FF; parsing accepts either
        // case.
        assertEquals("0AFF007F", StringUtils.parseByte2HexStr(new byte[]{10, -1, 0, 127}));
        assertArrayEquals(new byte[]{10, -1, 0, 127}, StringUtils.parseHexStr2Byte("0aff007F"));
        // An odd trailing digit is dropped, so "ABC" yields only 0xAB; an empty string gives null.
        assertArrayEquals(new byte[]{(byte) 0xAB}, StringUtils.parseHexStr2Byte("ABC"));
        assertNull(StringUtils.parseHexStr2Byte(""));

        ToastTools.short_Toast(app, "short one");
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        ToastTools.long_Toast(app, "long one");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // A 12-character MAC gives its last five characters plus a dash; the five-character value
        // and null both give an empty string.
        assertEquals("34455-", Id2Utils.subStringHubMac("001122334455"));
        assertEquals("", Id2Utils.subStringHubMac("12345"));
        assertEquals("", Id2Utils.subStringHubMac(null));
    }
}
