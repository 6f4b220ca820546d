/*
 * Loads, queries, deletes and updates budget tasks stored in the eb_task entity, and builds
 * dependency structures from their relytasks collection. getTaskMap indexes tasks by id, and
 * getRefMap inverts dependencies into a map from each upstream task to the tasks that rely on it.
 * These maps, along with a dependency map from the caller, drive getChannels, which groups linked
 * tasks into channels of ordered levels. They also drive updateTaskTime, which pushes start times
 * and deadlines down the downstream chain. delete removes related dispatch and org rows in the
 * same transaction as the tasks.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.BgTaskNode;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.WorkdayUtils;

/**
 *  预算任务 工具类
 */
public class BgTaskServiceHelper {

    /**
     *  预算任务 全部字段
     */
    public  static final String FIELDS_ALL="id, number, name, description, relytasks, entryentity.templateid, " +
            "entryentity.seq, entryentity.templatetype, begintime, time, deadline, taskseq, creater, createdate, " +
            "modifier, modifydate, org, tasklist, model, approvaltype, tasktemplate,, monitorop, pretaskstatus,"+
            " pretasklogic";

    /**
     * load reads this field list. FIELDS_RELY covers only the id and the dependency collection.
     */
    public  static final String FIELDS="id, number, name, description, relytasks, entryentity.templateid, begintime, time, deadline, taskseq";

    public  static final String FIELDS_RELY="id, relytasks";

    /**
     *  加载所有数据项
     * @param taskPackId
     * @return
     */
    public static DynamicObject[] load(Long taskPackId){
        // A pack id of 0 returns null rather than an empty array. Otherwise the tasks come back
        // ordered by number.
        if(taskPackId==0L){
            return null;
        }
        QFBuilder builder=new QFBuilder();
        builder.add(new QFilter("tasklist","=",taskPackId));
        return BusinessDataServiceHelper.load("eb_task", FIELDS, builder.toArrays(),"number");
    }

    /**
     *  加载所有数据项
     * @param taskPackId
     * @return
     */
    public static Map<Object,DynamicObject> loadFromCache(Long taskPackId,String field){
        Map<Object,DynamicObject> taskMap=new HashMap<>();
        // A pack id of 0 gives an empty map; otherwise the result is whatever the platform cache
        // load returns.
        if(taskPackId==0L){
            return taskMap;
        }
        QFBuilder builder=new QFBuilder();
        builder.add(new QFilter("tasklist","=",taskPackId));
        return BusinessDataServiceHelper.loadFromCache("eb_task", field, builder.toArrays());
    }
    /**
     * 按id字段加载数据项
     * @param taskIds
     * @return
     */
    public static Map<Object,DynamicObject> loadFromCache(Set<Long> taskIds,String field){
        Map<Object,DynamicObject> taskMap=new HashMap<>();
        // A null or empty id set skips the query and gives an empty map.
        if(taskIds==null ||taskIds.isEmpty()){
            return taskMap;
        }
        QFBuilder builder=new QFBuilder();
        builder.add(new QFilter("id","in",taskIds));
        return BusinessDataServiceHelper.loadFromCache("eb_task", field, builder.toArrays());
    }

    /**
     * Returns the next sequence number: the highest taskseq in the pack plus one, e.g. 7 gives 8.
     * A null or 0 pack, or a pack with no tasks, gives 1.
     */
    public static int queryMaxSeq(Long taskPackId){
        int seq=1;
        if(taskPackId==null || taskPackId==0L)
            return seq;

        QFBuilder builder=new QFBuilder();
        builder.add(new QFilter("tasklist","=",taskPackId));

        // Sorting by taskseq descending with a limit of 1 fetches only the top row, and
        // try-with-resources closes the DataSet.
        try(DataSet rst=QueryServiceHelper.queryDataSet("queryBgTaskSeq", "eb_task", "id, taskseq",
                builder.toArrays(), "taskseq desc",1);){
            if(rst.hasNext()){
                seq=rst.next().getInteger("taskseq")+1;
            }
        }
        return seq;
    }

