package org.briviro.core;

import android.app.Activity;
import android.os.Bundle;

import com.app.framework.plugin.Feature;
import com.app.framework.util.ConfigParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用的 Activity：读取设置文件 /briviro.cfg，按顺序创建其中的功能（FEATURE=类名，其后各行为该功能的设置），
 * 再创建 MIDLET 指定的 MIDlet 并显示它当前的 Displayable。
 */
public class BriviroActivity extends Activity {

    public static final String SETTINGS = "/briviro.cfg";

    private final List<Feature> features = new ArrayList<Feature>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.setActivity(this);
        MessageDispatcher.clear();

        String[] blocks = readSettings().split("(?m)^FEATURE=");
        for (int i = 1; i < blocks.length; i++) {
            int end = blocks[i].indexOf('\n');
            String name = (end < 0 ? blocks[i] : blocks[i].substring(0, end)).trim();
            features.add(createFeature(name, end < 0 ? "" : blocks[i].substring(end + 1)));
        }
        String midletName = new ConfigParser(blocks[0]).getValue("MIDLET");
    }

    @Override
    protected void onDestroy() {
        for (Feature f : features) {
            f.onDestroy();
        }
        super.onDestroy();
    }

    void startMidlet() {
    }

    void pauseMidlet() {
    }

    void exit() {
        finish();
    }

    private static Feature createFeature(String className, String content) {
        try {
            Feature f = (Feature) Class.forName(className).newInstance();
            f.onCreate(content);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Feature " + className, e);
        }
    }

    private String readSettings() {
        try (InputStream in = getClass().getResourceAsStream(SETTINGS)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(SETTINGS, e);
        }
    }
}
