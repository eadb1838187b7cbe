package rensadex.wo50;

import org.briviro.core.BriviroActivity;

/**
 * 应用程序入口。
 */
public class AppActivity extends BriviroActivity {
    // all in the parent
}
