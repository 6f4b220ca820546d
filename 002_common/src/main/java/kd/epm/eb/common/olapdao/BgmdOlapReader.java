/*
 * Iterates raw rows from an OLAP data reader as Object[] arrays. Each row passes through the
 * registered value converters in registration order. When functionVirtualMap is set, each row
 * whose member in a mapped dimension equals a source member is copied, with that member replaced
 * by the virtual member, and the copy is queued in cacheList. Once the reader runs dry, hasNext
 * switches to replaying those queued copies, so callers see the source rows first and the virtual
 * rows after. hasNext advances the reader, so it must be called exactly once before each next.
 * close releases both the reader and the connection.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.olapdao.valueConverter.ValueConverter;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

public class BgmdOlapReader implements AutoCloseable, Iterator {

   
    private OlapConnection conn =null;
    protected OlapDataReader reader = null;
    /**
     * Stays null until the first registerValueConverter call; next skips conversion entirely while
     * it is null.
     */
    protected List<ValueConverter> valueConverters;
    /**
     * 缓存数据，用于二次切换数据源计算
     */
    private List<Object[]> cacheList = Lists.newArrayList();
    /**
     * 按顺序获取数据迭代器
     */
    private Iterator<Object[]> cacheIterator = Collections.emptyIterator();
    /**
     * 是否使用缓存，当数据源数据读取完后，然后迭代切换使用数据缓存迭代数据
     */
    private boolean useCache = false;

    /**
     * 是否单独重新计算类参数
     */
    private boolean singleCalc = false;

  
     /**
     * reader的dims，按照顺序排列，由于olap按照级次拼接sql，最终结果会跟sql的写法无关，需要记录下
     */
    private List<String> selectDims = Lists.newArrayList();

    /**
     * 函数切换维度成员后，拼接数据获取记录
     */
    private Map<String /**dimNumber*/, Map<String /**原srcMember*/, String /** 替换virtaulMember*/>> functionVirtualMap = Maps.newHashMap();

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader) {
        this.conn = conn;
        this.reader = reader;
    }


    @Override
    public void close() {
    	ShrekOlapUtils.close(this.reader);
    	ShrekOlapUtils.close(this.conn);
    	
    }

    /**
     * Each call moves the reader forward one row, so calling it twice in a row skips a row. Once
     * the reader reports no more rows it is never asked again. With a null reader this returns
     * false and the cache is never replayed.
     */
    @Override
    public boolean hasNext() {
        boolean next = false;
        if (reader != null && !useCache) {
            next = reader.next();
            if (!next) {
                // 读取完后，切换到使用缓存
                useCache = true;
                // The cache iterator is created only here, after the last reader row has been
                // processed by next, so no copy is added to cacheList while it is being replayed.
                cacheIterator = cacheList.iterator();
            }
        }
        if (useCache) {
            next = cacheIterator.hasNext();
        }
        return next;
    }

    public void registerValueConverter(ValueConverter valueConverter) {
        if (valueConverters == null) {
            valueConverters = new LinkedList<>();
        }
        valueConverters.add(valueConverter);
    }

    @Override
    public Object[] next () {
        if (useCache) {
            return cacheIterator.next();
        }

        Object[] values = null;
        if (reader != null) {
            // A fresh array is used for each row, because returned rows and cached copies must not
            // share storage with the next row read.
            values = new Object[reader.getFieldCount()];
            reader.getValues(values);
        }

        //数据从reader中获取，并经过一个基础转化
        if (valueConverters != null && values != null) {
            for (ValueConverter valueConverter : valueConverters) {
                // Each converter receives the previous converter's output and may return a new
                // array, which the next converter then uses.
                values = valueConverter.convert(values);
            }
        }
        //function切换后的维度获取数据
        boolean useSrcValue = false;
        if (values != null && functionVirtualMap != null && !functionVirtualMap.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : functionVirtualMap.entrySet()) {
                // 维度，virtualMember map映射
                String dimNumber = entry.getKey();
                // selectDims lists only the member columns, so the column in the row is the
                // position in selectDims plus 1. For selectDims [Account, Entity], Entity sits at
                // index 2. A dimension absent from selectDims gives index 0, the value column.
                Map<String, String> memberMapping = entry.getValue();

                // 根据SQL的源维度查找
                int index = selectDims.indexOf(dimNumber) + 1;
                for (Map.Entry<String, String> memEntry : memberMapping.entrySet()) {
                    String srcMem = memEntry.getKey();
                    String fvmMem = memEntry.getValue();
                    //找到匹配的srcMember
                    if (srcMem.equals(values[index])) {
                        // 拼接
                        Object[] newArr = new Object[values.length];
                        // The row is copied so that the returned row keeps the source member while
                        // the cached row carries the virtual member. Matches in several dimensions
                        // produce separate copies, each with one replacement.
                        System.arraycopy(values, 0, newArr, 0, values.length);
                        newArr[index] = fvmMem;
                        cacheList.add(newArr);

                        //只要有一个维度相同，即标记已匹配
                        useSrcValue = true;
                    }
                }
            }
        }
        // In single-calc mode, a source row that produced at least one virtual copy is returned
        // with its value cleared, while the copies keep the original value.
        if (useSrcValue && singleCalc) {
            values[0] = null;
        }
        return values;
    }

    /**
     * Always throws, so rows can only be consumed through the hasNext/next pairing.
     */
    @Override
    public void forEachRemaining(Consumer action) {
        throw new UnsupportedOperationException("forEachRemaining");
    }




    public List<String> getSelectDims () {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public Map<String, Map<String, String>> getFunctionVirtualMap() {
        return functionVirtualMap;
    }

    public void setFunctionVirtualMap(Map<String, Map<String, String>> functionVirtualMap) {
        this.functionVirtualMap = functionVirtualMap;
    }

    public boolean isSingleCalc() {
        return singleCalc;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.singleCalc = singleCalc;
    }
}
