/*
 * Gives one shared handle to a per-account xUtils database that stores HostBox, Device, Room,
 * Scene and Timer entities. init must run once before getInstance, which otherwise returns null.
 * The first getInstance opens "<email>.db" at version 3, and later calls return the same instance
 * whatever email they pass until closeDB clears both static fields. Save and delete pick the
 * entity type at runtime, and deleting a HostBox also removes rows sharing its host id. Instance
 * methods are synchronized on the single instance, so database calls through it run one at a time.
 */
package com.solmeno.xutils;

import android.app.Application;

import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;
import com.solmeno.xutils.Converter.ArrayListColumnConverter;
import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.DbManager;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 不建议使用，内部使用
 * 本地数据库操作类
 */
public class DbHelp {
    private static final Logger Log = LoggerManager.getLogger(DbHelp.class);
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DbHelp dbHelp;
    /**
     * Static, so every reference to the instance, including one taken before a closeDB, uses
     * whichever database is currently open.
     */
    private static DbManager db;
    private static boolean hasInit = false;

    /**
     * 私有构造函数，防止创建；只用于单一访问
     */
    private DbHelp() {
    }

    public static void init(Application context) {
        // Repeated calls are no-ops, so the converter is registered and xUtils initialised once.
        if (!hasInit) {
            x.Ext.init(context);
            // Entity fields of type CopyOnWriteArrayList are stored and read through
            // ArrayListColumnConverter.
            ColumnConverterFactory.registerColumnConverter(CopyOnWriteArrayList.class, new ArrayListColumnConverter());
            hasInit = true;
        }
    }

