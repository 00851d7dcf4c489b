package com.velrito.efunfunplatformbasesdk.util;

/** The SDK's name for {@link com.velrito.trade.util.VelritoBase64}. */
public class VelritoBase64 extends com.velrito.trade.util.VelritoBase64 {
}
