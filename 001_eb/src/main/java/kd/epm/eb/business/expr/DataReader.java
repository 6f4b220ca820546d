/*
 * Stores detail cube values keyed by a long coordinate that the Coordy computes from a member
 * array, and serves them back for an evaluator's current members. addData and getByEvaluator both
 * go through calcPoint, so a lookup hits only when both pass members that map to the same
 * coordinate. Number values are kept as decimals and all other values as strings.
 */
package kd.epm.eb.business.expr;

import kd.epm.eb.algo.olap.util.LongObjectHashMap;
import kd.epm.eb.common.utils.ConvertUtils;

public class DataReader implements IDataReader {
    private LongObjectHashMap<Object> detailCubeData = new LongObjectHashMap<>();
    private Coordy coordy;

    public DataReader(Coordy coordy) {
        this.coordy = coordy;
    }

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        Member[] currentMembers = evaluator.getCurrentMembers();
        long point = calcPoint(currentMembers);
        // A negative coordinate yields null without touching the map.
        if (point < 0) {
            return null;
        } else {
            return detailCubeData.get(point);
        }
    }

    public void addData(Member[] currentMembers, Object value) {
        long point = calcPoint(currentMembers);
        if (value instanceof Number) {
            // A second addData with the same coordinate replaces the earlier value.
            detailCubeData.put(point, ConvertUtils.toDecimal(value));
        } else {
            detailCubeData.put(point, value.toString());
        }
    }

    public boolean isEmpty(){
        return detailCubeData.isEmpty();
    }

    public int size(){
        return detailCubeData.size();
    }

    public long calcPoint(Member[] currentMembers) {
        return coordy.getCoord(currentMembers);
    }

}
