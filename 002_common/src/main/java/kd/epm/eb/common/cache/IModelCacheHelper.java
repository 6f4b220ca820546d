/*
 * Declares the read operations over one cached model: lookups of dimensions, members, member
 * hierarchies, views, datasets and business models, plus rebuilding a dimension and checking scope
 * membership. ModelCacheContext.getOrCreate returns a ModelCacheHelper built around a Model taken
 * from its per-thread map or shared cache, and callers reach that model data through this type.
 * Many lookups come as overloads that differ by an optional view id, by taking a Dimension object
 * instead of its number, or by a level range. Methods whose names end in Sort sit beside ones
 * taking the same arguments.
 */
package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public interface IModelCacheHelper {

    /**
     * Accessor pair typed on the Model class that ModelCacheContext caches and passes to each
     * ModelCacheHelper it creates.
     */
    Model getModelobj();

    public void setModelobj(Model modelobj);


    /**
     * Dimension lookup keyed either by String number or by Long id.
     */
    public Dimension getDimension(String dimNumber);


    public Dimension getDimension(Long dimId);

    /**
     * Batch form: it takes dimension numbers mapped to member numbers and returns a map keyed by
     * Dimension objects, so callers must map results back to numbers themselves.
     */
    public Map<Dimension, Collection<Member>> getMembers(Map<String, Collection<String>> dimMemberNums);



    /**
     * These overloads vary by whether the dimension is given as a number or as a Dimension, and
     * whether a view id is passed between it and the member numbers.
     */
    public List<Member> getMembers(String dimNumber,Collection<String> memberNums);



    public List<Member> getMembers(String dimNumber,Long viewId,Collection<String> memberNums);


    public List<Member> getMembers(Dimension dim,Collection<String> memberNums);


    public List<Member> getMembers(Dimension dim,Long viewId,Collection<String> memberNums);



    public List<Member> getMembers(String dimNumber);

    /**
     * Narrows the whole-dimension list by an int level.
     */
    public List<Member> getMembers(String dimNumber,int level);


    /**
     * Argument order differs between overloads: here the Long view id comes before the dimension
     * number, while getMember(String, Long, String) takes the number first.
     */
    public List<Member> getMembers(Long viewId,String dimNumber);



    public List<Member> getMembers(Long viewId, String dimNumber,  boolean containForbidden);



    public Map<String, Member> getMemberMap(Long viewId, String dimNumber);



    public Member getMember(String dimNumber,String memberNum);



    public Member getMember(String dimNumber,Long viewId,String memberNum);


    /**
     * Unlike the other getMember overloads, these two take no member number.
     */
    public Member getMember(String dimNumber,Long viewId);


    public Member getMember(String dimNumber, Long viewId, Long modelId);



    public Map<Long, String> getMemberRate(String dimNumber,Long viewId);

    /**
     * Level queries take the level as a String. The five-argument forms replace the single
     * maxDepth with a startLevel and maxLevel range.
     */
    public List<Member> getMember(String dimNumber, String level, int maxDepth);



    public List<Member> getMember(String dimNumber, Long viewId, String level, int maxDepth);



    public List<Member> getMember(String dimNumber, Long viewId, String level, int startLevel, int maxLevel);



    public List<Member> getMemberSort(String dimNumber,String level, int maxDepth);



    public List<Member> getMemberSort(String dimNumber, Long viewId, String level, int maxDepth);


    public List<Member> getMemberSort(String dimNumber, Long viewId, String level, int startLevel, int maxLevel);




    /**
     * The IncludeCosmic methods repeat the argument lists of the getMember and getMemberSort level
     * queries above.
     */
    public List<Member> getMembersIncludeCosmic(String dimNumber, String level, int maxDepth);



    public List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String level, int maxDepth);


    public List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String level, int startLevel, int maxLevel);


    public List<Member> getMemberSortIncludeCosmic(String dimNumber,String level, int maxDepth);


    public List<Member> getMemberSortIncludeCosmic(String dimNumber ,Long viewId, String level, int maxDepth);




    public List<Member> getMemberSortIncludeCosmic(String dimNumber, Long viewId, String level, int startLevel, int maxLevel);




    /**
     * Returns a single Member. The ByLevel forms add a view id and an int level number, and the
     * boolean filterForbidden flag comes before offset in the last form.
     */
    public Member getMemberOffset(String dimNumber, String level, int offset);


    public Member getMemberOffset(String dimNumber, String level, int offset ,boolean filterForbidden);



    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String level, int levelNo,int offset);


    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String level, int levelNo,boolean filterForbidden,int offset);




    /**
     * Here sorting is chosen by the isSort argument rather than by a Sort-named method.
     */
    public List<Member> getMemberBetween(String dimNumber, String level1, String level2, boolean isSort);


    /**
     * The hierarchy methods below all start from a Member instead of a dimension number.
     * containForbidden is supplied by the caller on the children, parents and brother queries.
     */
    public List<Member> getDirect(Member member);


    public List<Member> getDirectSort(Member member);


    public List<Member> getChildren(Member rowLevel,boolean containForbidden);


    public List<Member> getAllChildrenSort(Member member, boolean containForbidden);



    public List<Member> getNotDetailChildren(Member node);


    public List<Member> getNotDetailChildrenSort(Member member);


    public List<Member> getDetailChildren(Member node);


    public List<Member> getDetailChildrenSort(Member member);


    /**
     * These return member numbers as Strings, whereas getLeaf returns Member objects.
     */
    public List<String> getLeafOfNumbers(Member rowLevel);

    public List<String> getLeafOfNumsSort(Member rowLevel);


    public List<Member> getLeaf(Member rowLevel);


    public List<Member> getLeafSort(Member rowLevel);


    public List<Member> getNoLeaf(Member node);


    public List<Member> getNoLeafSort(Member member);


    /**
     * The view-id overloads of getParent, getParents and getBrother take the view id first, before
     * the Member.
     */
    public Member getParent(Member member);


    public Member getParent(Long viewId, Member member);


    public List<Member> getParents(Member rowLevel,boolean containForbidden);


    public List<Member> getParents(Long viewId, Member rowLevel,boolean containForbidden);


    public List<Member> getParentsByOrder(Long viewId,Member rowLevel,boolean containForbidden);



    public List<Member> getBrother(Member rowLevel,boolean containForbidden);


    public List<Member> getBrother(Long viewId, Member rowLevel,boolean containForbidden);



    public List<Member> getBrotherSort(Member rowLevel,boolean containForbidden);


    public List<Member> getBrotherSort(Long viewId, Member rowLevel,boolean containForbidden);




    /**
     * Dimension maps are keyed by Long id here and by String number in getDimensionMap.
     */
    public Map<Long, Dimension> getDimensions();

    public Map<Long, Dimension> getDimensions(Long modelId);




    public Map<String, Dimension> getDimensionMap();


    public Map<Long, Dimension> getDimensionMapById();




    public Map<String, Dimension> getDimensionMap(Long modelId);



    /**
     * Limited to the dimension numbers passed in the array.
     */
    public Map<String, Dimension> getDimensionMap(String[] dimNums);



    public List<Dimension> getDimensionList();


    public Dataset getDataSet(Long dataSetId);

    public List<Dimension> getDimensionList(Long modelId);

    public List<Dimension> getDimensionListByBusModel(Long busModelId);


    /**
     * These Map<String, Long> results have the same shape as the viewMap and includeBaseViewMap
     * fields of BusModel.
     */
    public Map<String,Long> getViewsByBusModel(Long busModelId);

    public Map<String,Long>  getViewsByBusModelIncludeBase(Long busModelId);


    public Map<String, Long> getViewsByDataSet(Long dataSetId);

    public Map<String, Long> getViewsByDataSetIncludeBase(Long dataSetId);

    public Long getViewByDataSetAndDimNumber(Long dataSetId,String dimNum);

    public Long getViewByBusModelAndDimNumber(Long busModelId,String dimNum);

    public Long getBusModelByDataSet(Long dataSetId);

    public String getDataSetNumberByDataSet(Long dataSetId);


    public List<Dimension> getDimensionList(String[] dimNums);


    public String[] getDimensionNums();

    public String[] getDimensionNums(Long modelId);

    public String[] getDimensionNumsByBusModel(Long busModelId);

    /**
     * The upper flag is passed on every call, and is the last argument in each overload.
     */
    public Map<String, Integer> getDimIndexMap(boolean upper);

    public Map<String, Integer> getDimIndexMap(Long modelId,boolean upper);

    public Map<String, Integer> getDimIndexMapByBusModel(Long busModelId,boolean upper);

    /**
     * Takes the existing Dimension and a model id, and returns nothing.
     */
    public  void reBuildDimension(Dimension oldDim,Long modelId);

    public  boolean checkContainByScope(Member baseMem, String scopeNum, String dimNumber);

    /**
     * The second form identifies the member by dimension number, view id and member number, and
     * adds an int nodeScope.
     */
    public  boolean checkContainByScope(String dimNum, Long viewId, String memberNum, String scopeNum, int nodeScope);


    public List<Member> getEntityViewMembersByBusModel(Long busModelId);


    void logModelVersion();

    Long getAnalyzeMemberViewId(Long modelId, Member member);

    Long getBaseViewIdOnDim(String busDim);

}
