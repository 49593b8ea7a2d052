package com.solmeno.xutils.Converter;

import android.database.Cursor;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores a CopyOnWriteArrayList column as a BLOB holding the Java serialization of the list, so
 * its elements must be Serializable. A null list is stored as NULL and read back as null.
 */
public class ArrayListColumnConverter implements ColumnConverter<CopyOnWriteArrayList> {

    @Override
    public CopyOnWriteArrayList getFieldValue(Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(index)));
            return (CopyOnWriteArrayList) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // An unreadable value is read as an empty list.
            e.printStackTrace();
            return new CopyOnWriteArrayList();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public Object fieldValue2DbValue(CopyOnWriteArrayList fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(fieldValue);
            out.close();
        } catch (IOException e) {
            // Only a non-serializable element gets here.
            throw new RuntimeException("CopyOnWriteArrayList column not serializable", e);
        }
        return bytes.toByteArray();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.BLOB;
    }
}
