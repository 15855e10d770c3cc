/*
 * Maps a permission level to the string resource id that names it, for display through getString.
 * Levels 0 through 5 each have their own title. Any other value, such as -1 or 6, falls to the
 * anonymous title rather than failing.
 */
package com.norletia.tggble.utils;

import com.norletia.tggble.R;

public class Constants {

    /**
     * 权限等级: 0 工厂, 1 超级管理员, 2 管理员, 3 用户, 4 访客, 5 无权限; 2及以下为管理员
     */
    public static class Permission {

        public static int getPermissionTitle(int perm) {
            switch (perm) {
                case 0:
                    return R.string.permission_factory;
                case 1:
                    return R.string.permission_super;
                case 2:
                    return R.string.permission_admin;
                case 3:
                    return R.string.permission_user;
                case 4:
                    return R.string.permission_visitor;
                case 5:
                    return R.string.permission_no_permission;
                default:
                    return R.string.permission_anonymous;
            }
        }
    }
}
