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
        Method set = AppManager.class.getDeclaredMethod("setActivity", BriviroActivity.class);
        set.setAccessible(true);
        set.invoke(null, Robolectric.buildActivity(BriviroActivity.class).get());
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        startActivity();
        assertNull(RecordStore.listNames());
        RecordStore rs = RecordStore.open("hero", true);
        assertEquals(1, rs.size());
        assertEquals(1, rs.write(new byte[] {9, 1, 2}, 1, 2));
        rs.write(new byte[] {3}, 0, 1);
        rs.setRecord(1, new byte[] {4, 5, 6}, 0, 3);
        rs.close();

        startActivity();
        rs = RecordStore.open("hero", false);
        assertEquals(3, rs.size());
        assertArrayEquals(new byte[] {4, 5, 6}, rs.readRecord(1));
        assertArrayEquals(new byte[] {3}, rs.readRecord(2));
        rs.close();
        assertArrayEquals(new String[] {"hero"}, RecordStore.listNames());
        try {
            RecordStore.open("map", false);
            fail();
        } catch (IOException expected) {
        }
    }
}
