package com.velrito.efunfunplatformbasesdk.util;

/** The SDK's name for {@link com.velrito.trade.util.MD5}. */
public class MD5 extends com.velrito.trade.util.MD5 {
}
