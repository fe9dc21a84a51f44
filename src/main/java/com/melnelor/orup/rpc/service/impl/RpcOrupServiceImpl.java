/*
 * Adapts the OrupAdapterService contract to two remote services, one for accounts and
 * organizations and one for roles and authorization. Most methods forward their arguments and
 * convert the returned DTOs into VOs, either with ParseUtil or with BeanUtils.copyProperties. The
 * organization helpers find the nearest org of type 1 (the "bureau") in one of two ways: getBureau
 * asks the remote service for each parent in turn, while the listOrgByUserId path first fetches
 * every ancestor level by level into an id-keyed map and then walks parent links in that map.
 * Every parent walk keeps a visited map so that a loop in the parent links ends the walk. The
 * org-tree export turns a flat node list into nested maps by reusing and mutating each node's own
 * ext map.
 */
package com.melnelor.orup.rpc.service.impl;

import com.melnelor.common.security.vo.FunctionVO;
import com.melnelor.common.security.vo.OrgVO;
import com.melnelor.common.security.vo.PrivilegeNodeDTO;
import com.melnelor.common.security.vo.PwdChangeVO;
import com.melnelor.common.security.vo.RealmVO;
import com.melnelor.common.security.vo.RoleVO;
import com.melnelor.common.security.vo.UserSecretKeyVO;
import com.melnelor.common.security.vo.UserVO;
import com.melnelor.common.util.CodeUtil;
import com.melnelor.common.util.LogUtil;
import com.melnelor.common.util.ParseUtil;
import com.melnelor.common.util.StringUtil;
import com.melnelor.common.util.tree.TreeNodeVO;
import com.melnelor.dcc.security.api.TreeNodeDTO;
import com.melnelor.dcc.security.api.account.AccountPubService;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;
import com.melnelor.dcc.security.api.account.UserDTO;
import com.melnelor.dcc.security.api.account.UserSecretKey;
import com.melnelor.dcc.security.api.authorization.AuthorizationPubService;
import com.melnelor.dcc.security.api.authorization.FunctionDTO;
import com.melnelor.dcc.security.api.authorization.RealmDTO;
import com.melnelor.dcc.security.api.authorization.RoleDTO;
import com.melnelor.orup.service.OrupAdapterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered as rpcOrupService and created only when dist.orup.type.impl is rpc or is not set at
 * all.
 */
@Service("rpcOrupService")
@ConditionalOnProperty(name = "dist.orup.type.impl", havingValue = "rpc",matchIfMissing = true)
public class RpcOrupServiceImpl implements OrupAdapterService {

    /**
     * Injection is optional, so this field stays null when no such bean exists; the
     * account-related methods need it to be present.
     */
    @Autowired(required = false)
    private AccountPubService accountPubService;
    /**
     * Also optional and null when absent; the role, function and realm methods need it.
     */
    @Autowired(required = false)
    private AuthorizationPubService authorizationPubService;

    /**
     * 主配置文件的定义的单位id   最高优先级
     */
    @Value("${orup.mainbureau.id:}")
    Integer mainBureauConfigId;

    //获取用户在权限组
    @Override
    public List<UserVO> getUsersOfRolesFilterByOrgIds(
            Collection<String> roleGuids, boolean roleRecursive, List<Integer> roleTypes,
            Collection<Integer> orgIds, boolean orgRecursive, List<Integer> orgTypes) {
        // The role and org filters, including the recursive flags and type lists, are passed
        // through unchanged for the remote service to interpret.
        List<UserDTO> list = authorizationPubService.getUsersOfRolesFilterByOrgIds(
                roleGuids, roleRecursive, roleTypes, orgIds, orgRecursive, orgTypes);
        return ParseUtil.parseList(UserVO.class,list);
    }

    @Override
    public RoleVO save(RoleVO distRole) {
        // A missing mutex type defaults to 0. The default is written into the caller's VO before
        // conversion, so the argument object is changed too.
        if(distRole.getMutexType()==null){
            distRole.setMutexType(0);
        }
        RoleDTO role = (RoleDTO) ParseUtil.parseValue(RoleDTO.class,distRole);
        // An empty guid means the role is new and is added; any other guid updates the existing
        // role. The role the remote call returns, not the input, is converted back.
        if(StringUtil.isEmpty(role.getGuid())){
            role = authorizationPubService.addRole(role);
        }else{
            role = authorizationPubService.modifyRole(role);
        }
        return (RoleVO) ParseUtil.parseValue(RoleVO.class,role);
    }

    @Override
    public RoleVO saveRoleDirct(RoleVO distRole) {
        if(distRole.getMutexType()==null){
            distRole.setMutexType(0);
        }
        RoleDTO role = (RoleDTO) ParseUtil.parseValue(RoleDTO.class,distRole);
        // Unlike save, this always calls addRole and never checks the guid.
        role = authorizationPubService.addRole(role);
        return (RoleVO) ParseUtil.parseValue(RoleVO.class,role);
    }

