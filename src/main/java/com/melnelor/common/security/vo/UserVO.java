/*
 * Lombok @Data holder for a user; the adapter finds a user by id, guid or login name.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class UserVO {
    private Integer id;
    private String guid;
    private String loginName;
    private String name;
    private String mobilephone;
    private Integer state;
    private String realmGuid;
}
