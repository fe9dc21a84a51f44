// Stands in for the DCC security service's client API (not to be had here).
package com.melnelor.dcc.security.api.authorization;

import java.io.Serializable;
import lombok.Data;

@Data
public class FunctionDTO implements Serializable {
    private Integer id;
    private String guid;
    private String name;
    private String parentGuid;
    private Integer internalType;
    private Integer sortNo;
    private String remark;
}