    /**
     *  关联锁定通道
     * @param tasks
     *          任务列表
     * @param taskMap
     *          全部任务的map集合
     * @param relyMap
     *          依赖关系
     * @param refMap
     *          被依赖
     * @return
     */
    public  static List<List<DynamicObject[]>> getChannels(DynamicObject[] tasks,Map<Long,DynamicObject> taskMap
            ,Map<Long,Set<Long>> relyMap,Map<Long,Set<Long>> refMap){

        List<List<DynamicObject[]>> channels=new ArrayList<>();
        List<DynamicObject[]> channel=null;

        // relyMap and refMap are used without null checks, so they must be non-null whenever tasks
        // and taskMap are non-empty.
        if(tasks==null ||taskMap==null || taskMap.isEmpty())
            return channels;

        // filter holds the ids already placed in a channel, so a task reached through another
        // task's group is not emitted again.
        Set<Long> filter=new HashSet<>();
        for(DynamicObject task:tasks){
            if(!filter.contains(task.getLong("id"))){
                // A task with no upstream or downstream links forms a channel of one level that
                // holds only itself.
                if(!relyMap.containsKey(task.getLong("id")) && !refMap.containsKey(task.getLong("id"))){
                    channel=new ArrayList<>();
                    channel.add(new DynamicObject[]{task});
                    channels.add(channel);
                    continue;
                }
                // Otherwise the task's whole connected group becomes one channel, and getChannel
                // adds every member id to filter.
                channel=getChannel(task, taskMap,relyMap,refMap,filter);
                if(channel!=null)
                    channels.add(channel);
            }

        }
        return channels;
    }

    /**
     * 搜索指定节点的任务通道
     * @param task
     * @param taskMap  任务Map
     * @param relyMap  上游任务关系
     * @param refMap  下游任务关系
     * @param filter   已处理任务过滤
     * @return
     */
    private static List<DynamicObject[]> getChannel(DynamicObject task,Map<Long,DynamicObject> taskMap
            ,Map<Long,Set<Long>> relyMap,Map<Long,Set<Long>> refMap,Set<Long> filter){
        // A channel is a list of levels, and each level is an array of tasks.
        List<DynamicObject[]> channel=new ArrayList<>(10);
        if(task==null || taskMap==null || relyMap==null ||filter==null){
            return channel;
        }

        // This node map is local to one channel; buildNode uses it to create each connected task's
        // node only once.
        Map<Long,BgTaskNode> taskNodeMap=new HashMap<>();

        BgTaskNode node=buildNode(task, taskMap, relyMap, refMap, taskNodeMap);

        // Levels must be computed before the grouping loop below reads getLevel.
        node.calcLevel();

        // 按层次对任务进行排序
        List<DynamicObject> tmpList=null;
        // The ascending TreeMap keeps levels in increasing order, so lower levels come first in
        // the channel.
        Map<Integer,List<DynamicObject>> taskSeqMap=new TreeMap<>(new Comparator<Integer>(){
            @Override
            public int compare(Integer i1, Integer i2) {
                return i1.compareTo(i2);
            }
        });

        for(BgTaskNode  taskNode:taskNodeMap.values()){
            filter.add(taskNode.getTask().getLong("id"));
            if(taskSeqMap.containsKey(taskNode.getLevel())){
                tmpList=taskSeqMap.get(taskNode.getLevel());
            }else{
                tmpList=new ArrayList<>();
                taskSeqMap.put(taskNode.getLevel(), tmpList);
            }

            tmpList.add(taskNode.getTask());
        }

        // list排序
        Comparator<DynamicObject> comparator=new Comparator<DynamicObject>(){
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Within a level, tasks sort by number string. For example, levels {0:[T2,T1],
                // 1:[T3]} become [[T1,T2],[T3]].
                return o1.getString("number").compareTo(o2.getString("number"));
            }
        };

        for(List<DynamicObject> tasks:taskSeqMap.values()){
            Collections.sort(tasks, comparator);
            channel.add(tasks.toArray(new DynamicObject[0]));
        }

        return channel;
    }