    /**
     * 使用单例模式，保证只有一个实例
     *
     * @param email 根据当前登陆的账号，打开相应的账号数据库
     * @return 返回接口的单例
     */
    public static DbHelp getInstance(final String email) {
        /*未初始化*/
        if (!hasInit) {
            // Before init, callers get null rather than an exception, so they must check for it.
            return null;
        }

        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from opening the database twice.
        if (dbHelp == null) {
            synchronized (DbHelp.class) {
                if (dbHelp == null) {
                    // The file name comes from the email of the first caller only; a different
                    // email later still returns this database until closeDB runs.
                    DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                            .setDbName(email + ".db")
                            .setDbVersion(3)
                            .setDbOpenListener(new DbManager.DbOpenListener() {
                                @Override
                                public void onDbOpened(DbManager db) {
                                    // 开启WAL
                                    db.getDatabase().enableWriteAheadLogging();
                                    Log.v(email + "数据库打开");
                                }
                            })
                            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                                @Override
                                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                                    Log.v(email + "数据库更新中。。。");
                                    // An upgrade drops all five entity tables, so every stored
                                    // record is lost when the version rises.
                                    try {
                                        db.dropTable(HostBox.class);
                                        db.dropTable(Device.class);
                                        db.dropTable(Room.class);
                                        db.dropTable(Scene.class);
                                        db.dropTable(Timer.class);
                                        Log.v(email + "数据库更新成功！");
                                    } catch (DbException e) {
                                        // A failure is only logged, so the open continues with
                                        // whichever tables were not dropped.
                                        Log.w(email + "数据表删除失败，数据库更新失败！error :" + e.getMessage());
                                    }
                                }
                            });

                    // db is static and shared by every caller of the single instance. The instance
                    // is published only once db is open, so no caller gets it before.
                    try {
                        db = x.getDb(daoConfig);
                        dbHelp = new DbHelp();
                    } catch (DbException e) {
                        // xUtils 3.8.5 throws when the database cannot be opened; the check below
                        // then reports it.
                        Log.w(email + " db open failed: " + e.getMessage());
                        // Leaving dbHelp null makes the check below throw, and a later call
                        // retries the open.
                        dbHelp = null;
                    }
                }
            }
        }

        // Outside the lock, this throws when the open just failed, so after init a caller gets
        // either a working instance or a RuntimeException.
        if (dbHelp == null)
            throw new RuntimeException("dbHelp == null， 数据库打开失败");

        return dbHelp;
    }

    /**
     * 对象保存  -- HostDataEntity 的子类
     * 因为对象存在，则更新，否则保存。所以提供 saveOrUpdata
     */
    public synchronized void saveOrUpdataDataEntity(HostDataEntity dataEntity) throws DbException {
        // 保存的对象或数据库对象为空
        if (dataEntity == null || db == null)
            throw new DbException("保存的对象或数据库对象为空");

        if (db == null)
            return;

        // Objects of any other HostDataEntity subclass match no branch and are silently skipped.
        if (dataEntity instanceof HostBox) {
            HostBox hostBox = (HostBox) dataEntity;

            db.saveOrUpdate(hostBox);
        } else if (dataEntity instanceof Device) {
            Device device = (Device) dataEntity;

            db.saveOrUpdate(device);
        } else if (dataEntity instanceof Room) {
            Room room = (Room) dataEntity;

            db.saveOrUpdate(room);
        } else if (dataEntity instanceof Scene) {
            Scene scene = (Scene) dataEntity;

            db.saveOrUpdate(scene);
        } else if (dataEntity instanceof Timer) {
            Timer timer = (Timer) dataEntity;

            db.saveOrUpdate(timer);
        }
    }

    /**
     * 获取所有的 hostinfo 对象
     */
    public synchronized List<HostBox> getAllHostBoxInfo() throws DbException {
        if (db != null) {
            // Returns whatever xUtils findAll gives for the table; the same pattern holds for the
            // four readers below.
            return db.selector(HostBox.class).findAll();
        } else
            throw new DbException("数据库对象为空");
    }

    /**
     * 获取所有的 deviceinfo 对象
     */
    public synchronized List<Device> getAllDeviceInfo() throws DbException {
        if (db != null) {
            return db.selector(Device.class).findAll();
        } else
            throw new DbException("数据库对象为空");
    }

    /**
     * 获取所有的 roominfo 对象
     */
    public synchronized List<Room> getAllRoomInfo() throws DbException {
        if (db != null) {
            return db.selector(Room.class).findAll();
        } else
            throw new DbException("数据库对象为空");
    }

    /**
     * 获取所有的 sceneinfo 对象
     */
    public synchronized List<Scene> getAllSceneInfo() throws DbException {
        if (db != null) {
            return db.selector(Scene.class).findAll();
        } else
            throw new DbException("数据库对象为空");
    }

    /**
     * 获取所有的 timerinfo 对象
     */
    public synchronized List<Timer> getAllTimerInfo() throws DbException {
        if (db != null) {
            return db.selector(Timer.class).findAll();
        } else
            throw new DbException("数据库对象为空");
    }

    /**
     * 删除一个对象
     *
     * @param dataEntity
     */
    public synchronized void deleteHostDataEntity(HostDataEntity dataEntity) throws DbException {
        if (db == null)
            throw new DbException("数据库对象为空");

        if (dataEntity instanceof HostBox) {
            HostBox hostBox = (HostBox) dataEntity;
            // Deleting a HostBox then calls the long overload, which removes the Room, Device,
            // Scene and Timer rows with the same host id.
            db.delete(hostBox);
            //hostbox删除，则hostbox 下的所有数据也删除
            deleteHostDataEntity(hostBox.getHostId());
        } else if (dataEntity instanceof Device) {
            Device device = (Device) dataEntity;
            db.delete(device);
        } else if (dataEntity instanceof Room) {
            Room room = (Room) dataEntity;
            db.delete(room);
        } else if (dataEntity instanceof Scene) {
            Scene scene = (Scene) dataEntity;
            db.delete(scene);
        } else if (dataEntity instanceof Timer) {
            Timer timer = (Timer) dataEntity;
            db.delete(timer);
        }
    }

    /**
     * 根据hostBox id 删除所有与其关联的数据
     *
     * @param hostId HostBox 的id
     * @throws DbException 数据库操作出现异常
     */
    private void deleteHostDataEntity(long hostId) throws DbException {
        if (db == null)
            throw new DbException("数据库对象为空");

        // With hostId 5, each of the four deletes removes rows whose host_id column equals 5; the
        // HostBox row itself was already deleted by the caller.
        db.delete(Room.class, WhereBuilder.b("host_id", "=", hostId));
        db.delete(Device.class, WhereBuilder.b("host_id", "=", hostId));
        db.delete(Scene.class, WhereBuilder.b("host_id", "=", hostId));
        db.delete(Timer.class, WhereBuilder.b("host_id", "=", hostId));
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDB() {
        Log.v("数据库关闭");
        if (db != null) {
            try {
                db.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // With db null, methods on an old instance throw DbException until getInstance reopens
            // a database, and clearing dbHelp lets the next getInstance open a new file for its
            // email.
            db = null;
        }

        // 这里设为 null不安全
        dbHelp = null;
    }
}
