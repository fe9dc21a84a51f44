/*
 * Lombok @Data holder for a role; realmGuid ties the role to a realm.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class RoleVO {
    private String guid;
    private String name;
    private Integer roleType;
    private Integer mutexType;
    private String realmGuid;
}
