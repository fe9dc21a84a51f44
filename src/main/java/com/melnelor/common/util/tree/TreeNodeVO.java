/*
 * Lombok @Data node of a flat tree: each node names its parent by guid and by id, and extStr and
 * extMap carry extra data for that node.
 */
package com.melnelor.common.util.tree;

import java.util.Map;
import lombok.Data;

@Data
public class TreeNodeVO {
    private Integer id;
    private String guid;
    private String name;
    private String parentGuid;
    private Integer parentId;
    private Integer treeNodeType;
    private Integer objectType;
    private String extStr;
    private Map<String, Object> extMap;
}
