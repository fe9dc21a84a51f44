// Stands in for the DCC security service's client API (not to be had here).
package com.melnelor.dcc.security.api.account;

import java.io.Serializable;
import lombok.Data;

@Data
public class UserDTO implements Serializable {
    private Integer id;
    private String guid;
    private String loginName;
    private String name;
    private String mobilephone;
    private Integer state;
    private String realmGuid;
}
