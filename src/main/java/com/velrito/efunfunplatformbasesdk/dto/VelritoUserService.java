package com.velrito.efunfunplatformbasesdk.dto;

/**
 * 为新用户分配的服务器（与服务器信息字段相同）
 */
public class VelritoUserService extends VelritoServerInfo {
}
