/*
 * Holds one custom permission name as a string constant.
 */
package com.shop.chaozhi;

public final class Manifest {
    public static final class permission {
        public static final String shop = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.beequan.shop";
    }
}
