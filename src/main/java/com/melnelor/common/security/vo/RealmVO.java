/*
 * Lombok @Data holder for a realm, given by guid and name.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class RealmVO {
    private String guid;
    private String name;
}
