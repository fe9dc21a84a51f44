/*
 * Lombok @Data holder with the same properties as FunctionVO, so ParseUtil can copy between the
 * two.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class PrivilegeNodeDTO {
    private Integer id;
    private String guid;
    private String name;
    private String parentGuid;
    private Integer internalType;
    private Integer sortNo;
    private String remark;
}
