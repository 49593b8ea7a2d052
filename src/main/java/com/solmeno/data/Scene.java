package com.solmeno.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scene: a list of device commands run together. Two scenes are equal when host id and scene id
 * match.
 */
@Table(name = "scene")
public class Scene extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * How the commands were chosen: freely, or all devices up (on) or down (off).
     */
    public enum SceneAttr {
        custom,
        all_on,
        all_off
    }

    /**
     * One device command of a scene. The command is kept as its code and a copy of its data, so
     * later changes to a shared Cmd constant do not change it.
     */
    public static class SceneCmd implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        private long hostId;
        private byte[] deviceAddr;
        private int channel;
        private int cmd;
        private byte[] data;

        public SceneCmd(long hostId, byte[] deviceAddr, int channel, Cmd cmd) {
            this.hostId = hostId;
            this.deviceAddr = deviceAddr == null ? null : deviceAddr.clone();
            this.channel = channel;
            setCmd(cmd);
        }

        public long getHostId() {
            return hostId;
        }

        public byte[] getDeviceAddr() {
            return deviceAddr;
        }

        /**
         * The first byte of the device address, read unsigned; -1 without an address.
         */
        public long getDeviceId() {
            if (deviceAddr == null || deviceAddr.length == 0) {
                return -1;
            }
            return deviceAddr[0] & 0xFF;
        }

        public int getChannel() {
            return channel;
        }

        /**
         * Command code, as Cmd.getCmd().
         */
        public int getCmd() {
            return cmd;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Keeps the code of the command and a copy of its data.
         */
        public void setCmd(Cmd cmd) {
            this.cmd = cmd.getCmd();
            byte[] cmdData = cmd.getData();
            this.data = cmdData == null ? null : cmdData.clone();
        }

        /**
         * The command constant for the stored code, carrying the stored data.
         */
        public Cmd getCmdObj() {
            return Cmd.Factory.createCmd(cmd, data == null ? null : data.clone());
        }

        @Override
        public SceneCmd clone() {
            try {
                SceneCmd sceneCmd = (SceneCmd) super.clone();
                if (deviceAddr != null) {
                    sceneCmd.deviceAddr = deviceAddr.clone();
                }
                if (data != null) {
                    sceneCmd.data = data.clone();
                }
                return sceneCmd;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Column(name = "scene_id")
    private long sceneId;

    @Column(name = "name")
    private String name;

    /**
     * Name of the SceneAttr constant.
     */
    @Column(name = "scene_attr")
    private String attr = SceneAttr.custom.name();

    /**
     * Stored through ArrayListColumnConverter.
     */
    @Column(name = "scene_cmds")
    private CopyOnWriteArrayList<SceneCmd> sceneCmds = new CopyOnWriteArrayList<>();

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null: an unknown or missing attribute gives custom.
     */
    public SceneAttr getSceneAttr() {
        if (attr != null) {
            for (SceneAttr sceneAttr : SceneAttr.values()) {
                if (sceneAttr.name().equals(attr)) {
                    return sceneAttr;
                }
            }
        }
        return SceneAttr.custom;
    }

    public void setSceneAttr(SceneAttr sceneAttr) {
        this.attr = (sceneAttr == null ? SceneAttr.custom : sceneAttr).name();
    }

    /**
     * The scene's own list, never null.
     */
    public CopyOnWriteArrayList<SceneCmd> getSceneCmds() {
        if (sceneCmds == null) {
            sceneCmds = new CopyOnWriteArrayList<>();
        }
        return sceneCmds;
    }

    /**
     * Replaces the commands with the given ones (the list is copied, the commands are not). Null
     * clears them.
     */
    public void setSceneCmds(List<SceneCmd> sceneCmds) {
        this.sceneCmds = sceneCmds == null ? new CopyOnWriteArrayList<SceneCmd>() : new CopyOnWriteArrayList<>(sceneCmds);
    }

    /**
     * Copies the command list and each command too.
     */
    @Override
    public Scene clone() {
        Scene scene = (Scene) super.clone();
        scene.sceneCmds = new CopyOnWriteArrayList<>();
        for (SceneCmd sceneCmd : getSceneCmds()) {
            scene.sceneCmds.add(sceneCmd.clone());
        }
        return scene;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scene scene = (Scene) o;
        return getHostId() == scene.getHostId() && sceneId == scene.sceneId;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(getHostId()).hashCode() + Long.valueOf(sceneId).hashCode();
    }

    @Override
    public String toString() {
        return "Scene{hostId=" + getHostId() + ", sceneId=" + sceneId + ", name=" + name + "}";
    }
}
