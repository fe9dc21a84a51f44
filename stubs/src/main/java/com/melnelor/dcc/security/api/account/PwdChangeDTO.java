// Stands in for the DCC security service's client API (not to be had here).
package com.melnelor.dcc.security.api.account;

import java.io.Serializable;
import lombok.Data;

@Data
public class PwdChangeDTO implements Serializable {
    private String userGuid;
    private String oldLoginPwd;
    private String newLoginPwd;
    private String confirmLoginPwd;
    private String oldSignPwd;
    private String newSignPwd;
    private String confirmSignPwd;
}