    /**
     *
     * @param   orgGuid 组织Id
     * @param userGuids 用户ids
     */
    @Override
    public void addUsersToOrg(String orgGuid, List<String> userGuids) {
        accountPubService.addUsersToOrg(orgGuid,userGuids);
    }

    /**
     * Passes member type 2 together with the varargs as a list; addUserMembersToRole uses the same
     * call with member type 1.
     */
    public void addRoleMembersToRole(String targetRoleGuid, String... roleMemberGuids) {
        authorizationPubService.addMembersToRole(targetRoleGuid, 2, Arrays.asList(roleMemberGuids));
    }

    @Override
    public List<OrgVO> getOrgsByUserId(int userId) {
        List<OrgDTO> orgDTOList = accountPubService.getUserOrg(userId);
        // A null or empty result returns Collections.EMPTY_LIST, which is shared and immutable, so
        // callers must not add to it.
        if (CollectionUtils.isEmpty(orgDTOList)) {
            return Collections.EMPTY_LIST;
        }
        List<OrgVO> orgVOList = new LinkedList<>();
        // Each DTO is copied into a fresh OrgVO by matching property names, and the remote order
        // is kept.
        orgDTOList.forEach(orgDTO -> {
            OrgVO orgVO = new OrgVO();
            BeanUtils.copyProperties(orgDTO, orgVO);
            orgVOList.add(orgVO);
        });
        return orgVOList;
    }

    @Override
    public void addUserMembersToRole(String targetRoleGuid, String... userMemberGuids) {
        // Member type 1 here, versus 2 in addRoleMembersToRole.
        authorizationPubService.addMembersToRole(targetRoleGuid, 1, Arrays.asList(userMemberGuids));
    }

    @Override
    public void deleteMembersFromRole(String roleGuid,String... memberGuids){
        // Removes the listed members without a member type, so one call can remove members added
        // by either add method.
        authorizationPubService.deleteMembersFromRole(roleGuid, Arrays.asList(memberGuids));
    }

