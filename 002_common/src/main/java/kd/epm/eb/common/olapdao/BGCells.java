/*
 * Converts between BGCell (a map of dimension number to member number, plus a value) and other
 * shapes. It reads OLAP MDX result cells and maps each cell's members from dimension short number
 * to full number. Any dimension the cell lacks is filled with its fixed member. For flat rows, the
 * value sits at index 0 and the members follow in a given dimension order; toArray and
 * of(Object[], List) are inverses under that layout. ofDistinct reads rows that have no value
 * column.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapElement;
import kd.epm.eb.common.cache.impl.AbstractDimension;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.StringUtils;

/***
 * 预算单元格数据
 *
 */
public class BGCells {

    /**
     * Collectors.toMap throws IllegalStateException on duplicate keys, so two dimensions sharing a
     * short number, or two fixed members for the same dimension, fail here before any cell is
     * read.
     */
    public static List<BGCell> of(MdxResult rst, List<FixMember> fixMembers, List<Dimension> dimensionList){
        List<BGCell> list = Lists.newArrayList();
        Iterator<Cell> ite = rst.getCellIterator();
        Map<String,String> shortMap = dimensionList.stream().collect(Collectors.toMap(AbstractDimension::getShortNumber, BaseCache::getNumber));
        List<String> dims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, String> fixMemberCollect = fixMembers.stream().collect(Collectors.toMap(k -> k.getDimNumber(), v -> v.getMemberNumber()));

        while (ite.hasNext()){
            Cell cell = ite.next();
            list.add(of(cell, fixMemberCollect, shortMap, dims));
        }
        return list;
    }

    public static BGCell of(Cell cell, Map<String, String> fixMembers, Map<String,String> shortMap, List<String> dims){
        Member[] members = cell.getMemberContext();
        //sql中带了或没有，均不包含固定成员，需要额外取
        Map<String,String> mdxCellCollect = Stream.of(cell.getMemberContext()).collect(Collectors.toMap(k -> shortMap.get(k.getDimension().getName()), OlapElement::getName, (n1, n2) -> n2));

        // The map's insertion order follows dims. A dimension found neither in the cell nor among
        // the fixed members is still put, with a null member.
        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(members.length);
        for (String dim : dims) {
            String number = mdxCellCollect.get(dim);
            // An empty member number falls back to the fixed member just as a missing one does.
            if (StringUtils.isEmpty(number)) {
                //不存在，赋予固定成员
                number = fixMembers.get(dim);
            }
            memberMap.put(dim, number);
        }

        return new BGCell(memberMap, cell.getValue());
    }

    /**
     * Builds a row laid out as the value followed by members in writeDims order. For example,
     * writeDims [Entity, Account], members {Account:6001, Entity:E01} and value 5 give [5, E01,
     * 6001]. A dimension missing from the map leaves a null slot.
     */
    public static Object[] toArray(BGCell cell, List<String> writeDims) {
        Object[] values = new Object[writeDims.size() + 1];
        values[0] = cell.getValue();
        Map<String, String> memberMap = cell.getMemberMap();
        for (int i = 0; i < writeDims.size(); i++) {
            String dimNumber = writeDims.get(i);
            values[i + 1] = memberMap.get(dimNumber);
        }
        return values;
    }
    /**
     * Reverses toArray: row[0] is the value and row[i+1] is the member of selectDims[i]. Each
     * member slot must be non-null because toString is called on it, and the row needs at least
     * selectDims.size()+1 entries.
     */
    public static BGCell of(Object[] row,List<String> selectDims){
        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(selectDims.size());
        Object value = row[0];
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            memberMap.put(dimNumber, row[i+1].toString());
        }
        return new BGCell(memberMap, value);
    }

    /**
     * For rows made only of member columns: row[i] is the member of selectDims[i], and the
     * resulting cell has a null value.
     */
    public static BGCell ofDistinct(Object[] row,List<String> selectDims){
        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(selectDims.size());
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            memberMap.put(dimNumber, row[i].toString());
        }
        return new BGCell(memberMap, null);
    }
}
