package com.app.framework.plugin;

/**
 * 插件功能。由 BriviroActivity 按设置文件中的类名创建。
 */
public interface Feature {

    /**
     * 创建功能。content 为设置文件中该功能的设置文本。
     */
    void onCreate(String content);

    /**
     * Name of this feature; BriviroActivity itself calls only onCreate and onDestroy.
     */
    String getName();

    /**
     * Called from BriviroActivity.onDestroy, in the order the features were created.
     */
    void onDestroy();
}
