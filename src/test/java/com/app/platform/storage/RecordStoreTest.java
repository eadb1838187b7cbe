/*
 * Checks that record stores persist across a simulated app restart. Each restart installs a fresh
 * BriviroActivity as AppManager's activity through reflection. The store is then reopened by name,
 * and its next ID, its record contents and the store list are compared.
 */
package com.app.platform.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;

import org.briviro.core.AppManager;
import org.briviro.core.BriviroActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    /** 一个新的 Activity 实例，如同应用重新启动。 */
    private static void startActivity() throws Exception {
        // setActivity is not accessible from here, so it is looked up by reflection and opened
        // with setAccessible. The invoke target is null, so the method is called as a static.
        Method set = AppManager.class.getDeclaredMethod("setActivity", BriviroActivity.class);
        set.setAccessible(true);
        set.invoke(null, Robolectric.buildActivity(BriviroActivity.class).get());
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        startActivity();
        // Before any store exists, the listing is null rather than an empty array.
        assertNull(RecordStore.listRecordStores());
        RecordStore rs = RecordStore.openRecordStore("hero", true);
        assertEquals(1, rs.getNextRecordID());
        // Only the slice at offset 1 with length 2 ({1, 2}) is stored, under ID 1. The next add
        // gets ID 2, which is why the reopened store reports 3 as the next ID.
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2}, 1, 2));
        rs.addRecord(new byte[] {3}, 0, 1);
        // Record 1 is replaced by data of a different length, and the reopened store returns these
        // new bytes.
        rs.setRecord(1, new byte[] {4, 5, 6}, 0, 3);
        rs.closeRecordStore();

        startActivity();
        rs = RecordStore.openRecordStore("hero", false);
        assertEquals(3, rs.getNextRecordID());
        assertArrayEquals(new byte[] {4, 5, 6}, rs.getRecord(1));
        assertArrayEquals(new byte[] {3}, rs.getRecord(2));
        rs.closeRecordStore();
        assertArrayEquals(new String[] {"hero"}, RecordStore.listRecordStores());
        // Opening a name that was never created, without the create flag, must throw IOException.
        try {
            RecordStore.openRecordStore("map", false);
            fail();
        } catch (IOException expected) {
        }
    }
}
