// Stands in for the DCC security service's client API (not to be had here).
package com.melnelor.dcc.security.api.authorization;

import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;

public interface AuthorizationPubService {

    RoleDTO addRole(RoleDTO role);

    RoleDTO modifyRole(RoleDTO role);

    void deleteRole(String roleGuid);

    RoleDTO getRoleByGuid(String roleGuid);

    RoleDTO getRoleByName(String roleName);

    List<RoleDTO> getRolesByGuids(List<String> roleGuids);

    Page<RoleDTO> searchRole(Integer pageIndex, Integer pageSize, Integer roleType, String condition, Collection<String> realmGuids);

    void addMembersToRole(String roleGuid, int memberType, List<String> memberGuids);

    void deleteMembersFromRole(String roleGuid, List<String> memberGuids);

    List<RoleDTO> getRolesOfRoleByGuid(String roleGuid, Collection<String> effectRoleIds, boolean recursive, List<Integer> roleTypes);

    List<RoleDTO> getRolesOfMemberById(int memberType, Integer memberId, Collection<String> effectRoleIds,
            Collection<String> realmGuids, boolean recursive, List<Integer> roleTypes);

    List<UserDTO> getUsersOfRoleByGuids(Collection<String> roleGuids, boolean recursive, List<Integer> roleTypes);

    List<UserDTO> getUsersOfRolesFilterByOrgIds(Collection<String> roleGuids, boolean roleRecursive, List<Integer> roleTypes,
            Collection<Integer> orgIds, boolean orgRecursive, List<Integer> orgTypes);

    List<UserDTO> getUsersOfRoleByNameAndOrgByIds(String roleName, List<String> effectRoleIds, boolean recursive,
            List<Integer> orgIds, List<Integer> orgTypes);

    List<OrgDTO> getOrgsOfRealmByGuid(String realmGuid);

    List<FunctionDTO> getFunctionsOfUserByGuid(String userGuid, String appGuid);

    List<FunctionDTO> getFunctionsOfAppByGuid(String appGuid);

    List<RealmDTO> listManagedRealmsOfUser(String userGuid);
}
