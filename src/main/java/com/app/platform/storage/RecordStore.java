/*
 * Keeps MIDP record stores as files. Opening a store reads every record into an in-memory list,
 * and each addRecord or setRecord rewrites the whole file through save. The file holds a record
 * count, then each record as a length followed by its bytes. A record ID is its list position plus
 * one, and no method removes records, so IDs stay contiguous. The directory comes from the
 * activity held by AppManager.
 */
package com.app.platform.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.briviro.core.AppManager;

/**
 * MIDP 记录存储：每个存储是应用文件目录下 rms/ 中的一个文件，每次修改后整个写回。
 * 记录号从 1 开始。
 */
public final class RecordStore {

    private final File file;
    private final List<byte[]> records = new ArrayList<byte[]>();

    private RecordStore(File file) {
        this.file = file;
    }

    private static File dir() {
        return new File(AppManager.getActivity().getFilesDir(), "rms");
    }

    /** 打开存储；不存在时，create 为 true 则新建，否则抛出 FileNotFoundException。 */
    public static RecordStore openRecordStore(String name, boolean create) throws IOException {
        // The object is built before the existence check so the create branch can save it empty,
        // which writes a zero count.
        RecordStore rs = new RecordStore(new File(dir(), name));
        if (rs.file.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
            try {
                // Reads the count first, then that many length-prefixed records; a truncated file
                // ends in an EOFException from readInt or readFully.
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    rs.records.add(b);
                }
            } finally {
                in.close();
            }
        } else if (create) {
            rs.save();
        } else {
            throw new FileNotFoundException(name);
        }
        return rs;
    }

    /** 下一个新记录的记录号。 */
    public int getNextRecordID() {
        // This is the ID addRecord will return next: with three records it is 4.
        return records.size() + 1;
    }

    public void setRecord(int recordId, byte[] data, int offset, int length) throws IOException {
        // IDs start at 1, so ID 1 is index 0. An ID outside 1..size throws
        // IndexOutOfBoundsException before anything is saved.
        records.set(recordId - 1, copy(data, offset, length));
        save();
    }

    /** 添加一条记录，返回它的记录号。 */
    public int addRecord(byte[] data, int offset, int length) throws IOException {
        // The bytes are copied, so later changes to the caller's array do not reach the store.
        records.add(copy(data, offset, length));
        save();
        return records.size();
    }

    public byte[] getRecord(int recordId) {
        // Returns a clone, so callers cannot change the stored bytes.
        return records.get(recordId - 1).clone();
    }

    /**
     * Nothing needs releasing: every change is already written to disk, and no stream stays open.
     */
    public void closeRecordStore() {
    }

    /** 所有存储的名字；一个也没有时返回 null。 */
    public static String[] listRecordStores() {
        String[] names = dir().list();
        // File.list gives null when rms/ does not exist; both that case and an empty directory
        // return null.
        return names == null || names.length == 0 ? null : names;
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }

    private void save() throws IOException {
        // Creates rms/ on the first save.
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(records.size());
            for (byte[] b : records) {
                out.writeInt(b.length);
                out.write(b);
            }
        } finally {
            out.close();
        }
    }
}
