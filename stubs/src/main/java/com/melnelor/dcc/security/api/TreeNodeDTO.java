// Stands in for the DCC security service's client API (not to be had here).
package com.melnelor.dcc.security.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import lombok.Data;

@Data
public class TreeNodeDTO implements Serializable {
    private Integer id;
    private String guid;
    private String name;
    private String parentGuid;
    private Integer parentId;
    private Integer treeNodeType;
    private Integer objectType;
    private String extStr;
    private Map<String, Object> extMap = new HashMap<>();
}
