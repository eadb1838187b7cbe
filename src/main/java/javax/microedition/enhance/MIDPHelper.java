/*
 * Opens game resources by path through this class's loader, returning null when the path is
 * absent.
 */
package javax.microedition.enhance;

import java.io.InputStream;

/**
 * 读取游戏资源（主代码的资源，经类加载器）。
 */
public final class MIDPHelper {

    private MIDPHelper() {
    }

    /** 按绝对路径（如 "/ui/3"）打开资源；没有该资源时返回 null。 */
    public static InputStream getResourceAsStream(String path) {
        // A leading "/" resolves from the classpath root; without it, the path is relative to this
        // package.
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