    // 递归查询 计算预算任务间的关系
    private static BgTaskNode buildNode(DynamicObject task,Map<Long,DynamicObject> taskMap
            ,Map<Long,Set<Long>> relyMap,Map<Long,Set<Long>> refMap
            ,Map<Long,BgTaskNode> taskNodeMap){
        // A linked id that is absent from taskMap arrives here as a null task. The null node
        // returned is still passed to addParent or addChild.
        if(task==null)
            return null;

        BgTaskNode node=null;
        BgTaskNode tmpNode=null;
        DynamicObject _task=null;

        Long taskId=task.getLong("id");
        // The node is registered before the recursion, so a link seen from both sides, or a loop,
        // returns the existing node instead of recursing again.
        if(taskNodeMap.containsKey(taskId)){   // 已经算过了，直接返回
            node=taskNodeMap.get(taskId);
        }else{
            node=new BgTaskNode(task);
            taskNodeMap.put(taskId, node);

            // 查询上游列表
            if(relyMap.containsKey(taskId)){
                // Following both upstream and downstream links reaches the entire connected group
                // from any starting task.
                Set<Long> relyIds=relyMap.get(taskId);
                for(Long relyId:relyIds){
                    _task=taskMap.get(relyId);
                    tmpNode=buildNode(_task, taskMap, relyMap, refMap, taskNodeMap);
                    node.addParent(relyId, tmpNode);
                }
            }

            // 查询下游列表
            if(refMap.containsKey(taskId)){
                Set<Long> refIds=refMap.get(taskId);
                for(Long refId:refIds){
                    _task=taskMap.get(refId);
                    tmpNode=buildNode(_task, taskMap, relyMap, refMap, taskNodeMap);
                    node.addChild(refId, tmpNode);
                }
            }
        }

        return node;
    }

    /**
     *  判断是否是被引用的任务
     * @param taskIds
     * @return
     *          true 被其他任务依赖;  false 其他任务无依赖
     */
    public static boolean checkRefTask(Long[] taskIds){
        boolean re=false;

        if(taskIds==null || taskIds.length==0)
            return re;
        QFBuilder builder=new QFBuilder();
        // A single task whose relytasks contains any of the ids is enough; queryOne stops at one
        // hit.
        builder.add(new QFilter("relytasks.fbasedataid", "in", Arrays.asList(taskIds)));
        DynamicObject refTask=QueryServiceHelper.queryOne("eb_task", "relytasks", builder.toArrays());
        if(refTask!=null)
            re=true;

        return re;
    }

    /**
     *  判断是否是被派发下发的任务
     * @param taskIds
     * @return
     *          true 被派发下发依赖;  false 其他任务无派发下发
     */
    public static boolean checkTaskDisPatch(Long[] taskIds){
        boolean re=false;

        if(taskIds==null || taskIds.length==0)
            return re;
        QFBuilder builder=new QFBuilder();
        // Any eb_taskprocess row that points at one of the ids counts as dispatched.
        builder.add(new QFilter("task", "in", Arrays.asList(taskIds)));
        DynamicObject refTask=QueryServiceHelper.queryOne("eb_taskprocess", "id", builder.toArrays());
        if(refTask!=null)
            re=true;

        return re;
    }

    /**
     *预算任务的删除
     * @param taskIds
     * @return
     *          true 表示删除成功
     */
    public static boolean delete(Long[] taskIds){

        boolean re=false;

        if(taskIds==null || taskIds.length==0)
            return re;
        // If none of the ids exist, nothing is deleted and false is returned.
        if(QueryServiceHelper.exists("eb_task", new QFilter("id", "in", taskIds).toArray())){
            try(TXHandle th= TX.required();){
                try{
                    // The dispatch-save rows and task-org rows are deleted before the tasks. On
                    // failure the transaction is marked for rollback and the exception is
                    // rethrown, so the earlier deletes are undone.
                    DeleteServiceHelper.delete("eb_taskdispatchsave", new QFilter("taskid", "in", taskIds).toArray());
                    DeleteServiceHelper.delete("eb_taskorg", new QFilter("taskid", "in", taskIds).toArray());
                    DeleteServiceHelper.delete("eb_task", new QFilter("id", "in", taskIds).toArray());
                    re=true;
                }catch(Exception e){
                    th.markRollback();
                    throw e;
                }
            }

        }
        return re;
    }

    /**
     * 设置任务的关闭状态
     * @param taskIds
     * @param isClosed
     *          true 关闭  false 开启
     */
    public static void setTaskClosed(Long[] taskIds,boolean isClosed){
        if(taskIds==null || taskIds.length==0)
            return;

        // Only the isclosed field is loaded, set and saved.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_task", "isclosed", new QFilter("id", "in", taskIds).toArray());
        if(load==null || load.length==0)
            return ;
        for(DynamicObject object:load){
            object.set("isclosed", isClosed);
        }

        SaveServiceHelper.save(load);
    }

