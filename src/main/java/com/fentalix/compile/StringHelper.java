package com.fentalix.compile;

// 将整数追加到字符串末尾
public final class StringHelper
{
    public static String concat(String str, int value)
    {
        return new StringBuilder(str).append(value).toString();
    }
}
