/*
 * Holds the push permission name string as a nested permission constant.
 */
package com.daldavik.library;

public final class Manifest {

    public static final class permission {
        public static final String push = "cn.bmob.permission.push";
    }
}
