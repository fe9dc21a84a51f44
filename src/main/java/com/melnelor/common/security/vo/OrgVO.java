/*
 * Lombok @Data holder for an organisation, which points to its parent org by parentId.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class OrgVO {
    private Integer id;
    private String guid;
    private String name;
    private Integer parentId;
    private Integer orgType;
    private String realmGuid;
}
