package com.gartevo.fcc.app;

import com.gartevo.fcc.app.webbrowser.ScreenBaseWebBrowser;

/**
 * 轻应用浏览器（extras：url、title、lappID），页面与原生的交互见ScreenBaseWebBrowser
 */
public class ScreenWebBrowser extends ScreenBaseWebBrowser {
}
