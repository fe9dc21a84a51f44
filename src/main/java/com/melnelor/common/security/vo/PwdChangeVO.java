/*
 * Lombok @Data holder for one password change: old, new and confirm values, for both the login
 * password and the sign password.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class PwdChangeVO {
    private String userGuid;
    private String oldLoginPwd;
    private String newLoginPwd;
    private String confirmLoginPwd;
    private String oldSignPwd;
    private String newSignPwd;
    private String confirmSignPwd;
}
