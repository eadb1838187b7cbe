/*
 * Holds a task's id, name and state, and loads its text on demand from "/task/<taskId>.bin" as one
 * UTF-8 string; taskId must be set before loadText.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class Task {

    public short taskId;

    public String name;
    public String text;
    public byte state;

    public Task() {
        state = 0;
    }

    public final void loadText() {
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(new StringBuffer().append("/task/").append(taskId).append(".bin").toString()));
        try {
            text = GameUtil.readUtf8(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