    @Override
    public List<RoleVO> listRoleById(List<String> roleIdList) {
        List<RoleDTO> list = authorizationPubService.getRolesByGuids(roleIdList);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public OrgVO addOrg(OrgVO org, String parentGuid, String realmGuid) {
        OrgDTO orgDTO = new OrgDTO();
        // The result's properties are copied back into the caller's org object, so the returned
        // object is the same instance as the argument, now holding the server's values.
        BeanUtils.copyProperties(org, orgDTO);
        OrgDTO resultDTO = accountPubService.addOrg(orgDTO,parentGuid,realmGuid);
        BeanUtils.copyProperties(resultDTO, org);
        return org;
    }

    @Override
    public UserVO addUser(UserVO userVO, String realmGuid) {
        UserDTO userDTO = new UserDTO();
        // As in addOrg, the caller's userVO is overwritten with the remote result and returned.
        BeanUtils.copyProperties(userVO, userDTO);
        UserDTO resultDTO = accountPubService.addUser(userDTO, realmGuid);
        BeanUtils.copyProperties(resultDTO, userVO);
        return userVO;
    }

    @Override
    public Page<RoleVO> searchRole(Integer roleType, String condition, Integer pageIndex, Integer pageSize, Collection<String> realmGuids) {
        // The remote call takes the page index and size first, in a different order from this
        // method's parameters.
        Page<RoleDTO> page = authorizationPubService.searchRole(pageIndex, pageSize, roleType, condition, realmGuids);
        List<RoleDTO> roleDTOList = page.getContent();
        List<RoleVO> voList = ParseUtil.parseList(RoleVO.class,roleDTOList);
        // PageRequest.of counts pages from zero, so pageIndex is treated as one-based: pageIndex 1
        // becomes page 0. A pageIndex below 1 or a pageSize below 1 makes PageRequest.of throw
        // IllegalArgumentException.
        Pageable pageable = PageRequest.of(pageIndex - 1, pageSize);
        // Rebuilds the page around the converted content and keeps the remote total element count.
        return new PageImpl(voList,pageable,page.getTotalElements());
    }

    @Override
    public List<RoleVO> getStationRolesOfRole(String roleGuid) {
        // Asks for the roles of this role restricted to role type 2, non-recursively, with null as
        // the second argument.
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(2);
        List<RoleDTO> list = authorizationPubService.getRolesOfRoleByGuid(roleGuid, null, false, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public List<RoleVO> getSysRolesOfRole(String roleGuid) {
        // Same query as getStationRolesOfRole but restricted to role type 1.
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(1);
        List<RoleDTO> list = authorizationPubService.getRolesOfRoleByGuid(roleGuid, null, false, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public RoleVO getRoleByGuid(String roleGuid) {
        RoleDTO roleDTO = authorizationPubService.getRoleByGuid(roleGuid);
        return (RoleVO) ParseUtil.parseValue(RoleVO.class,roleDTO);
    }

    @Override
    public List<RoleVO> getStationRoleByBusinessRole(String roleGuid) {
        // Performs the same query as getStationRolesOfRole.
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(2);
        List<RoleDTO> list = authorizationPubService.getRolesOfRoleByGuid(roleGuid, null, false, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public List<UserVO> getUserByBusinessRole(String roleGuid) {
        // Wraps the single guid in a list and runs a non-recursive lookup.
        List<UserDTO> list = authorizationPubService.getUsersOfRoleByGuids(Arrays.asList(roleGuid), false, null);
        return ParseUtil.parseList(UserVO.class,list);
    }
    @Override
    public List<UserVO> getUserByBusinessRole(Collection<String> roleGuids){
        List<UserDTO> list = authorizationPubService.getUsersOfRoleByGuids(roleGuids, false, null);
        return ParseUtil.parseList(UserVO.class,list);
    }


    @Override
    public List<UserVO> getUsersOfRole(String roleGuid) {
        // Performs the same query as getUserByBusinessRole(String).
        List<UserDTO> list = authorizationPubService.getUsersOfRoleByGuids(Arrays.asList(roleGuid), false, null);
        return ParseUtil.parseList(UserVO.class,list);
    }
    @Override
    public Page<UserVO> searchUser(Integer state, String condition, int pageIndex, int pageSize, Collection<String> realmGuids) {
        // Paging follows the same one-based rule as searchRole: pageIndex 1 maps to PageRequest
        // page 0.
        Page<UserDTO> page = accountPubService.searchUser(pageIndex, pageSize, state, condition, realmGuids);
        List<UserDTO> userDTOList = page.getContent();
        List<UserVO> voList = ParseUtil.parseList(UserVO.class, userDTOList);
        Pageable pageable = PageRequest.of(pageIndex - 1, pageSize);
        return new PageImpl(voList,pageable,page.getTotalElements());
    }

    @Override
    public UserVO getUserById(Integer userId) {
        UserDTO userDTO = accountPubService.getUser(userId);
        return (UserVO) ParseUtil.parseValue(UserVO.class,userDTO);
    }

    @Override
    public List<UserVO> listBusinessRoleUserFilterByOrganId(String businessRoleName, List<String> effectRoleIds, Integer... organIds) {

        // Both a null and an empty organIds array become null, so the remote call gets no org
        // filter in either case; for example, {} and null behave the same, while {5} becomes a
        // one-element list. The recursive flag is always true.
        List<UserDTO> list = authorizationPubService.getUsersOfRoleByNameAndOrgByIds(businessRoleName, effectRoleIds,
                true, organIds==null?null:(organIds.length>0?Arrays.asList(organIds):null), null);
        return ParseUtil.parseList(UserVO.class,list);
    }

    @Override
    public List<OrgVO> getUserUnit(Integer type, String loginName) {
        List<OrgDTO> list = accountPubService.getUserUnit(type, loginName);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public List<UserVO> getUsersByOrgId(Integer type, Integer organizationId) {
        List<UserDTO> list = accountPubService.getUsersByOrgId(type, organizationId);
        return ParseUtil.parseList(UserVO.class,list);
    }

    @Override
    public List<OrgVO> getOrgansByUserId(int userId) {
        List<OrgDTO> list = accountPubService.getOrgsByUserId(userId);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public OrgVO getUserFirstUnit(Integer type, String loginName) {
        // The first entry of the remote list is returned, so the remote ordering decides which
        // unit counts as first. An empty or null list logs an error and returns null.
        List<OrgDTO> orgDTOList = accountPubService.getUserUnit(type, loginName);
        if(orgDTOList!=null && orgDTOList.size()!=0){
            return (OrgVO) ParseUtil.parseValue(OrgVO.class,orgDTOList.get(0));
        }else{
            LogUtil.error("用户:["+loginName+"]未添加单位或部门");
            return null;
        }
    }

    @Override
    public List<OrgVO> listUserOrg(Integer userId) {
        List<OrgDTO> list = accountPubService.getUserOrg(userId);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public List<OrgVO> getOrgsOfRealmByGuid(String realmGuid) {
        List<OrgDTO> list = authorizationPubService.getOrgsOfRealmByGuid(realmGuid);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public List<RoleVO> listBusinessRoleByUser(Integer userId, List<String> effectRoleIds) {
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(3);
        // Member type 1 is used with the user id, and role type 3 is searched recursively,
        // filtered by effectRoleIds.
        List<RoleDTO> list = authorizationPubService.getRolesOfMemberById(1,userId,effectRoleIds,
                null, true, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public List<RoleVO> listRoleByUserId(Integer userId) {
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(3);
        roleTypes.add(2);
        roleTypes.add(1);
        // The same member lookup as listBusinessRoleByUser but across role types 3, 2 and 1 and
        // without an effect-role filter.
        List<RoleDTO> list = authorizationPubService.getRolesOfMemberById(1,
                userId, null, null, true, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public List<RoleVO> listRoleWithBIZRoleByUserId(Integer userId) {
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(3);
        // Behaves like listBusinessRoleByUser with a null effect-role filter.
        List<RoleDTO> list = authorizationPubService.getRolesOfMemberById(1,
                userId, null, null, true, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public List<RoleVO> listRoleWithBIZRoleByUserId(Integer userId, Collection<String> effectRoleIds) {
        List<Integer> roleTypes = new ArrayList<>();
        roleTypes.add(3);
        List<RoleDTO> list = authorizationPubService.getRolesOfMemberById(1,
                userId, effectRoleIds, null, true, roleTypes);
        return ParseUtil.parseList(RoleVO.class,list);
    }

    @Override
    public List<UserVO> listAllUser() {
        List<UserDTO> list = accountPubService.getAllUsers();
        return ParseUtil.parseList(UserVO.class,list);
    }

    @Override
    public List<OrgVO> listAllOrg() {
        List<OrgDTO> list = accountPubService.getAllOrgs();
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public List<OrgVO> listAllUnit() {
        List<OrgDTO> list = accountPubService.getAllBureau();
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public UserVO getUser(String loginName) {
        UserDTO user = accountPubService.getUserByLoginName(loginName);
        // An unknown login name returns null before the trim, so the trim only runs on a found
        // user.
        if(user==null){
            return null;
        }
        // Removes surrounding whitespace from the stored login name on the DTO before it is
        // converted.
        user.setLoginName(user.getLoginName().trim());  //去掉空格
        return (UserVO) ParseUtil.parseValue(UserVO.class,user);
    }

    @Override
    public UserVO getUser(Integer userId) {
        UserDTO user = accountPubService.getUser(userId);
        return (UserVO) ParseUtil.parseValue(UserVO.class,user);
    }

    @Override
    public UserVO getUserByGuid(String guid) {
        UserDTO user = accountPubService.getUserByGuid(guid);
        return (UserVO) ParseUtil.parseValue(UserVO.class,user);
    }

    @Override
    public List<UserVO> listUserByIdList(List<Integer> userIds) {
        // Null or empty ids return a new mutable empty list without a remote call.
        if(userIds==null || userIds.size()==0){
            return new ArrayList<>();
        }
        List<UserDTO> userList = accountPubService.getUsers(userIds);
        return ParseUtil.parseList(UserVO.class,userList);
    }

    @Override
    public OrgVO getOrgById(Integer unitId) {
        OrgDTO orgDTO = accountPubService.getOrg(unitId);
        return (OrgVO) ParseUtil.parseValue(OrgVO.class,orgDTO);
    }

    @Override
    public OrgVO getOrg(String guid) {
        OrgDTO orgDTO = accountPubService.getOrg(guid);
        return (OrgVO) ParseUtil.parseValue(OrgVO.class,orgDTO);
    }

    /**
     * 返回单位对象
     * @param orgId
     * @return
     */
    @Override
    public OrgVO getBureau(Integer orgId) {
        // A null id returns null before any remote call.
        if(orgId==null){
            return null;
        }
        // The remote service may return several orgs; only the first one is used as the start of
        // the parent walk.
        List<OrgDTO> orgList = accountPubService.getBureau(orgId);
        OrgDTO org;
        if(orgList==null || orgList.size()==0){
            return null;
        }else{
            //集合中包含多个单位,递归其父级直到拿到第一个单位
            Map<Integer,OrgDTO> orgMap = new HashMap<>();
            org = orgList.get(0);
            // Each step fetches the parent from the remote service. For example, if A (type 2,
            // parent B) is followed by B (type 1), B is returned. If an org has no parent id, org
            // stays the same, the visited check ends the loop and null is returned. A parent the
            // service cannot find also ends the loop with null.
            while(org!=null && !orgMap.containsKey(org.getId())){
                orgMap.put(org.getId(),org);
                if(org.getOrgType()!=null && org.getOrgType().equals(1)){
                    return (OrgVO) ParseUtil.parseValue(OrgVO.class,org);
                }
                if(org.getParentId()!=null){
                    org = accountPubService.getOrg(org.getParentId());
                    ParseUtil.parseValue(OrgVO.class,org);
                }
            }
        }
        return null;
    }

    @Override
    public List<OrgVO> getBureauById(Integer orgId) {
        // Returns the whole remote list, whereas getBureau walks up from its first entry.
        List<OrgDTO> list = accountPubService.getBureau(orgId);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    /**
     * 通过用户id获取单位
     *
     * @param userId int 用户ID
     * @param type int 获取单位的类型[1用户所在单位,2用户所有部门,3主单位下的第一级部门和其他单位]
     * @return
     */
    @Override
    public List<OrgVO> listOrgByUserId(Integer userId, int type) {

        // Type 1 returns the user's bureaus, type 2 the user's orgs and type 3 a mix described
        // below; any other type falls through to an empty list.
        List<OrgVO> list = null;
        if(type ==1){
            list = listUserBureau(userId);
        }else if(type==2){
            list = listUserOrg(userId);
        }else if(type==3){
            // The main bureau's id is read in the check below, so type 3 needs getMainBureau to
            // resolve to an org.
            OrgVO mainBureau = getMainBureau();
            list = new ArrayList<>();
            List<OrgVO> userOrgList = listUserOrg(userId);  //用户所有的部门
            //部门需要获取父级单位，构建树结构
            Map<Integer,OrgVO> treeMap = buildOrgTreeMapByChildren(userOrgList,null);
            // The distinct bureaus reached from the user's orgs, in first-seen order.
            Map<Integer,OrgVO> bureauMap = getBureauMapByTreeMap(userOrgList,treeMap);
            //不含主单位，直接返回所有单位
            if(!bureauMap.containsKey(mainBureau.getId())){
                list.addAll(bureauMap.values());
            }else{
                //含主单位，主单位用其下的第一级部门代替
                if(userOrgList!=null && userOrgList.size()>0){
                    Map<Integer,OrgVO> resultMap = new HashMap<>();
                    // For each org, a bureau other than the main one is added once. Otherwise the
                    // org's topmost ancestor below its bureau is added. For example, D (parent C)
                    // with C (parent M, type 1) and M as the main bureau adds C instead of M. The
                    // else branch also runs when no bureau is found, and resultMap keeps every id
                    // unique.
                    for(OrgVO org:userOrgList){
                        OrgVO bureau = getBureauByTreeMap(org,treeMap);
                        OrgVO firstOrg = getFirstOrgInBureauByTreeMap(org,treeMap);
                        if(bureau!=null && !bureau.getId().equals(mainBureau.getId())){
                            if(!resultMap.containsKey(bureau.getId())){
                                list.add(bureau);
                                resultMap.put(bureau.getId(),bureau);
                            }
                        }else{
                            if(firstOrg!=null && !resultMap.containsKey(firstOrg.getId())){
                                list.add(firstOrg);
                                resultMap.put(firstOrg.getId(),firstOrg);
                            }
                        }
                    }
                }
            }
        }
        // Guarantees a non-null result, which covers unmatched type values.
        if(list==null){
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * 获取用户权限树的单位(第一个类型为单位的父级)
     * @param userId
     * @return
     */
    private List<OrgVO> listUserBureau(Integer userId){
        // Builds the same ancestor map as listOrgByUserId type 3 and returns every distinct bureau
        // found for the user's orgs.
        List<OrgVO> result = new ArrayList<>();
        List<OrgVO> userOrgList = listUserOrg(userId);  //用户所有的部门
        //部门需要获取父级单位，构建树结构
        Map<Integer,OrgVO> treeMap = buildOrgTreeMapByChildren(userOrgList,null);
        Map<Integer,OrgVO> bureauMap = getBureauMapByTreeMap(userOrgList,treeMap);
        result.addAll(bureauMap.values());
        return result;
    }

    /**
     * 查找节点的单位
     * @param orgList      权限树结构节点
     * @param treeMap      查找单位的树结构
     * @return
     */
    private Map<Integer,OrgVO> getBureauMapByTreeMap(List<OrgVO> orgList, Map<Integer,OrgVO> treeMap){
        // A LinkedHashMap keeps bureaus in the order their first org appears in orgList.
        Map<Integer,OrgVO> bureauMap = new LinkedHashMap<>();
        if(orgList==null || orgList.size()==0 || treeMap==null || treeMap.size()==0){
            return bureauMap;
        }
        OrgVO bureau;
        for(OrgVO org:orgList){
            bureau = getBureauByTreeMap(org,treeMap);
            //去重节点的单位
            if(bureau!=null && !bureauMap.containsKey(bureau.getId())){
                bureauMap.put(bureau.getId(),bureau);
            }
        }
        return bureauMap;
    }

    /**
     * 获取单位中作为这个查询树的第一个组织结构
     * @param org
     * @param treeMap
     * @return
     */
    private OrgVO getFirstOrgInBureauByTreeMap(OrgVO org,Map<Integer,OrgVO> treeMap){
        // An org with no type returns null, and an org of type 1 returns itself.
        if(org==null || org.getOrgType()==null){
            return null;
        }
        if(org.getOrgType()!=null && org.getOrgType().equals(1)){
            return org;
        }
        Map<Integer,OrgVO> orgMap = new HashMap<>();
        // Climbs while the parent is in treeMap and is not type 1, then returns the last child.
        // For D (parent C), C (parent M), M (type 1), the walk moves D to C, sees M is type 1 and
        // returns C. An org whose parent id is null or missing from the map returns itself,
        // because the containsKey check fails.
        while(org!=null && !orgMap.containsKey(org.getId())){
            orgMap.put(org.getId(),org);
            if(!treeMap.containsKey(org.getParentId())){
                return org;
            }
            OrgVO parent = treeMap.get(org.getParentId());
            if(parent.getOrgType()!=null && parent.getOrgType().equals(1)){
                return org;
            }
            org = parent;
        }
        return null;
    }

    @Override
    public OrgVO getMainBureau() {
        OrgDTO mainBureau = null;
        // A configured id is tried first. If it is not set or the service finds no org for it, the
        // remote default main bureau is used instead.
        if(mainBureauConfigId!=null){
            mainBureau = accountPubService.getOrg(mainBureauConfigId);
        }
        //没有配置/配置错误,则采用orup默认
        if(mainBureau==null) {
            mainBureau = accountPubService.getMainBureau();
        }
        return (OrgVO) ParseUtil.parseValue(OrgVO.class,mainBureau);
    }

    /**
     * 在非树结构集合中构建树结构, map 按从子级到父级逐层排序
     * @param orgList
     * @param treeMap
     * @return
     */
    public Map<Integer,OrgVO> buildOrgTreeMapByChildren(List<OrgVO> orgList,Map<Integer,OrgVO> treeMap){
        // Accumulates orgs by id into treeMap, which is created when null and changed in place
        // when given. Orgs already present are skipped, and parent ids not yet in the map are
        // collected. The parents are then fetched in one batch and the method recurses, so each
        // level of recursion adds one ancestor level. For example, D (parent C) fetches C (parent
        // M), which fetches M (no parent), and the recursion stops. Iteration order runs from
        // children to parents.
        if(treeMap==null){
            treeMap = new LinkedHashMap<>();
        }
        if(orgList==null){
            return treeMap;
        }
        List<Integer> parentIdList = new ArrayList<>();
        for(OrgVO org:orgList){
            if(treeMap.containsKey(org.getId())){
                continue;
            }
            treeMap.put(org.getId(),org);
            if(!treeMap.containsKey(org.getParentId()) && org.getParentId()!=null){
                parentIdList.add(org.getParentId());
            }
        }
        if(parentIdList.size()>0){
            List<OrgDTO> parentOrgList = accountPubService.getOrgs(parentIdList);
            treeMap = buildOrgTreeMapByChildren(ParseUtil.parseList(OrgVO.class,parentOrgList),treeMap);
        }
        return treeMap;
    }

    /**
     * 通过map结构的树 去查找节点的父级单位
     * @param org
     * @param treeMap
     * @return
     */
    public OrgVO getBureauByTreeMap(OrgVO org,Map<Integer,OrgVO> treeMap){
        if(org==null){
            return null;
        }
        Map<Integer,OrgVO> orgMap = new HashMap<>();
        // Walks parent links in treeMap only, without remote calls; a parent missing from the map
        // makes org null and ends the walk with null.
        while(org!=null && !orgMap.containsKey(org.getId())){
            orgMap.put(org.getId(),org);
            if(org.getOrgType()!=null && org.getOrgType().equals(1)){
                return org;
            }
            // With a null parent id, org is unchanged, so the next loop check sees it as visited
            // and the method returns null.
            if(org.getParentId()!=null){
                org = treeMap.get(org.getParentId());
            }
        }
        return null;
    }

    /**
     * pwdType 0 fills the login-password fields and any other value fills the sign-password
     * fields. The confirmation is always set equal to the new password. pwdType is unboxed, so it
     * must not be null.
     */
    public String changePwd(String oldPwd, String newPwd, Integer pwdType, UserVO user) {
        PwdChangeVO pwdChangeVO = new PwdChangeVO();
        pwdChangeVO.setUserGuid(user.getGuid());
        if (pwdType == 0){
            pwdChangeVO.setOldLoginPwd(oldPwd);
            pwdChangeVO.setNewLoginPwd(newPwd);
            pwdChangeVO.setConfirmLoginPwd(newPwd);
        }else{
            pwdChangeVO.setOldSignPwd(oldPwd);
            pwdChangeVO.setNewSignPwd(newPwd);
            pwdChangeVO.setConfirmSignPwd(newPwd);
        }
        Boolean result = false;
        try{
            // Any exception is logged and turned into a message. Only a message containing "原",
            // "密码" and "不正确" all at once yields the wrong-original-password text; any other
            // exception gives the generic failure text.
            result = changePwd(pwdChangeVO);
        }catch (Exception e){
            LogUtil.error(e);
            if(e.getMessage()!=null && e.getMessage().contains("原") && e.getMessage().contains("密码") &&  e.getMessage().contains("不正确")){
                return "原始密码不对!";
            }
            return "修改失败!";
        }
        if(result){
            return "修改成功!";
        }else{
            return "修改失败!";
        }
    }



    public String verifySign(String loginName, String signPwd) {
        // The given sign password is compared with the stored value after it passes through
        // CodeUtil.aes256, and one of two fixed strings is returned.
        String password = getSignPwdByName(loginName);
        return signPwd.equals(password)?"正确":"错误";
    }

    public String getSignPwdByName(String loginName) {
        String signPwd = getSignPwdOfUserByLoginName(loginName);
        return CodeUtil.aes256(signPwd);
    }
    public String updateMobilephone(String oldPhone, String newPhone, Integer userId) {
        // If the user already has a non-blank phone, oldPhone must equal it. A blank stored phone
        // accepts any oldPhone. The whole fetched DTO is then saved with only the phone changed.
        UserDTO user = accountPubService.getUser(userId);
        if(StringUtil.isNotBlank(user.getMobilephone()) && !oldPhone.equals(user.getMobilephone())){
            return "原始手机号有误!";
        }
        user.setMobilephone(newPhone);
        boolean result = accountPubService.updateUser(user);
        if(result){
            return "修改成功!";
        }else{
            return "修改失败!";
        }
    }

    public Boolean changePwd(PwdChangeVO pwdChangeVO) {
        PwdChangeDTO pwdChange = (PwdChangeDTO) ParseUtil.parseValue(PwdChangeDTO.class,pwdChangeVO);
        return accountPubService.changePwd(pwdChange);
    }

    public List<Map<String, Object>> getOrgTreeWithUser(String realmGuid, Collection orgIdOrOrgGuid, Integer resultMode) {
        // The remote flat node list is turned into nested maps by convertTo.
        List<TreeNodeDTO> list = accountPubService.getExtOrgTree(realmGuid, orgIdOrOrgGuid, resultMode);
        return convertTo(list);
    }

    /**
     * 转换成返回的树结构
     * @param orgTreeWithUser
     * @return
     */
    private List<Map<String,Object>> convertTo(List<TreeNodeDTO> orgTreeWithUser){
        // Roots are the nodes with an empty parent guid. The output objects are the nodes' own ext
        // maps, filled in place, so the DTOs are mutated. Each loadChildren call scans the whole
        // list, so the work grows with the square of the node count.
        List<Map<String,Object>> result = new ArrayList<>();
        for(TreeNodeDTO tn:orgTreeWithUser){
            if(StringUtil.isEmpty(tn.getParentGuid())){
                Map root = tn.getExtMap();
                loadProperty(root,tn);
                loadChildren(tn,orgTreeWithUser);
                result.add(root);
            }
        }
        return result;
    }

    /**
     * 递归加载子节点
     * @param parent
     * @param orgTreeWithUser
     */
    private void loadChildren(TreeNodeDTO parent, List<TreeNodeDTO> orgTreeWithUser) {
        List<Map<String,Object>> children = new ArrayList<>();
        for(TreeNodeDTO tn:orgTreeWithUser){
            // Nodes already marked isload are skipped, so each node is attached under at most one
            // parent and a loop in the guid links cannot recurse forever. loadProperty sets the
            // mark before descending.
            if(tn.getExtMap().containsKey("isload") || !parent.getGuid().equals(tn.getParentGuid())){
                continue;
            }
            Map cn = tn.getExtMap();
            loadProperty(cn,tn);
            loadChildren(tn,orgTreeWithUser);
            children.add(cn);
        }
        // A "children" key is added only when there is at least one child, so leaf maps have no
        // such key.
        if(children.size()>0){
            parent.getExtMap().put("children",children);
        }
    }

    /**
     * 加载节点的属性
     * @param root
     * @param tn
     */
    private void loadProperty(Map root,TreeNodeDTO tn) {
        // Copies the fixed node properties into the map and sets isload, which also stays in the
        // output.
        root.put("id",tn.getId());
        root.put("guid",tn.getGuid());
        root.put("treeNodeType",tn.getTreeNodeType());
        root.put("name",tn.getName());
        root.put("parentGuid",tn.getParentGuid());
        root.put("parentId",tn.getParentId());
        root.put("extStr",tn.getExtStr());
        root.put("objectType",tn.getObjectType());
        root.put("isload",true);
    }

    @Override
    public List<UserVO> getAllUser() {
        // Performs the same query as listAllUser.
        List<UserDTO> list = accountPubService.getAllUsers();
        return ParseUtil.parseList(UserVO.class,list);
    }

    @Override
    public List<FunctionVO> getFunctionsOfUserByGuid(String userGuid, String appGuid) {
        List<FunctionDTO> list = authorizationPubService.getFunctionsOfUserByGuid(userGuid,appGuid);
        return ParseUtil.parseList(FunctionVO.class,list);
    }

    @Override
    public List<FunctionVO> getFunctionsOfUserByGuids(String userGuid, List<String> appGuids){
        // Makes one remote call per app and concatenates the results in appGuids order without
        // removing duplicates; a null or empty list gives an empty result.
        List<FunctionVO> result = new ArrayList<>();
        if(appGuids!=null && appGuids.size()>0){
            for (String appGuid : appGuids) {
                List<FunctionVO> functionVOs = getFunctionsOfUserByGuid(userGuid, appGuid);
                result.addAll(functionVOs);
            }
        }
        return result;
    }

    @Override
    public List<PrivilegeNodeDTO> getUserPrivilegesOfUserByGuid(String userGuid, String appGuid) {
        List<FunctionDTO> list = authorizationPubService.getFunctionsOfUserByGuid(userGuid,appGuid);
        return toPrivilegeNodeDTO(list);
    }

    @Override
    public List<PrivilegeNodeDTO> getUserPrivilegesOfUserByGuids(String userGuid, List<String> appGuids) {
        // Concatenates the DTOs of all apps first and converts them to privilege nodes in one
        // pass.
        List<FunctionDTO> privilegesList = new ArrayList<>();
        if(appGuids!=null && appGuids.size()>0){
            for (String appGuid : appGuids) {
                List<FunctionDTO> functionDTOs = authorizationPubService.getFunctionsOfUserByGuid(userGuid,appGuid);
                privilegesList.addAll(functionDTOs);
            }
        }
        return toPrivilegeNodeDTO(privilegesList);
    }

    @Override
    public List<PrivilegeNodeDTO> getPrivilegeNodeOfAppByGuid(String appGuid) {
        List<FunctionDTO> list = authorizationPubService.getFunctionsOfAppByGuid(appGuid);
        return toPrivilegeNodeDTO(list);
    }

    @Override
    public List<FunctionVO> getFunctionsOfAppByGuid(String appGuid) {
        List<FunctionDTO> list = authorizationPubService.getFunctionsOfAppByGuid(appGuid);
        return ParseUtil.parseList(FunctionVO.class,list);
    }

    @Override
    public List<TreeNodeVO> getExtOrgTree(String realmGuid, Collection orgIdOrOrgGuid, int resultMode) {
        List<TreeNodeDTO> list = accountPubService.getExtOrgTree(realmGuid, orgIdOrOrgGuid, resultMode);
        return ParseUtil.parseList(TreeNodeVO.class,list);
    }

    @Override
    public String getLoginPwdOfUserByLoginName(String username) {
        return accountPubService.getLoginPwdOfUserByLoginName(username);
    }

    @Override
    public String getSignPwdOfUserByLoginName(String username) {
        return accountPubService.getSignPwdOfUserByLoginName(username);
    }

    @Override
    public List<OrgVO> listUserUnit(Integer userId) {
        List<OrgDTO> list = accountPubService.getUserUnits(userId);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public List<RealmVO> listManagedRealmsOfUser(String userGuid) {
        List<RealmDTO> list = authorizationPubService.listManagedRealmsOfUser(userGuid);
        return ParseUtil.parseList(RealmVO.class,list);
    }

    @Override
    public List<OrgVO> listUnitOfRealmByGuid(String realmGuid) {
        List<OrgDTO> list = accountPubService.listUnitOfRealmByGuid(realmGuid);
        return ParseUtil.parseList(OrgVO.class,list);
    }

    @Override
    public List<UserSecretKeyVO> getUserSecretKeysByUserGuid(String userGuid) {
        List<UserSecretKey> list = accountPubService.getUserSecretKeysByUserGuid(userGuid);
        return ParseUtil.parseList(UserSecretKeyVO.class,list);
    }
    @Override
    public Boolean updateUser(UserVO userVO) {
        UserDTO userDTO = new UserDTO();
        // Properties are copied by name into a new DTO; the result is the remote update flag.
        BeanUtils.copyProperties(userVO, userDTO);
        return accountPubService.updateUser(userDTO);
    }

    @Override
    public Boolean updateOrg(OrgVO orgVO) {
        OrgDTO orgDTO = new OrgDTO();
        BeanUtils.copyProperties(orgVO, orgDTO);
        // The second argument is passed as null.
        return accountPubService.updateOrg(orgDTO,null);
    }

    @Override
    public List<RealmVO> getAllRealms() {
        List<RealmDTO> allRealms = accountPubService.getAllRealms();
        return ParseUtil.parseList(RealmVO.class, allRealms);
    }

    @Override
    public RoleVO getRoleByName(String roleName) {
        RoleDTO roleDTO = authorizationPubService.getRoleByName(roleName);
        return (RoleVO) ParseUtil.parseValue(RoleVO.class, roleDTO);
    }

    @Override
    public RoleVO addRole(RoleVO roleVO) {
        // Unlike save, no default mutex type is applied before adding.
        RoleDTO roleDTO = authorizationPubService.addRole((RoleDTO) ParseUtil.parseValue(RoleDTO.class, roleVO));
        return (RoleVO) ParseUtil.parseValue(RoleVO.class, roleDTO);
    }

    @Override
    public void deleteRole(String roleGuid) {
        authorizationPubService.deleteRole(roleGuid);
    }

    @Override
    public RoleVO modifyRole(RoleVO roleVO) {
        RoleDTO roleDTO = authorizationPubService.modifyRole((RoleDTO) ParseUtil.parseValue(RoleDTO.class, roleVO));
        return (RoleVO) ParseUtil.parseValue(RoleVO.class, roleDTO);
    }

    /**
     * Copies seven fields from each function into a privilege node and keeps the input order; no
     * other function fields are carried over.
     */
    public static List<PrivilegeNodeDTO> toPrivilegeNodeDTO(List<FunctionDTO> functionDTOS){
        List<PrivilegeNodeDTO> result = new ArrayList<>();
        for (FunctionDTO functionDTO : functionDTOS) {
            PrivilegeNodeDTO dto = new PrivilegeNodeDTO();
            dto.setGuid(functionDTO.getGuid());
            dto.setName(functionDTO.getName());
            dto.setId(functionDTO.getId());
            dto.setInternalType(functionDTO.getInternalType());
            dto.setParentGuid(functionDTO.getParentGuid());
            dto.setSortNo(functionDTO.getSortNo());
            dto.setRemark(functionDTO.getRemark());
            result.add(dto);
        }
        return result;
    }
}
