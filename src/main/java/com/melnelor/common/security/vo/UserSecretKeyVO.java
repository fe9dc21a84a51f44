/*
 * Lombok @Data holder pairing a user guid with one secret key.
 */
package com.melnelor.common.security.vo;

import lombok.Data;

@Data
public class UserSecretKeyVO {
    private String userGuid;
    private String secretKey;
}
