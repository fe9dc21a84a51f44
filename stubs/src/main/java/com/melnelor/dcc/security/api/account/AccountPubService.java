// Stands in for the DCC security service's client API (not to be had here).
package com.melnelor.dcc.security.api.account;

import com.melnelor.dcc.security.api.TreeNodeDTO;
import com.melnelor.dcc.security.api.authorization.RealmDTO;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;

public interface AccountPubService {

    void addUsersToOrg(String orgGuid, List<String> userGuids);

    List<OrgDTO> getUserOrg(Integer userId);

    List<OrgDTO> getOrgsByUserId(Integer userId);

    OrgDTO addOrg(OrgDTO org, String parentGuid, String realmGuid);

    UserDTO addUser(UserDTO user, String realmGuid);

    Page<UserDTO> searchUser(int pageIndex, int pageSize, Integer state, String condition, Collection<String> realmGuids);

    UserDTO getUser(Integer userId);

    UserDTO getUserByLoginName(String loginName);

    UserDTO getUserByGuid(String guid);

    List<UserDTO> getUsers(List<Integer> userIds);

    List<UserDTO> getAllUsers();

    List<OrgDTO> getUserUnit(Integer type, String loginName);

    List<OrgDTO> getUserUnits(Integer userId);

    List<UserDTO> getUsersByOrgId(Integer type, Integer orgId);

    List<OrgDTO> getAllOrgs();

    List<OrgDTO> getAllBureau();

    OrgDTO getOrg(Integer orgId);

    OrgDTO getOrg(String guid);

    List<OrgDTO> getOrgs(List<Integer> orgIds);

    List<OrgDTO> getBureau(Integer orgId);

    OrgDTO getMainBureau();

    List<OrgDTO> listUnitOfRealmByGuid(String realmGuid);

    Boolean updateUser(UserDTO user);

    Boolean updateOrg(OrgDTO org, String parentGuid);

    Boolean changePwd(PwdChangeDTO pwdChange);

    String getLoginPwdOfUserByLoginName(String loginName);

    String getSignPwdOfUserByLoginName(String loginName);

    List<TreeNodeDTO> getExtOrgTree(String realmGuid, Collection orgIdOrOrgGuid, Integer resultMode);

    List<UserSecretKey> getUserSecretKeysByUserGuid(String userGuid);

    List<RealmDTO> getAllRealms();
}
