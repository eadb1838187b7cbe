/*
 * Drives the Totalpay feature through MessageDispatcher. Each test boots AppActivity and registers
 * a handler that records the messages sent back. It then dispatches a pay request, optionally
 * carrying an SmsMessage, idles the main looper, and checks the recorded result codes and event
 * arrays. TotalPayManager answers unpaid unless a test calls setPaid(true). The flag is static, so
 * @After resets it to keep it from leaking into later tests.
 */
package org.briviro.plugin.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.app.framework.sms.SmsMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gall.totalpay.android.TotalPayManager;

import org.briviro.core.MessageDispatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class TotalpayTest {

    /** Results sent by Totalpay: message codes, and the 47887 event lists. */
    private final List<Integer> results = new ArrayList<Integer>();
    /**
     * Each event is a flat array: an event name followed by alternating key and value entries.
     */
    private final List<String[]> events = new ArrayList<String[]>();

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDispatcher.registerHandler(new MessageDispatcher.MessageHandler() {
            @Override
            public boolean onMessage(Message msg) {
                // The request's own code is not recorded as a result. For every other code, the
                // check requires the message object to be a Totalpay instance exactly when the
                // code is 61698 or 61699.
                if (msg.what == 47887) {
                    events.add((String[]) msg.obj);
                } else if (msg.what != 15391744) {
                    assertEquals(msg.what == 61698 || msg.what == 61699, msg.obj instanceof Totalpay);
                    results.add(msg.what);
                }
                return false;
            }
        });
    }

    @After
    public void unpaid() {
        TotalPayManager.setPaid(false);
    }

    private boolean request(SmsMessage sms) {
        // The return value tells whether a handler took the request. The idle then runs what the
        // feature posted, so results and events are filled in before the asserts.
        boolean taken = MessageDispatcher.dispatchMessage(15391744, sms);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    @Test
    public void smsWithProductFieldsPays() {
        TotalPayManager.setPaid(true);
        // The body has four fields split by ":::". As the success event shows, the first field
        // (宝箱) becomes the product and the last (200) the price.
        assertTrue(request(new SmsMessage("sms://+8610658008", "宝箱:::item:::购买宝箱:::200")));
        assertEquals(Arrays.asList(15391745, 61698), results);
        assertArrayEquals(new String[]{"TotalpaySuccess", "应用名称", "wo50", "fid", "宝箱", "价格", "200", "运营商", "", "类型", "话费"},
                events.get(0));
        assertArrayEquals(new String[]{"TotalpayComplete", "total", "wo50_0", "应用名称", "wo50", "运营商", "", "总价", "200"},
                events.get(1));
    }

    @Test
    public void smsWithBarePricePays() {
        TotalPayManager.setPaid(true);
        assertTrue(request(new SmsMessage("10658008", "300")));
        assertEquals(Arrays.asList(15391745, 61698), results);
        // A body that is a bare number is read as the price. 300 appears at index 8 of the
        // completion event, the value of the 总价 pair.
        assertEquals("300", events.get(1)[8]);
    }

    @Test
    public void smsToMobileNumberIsIgnored() {
        TotalPayManager.setPaid(true);
        // With a destination other than the service number, nothing takes the request and no
        // result or event is sent.
        assertFalse(request(new SmsMessage("sms://+8613800138000", "300")));
        assertTrue(results.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void requestWithoutSmsPaysAtOnceUnpaid() {
        // A null message still counts as a request. With the manager unpaid, it cancels at once,
        // which gives the other pair of codes and a single TotalpayCancel event.
        assertTrue(request(null));
        assertEquals(Arrays.asList(15391746, 61699), results);
        assertArrayEquals(new String[]{"TotalpayCancel", "应用名称", "wo50", "运营商", ""}, events.get(0));
    }
}