    /**
     * 更新任务时间
     * @param task
     * @param refMap
     *          被依赖实体 map
     * @param taskMap
     *          任务map
     * @param upTasks
     *          待更新的任务列表
     */
    public static void updateTaskTime(DynamicObject task,Map<Long,Set<Long>> refMap,Map<Long,DynamicObject> taskMap
            ,List<DynamicObject> upTasks){
        // A task's new start time is the latest deadline among its upstream tasks, and the update
        // then recurses into every downstream task.
        if(task==null || refMap==null ||taskMap==null || upTasks==null)
            return ;

        Date begin=null;
        Date dead=null;

        begin=task.getDate("begintime");

        DynamicObjectCollection relys=task.getDynamicObjectCollection("relytasks");
        if(CollectionUtils.isEmpty(relys))
            return ;

        // Example: upstream deadlines of March 3 and March 5 give dead = March 5.
        for(DynamicObject _rely:relys){
            if(dead==null){
                dead=_rely.getDynamicObject("fbasedataid").getDate("deadline");
            }else if(dead.compareTo(_rely.getDynamicObject("fbasedataid").getDate("deadline"))<0){
                dead=_rely.getDynamicObject("fbasedataid").getDate("deadline");
            }
        }

        // dead stays null only when no upstream deadline was found, and then the task's own
        // deadline is used.
        if(dead==null){
            dead=task.getDate("deadline");
        }

        // begintime must be set. If it is on or before dead, begin moves to dead and the deadline
        // is recomputed from the task's time through WorkdayUtils; e.g. begin March 4 with dead
        // March 5 becomes begin March 5.
        int compare=begin.compareTo(dead);

        if(compare<=0){
            task.set("begintime", dead);
            task.set("deadline", calcDeadTime(dead,task.getInt("time")));
            upTasks.add(task);
        }

        // A task reachable through several paths is processed once per path and may be added to
        // upTasks more than once.
        if(refMap.containsKey(task.getLong("id"))){
            Set<Long> refIds=refMap.get(task.getLong("id"));
            for(Long refId:refIds){
                DynamicObject refTask=taskMap.get(refId);
                updateTaskTime(refTask, refMap, taskMap, upTasks);
            }

        }
    }

    // 计算开始时间
    public static Date calcBeginTime(Date dead,Integer use){

        // Delegates to WorkdayUtils to count use back from dead. calcDeadTime below counts forward
        // from begin.
        return WorkdayUtils.calcBeginByWork(dead, use);
    }

    // 计算截止时间
    public static Date calcDeadTime(Date begin,Integer use){

        return WorkdayUtils.calcDeadByWork(begin, use);
    }

    /**
     * 获取任务的map
     * @param tasks
     * @return
     *          key taskId
     */
    public static Map<Long,DynamicObject> getTaskMap(DynamicObject[] tasks){
        Map<Long,DynamicObject> taskMap=new HashMap<>(16);

        if(tasks==null || tasks.length==0){
            return taskMap;
        }
        for(DynamicObject task:tasks){
            // If ids repeat, the last task with that id wins.
            taskMap.put(task.getLong("id"), task);
        }
        return taskMap;
    }

    /**
     *
     * @param tasks 任务列表
     * @return
     *          被依赖关系的map
     */
    public static Map<Long,Set<Long>> getRefMap(DynamicObject[] tasks){
        // Example: if T3 relies on T1 and T2, the result is {T1:{T3}, T2:{T3}}. Tasks with no
        // dependencies add no entries.
        Map<Long,Set<Long>> refMap=new HashMap<>();

        if(tasks==null || tasks.length==0)
            return refMap;

        Set<Long> refSet=null;
        DynamicObjectCollection relys=null;
        Long taskId=0L;
        Long relyId=0L;

        for(DynamicObject task:tasks){
            taskId=task.getLong("id");
            relys=task.getDynamicObjectCollection("relytasks");

            if(relys==null || relys.isEmpty()){
                continue;
            }

            for(DynamicObject rely:relys){
                relyId=rely.getDynamicObject("fbasedataid").getLong("id");
                if(refMap.containsKey(relyId)){
                    refSet=refMap.get(relyId);
                }else{
                    refSet=new HashSet<>();
                    refMap.put(relyId, refSet);
                }
                refSet.add(taskId);
            }
        }
        return refMap;
    }

}
