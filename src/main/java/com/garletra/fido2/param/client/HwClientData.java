package com.garletra.fido2.param.client;

/**
 * webauthn的client data
 */
public class HwClientData {
    /**
     * 认证数据类型
     */
    public String type;
    
    /**
     * 请求过程产生的随机值
     */
    public String challenge;
    
    /**
     * 请求的origin
     */
    public String origin;
    
    /**
     * 完整包名
     */
    public String androidPackageName;
    
    
}
