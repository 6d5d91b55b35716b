package com.galrazo.library.utils;

/**
 * 定位工具的基类；程序中的 LocationUtil 继承它并提供与具体定位服务之间的转换。
 */
public class ICTLocationUtil {
}
