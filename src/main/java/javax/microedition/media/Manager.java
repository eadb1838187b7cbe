/*
 * Holds the playback factory set at startup and builds Players by reading a whole stream into
 * memory. Each Player later asks this factory for its Playback.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 创建播放器。
 */
public final class Manager {

    /**
     * Package-private and volatile, so Player.realize in this package sees a factory that was set
     * on another thread.
     */
    static volatile Playback.Factory playbackFactory;

    private Manager() {
    }

    /** 程序启动时交来放声音的一方（见 Playback）。 */
    public static void setPlaybackFactory(Playback.Factory factory) {
        playbackFactory = factory;
    }

    /** 读入整段声音数据，交给一个未实现（UNREALIZED）的播放器。 */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Loops until read returns no more bytes. The stream is closed here, so callers cannot
        // reuse it.
        for (int n; (n = stream.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        stream.close();
        return new Player(out.toByteArray());
    }
}
